/*
 * Stand-in for the shop server that the app talks to (the real one, which issues "hb_" tokens, is
 * not available here). JDK only, localhost only. Start: java stubs/ShopServer.java PORT TOKEN
 * It answers 401 without "Authorization: Bearer TOKEN"; POST /api/bank/ping gets 200 and a short
 * text naming the device and token; POST /api/bank/notify parses the flat JSON notice, keeps and
 * prints it and answers 200, or 400 when the body is not such a notice.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopServer {

    /** Notices received, in arrival order: pkg, title, body (String) and postTime (Long). */
    public final List<Map<String, Object>> notices = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final String token;

    public ShopServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopServer s = new ShopServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("ShopServer on http://localhost:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "unauthorized");
        } else if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "POST only");
        } else if (path.equals("/api/bank/ping")) {
            reply(ex, 200, ex.getRequestHeaders().getFirst("User-Agent") + ", token " + token);
        } else if (path.equals("/api/bank/notify")) {
            Map<String, Object> n = parse(body);
            if (n == null || !(n.get("pkg") instanceof String) || !(n.get("title") instanceof String)
                    || !(n.get("body") instanceof String) || !(n.get("postTime") instanceof Long)) {
                reply(ex, 400, "not a notice");
                return;
            }
            notices.add(n);
            System.out.println("notice " + n);
            reply(ex, 200, "ok, notice " + notices.size());
        } else {
            reply(ex, 404, "not found");
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Parses a flat JSON object of string and integer values; null when it is not one. */
    static Map<String, Object> parse(String s) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[] at = {skip(s, 0)};
        if (!eat(s, at, '{')) return null;
        if (eat(s, at, '}')) return at[0] == s.length() ? out : null;
        do {
            String key = string(s, at);
            if (key == null || !eat(s, at, ':')) return null;
            Object v = at[0] < s.length() && s.charAt(at[0]) == '"' ? string(s, at) : number(s, at);
            if (v == null) return null;
            out.put(key, v);
        } while (eat(s, at, ','));
        return eat(s, at, '}') && at[0] == s.length() ? out : null;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static boolean eat(String s, int[] at, char c) {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) return false;
        at[0] = skip(s, at[0] + 1);
        return true;
    }

    private static String string(String s, int[] at) {
        int i = at[0];
        if (i >= s.length() || s.charAt(i) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                at[0] = skip(s, i + 1);
                return sb.toString();
            }
            if (c < 0x20 || (c == '\\' && ++i >= s.length())) return null;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(i);
            int k = "\"\\/bfnrt".indexOf(e);
            if (k >= 0) {
                sb.append("\"\\/\b\f\n\r\t".charAt(k));
            } else if (e == 'u' && i + 4 < s.length()) {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                } catch (NumberFormatException x) {
                    return null;
                }
                i += 4;
            } else {
                return null;
            }
        }
        return null;
    }

    private static Long number(String s, int[] at) {
        int i = at[0];
        if (i < s.length() && s.charAt(i) == '-') i++;
        int digits = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        if (i == digits) return null;
        try {
            Long v = Long.parseLong(s.substring(at[0], i));
            at[0] = skip(s, i);
            return v;
        } catch (NumberFormatException x) {
            return null;
        }
    }
}
