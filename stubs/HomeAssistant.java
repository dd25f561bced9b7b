// Plain stand-in for Home Assistant (a server that commands other machines; not rebuilt here).
// Takes what HacClient sends: POST /api/webhook/<id>, and POST /api/states/<entity>, which answers
// 401 without the Bearer token given at start. Prints each request's path and JSON body, answers 200.
// Run: java stubs/HomeAssistant.java <port> [token]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HomeAssistant {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/webhook/", ex -> take(ex));
        server.createContext("/api/states/", ex -> {
            if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println(ex.getRequestURI().getPath() + " refused: no valid Bearer token");
                send(ex, 401, "{\"message\": \"401: Unauthorized\"}");
            } else {
                take(ex);
            }
        });
        server.start();
        System.out.println("Home Assistant stand-in on http://127.0.0.1:" + port);
    }

    private static void take(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
        send(ex, 200, body.isEmpty() ? "{}" : body);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
