/*
 * Stand-in for the AHelp server, which can't be reached here: an HTTP server on a free port of
 * 127.0.0.1 that keeps devices, their events and their topics in memory. The tests and the example
 * start it in-process and point the system property "ahelp.api.base" at baseUrl().
 */
package app.ahelp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AHelpServerStub {
    private final HttpServer server;
    private final JSONArray startTopics;
    /** Device uuid to {"register": body, "onesignal_token", "fcm_token", "events": [], "topics": []}. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();

    /**
     * @param startTopics the topics, {topic, topic_slug, status, status_detail}, a new device starts with
     */
    public AHelpServerStub(JSONArray startTopics) throws IOException {
        this.startTopics = startTopics;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status;
                String reply;
                try {
                    String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
                    if (appId == null || appId.isEmpty()) {
                        status = 401;
                        reply = "{\"detail\":\"missing app id\"}";
                    } else {
                        Object result = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), readBody(exchange));
                        status = result == null ? 404 : 200;
                        reply = result == null ? "{\"detail\":\"not found\"}" : result.toString();
                    }
                } catch (JSONException e) {
                    status = 400;
                    reply = JSONObject.quote(e.getMessage());
                }
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** All devices by uuid; read them under this object's lock or after the calls have ended. */
    public synchronized Map<String, JSONObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized JSONObject device(String uuid) {
        return devices.get(uuid);
    }

    /** The reply body, or null for 404. */
    private synchronized Object answer(String method, String path, String body) throws JSONException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (method.equals("POST") && path.equals("/devices/register/")) {
            String uuid = UUID.randomUUID().toString();
            JSONObject device = new JSONObject();
            device.put("register", new JSONObject(body));
            device.put("events", new JSONArray());
            device.put("topics", new JSONArray(startTopics.toString()));
            devices.put(uuid, device);
            return new JSONObject().put("generated_uuid", uuid);
        }
        if (method.equals("PUT") && parts.length == 3 && path.startsWith("/devices/update/")) {
            JSONObject device = devices.get(parts[2]);
            if (device == null)
                return null;
            JSONObject update = new JSONObject(body);
            JSONObject reply = new JSONObject();
            for (String key : new String[]{"onesignal_token", "fcm_token"}) {
                if (update.has(key))
                    device.put(key, update.getString(key));
                if (device.has(key))
                    reply.put(key, device.getString(key));
            }
            return reply;
        }
        if (method.equals("POST") && path.equals("/devices/logger/")) {
            JSONObject batch = new JSONObject(body);
            String uuid = batch.getString("device_uuid");
            JSONObject device = devices.get(uuid);
            if (device == null)
                return null;
            JSONArray events = batch.getJSONArray("event_data");
            for (int i = 0; i < events.length(); i++)
                device.getJSONArray("events").put(events.getJSONObject(i));
            return new JSONObject().put("device_uuid", uuid);
        }
        if (parts.length == 3 && path.startsWith("/push/device-topics/")) {
            JSONObject device = devices.get(parts[2]);
            if (device == null)
                return null;
            JSONArray topics = device.getJSONArray("topics");
            if (method.equals("GET"))
                return topics;
            if (method.equals("POST")) {
                JSONArray reported = new JSONArray(body);
                for (int i = 0; i < reported.length(); i++) {
                    JSONObject report = reported.getJSONObject(i);
                    for (int j = 0; j < topics.length(); j++) {
                        if (topics.getJSONObject(j).getInt("topic") == report.getInt("topic"))
                            topics.getJSONObject(j).put("status", report.getInt("status"));
                    }
                }
                return topics;
            }
        }
        return null;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            bytes.write(buffer, 0, read);
        return bytes.toString("UTF-8");
    }
}
