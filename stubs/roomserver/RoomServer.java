// Stand-in for the room server the app asks for a room: a small HTTP server with in-memory rooms.
// POST /chat/UpdateRoomDataToDb with the form fields gender, deviceId and emailId pairs callers:
// a caller joins the room where one other device waits, else opens a new room and waits there.
// Run it by itself with: java stubs/roomserver/RoomServer.java PORT
package roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RoomServer {
    private int lastRoom;
    private String waitingDevice;
    private int waitingRoom;

    public static HttpServer start(int port) throws IOException {
        RoomServer rooms = new RoomServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat/UpdateRoomDataToDb", rooms::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Room server on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String deviceId = form.getOrDefault("deviceId", "");
        String reply = deviceId.isEmpty()
                ? "{\"success\":\"false\"}"
                : "{\"roomId\":\"" + roomFor(deviceId) + "\",\"success\":\"true\"}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The waiting device keeps its room; another device joins it, which closes the room. */
    private synchronized int roomFor(String deviceId) {
        if (waitingDevice == null) {
            waitingDevice = deviceId;
            waitingRoom = ++lastRoom;
            return waitingRoom;
        }
        if (!waitingDevice.equals(deviceId)) {
            waitingDevice = null;
        }
        return waitingRoom;
    }
}
