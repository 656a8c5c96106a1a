/*
 * Persists connection settings and a set of package names in a private SharedPreferences file, and
 * keeps a small timestamped text log in app storage. client builds a Client from the saved URL and
 * token, or returns null when either one is blank. log and readLog share one lock, so trimming,
 * appending and reading never interleave.
 */
package vn.pelreria.bank;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Lưu cấu hình (trong SharedPreferences) và nhật ký thao tác (trong file). */
final class Store {

    private static final String PREFS = "cfg";
    private static final int LOG_MAX = 20000; // giữ file nhật ký ở mức nhỏ
    private static final Object LOCK = new Object();

    private Store() {
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String url(Context c) {
        return sp(c).getString("url", "https://notify-server.example");
    }

    static String token(Context c) {
        return sp(c).getString("token", "");
    }

    static Set<String> pkgs(Context c) {
        // Returns a copy, since callers must not change the set that SharedPreferences hands back.
        return new HashSet<>(sp(c).getStringSet("pkgs", new HashSet<String>()));
    }

    static void save(Context c, String url, String token) {
        sp(c).edit().putString("url", url.trim()).putString("token", token.trim()).apply();
    }

    static void setPkgs(Context c, Set<String> s) {
        sp(c).edit().putStringSet("pkgs", new HashSet<>(s)).apply();
    }

    static Client client(Context c) {
        String u = url(c).trim(), t = token(c).trim();
        // A null result is what Outbox.flush treats as not configured, and it then waits instead
        // of retrying.
        if (u.isEmpty() || t.isEmpty()) return null;
        return new Client(u, t);
    }

    static void log(Context c, String msg) {
        synchronized (LOCK) {
            try {
                File f = new File(c.getFilesDir(), "log.txt");
                // A missing file has length 0, so it skips trimming and the append below creates
                // it.
                if (f.length() > LOG_MAX) {
                    // Giữ nửa dưới file nhật ký.
                    String all = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    // Cuts at the first newline after the midpoint, so the kept half starts on a
                    // whole line. If no newline follows the midpoint, cut is -1 and the whole text
                    // is kept.
                    int cut = all.indexOf('\n', all.length() / 2);
                    java.nio.file.Files.write(f.toPath(), all.substring(cut + 1).getBytes(StandardCharsets.UTF_8));
                }
                // Locale.US keeps the digits ASCII whatever the device language is.
                String line = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date())
                        + "  " + msg + "\n";
                java.nio.file.Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Nhật ký hỏng không được giết dịch vụ.
            }
        }
    }

    static String readLog(Context c, int maxLines) {
        synchronized (LOCK) {
            try {
                File f = new File(c.getFilesDir(), "log.txt");
                String[] lines = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).split("\n");
                StringBuilder sb = new StringBuilder();
                // Walks from the end, so lines come newest first, at most maxLines of them. A
                // missing file raises IOException and yields an empty string.
                for (int i = lines.length - 1, n = 0; i >= 0 && n < maxLines; i--, n++)
                    sb.append(lines[i]).append('\n');
                return sb.toString();
            } catch (IOException e) {
                return "";
            }
        }
    }
}
