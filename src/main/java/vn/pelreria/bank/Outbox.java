/*
 * Keeps a durable, ordered queue of JSON notifications as files in one directory and delivers them
 * one at a time, on a single daemon thread, through the client that Source supplies. add writes
 * each message through a temp file and a rename, so listings never see a half-written file, and
 * then kick runs flush on that thread. flush walks the files oldest first and deletes those that
 * were delivered, expired, unreadable or rejected. On any other outcome it stops and asks retry
 * for a backed-off rerun.
 */
package vn.pelreria.bank;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Hàng đợi bền vững: ghi thông báo thành file, gửi lần lượt, lỗi mạng thì chờ thử lại, sai mã thì bỏ. */
final class Outbox {

    interface Source { Client client(); }
    interface Log { void log(String msg); }

    private static final long MAX_AGE_MS = 7L * 24 * 3600 * 1000; // quá 7 ngày không gửi được thì bỏ
    /**
     * Cap on queued files: add prunes the oldest so that at most this many remain after a write.
     */
    private static final int MAX_FILES = 200;

    private final File dir;
    private final Source source;
    private final Log log;
    private final int retryBaseSec;

    /**
     * One thread runs every flush and retry, so fails and retryPending are only touched here and
     * need no locking. It is a daemon, so it never keeps the process alive.
     */
    private final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hesu-outbox"); t.setDaemon(true); return t;
    });
    /**
     * Name suffix that keeps file names unique and ordered when two messages share a millisecond.
     */
    private final AtomicLong seq = new AtomicLong();
    private int fails = 0;
    private boolean retryPending = false;

    Outbox(File dir, Source source, Log log, int retryBaseSec) {
        this.dir = dir;
        this.source = source;
        this.log = log;
        this.retryBaseSec = retryBaseSec;
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    /** Xếp hàng một thông báo (json) rồi báo bộ gửi. */
    void add(String json) throws IOException {
        File[] all = files();
        // With 200 files, all.length - MAX_FILES is 0, so the loop deletes one file, the oldest,
        // and the new write brings the count back to 200.
        if (all.length >= MAX_FILES) {
            for (int i = 0; i <= all.length - MAX_FILES; i++) //noinspection ResultOfMethodCallIgnored
                all[i].delete();
        }
        String name = String.format("%013d-%06d.json", System.currentTimeMillis(), seq.incrementAndGet());
        File tmp = new File(dir, "w" + seq.get() + ".tmp");
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(new File(dir, name)))
            throw new IOException("không ghi được hàng đợi");
        kick();
    }

    int pending() {
        return files().length;
    }

    void kick() {
        ex.execute(this::flush);
    }

    void shutdown() {
        // Interrupts the worker and drops any scheduled retry; queued files stay on disk for the
        // next start.
        ex.shutdownNow();
    }

    private File[] files() {
        File[] f = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (f == null) return new File[0];
        Arrays.sort(f); // file có dấu thời gian đầu tên: sắp xếp = thứ tự phát sinh
        return f;
    }

    private void flush() {
        Client client = source.client();
        // A null client means the app is not configured: no retry is scheduled, so delivery waits
        // for the next kick.
        if (client == null) {
            if (pending() > 0) log.log("Chưa nhập địa chỉ hesu hoặc token, chưa gửi được");
            return;
        }
        long now = System.currentTimeMillis();
        for (File f : files()) {
            if (now - f.lastModified() > MAX_AGE_MS) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                log.log("Bỏ một thông báo quá 7 ngày chưa gửi được");
                continue;
            }
            String body;
            try {
                body = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                continue;
            }
            Client.Res r = client.post("/api/bank/notify", body);
            if (r.status == 200) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                fails = 0;
                log.log("Đã gửi, hesu trả lời: " + brief(r.text));
            } else if (r.status >= 400 && r.status < 500 && r.status != 401 && r.status != 429) {
                // Hesu từ chối rõ ràng (sai dữ liệu): bỏ ngay kẻo kẹt hàng.
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                log.log("hesu từ chối (" + r.status + "), bỏ thông báo này: " + brief(r.text));
            } else {
                // Any other status, including 401, 429, 5xx or a negative status whose text
                // carries the reason, keeps the file and stops the loop so later messages never
                // overtake it.
                String why = r.status < 0 ? r.text :
                        (r.status == 401 ? "token sai hoặc đã bị xóa" : "mã " + r.status);
                log.log("Chưa gửi được (" + why + "), sẽ thử lại");
                retry();
                return;
            }
        }
    }

    private void retry() {
        // Only one retry timer exists at a time; failures before it fires add no extra timers.
        if (retryPending) return;
        retryPending = true;
        // The shift is capped at 7 and the result at 1800 s. With a base of 15 the delays run 15,
        // 30, 60 up to 960, then 1800 instead of 1920.
        long delay = Math.min(1800, ((long) retryBaseSec) << Math.min(fails, 7));
        fails++;
        ex.schedule(() -> {
            retryPending = false;
            flush();
        }, delay, TimeUnit.SECONDS);
    }

    private static String brief(String s) {
        if (s == null) return "";
        s = s.replaceAll("\\s+", " ").trim();
        // Collapses runs of whitespace and cuts text past 120 chars with an ellipsis, which keeps
        // log lines short.
        return s.length() > 120 ? s.substring(0, 120) + "…" : s;
    }
}
