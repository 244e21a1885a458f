/*
 * Runs a Thrift server on port 9090 that decodes requests with the binary protocol and passes
 * them, through the generated Servidor processor, to one Microservicio instance. serve() blocks,
 * so run() does not return while the server is up and suits a thread of its own.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class Comunicacion implements Runnable {
    /**
     * Clients connect to this public port, and the tests use it too.
     */
    public static final int PUERTO = 9090;

    @Override
    public void run() {
        try {
            TServerSocket socket = new TServerSocket(PUERTO);
            Servidor.Processor<Microservicio> procesador = new Servidor.Processor<>(new Microservicio());
            // The thread-pool server serves each client connection on a pool thread, and every
            // thread shares the single Microservicio built above.
            TServer servidor = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                    .processor(procesador)
                    .protocolFactory(new TBinaryProtocol.Factory()));
            System.out.println("Servidor escuchando en el puerto " + PUERTO);
            servidor.serve();
        } catch (TTransportException ex) {
            Logger.getLogger(Comunicacion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
