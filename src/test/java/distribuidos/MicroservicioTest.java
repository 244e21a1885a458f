/*
 * Tests Microservicio mostly by direct calls and once over a Thrift socket. Each request is a
 * comma-separated string whose first field selects the action. Replies are checked against
 * "true"/"false", semicolon-terminated lists, or rows read back from the local MySQL qr_app
 * database over JDBC. Helpers make fresh ciudadelas and cedulas, format dates relative to now, and
 * read the server's THREADS_CONNECTED count to confirm that a refused request lets go of its
 * connection.
 */
package distribuidos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Thrift.Servidor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.jupiter.api.Test;

// Each test makes its own rows in qr_app (fresh cedulas and ciudadelas), so the suite runs again on the same database.
public class MicroservicioTest {
    /**
     * DIA is 24 × 3600000 = 86400000 ms; it is computed in long because HORA is long. Both are
     * offsets passed to fecha.
     */
    private static final long HORA = 3600000L, DIA = 24 * HORA;
    /**
     * JUnit builds a new test instance per method by default, so each test gets its own
     * Microservicio.
     */
    private final Microservicio servicio = new Microservicio();

    /**
     * Opens a fresh connection, binds valor to the single placeholder, and returns column 1 of the
     * first row; it returns null for an empty result or for a non-query such as INSERT, where
     * execute returns false.
     */
    private static String consultar(String sql, String valor) throws Exception {
        try (Connection cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "CHANGE_ME")) {
            PreparedStatement consulta = cnx.prepareStatement(sql);
            consulta.setString(1, valor);
            if (consulta.execute()) {
                ResultSet resultado = consulta.getResultSet();
                return resultado.next() ? resultado.getString(1) : null;
            }
            return null;
        }
    }

    /**
     * The nanoTime suffix keeps names apart from rows left by earlier runs; the null result of the
     * INSERT is ignored.
     */
    private static String nuevaCiudadela() throws Exception {
        String nombre = "Ciudadela" + System.nanoTime();
        consultar("INSERT INTO `ciudadelas` (`ciudadelas`) VALUES (?)", nombre);
        return nombre;
    }

    /**
     * Returns the id as text, or null when no ciudadela has that name.
     */
    private static String idCiudadela(String nombre) throws Exception {
        return consultar("SELECT `id` FROM `ciudadelas` WHERE `ciudadelas`=?", nombre);
    }

    /**
     * Each call's own query connection is part of the count, so two readings compare fairly;
     * parseInt throws if the row is missing and consultar returns null.
     */
    private static int conexiones() throws Exception {
        return Integer.parseInt(consultar(
                "SELECT `VARIABLE_VALUE` FROM information_schema.GLOBAL_STATUS WHERE `VARIABLE_NAME`=?", "THREADS_CONNECTED"));
    }

    // A refused request closes its connection: the server's count comes back to what it was before the request.
    private static void assertCierraLaConexion(int antes) throws Exception {
        // Polls at most 20 times, 100 ms apart (about two seconds), so a connection that closes
        // shortly after the reply still counts.
        for (int intento = 0; conexiones() > antes && intento < 20; intento++) {
            Thread.sleep(100);
        }
        assertTrue(conexiones() <= antes, "la conexion quedo abierta");
    }

    private static String nuevaCedula() {
        return String.valueOf(System.nanoTime());
    }

    /**
     * Formats now plus an offset in milliseconds using the default time zone; fecha(-DIA) gives
     * this time yesterday.
     */
    private static String fecha(long desdeAhora) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + desdeAhora));
    }

    /**
     * Fields after the action: nombres, apellidos, email, contraseña "secreto", cedula, celular,
     * fecha, sexo, ciudadela.
     */
    private String registrar(String cedula, String ciudadela) {
        return servicio.registro("registro,Ana,Perez,ana@x.com,secreto," + cedula + ",0999999999,1990-05-01,Femenino," + ciudadela);
    }

    private String registrarVisitante(String cedula) {
        return servicio.registro("registroV,Luis,Mora," + cedula + ",clave");
    }

    /**
     * Fields: resident, visitor, visitor's names and email, start and end as offsets from now,
     * ciudadela.
     */
    private String invitar(String residente, String visitante, long desde, long hasta, String ciudadela) {
        return servicio.registro("invitacionR," + residente + "," + visitante + ",Luis,Mora,luis@x.com,"
                + fecha(desde) + "," + fecha(hasta) + "," + ciudadela);
    }

    @Test
    public void elServidorAtiendeEnElPuerto9090() throws Exception {
        String ciudadela = nuevaCiudadela();
        Microservicio.main(new String[0]);
        TSocket socket = new TSocket("localhost", Comunicacion.PUERTO);
        // Allows for the server not listening yet: up to 51 open attempts 100 ms apart, then the
        // last error is rethrown.
        for (int intento = 0; !socket.isOpen(); intento++) {
            try {
                socket.open();
            } catch (TTransportException ex) {
                if (intento == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        Servidor.Client cliente = new Servidor.Client(new TBinaryProtocol(socket));
        assertTrue(cliente.registro("ciudadela").contains(ciudadela + ";"));
        socket.close();
    }

    @Test
    public void listaTodasLasCiudadelas() throws Exception {
        String a = nuevaCiudadela(), b = nuevaCiudadela();
        // The two ciudadelas were inserted one after the other, so the list is expected to show
        // them adjacent, in insertion order, each followed by ";".
        assertTrue(servicio.registro("ciudadela").contains(a + ";" + b + ";"));
    }

    @Test
    public void unaCedulaSeRegistraEnVariasCiudadelasYUnaVezEnCadaUna() throws Exception {
        String a = nuevaCiudadela(), b = nuevaCiudadela(), cedula = nuevaCedula();
        assertEquals("true", registrar(cedula, a));
        assertEquals("true", registrar(cedula, b));
        int antes = conexiones();
        assertEquals("false", registrar(cedula, a));
        assertCierraLaConexion(antes);
        assertEquals("false", registrar(nuevaCedula(), "NoExiste" + System.nanoTime()));
        // The cedula's ciudadelas come back in registration order; a cedula with none gets "".
        assertEquals(a + ";" + b + ";", servicio.registro("ciudadelas," + cedula));
        assertEquals("", servicio.registro("ciudadelas," + nuevaCedula()));
    }

    @Test
    public void perfilDeResidenteYDeVisitante() throws Exception {
        String ciudadela = nuevaCiudadela(), cedula = nuevaCedula(), visitante = nuevaCedula();
        registrar(cedula, ciudadela);
        registrarVisitante(visitante);
        // The literal P and N sit between fecha and ciudadela; a visitor's profile uses Visitante
        // as its ciudadela and ends with a trailing comma.
        assertEquals(cedula + ",Ana,Perez,Femenino,ana@x.com,0999999999,1990-05-01,P,N," + ciudadela,
                servicio.registro("usuario," + cedula + "," + ciudadela));
        assertEquals(visitante + ",Luis,Mora,A,Visitante,", servicio.registro("usuario," + visitante + ",Visitante"));
    }

    @Test
    public void unVisitanteSeRegistraUnaVez() throws Exception {
        String cedula = nuevaCedula();
        assertEquals("true", registrarVisitante(cedula));
        int antes = conexiones();
        assertEquals("false", registrarVisitante(cedula));
        assertCierraLaConexion(antes);
    }

    @Test
    public void invitacionDeAlguienSinCuenta() throws Exception {
        String ciudadela = nuevaCiudadela(), cedula = nuevaCedula();
        assertEquals("true", servicio.registro("invitacion," + cedula + ",Pedro,Ruiz,pedro@x.com," + ciudadela));
        // An invitation for someone without an account goes to info_invitaciones_norm, where the
        // ciudadela is stored by id and the cedula is stored as id_residente.
        assertEquals(idCiudadela(ciudadela),
                consultar("SELECT `id_ciudadela` FROM `info_invitaciones_norm` WHERE `id_residente`=?", cedula));
    }

    @Test
    public void unVisitanteTieneUnaInvitacionActivaPorCiudadela() throws Exception {
        String a = nuevaCiudadela(), b = nuevaCiudadela(), residente = nuevaCedula(), visitante = nuevaCedula();
        assertEquals("true", invitar(residente, visitante, 0, DIA, a));
        assertEquals(idCiudadela(a),
                consultar("SELECT `id_ciudadela` FROM `info_invitaciones` WHERE `id_visitante`=?", visitante));
        int antes = conexiones();
        assertEquals("false", invitar(residente, visitante, 0, DIA, a));
        assertCierraLaConexion(antes);
        // The same pair in another ciudadela is accepted, so the limit is one invitation per
        // ciudadela.
        assertEquals("true", invitar(residente, visitante, 0, DIA, b));
    }

    @Test
    public void loginConLaContraseñaRegistrada() throws Exception {
        String ciudadela = nuevaCiudadela(), cedula = nuevaCedula(), visitante = nuevaCedula();
        registrar(cedula, ciudadela);
        registrarVisitante(visitante);
        // A resident's reply starts with 0 and a visitor's with 1, each entry ends with ";", and a
        // wrong password gives "".
        assertEquals("0," + cedula + "," + ciudadela + ";", servicio.login(cedula, "secreto"));
        assertEquals("1," + visitante + ",Visitante;", servicio.login(visitante, "clave"));
        assertEquals("", servicio.login(cedula, "otra"));
    }

    @Test
    public void elVisitanteVeLasInvitacionesQueNoHanTerminado() throws Exception {
        String actual = nuevaCiudadela(), futura = nuevaCiudadela(), pasada = nuevaCiudadela();
        String residente = nuevaCedula(), visitante = nuevaCedula();
        for (String ciudadela : new String[] {actual, futura, pasada}) {
            registrar(residente, ciudadela);
        }
        registrarVisitante(visitante);
        // The window for actual began an hour ago and lasts 31 days, futura starts tomorrow, and
        // pasada ended yesterday.
        invitar(residente, visitante, -HORA, 31 * DIA, actual);
        invitar(residente, visitante, DIA, 2 * DIA, futura);
        invitar(residente, visitante, -2 * DIA, -DIA, pasada);
        String invitaciones = servicio.login(visitante, "Visitante");
        // Each entry holds ciudadela, the resident's full name, one field without ";", the state
        // and the resident's cedula; (^|;) ties the match to the start of an entry.
        assertTrue(invitaciones.matches(".*(^|;)" + actual + ",Ana Perez,[^;]*,Activa," + residente + ";.*"), invitaciones);
        assertTrue(invitaciones.matches(".*(^|;)" + futura + ",Ana Perez,[^;]*,No Activa," + residente + ";.*"), invitaciones);
        assertFalse(invitaciones.contains(pasada), invitaciones);
    }

    @Test
    public void unPedidoDesconocidoRespondeVacio() {
        // An unknown action gives an empty reply rather than an error.
        assertEquals("", servicio.registro("borrar,1"));
    }
}
