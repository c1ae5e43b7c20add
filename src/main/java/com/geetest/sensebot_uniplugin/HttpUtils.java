/*
 * Makes blocking HTTP GET and JSON POST requests and returns the response body as a UTF-8 string.
 * Both request methods open the connection through open, which sets 10-second connect and read
 * timeouts. They then hand it to readResponse, which checks the status, reads the whole body and
 * always disconnects.
 */
package com.geetest.sensebot_uniplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 请求API1、API2
 */
public class HttpUtils {

    /**
     * Milliseconds, used for both the connect and the read timeout, so a stalled server fails a
     * call after about 10 s in either phase.
     */
    private static final int TIMEOUT = 10000;

    /**
     * GET请求
     *
     * @return 响应内容
     */
    public static String requestGet(String url) throws IOException {
        HttpURLConnection connection = open(url);
        return readResponse(connection);
    }

    /**
     * POST请求，以JSON提交
     *
     * @return 响应内容
     */
    public static String requestPost(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        // Must come before getOutputStream, which throws ProtocolException when output is not
        // enabled.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // Closing the stream ends the request body; getResponseCode in readResponse then sends the
        // request and waits for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            // A null body throws NullPointerException here.
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    // Any status but 200 throws, as a failed connection does.
    private static String readResponse(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any other 2xx, such as 201 or 204, also counts as failure, and the body of an
                // error reply is never read.
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 only at end of stream, and n may be less than the buffer size,
                // so only n bytes are copied each time.
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, the thrown status included, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
