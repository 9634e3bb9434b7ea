/*
 * Stand-in for the app's REST server, which can't be had here. A small in-memory server on the
 * JDK's HttpServer, bound to loopback, that serves under /api/ just the calls the app makes and
 * computes every answer from what was sent to it before. Accounts are given as user:password:email.
 *
 *   java -cp <gson jar> stubs/RestServerStub.java 8080 alice:secret:alice@example.com
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RestServerStub {

    private final Gson gson = new Gson();
    private final Map<String, String[]> accounts = new HashMap<>();        // username -> password, email
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // token -> username
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> username
    private final Map<String, String> devices = new ConcurrentHashMap<>();       // username -> device id
    public final Map<String, JsonObject> contacts = new ConcurrentHashMap<>();   // userCid -> contact
    private final HttpServer server;

    public RestServerStub(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            this.accounts.put(parts[0], new String[]{parts[1], parts[2]});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RestServerStub stub = new RestServerStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("REST stand-in at http://127.0.0.1:" + stub.port() + "/api/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), UTF_8), JsonObject.class);
        if (body == null) {
            body = new JsonObject();
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");

        int status = 200;
        JsonObject reply = new JsonObject();
        if (call.equals("POST auth/login")) {
            String[] account = accounts.get(text(body, "username"));
            if (account != null && account[0].equals(text(body, "password"))) {
                reply.addProperty("accessToken", newToken(accessTokens, text(body, "username")));
                reply.addProperty("refreshToken", newToken(refreshTokens, text(body, "username")));
            } else {
                status = 403; // 401 is kept for a bad token
            }
        } else if (call.equals("POST refresh-token")) {
            String username = refreshTokens.get(text(body, "refreshToken"));
            if (username != null) {
                reply.addProperty("accessToken", newToken(accessTokens, username));
            } else {
                status = 401;
            }
        } else if (call.equals("GET auth/check")) {
            reply.addProperty("success", accessTokens.containsValue(query.getOrDefault("username", "")));
        } else if (call.equals("POST device/bind")) {
            devices.put(text(body, "username"), text(body, "deviceId"));
        } else if (call.startsWith("GET device/check/")) {
            String username = call.substring("GET device/check/".length());
            reply.addProperty("deviceIdCert", devices.get(username));
            reply.addProperty("forceLogout", !accessTokens.containsValue(username));
        } else if (call.equals("GET user/info")) {
            String username = accessTokens.get(bearer);
            if (username != null) {
                reply.addProperty("username", username);
                reply.addProperty("email", accounts.get(username)[1]);
            } else {
                status = 401;
            }
        } else if (call.startsWith("GET auth/checkAccount/")) {
            boolean exists = accounts.containsKey(call.substring("GET auth/checkAccount/".length()));
            reply.addProperty("code", exists ? 200 : 404);
            reply.addProperty("message", exists ? "账号已存在" : "账号不存在");
        } else if (call.equals("POST contacts/updateUser")) {
            if (body.has("userCid")) {
                contacts.put(text(body, "userCid"), body);
                reply.addProperty("success", true);
            } else {
                status = 400;
            }
        } else if (call.equals("GET contacts/getUser")) {
            JsonObject contact = contacts.get(query.getOrDefault("userCid", ""));
            if (contact != null) {
                reply = contact.deepCopy();
            }
            reply.addProperty("success", contact != null);
        } else {
            status = 404;
        }

        byte[] bytes = gson.toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static String newToken(Map<String, String> tokens, String username) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }
}
