/*
 * Stand-in for the app's own backend behind API1 and API2, which isn't here: a small server on
 * 127.0.0.1. API1 hands out a fresh challenge each time; API2 accepts an answer once for a challenge
 * that API1 gave.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AppBackend {

    private final String gt = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> challenges = Collections.synchronizedSet(new HashSet<>());
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the given port, 0 for a free one. */
    public AppBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api1", this::register);
        server.createContext("/api2", this::validate);
        server.start();
    }

    public String api1Url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api1";
    }

    public String api2Url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api2";
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String challenge = UUID.randomUUID().toString().replace("-", "");
        challenges.add(challenge);
        JSONObject body = new JSONObject();
        body.put("success", 1);
        body.put("gt", gt);
        body.put("challenge", challenge);
        body.put("new_captcha", true);
        reply(exchange, body);
    }

    private void validate(HttpExchange exchange) throws IOException {
        boolean valid = false;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            JSONObject answer = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            valid = answer != null && challenges.remove(answer.getString("geetest_challenge"))
                    && !isEmpty(answer.getString("geetest_validate")) && !isEmpty(answer.getString("geetest_seccode"));
        } catch (RuntimeException e) {
            // not JSON: the answer is refused
        }
        JSONObject result = new JSONObject();
        result.put("result", String.valueOf(valid));
        reply(exchange, result);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
