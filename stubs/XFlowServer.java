// Stand-in for the XFlow server (mind maps and notes sync), which can't be had here.
// Serves what the app calls: GET /api/canvas (the canvases read from the JSON file given at start),
// GET /canvas/<id> (a plain page naming that canvas) and POST /api/v1/lists/items (stores, prints
// and returns the synced item with 201). Run: java stubs/XFlowServer.java <port> <canvases.json>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XFlowServer {
    private static final List<String> items = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String canvases = Files.readString(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/canvas", ex -> send(ex, 200, "application/json", canvases));
        server.createContext("/canvas/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/canvas/".length());
            String name = canvasName(canvases, id);
            if (name == null) send(ex, 404, "text/plain", "No canvas " + id);
            else send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + name + "</h1><p>Canvas " + id + "</p></body></html>");
        });
        server.createContext("/api/v1/lists/items", ex -> {
            String item = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (items) { items.add(item); }
            System.out.println("item: " + item);
            send(ex, 201, "application/json", item);
        });
        server.start();
        System.out.println("XFlow stand-in on http://127.0.0.1:" + port);
    }

    /** The name of the canvas with this id, from the flat objects of the canvases array. */
    private static String canvasName(String canvases, String id) {
        Matcher object = Pattern.compile("\\{[^{}]*}").matcher(canvases);
        while (object.find()) {
            String o = object.group();
            if (id.equals(field(o, "id"))) return field(o, "name");
        }
        return null;
    }

    private static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(object);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
