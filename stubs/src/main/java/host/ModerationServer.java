// Stand-in for a content moderation endpoint (an outside service not to be had here): flags input holding any word of a list.
// Usage: host.ModerationServer <port> <words file> [key]
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ModerationServer {
    private ModerationServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: host.ModerationServer <port> <words file> [key]");
            return;
        }
        List<String> words = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(word -> !word.isEmpty()).toList();
        HttpServer server = start(Integer.parseInt(args[0]), words, args.length > 2 ? args[2] : null);
        System.out.println("Moderation stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ flagging " + words);
    }

    /** Serves on 127.0.0.1 (port 0 picks a free one); with a key, requests without "Bearer key" get 401. */
    public static HttpServer start(int port, List<String> words, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (key != null && !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "{\"error\":\"invalid key\"}");
                    return;
                }
                String input;
                try (InputStream body = exchange.getRequestBody()) {
                    JsonElement request = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    input = request instanceof JsonObject map && map.get("input") instanceof JsonPrimitive value ? value.getAsString() : null;
                } catch (RuntimeException unreadable) {
                    input = null;
                }
                if (input == null) {
                    answer(exchange, 400, "{\"error\":\"no input\"}");
                    return;
                }
                String text = input;
                boolean flagged = words.stream().anyMatch(text::contains);
                System.out.println("Moderation: " + (flagged ? "flagged" : "clean") + ": " + text.replace('\n', ' '));
                answer(exchange, 200, "{\"results\":[{\"flagged\":" + flagged + ",\"categories\":{\"blocked_word\":" + flagged + "}}]}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
