// Keeps the engine's converter port open, as a running engine's convert process would, for the file indexing
// (J18) that checks it with an HTTP HEAD request (answer header "Server: ngconvert") before converting files with
// the converter client. Usage: java ConvertPort.java 19012
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ConvertPort {
    public static void main(String[] args) throws Exception {
        // Backlog 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Server", "ngconvert");
            // A length of -1 sends no body, which fits the HEAD request; only the status and the
            // Server header matter.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
