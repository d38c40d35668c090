/*
 * Part of the web service stand-in (see StubServer): one HTTP response.
 */
package webstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds status, header lines and body; head() gives each code only OK, Moved or Error as its
 * reason, not the standard HTTP phrase.
 */
public final class Response {
    final int status;
    final List<String> headers = new ArrayList<>();
    byte[] body = new byte[0];

    private Response(int status) {
        this.status = status;
    }

    public static Response status(int status) {
        return new Response(status);
    }

    public static Response html(String html) {
        return body("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(String json) {
        return body("application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static Response body(String type, byte[] data) {
        Response r = new Response(200);
        r.headers.add("Content-Type: " + type);
        r.body = data;
        return r;
    }

    public static Response redirect(int status, String location) {
        return new Response(status).header("Location", location);
    }

    public Response header(String name, String value) {
        headers.add(name + ": " + value);
        return this;
    }

    String head() {
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : status < 400 ? "Moved" : "Error") + "\r\n");
        for (String h : headers) {
            sb.append(h).append("\r\n");
        }
        return sb.append("Content-Length: ").append(body.length).append("\r\n\r\n").toString();
    }
}
