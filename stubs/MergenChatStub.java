/*
 * Stand-in for the Mergen assistant's chat server, which cannot be had here. It is not the real
 * assistant: it answers each chat request with a reply made from what it received.
 *
 * Start: java stubs/MergenChatStub.java [port]   (or MERGEN_CHAT_PORT; default 3010)
 * It listens on 127.0.0.1 and serves POST /api/mergen/assistant/chat with {"reply": ...}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * main picks the port from the first argument or the environment and calls start, which binds a
 * loopback server whose single route goes to handleChat. handleChat pulls "message" and
 * "screen_image" from the request with jsonString, adds the decoded image's byte count to the
 * reply when an image is sent, and writes the reply back as JSON through escape.
 */
public class MergenChatStub {
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("MERGEN_CHAT_PORT", "3010");
        start(Integer.parseInt(port));
        System.out.println("Mergen chat stand-in on http://127.0.0.1:" + port + "/api/mergen/assistant/chat");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/mergen/assistant/chat", MergenChatStub::handleChat);
        server.start();
        return server;
    }

    private static void handleChat(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply = "Sorunuzu aldım: " + jsonString(request, "message");
        String image = jsonString(request, "screen_image");
        if (image != null) {
            reply += " Ekran görüntüsü de geldi (" + Base64.getDecoder().decode(image).length + " bayt).";
        }
        String body = "{\"reply\":\"" + escape(reply) + "\"}";
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Reads the string value of a top-level key from a flat JSON object, or null if absent. */
    private static String jsonString(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) return null;
        int i = json.indexOf('"', json.indexOf(':', at + key.length() + 2) + 1);
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
