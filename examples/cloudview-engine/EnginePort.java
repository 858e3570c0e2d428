// Keeps the engine's management port (base port + 11) open, as a running engine would, for the tools that
// check it with a socket first (DeploymentOptionsHandlerFD, IndexingOptionsHandlerFD). Usage: java EnginePort.java 19011
import java.net.ServerSocket;
import java.net.Socket;

public class EnginePort {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on " + server.getLocalPort());
            // Never ends on its own; the process has to be stopped.
            while (true) {
                // Each connection is closed as soon as it is accepted, without reading from it.
                try (Socket s = server.accept()) {
                    // connection checks only
                }
            }
        }
    }
}
