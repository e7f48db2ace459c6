// Stand-in for the shop's web server, serving only what the app calls (start: java stubs/StubServer.java 8765).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    static final Map<String, String> images = new ConcurrentHashMap<>();
    static final Map<String, String> printers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/uploadprod.php", exchange -> {
            String id = param(exchange, "id");
            String image = part(exchange, "image");
            boolean stored = image != null && !image.isEmpty();
            if (stored) {
                images.put(id, image);
                System.out.println("stored image of " + id + ": " + image.length() + " bytes");
            }
            answer(exchange, stored ? "1" : "0");
        });
        server.createContext("/setprint.php", exchange -> {
            String id = param(exchange, "id");
            String mac = param(exchange, "mac");
            printers.put(id, mac);
            System.out.println("stored printer of " + id + ": " + mac);
            answer(exchange, "1");
        });
        server.start();
        System.out.println("StubServer on 127.0.0.1:" + args[0]);
    }

    static String param(HttpExchange exchange, String name) {
        return exchange.getRequestURI().getQuery().replaceAll(".*\\b" + name + "=([^&]*).*", "$1");
    }

    // The content of the multipart/form-data part with that name (bytes as ISO-8859-1), or null.
    static String part(HttpExchange exchange, String name) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start));
    }

    static void answer(HttpExchange exchange, String status) throws IOException {
        byte[] body = ("{\"status\":\"" + status + "\"}").getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
