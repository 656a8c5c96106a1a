/*
 * Sends one JSON POST per call with a bearer token and returns the status and up to about 4 KB of
 * the response body. Network errors come back as status -1 with the exception message instead of
 * being thrown. The base address is normalized once in the constructor, so callers append paths
 * that start with /api.
 */
package vn.pelreria.bank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Client HTTP tí hon, không thư viện ngoài. Chỉ dùng trong luồng nền. */
final class Client {

    static final class Res {
        final int status;
        final String text;
        Res(int s, String t) { status = s; text = t; }
    }

    private final String base;
    private final String token;

    Client(String base, String token) {
        // Trailing slashes are dropped, then one /api suffix, so "x/api/" becomes "x" and
        // post("/api/bank/ping") does not produce a doubled /api.
        String b = base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // Cho dán cả URL có đuôi /api
        if (b.endsWith("/api")) b = b.substring(0, b.length() - 4);
        this.base = b;
        this.token = token.trim();
    }

    Res post(String path, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header instead of buffering or chunking the
            // body.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, which can be null;
            // that case yields empty text.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = is == null ? "" : read(is);
            return new Res(code, text);
        } catch (IOException e) {
            return new Res(-1, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n, total = 0;
            // The byte limit is checked only after each read, so up to 4096 + 1023 bytes may be
            // kept before the loop stops.
            while ((n = in.read(buf)) > 0 && total < 4096) {
                bo.write(buf, 0, n);
                total += n;
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
