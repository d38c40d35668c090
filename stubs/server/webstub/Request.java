/*
 * Part of the web service stand-in (see StubServer): one HTTP request as the app sent it.
 */
package webstub;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses one proxied request into method, absolute URL, host, path, lowercased headers and decoded
 * query or form parameters; unlike HTTP, which allows a header to repeat, only the last value of a
 * repeated header or parameter is kept.
 */
public final class Request {
    public final String method;
    public final String url;
    public final String host;
    public final String path;
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();

    Request(String method, String scheme, String host, String target, List<String> headerLines) {
        this.method = method;
        URI uri = URI.create(target);
        this.host = host != null ? host : uri.getHost();
        this.url = (scheme != null ? scheme + "://" + host : uri.getScheme() + "://" + uri.getHost()) + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        this.path = uri.getRawPath();
        for (String h : headerLines) {
            int i = h.indexOf(':');
            headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
        }
        parse(uri.getRawQuery());
    }

    public String body = "";

    void setBody(byte[] body) {
        this.body = new String(body, StandardCharsets.UTF_8);
        if (header("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parse(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            params.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    public String header(String name, String def) {
        return headers.getOrDefault(name, def);
    }

    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    public String cookie(String name) {
        for (String c : header("cookie", "").split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals(name)) {
                return c.substring(i + 1).trim();
            }
        }
        return null;
    }
}
