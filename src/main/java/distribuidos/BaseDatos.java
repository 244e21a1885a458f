/*
 * Stores and reads residents, visitors, ciudadelas and invitations in a MySQL database over JDBC.
 * Writes return booleans and reads return delimited strings. Each public method loads the driver,
 * opens its own connection into the shared cnx field, runs parameterized statements and closes
 * that connection before returning normally. Ciudadela names from callers are turned into ids by
 * scanning the whole ciudadelas table. Passwords are stored as BCrypt hashes and checked with
 * BCrypt on login, and read results use ',' between fields and ';' between records for the caller
 * to split.
 */
package distribuidos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mindrot.jbcrypt.BCrypt;

public class BaseDatos {
    /**
     * Holds the connection of the call in progress; every method reassigns it before use, so it
     * carries nothing from one call to the next.
     */
    private Connection cnx= null;
    
    /**
     * Inserts a resident unless the same cedula is already registered in the same ciudadela.
     * Returns true on insert, and false on a duplicate or on any exception, which is logged, so
     * one cedula can appear once per ciudadela.
     */
    public boolean registrarResidente(Registro registro){
        System.out.println(registro);
        String sexo="";
        // Any value other than exactly "Masculino", including "masculino" or an empty string, is
        // stored as "F".
        if(registro.getSexo().equals("Masculino"))
        {
            sexo="M";
        }
        else
        {
            sexo="F";
        }
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
            
            System.out.println("Se establecio con exito la conexion");
            
            PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            ResultSet resultado=consulta.executeQuery();
            String id="";
            // The name-to-id lookup reads every row; if several rows share the name the last one
            // wins, and with no match id stays "" and is still written into id_ciudadela below.
            while(resultado.next())
            {
                if(resultado.getString("ciudadelas").equals(registro.getCiudadela()))
                {
                    
                    id=resultado.getString("id");
                }
                
            }
            
            String comando="";
            // The duplicate check joins on the ciudadela name rather than on the id found above.
            consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=? and b.ciudadelas=?");
            consulta.setString(1, registro.getCedula());
            consulta.setString(2, registro.getCiudadela());
            resultado=consulta.executeQuery();
            if(resultado.next())
            {
                cnx.close();
                return false;
            }
            else
            {
                // New residents start with status 'P' and invitacion 'N', and the server's now()
                // fills fecha_registro.
                comando="INSERT INTO `info_residentes` (`id`, `nombres`, `apellidos`,`genero`, `correo`, `telefono`, `fecha_nacimiento`, `status`, `invitacion`, `contrasena`, `id_ciudadela`, `fecha_registro`) VALUES (?, ?, ?, ?, ?, ?, ?,'P','N', ?,?, now())";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCedula());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, sexo);
                consulta.setString(5, registro.getEmail());
                consulta.setString(6, registro.getCelular());
                consulta.setString(7, registro.getFecha());
                // gensalt gives a fresh random salt on each call, so two equal passwords hash
                // differently; consulta therefore compares with checkpw and not by string
                // equality.
                consulta.setString(8, BCrypt.hashpw(registro.getContraseña(), BCrypt.gensalt()));
                consulta.setString(9, id);
                consulta.executeUpdate();
                System.out.println("gggg");
                cnx.close();
                return true;                
            }
        }
        catch (Exception ex) {
            Logger.getLogger(BaseDatos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    /**
     * Inserts a visitor keyed only by cedula. An existing row with that id makes it return false
     * without writing, and an exception is logged and also yields false.
     */
    public boolean registrarVisitante(Registro registro){
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
            
            System.out.println("Se establecio con exito la conexion");
            
            PreparedStatement consulta = cnx.prepareStatement("select a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, registro.getCedula());
            System.out.println(consulta);
            ResultSet resultado=consulta.executeQuery();
            String comando="";
            if(resultado.next())
            {
                cnx.close();
                return false;
            }
            else
            {
                comando="INSERT INTO `info_visitantes` (`id`, `nombres`, `apellidos`,`contrasena`) VALUES (?, ?, ?, ?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCedula());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, BCrypt.hashpw(registro.getContraseña(), BCrypt.gensalt()));
                consulta.executeUpdate();
                cnx.close();
                return true;                
            }
        }
        catch (Exception ex) {
            Logger.getLogger(BaseDatos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Records an invitation in info_invitaciones_norm for the resident whose cedula is in
     * registro. There is no duplicate check, so repeated calls add repeated rows; returns true on
     * success and false after a logged exception.
     */
    public boolean invitacion(Registro registro){
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
            
            System.out.println("Se establecio con exito la conexion");
            
            PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            ResultSet resultado=consulta.executeQuery();
            String id="";
            while(resultado.next())
            {
                if(resultado.getString("ciudadelas").equals(registro.getCiudadela()))
                {
                    
                    id=resultado.getString("id");
                }
                
            }
            String comando="";
            comando="INSERT INTO `info_invitaciones_norm` (`id_residente`, `nombres`, `apellidos`,`correo`,`fecha`,`id_ciudadela`) VALUES (?, ?, ?, ?, now(),?)";
            consulta = cnx.prepareStatement(comando);
            consulta.setString(1, registro.getCedula());
            consulta.setString(2, registro.getNombres());
            consulta.setString(3, registro.getApellidos());
            consulta.setString(4, registro.getEmail());
            consulta.setString(5, id);
            consulta.executeUpdate();
            cnx.close();
            return true;                
            
        }
        catch (Exception ex) {
            Logger.getLogger(BaseDatos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Records a dated invitation from a comma-split request: index 1 resident id, 2 visitor id, 3
     * and 4 names, 5 e-mail, 6 and 7 start and end, 8 ciudadela name, while index 0 holds the
     * request type and is not read. Returns false when a matching active invitation is found or
     * after a logged exception.
     */
    public boolean invitacionR(String[] invitacion){
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
            
            System.out.println("Se establecio con exito la conexion");
            
            
            // The left join gives a ciudadela with no active invitation one row with null
            // invitation columns, and otherwise one row per active invitation, so this single pass
            // serves both the name lookup and the duplicate check.
            PreparedStatement consulta = cnx.prepareStatement("select a.id_visitante,a.id_ciudadela,a.status, b.* from `ciudadelas` as b left join `info_invitaciones` as a on b.id = a.id_ciudadela and a.status='A'");
            ResultSet resultado=consulta.executeQuery();
            String id="";
            boolean Activa=true;
            // An active invitation for the same visitor and ciudadela already exists
            while(resultado.next())
            {
                if(resultado.getString("ciudadelas").equals(invitacion[8].trim()))
                {
                    
                    id=resultado.getString("id");
                }
                
                // The visitor and ciudadela check compares against the id found so far, so it can
                // only match on rows read after the ciudadela row that set id.
                if(Activa==true)
                {
                    if(invitacion[2].trim().equals(resultado.getString("id_visitante")))
                    {
                        if(resultado.getString("id_ciudadela").equals(id))
                        {
                            cnx.close();
                            return false;                            
                        }

                    }                    
                }
                
            }
            
            String comando="";
            // fecha_solicitud comes from the server clock; the start and end are stored as the
            // caller's strings.
            comando="INSERT INTO `info_invitaciones` (`id_residente`,`id_visitante`, `nombres`, `apellidos`,`correo`,`fecha_solicitud`,`fecha_inicio`,`fecha_hasta`,`id_ciudadela`) VALUES (?, ?, ?, ?, ?, now(),?, ?, ?)";                
            consulta = cnx.prepareStatement(comando);
            consulta.setString(1, invitacion[1].trim());
            consulta.setString(2, invitacion[2].trim());
            consulta.setString(3, invitacion[3].trim());
            consulta.setString(4, invitacion[4].trim());
            consulta.setString(5, invitacion[5].trim());
            consulta.setString(6, invitacion[6].trim());
            consulta.setString(7, invitacion[7].trim());
            consulta.setString(8, id);
           
            consulta.executeUpdate();
            cnx.close();
            return true;                
            
        }
        catch (Exception ex) {
            Logger.getLogger(BaseDatos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }


    
    /**
     * Lists a visitor's invitations with status 'A' whose end is still in the future, one record
     * per invitation as "ciudadela,resident name,start-end,state,resident id;". An empty string
     * means none, and exceptions propagate to the caller.
     */
    public String invitaciones(String usuario) throws Exception {
        
        String texto="";
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
        
        System.out.println("Se establecio con exito la conexion");        
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas ,c.nombres as 'nombres1',c.apellidos as 'apellidos1' from `info_invitaciones` as a,`ciudadelas` as b ,`info_residentes` as c where b.id = a.id_ciudadela and a.status='A' and c.id_ciudadela=a.id_ciudadela and c.id=a.id_residente and a.id_visitante=?");
        consulta.setString(1, usuario);
        ResultSet resultado=consulta.executeQuery();
        // This pattern parses the stored values after trimming; the two formatters below render
        // weekday, day and month, then hours and minutes, in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("E dd MMM");
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
        
        while(resultado.next())
        {
            Date date = new Date();                         
            // substring(0,19) keeps exactly "yyyy-MM-dd HH:mm:ss" and drops anything after the
            // seconds, such as a fractional part; a shorter value throws.
            Date date2 = dateFormat.parse(resultado.getString("fecha_hasta").substring(0,19));
            Date date1 = dateFormat.parse(resultado.getString("fecha_inicio").substring(0,19));
            System.out.println(date2);
            System.out.println(date1);
            String fecha=formatter.format(date1)+" desde las "+formatter1.format(date1);
            String fecha1=formatter.format(date2)+" hasta las "+formatter1.format(date2);
            
            // Positive values mean the moment has passed: valor is now minus the end and valor1 is
            // now minus the start.
            long valor=date.getTime()-date2.getTime();
            System.out.println(valor);
            System.out.println(" ");
            long valor1=date.getTime()-date1.getTime();            
            // For example, with the start one hour ahead and the end three hours ahead, both
            // values are negative and the row is listed as "No Activa". One hour after the start
            // valor1 turns positive and it shows "Activa", and once the end passes the row is
            // skipped.
            if(valor<0)
            {
                texto=texto+resultado.getString("ciudadelas")+",";
                texto=texto+resultado.getString("nombres1")+" "+resultado.getString("apellidos1")+",";
                texto=texto+fecha+"-"+fecha1+",";
                if(valor1<0)
                {
                    texto=texto+"No Activa,";                
                }
                else
                {
                    texto=texto+"Activa,";                
                }
                texto=texto+resultado.getString("id_residente")+";";
            }            
        }
        
        cnx.close();
        System.out.println(texto);
        return texto;        
    }
    
    /**
     * Authenticates a cedula and password against residents, then visitors. Each resident row
     * whose hash matches adds "0,id,ciudadela;" and a matching visitor adds "1,id,Visitante;"; an
     * empty string means no match. Both tables are read in full and filtered in Java.
     */
    public String consulta(String usuario,String contraseña) throws Exception {
        
        String texto="";
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
        
        System.out.println("Se establecio con exito la conexion");        
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela ");
        String acum="2";
        ResultSet resultado=consulta.executeQuery();
        while(resultado.next())
        {
            if(resultado.getString("id").equals(usuario))
            {
                // checkpw reads the salt from the stored hash, so no salt is kept separately.
                boolean s=BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                if(s)
                {
                    texto=texto+"0,";
                    texto=texto+resultado.getString("id")+",";
                    texto=texto+resultado.getString("ciudadelas")+";";                    
                }
            }            
        }
        // acum is never changed after its assignment, so the visitor table is searched as well,
        // and a cedula with both roles gets both kinds of record in one string.
        if(acum=="2")
        {
            consulta = cnx.prepareStatement("SELECT * FROM `info_visitantes`");
            resultado=consulta.executeQuery();
            while(resultado.next())
            {
                if(resultado.getString("id").equals(usuario))
                {
                    boolean s=BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                    if(s)
                    {
                        texto=texto+"1,";
                        texto=texto+resultado.getString("id")+",";
                        texto=texto+"Visitante;";
                    }
                }
                
            }
        }
        cnx.close();
        System.out.println(texto);
        return texto;        
    }
    
    /**
     * Returns every ciudadela name followed by ';', so rows A and B give "A;B;", and an empty
     * table gives "".
     */
    public String Bciudadela() throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
        PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
        ResultSet resultado=consulta.executeQuery();
        String ciudadela="";
        while(resultado.next())
        {
            ciudadela=ciudadela+resultado.getString("ciudadelas")+";";            
        }
        cnx.close();
        return ciudadela;
    }
    
    /**
     * Returns the names of the ciudadelas the resident with this cedula is registered in, each
     * followed by ';', or "" when there are none.
     */
    public String Busuarios(String cedula) throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
        consulta.setString(1, cedula);
        ResultSet resultado=consulta.executeQuery();
        String registro="";
        while(resultado.next())
        {
            registro=registro+resultado.getString("ciudadelas")+";";        
        }
        cnx.close();
        System.out.println(registro);
        return registro;
    }
    
    /**
     * Returns one profile as comma-separated fields, or "" when nothing matches. For ciudadela
     * "Visitante" it holds the visitor's id, names and status plus a trailing "Visitante,";
     * otherwise it is the resident row in the named ciudadela, with genero spelled out, ending
     * with the ciudadela name and no trailing comma.
     */
    public String Busuarios(String cedula,String ciudadela) throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME");
        String registro="";
        PreparedStatement consulta;
        ResultSet resultado;
        if(ciudadela.equals("Visitante"))
        {
            consulta = cnx.prepareStatement("SELECT a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, cedula);
            resultado=consulta.executeQuery();
            System.out.println(consulta);
            while(resultado.next())
            {
                registro=registro+resultado.getString("id")+",";
                registro=registro+resultado.getString("nombres")+",";
                registro=registro+resultado.getString("apellidos")+",";                
                registro=registro+resultado.getString("status")+",";                
                registro=registro+"Visitante,";                                
            }            
        }
        else {
            consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
            consulta.setString(1, cedula);
            resultado=consulta.executeQuery();
            String genero="";
            while(resultado.next())
            {
                // A resident may have rows in several ciudadelas; only the one named by the caller
                // is appended.
                if(ciudadela.equals(resultado.getString("ciudadelas")))
                {
                    // This reverses the mapping in registrarResidente: "F" becomes "Femenino" and
                    // any other code "Masculino".
                    if(resultado.getString("genero").equals("F"))
                    {
                        genero="Femenino";                    
                    }
                    else
                    {
                        genero="Masculino";                                            
                    }
                    registro=registro+resultado.getString("id")+",";
                    registro=registro+resultado.getString("nombres")+",";
                    registro=registro+resultado.getString("apellidos")+",";
                    registro=registro+genero+",";                
                    registro=registro+resultado.getString("correo")+",";                
                    registro=registro+resultado.getString("telefono")+",";                
                    registro=registro+resultado.getString("fecha_nacimiento")+",";
                    registro=registro+resultado.getString("status")+",";
                    registro=registro+resultado.getString("invitacion")+",";
                    registro=registro+resultado.getString("ciudadelas");
                }            
            }
        }
        
        cnx.close();
        System.out.println(registro);
        return registro;
    }
}
