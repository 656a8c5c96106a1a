/*
 * Checks the rules under the jobs one unit at a time, with a local ShopServer where HTTP is
 * needed: Filter's verdicts, Client's address handling and refused connections, Outbox's file cap,
 * its wait for a client and its dropping of old notices, and Store's trimmed, newest-first log.
 */
package vn.pelreria.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.ShopServer;

/** The rules the jobs rest on: Filter, Client, Outbox and Store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void filterWithholdsEmptyThenOtpThenNotMoney() {
        assertEquals(Filter.EMPTY, Filter.decide("  ab  "));
        // The text also speaks of receiving money, yet the verdict is OTP.
        assertEquals(Filter.OTP, Filter.decide("Mã xác nhận 1234 để nhận tiền"));
        assertEquals(Filter.NOT_MONEY, Filter.decide("Khuyến mãi tháng 12"));
        assertEquals(Filter.SEND, Filter.decide("TK 0123 +50,000 VND"));
    }

    @Test
    public void clientDropsTrailingApiAndReportsRefusedConnection() throws Exception {
        ShopServer server = new ShopServer(0, "hb_t");
        try {
            // The leading space and the trailing "/api// " are both tolerated: the ping still
            // reaches /api/bank/ping and gets 200.
            assertEquals(200, new Client(" http://localhost:" + server.port() + "/api// ", "hb_t")
                    .post("/api/bank/ping", "{}").status);
        } finally {
            server.stop();
        }
        int closed;
        // The port is taken from a socket that is closed at once, so nothing listens there and the
        // post is expected to report -1.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(-1, new Client("http://localhost:" + closed, "hb_t").post("/api/bank/ping", "{}").status);
    }

    @Test
    public void outboxCapsFilesWaitsForClientAndDropsOldNotices() throws Exception {
        ShopServer server = new ShopServer(0, "hb_t");
        AtomicReference<Client> client = new AtomicReference<>();
        List<String> log = new CopyOnWriteArrayList<>();
        File dir = Files.createTempDirectory("q").toFile();
        Outbox box = new Outbox(dir, client::get, log::add, 30);
        try {
            box.add(Json.notice("p", "cũ nhất", "+1", 1));
            // 201 notices are added; only 200 stay pending, and the first file is the one removed.
            File oldest = dir.listFiles()[0];
            for (int i = 0; i < 200; i++) box.add(Json.notice("p", "t" + i, "+1", i));
            assertEquals(200, box.pending());
            assertFalse(oldest.exists());
            // client::get gives null until set, so each of the 201 adds logs a line, the first
            // saying no address or token was entered.
            JobsTest.await(() -> log.size() == 201);
            assertTrue(log.get(0).startsWith("Chưa nhập địa chỉ hesu hoặc token"));

            // Eight days back passes the seven-day limit, so every queued notice is dropped on the
            // kick and the server receives none.
            for (File f : dir.listFiles()) f.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
            client.set(new Client("http://localhost:" + server.port(), "hb_t"));
            box.kick();
            JobsTest.await(() -> box.pending() == 0);
            assertTrue(log.contains("Bỏ một thông báo quá 7 ngày chưa gửi được"));
            assertEquals(0, server.notices.size());
        } finally {
            box.shutdown();
            server.stop();
        }
    }

    @Test
    public void storeLogKeepsWholeLinesAndReadsNewestFirst() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // 400 padded lines overflow the log, so its oldest lines are cut, and the cut must fall on
        // a line boundary.
        for (int i = 0; i < 400; i++) Store.log(c, "dòng " + i + " ..................................");
        String file = new String(Files.readAllBytes(new File(c.getFilesDir(), "log.txt").toPath()), "UTF-8");
        assertFalse(file.contains("dòng 0 "));
        // The whole file must begin with a full "dd/MM HH:mm:ss  " stamp, so no half line is left
        // at the top.
        assertTrue(file.matches("(?s)\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d  dòng .*"));
        // Asking for 2 lines gives the newest two, newest first.
        String[] last = Store.readLog(c, 2).split("\n");
        assertEquals(2, last.length);
        assertTrue(last[0].contains("dòng 399 ") && last[1].contains("dòng 398 "));
    }
}
