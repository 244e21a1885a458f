/*
 * Serves the Thrift Servidor interface by turning comma-delimited request strings into BaseDatos
 * calls and returning their results as text. registro routes on the first field, and login routes
 * on whether the password is the word "Visitante". Each call builds a new BaseDatos, and main only
 * starts a Comunicacion on a new thread.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

public class Microservicio implements Servidor.Iface {
    /**
     * Starts Comunicacion on its own thread and returns; the handlers below are reached through
     * Servidor.Iface.
     */
    public static void main(String[] args) {
        Comunicacion comunicacion = new Comunicacion();
        Thread t = new Thread(comunicacion);
        t.start();
    }

    @Override
    public String registro(String dato1)  {
        BaseDatos base=new BaseDatos();
        String dato=dato1.trim();
        String[] parts=dato.split(",");
        System.out.println(dato1);
        String tipo=parts[0].trim();
        if(tipo.equals("ciudadelas"))
        {
            String cedula=parts[1].trim();
            
            try {
                return base.Busuarios(cedula);
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "No";
            }
            
        }
        else if(tipo.equals("usuario"))
        {
           String cedula=parts[1].trim();
           String ciudadela=parts[2].trim();
            try {
                return base.Busuarios(cedula, ciudadela);
                
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "No";
            }
            
        }
        else if(dato.equals("ciudadela"))
        {
            try {
                return base.Bciudadela();
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "";
            }
            
        }
        else if(tipo.equals("invitacion"))
        {
           Registro registro=new Registro();
           registro.setCedula(parts[1].trim());
           registro.setEmail(parts[4].trim());
           registro.setApellidos(parts[3].trim());
           registro.setNombres(parts[2].trim());
           registro.setCiudadela(parts[5].trim());
            
            try {
               
                // The boolean becomes "true" or "false"; "No" appears only for an exception thrown
                // here, since BaseDatos catches its own.
                return base.invitacion(registro)+"";
            } catch (Exception ex) {
                return "No";
            }
            
        }
        else if(tipo.equals("invitacionR"))
        {
            try {
                // Passes the untrimmed split array; invitacionR trims each field it reads.
                return base.invitacionR(parts)+"";
            } catch (Exception ex) {
                return "No";
            }
            
        }
        else if(tipo.equals("registro"))
        {
           // Field order for "registro": 1 nombres, 2 apellidos, 3 email, 4 password, 5 cedula, 6
           // phone, 7 birth date, 8 sex, 9 ciudadela.
           Registro registro=new Registro();
           registro.setCedula(parts[5].trim());
           registro.setApellidos(parts[2].trim());
           registro.setCelular(parts[6].trim());
           registro.setCiudadela(parts[9].trim());
           registro.setContraseña(parts[4].trim());
           registro.setEmail(parts[3].trim());
           registro.setFecha(parts[7].trim());
           registro.setNombres(parts[1].trim());
           registro.setSexo(parts[8].trim());
            try {
               
                return base.registrarResidente(registro)+"";
            } catch (Exception ex) {
                return "No";
            }
            
        }
        else if(tipo.equals("registroV"))
        {
           // Field order for "registroV": 1 nombres, 2 apellidos, 3 cedula, 4 password.
           Registro registro=new Registro();
           registro.setCedula(parts[3].trim());
           registro.setApellidos(parts[2].trim());
           registro.setContraseña(parts[4].trim());
           registro.setNombres(parts[1].trim());
            try {
                
                return base.registrarVisitante(registro)+"";
            } catch (Exception ex) {
                return "No";
            }
        }
        
         // Unknown request types get an empty string.
         return "";
    }

    @Override
    public String login(String usuario, String password) throws TException {
         System.out.println(usuario);
         BaseDatos base=new BaseDatos();
         
        if(password.equals("Visitante"))
        {
            try {
                return base.invitaciones(usuario);
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "";
            }
        }
        else
        {
            try {
               
                return base.consulta(usuario.trim(), password.trim());
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "";
            }
        }
     
    }

}
