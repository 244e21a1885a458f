/*
 * Mutable holder for one registration, made of nine string fields with a plain getter and setter
 * for each. Nothing is validated, trimmed or converted, so values such as fecha keep whatever text
 * form the caller sets, and every field reads null until it is set. Callers fill the instance
 * field by field; the class does no building or checking of its own.
 */
package distribuidos;

public class Registro {
    /**
     * All nine fields are independent, and a getter returns null for any field whose setter has
     * not been called.
     */
    private String cedula, nombres, apellidos, email, celular, fecha, sexo, ciudadela, contraseña;

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getCiudadela() {
        return ciudadela;
    }

    public void setCiudadela(String ciudadela) {
        this.ciudadela = ciudadela;
    }

    public String getContraseña() {
        return contraseña;
    }

    public void setContraseña(String contraseña) {
        this.contraseña = contraseña;
    }
}
