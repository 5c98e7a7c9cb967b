/*
 * Stand-in for the IM server, the product's own back end, which can't be had here.
 * JSON over HTTP on loopback; it keeps what is uploaded in memory and serves it back:
 *   POST /messages                      a message (JSON object); answers {"messageId": n}
 *   GET  /messages?receiverId=&after=   the messages addressed to receiverId with an id above after
 *   POST /files/NAME                    a file's bytes; answers {"url": "http://HOST/files/KEY"}
 *   GET  /files/KEY                     those bytes
 * Run alone: the README's command, with the port as the only argument.
 */
package imserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IMServer {
    private final Gson gson = new Gson();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    private IMServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/messages", this::messages);
        server.createContext("/files/", this::files);
        server.start();
    }

    public static IMServer start(int port) throws IOException {
        return new IMServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void messages(HttpExchange ex) throws IOException {
        synchronized (messages) {
            if ("POST".equals(ex.getRequestMethod())) {
                JsonObject message = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                message.addProperty("messageId", messages.size() + 1);
                messages.add(message);
                JsonObject reply = new JsonObject();
                reply.addProperty("messageId", messages.size());
                send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = query(ex);
            long after = Long.parseLong(query.getOrDefault("after", "0"));
            JsonArray reply = new JsonArray();
            for (JsonObject m : messages) {
                if (m.get("messageId").getAsLong() > after && m.has("receiverId")
                        && m.get("receiverId").getAsString().equals(query.get("receiverId"))) {
                    reply.add(m);
                }
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void files(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        if ("POST".equals(ex.getRequestMethod())) {
            String key = files.size() + 1 + "_" + name;
            files.put(key, ex.getRequestBody().readAllBytes());
            JsonObject reply = new JsonObject();
            reply.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + key);
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (files.containsKey(name)) {
            send(ex, 200, files.get(name));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("IM server stand-in on http://127.0.0.1:" + port);
    }
}
