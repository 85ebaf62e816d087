// Stand-in for the tracking server: keeps device records, events and geotags in memory and answers
// the SDK's requests on 127.0.0.1. Runs by itself as: TrackingServer <port> <publishable key>.
package trackingserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackingServer {
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final Map<String, List<JsonElement>> events = new ConcurrentHashMap<>();
    public final Map<String, List<JsonElement>> geotags = new ConcurrentHashMap<>();
    public final AtomicInteger refused = new AtomicInteger();
    private final HttpServer mServer;
    private final String mAuthorization;

    public TrackingServer(int port, String publishableKey) throws IOException {
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString(publishableKey.getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String request = exchange.getRequestMethod() + " " + path[0] + (path.length == 2 ? "/id" : "");
        JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonElement answer = new JsonObject();
        int status = 200;
        if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            refused.incrementAndGet();
            status = 401;
        } else if (request.equals("PATCH devices/id")) {
            JsonObject record = devices.computeIfAbsent(path[1], id -> new JsonObject());
            body.getAsJsonObject().entrySet().forEach(entry -> record.add(entry.getKey(), entry.getValue()));
            answer = record;
        } else if (request.equals("GET devices/id") && devices.containsKey(path[1])) {
            answer = devices.get(path[1]);
        } else if (request.equals("POST events")) {
            for (JsonElement event : body.getAsJsonArray()) {
                store(events, event.getAsJsonObject().get("device_id").getAsString(), event);
            }
        } else if (request.equals("POST geotags/id")) {
            for (JsonElement geotag : body.getAsJsonArray()) {
                store(geotags, path[1], geotag);
            }
        } else {
            status = 404;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void store(Map<String, List<JsonElement>> map, String deviceId, JsonElement item) {
        map.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<>()).add(item);
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Tracking server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
