/*
 * Drives each job of the app end to end under Robolectric: it opens MainActivity, presses its
 * buttons by their visible text, hands notifications to BankListener, and checks the toasts, the
 * screen, the log in Store and what the local ShopServer received. Each test gets a ShopServer on
 * a free port and a cleared queue in BankListener's static box field, so nothing queued or running
 * carries over between tests. Replies arrive asynchronously, so await polls a condition while
 * idling the main looper. The views and screen helpers flatten the activity's view tree with
 * AppStart's walk.
 */
package vn.pelreria.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.ShopServer;

/** One test per job of shared/JOBS.md, through MainActivity and BankListener as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The only bearer token the server accepts; tests that want 401 answers save "hb_wrong"
     * instead.
     */
    static final String TOKEN = "hb_test";
    ShopServer server;
    Application app;
    String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reads back to build url.
        server = new ShopServer(0, TOKEN);
        url = "http://localhost:" + server.port();
        app = RuntimeEnvironment.getApplication();
        // Clears any queue left by an earlier test in the same process before this one adds to it.
        resetQueue();
    }

    @After
    public void tearDown() throws Exception {
        // The queue is shut down before the server stops.
        resetQueue();
        server.stop();
    }

    /** The queue is one per process; each test gets a fresh one in its own files folder. */
    static void resetQueue() throws Exception {
        // Reflection reaches BankListener's private static box field; the tests rely on a nulled
        // field making the next BankListener.box(app) build a new Outbox.
        Field f = BankListener.class.getDeclaredField("box");
        f.setAccessible(true);
        // The field is still null when no test has used the queue yet in this process.
        if (f.get(null) != null) ((Outbox) f.get(null)).shutdown();
        f.set(null, null);
    }

    /**
     * Tries up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so posted
     * callbacks such as toasts run; the last call fails the test if the condition still does not
     * hold.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("hết giờ chờ", done.call());
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist and take clicks.
     */
    ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    List<View> views(Activity a) {
        return AppStart.views(a.getWindow().getDecorView());
    }

    /** All text on the screen, one view a line. */
    String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        // EditText extends TextView, so the contents of the fields are part of this text as well.
        for (View v : views(a)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    @Test
    public void pingSavesAndShowsTheServersReply() throws Exception {
        // In screen order the first field takes the address and the second the token.
        List<View> v = views(open().get());
        EditText[] f = v.stream().filter(x -> x instanceof EditText).toArray(EditText[]::new);
        f[0].setText(url);
        // With the token empty, the press is expected to end in the error toast alone, checked at
        // once with no wait.
        f[1].setText("");
        AppStart.press(v, "Lưu và kiểm tra kết nối");
        assertEquals("Nhập đủ địa chỉ và token", ShadowToast.getTextOfLatestToast());

        f[1].setText(TOKEN);
        AppStart.press(v, "Lưu và kiểm tra kết nối");
        // The server's answer comes asynchronously; ShopServer's ping reply ends in ", token " +
        // TOKEN, which the next line expects at the end of the toast.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Kết nối tốt"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("token " + TOKEN));
        assertTrue(Store.readLog(app, 1).contains("Kiểm tra kết nối: Kết nối tốt, thiết bị: "));
        // The address is saved together with the check, so Store gives it back after the press.
        assertEquals(url, Store.url(app));
    }

    @Test
    public void pickAppsListsBankAppsFirstAndSavesTheChoice() {
        // com.game is registered before com.vcb, so com.vcb being item 0 below shows that the list
        // is reordered rather than kept in registration order.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] a : new String[][] {{"com.game", "Album"}, {"com.vcb", "Ví tiền"}}) {
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = a[0];
            r.nonLocalizedLabel = a[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, r);
        }
        Activity a = open().get();
        AppStart.press(views(a), "Chọn app ngân hàng");
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each item shows the app label, then its package on a second line.
        assertEquals("Ví tiền\ncom.vcb", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(0);
        // The choice is saved by the positive button, after the item is ticked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singleton("com.vcb"), Store.pkgs(app));
        assertTrue(Store.readLog(app, 1).contains("Đã chọn 1 app để đọc"));
    }

    @Test
    public void settingsButtonsOpenTheSystemScreens() {
        Activity a = open().get();
        List<View> v = views(a);
        AppStart.press(v, "Mở danh sách quyền đọc thông báo");
        // getNextStartedActivity takes started intents in order, so each press is checked against
        // its own intent.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        AppStart.press(v, "Mở thông tin app (cho phép cài đặt bị hạn chế)");
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is aimed at this app's own package through a package: URI.
        assertEquals("package:vn.pelreria.bank", details.getDataString());
        AppStart.press(v, "Mở cài đặt tối ưu pin");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void statusShowsSetupQueueAndNewestLogFirstEveryThreeSeconds() throws Exception {
        // Marks the listener as enabled in secure settings, so the status is expected to show the
        // permission as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, BankListener.class).flattenToString());
        Store.save(app, url, "hb_wrong"); // 401: the queue keeps what it holds
        Store.setPkgs(app, Collections.singleton("com.vcb"));
        // With the wrong token saved, both notices stay queued and the screen is expected to show
        // "Chờ gửi: 2".
        BankListener.box(app).add(Json.notice("com.vcb", "a", "+1", 1));
        BankListener.box(app).add(Json.notice("com.vcb", "b", "+2", 2));
        Store.log(app, "dòng cũ");
        Store.log(app, "dòng mới");
        Activity a = open().get();
        String shown = screen(a);
        assertTrue(shown, shown.contains("✔ Đã được phép đọc thông báo\n✔ Đã nhập địa chỉ và token\n"
                + "✔ Đang đọc 1 app ngân hàng\nChờ gửi: 2\n"));
        // The newer log line must appear above the older one.
        assertTrue(shown.indexOf("dòng mới") < shown.indexOf("dòng cũ"));

        // The change comes after the screen was drawn, so only the refresh after 3 seconds of
        // looper time can show the missing-app line.
        Store.setPkgs(app, Collections.emptySet());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen(a).contains("✘ Chưa chọn app ngân hàng"));
    }

    /**
     * Builds a posted notification with id 1, no tag, uid 0 and post time when; that time is what
     * the sent notice carries as postTime.
     */
    static StatusBarNotification posted(String pkg, Notification n, long when) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, when);
    }

    @Test
    public void onlyMoneyInFromChosenAppsLeavesThePhone() throws Exception {
        Store.save(app, url, TOKEN);
        Store.setPkgs(app, Collections.singleton("com.vcb"));
        BankListener l = Robolectric.buildService(BankListener.class).create().get();
        Notification otp = new Notification.Builder(app, "c").setContentTitle("VCB")
                .setContentText("Mã OTP 123456, +1 VND").build();
        // The OTP text also holds "+1 VND", yet it must be skipped and logged, not sent.
        l.onNotificationPosted(posted("com.vcb", otp, 1));
        Notification money = new Notification.Builder(app, "c").setContentTitle("Tài khoản \"VCB\"")
                .setContentText("+500.000đ")
                .setStyle(new Notification.InboxStyle().addLine("+500.000đ").addLine("Số dư\t1.000.000đ"))
                .build();
        // The big text, longer than the text, is taken; of the inbox lines only the missing one is added.
        String big = "+500.000đ từ C:\\shop\nND \"ĐH 12\"";
        money.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, big);
        // The same money notification from a package that was not chosen must not reach the
        // server, so only one notice arrives.
        l.onNotificationPosted(posted("com.other", money, 2));
        l.onNotificationPosted(posted("com.vcb", money, 3));

        // The server keeps the notice before it answers; the queue file goes once the 200 arrives.
        await(() -> server.notices.size() == 1 && BankListener.box(app).pending() == 0);
        Map<String, Object> n = server.notices.get(0);
        assertEquals("com.vcb", n.get("pkg"));
        assertEquals("Tài khoản \"VCB\"", n.get("title"));
        // Quotes, a backslash, a newline and a tab pass through Json escaping and ShopServer's
        // parsing unchanged.
        assertEquals(big + "\nSố dư\t1.000.000đ", n.get("body"));
        // 3 is the when given to the com.vcb post; the server parses it as a Long.
        assertEquals(3L, n.get("postTime"));
        assertTrue(Store.readLog(app, 40).contains("com.vcb: bỏ qua (có mã OTP / mật khẩu)"));
    }

    /**
     * split with limit -1 keeps trailing empty parts, so n matches give n + 1 parts even at the
     * very end of the log; s is a regex, which is why callers escape parentheses.
     */
    int logged(String s) {
        String log = Store.readLog(app, 1000);
        return log.split(s, -1).length - 1;
    }

    @Test
    public void queueDeliversOldestFirstDropsRejectedAndRetriesOnKick() throws Exception {
        Store.save(app, url, "hb_wrong");
        Outbox box = BankListener.box(app);
        box.add(Json.notice("p", "1", "+1", 1));
        // Not a notice, so the server answers 400 for it even with the right token.
        box.add("{\"not\":\"a notice\"}");
        box.add(Json.notice("p", "2", "+2", 2));
        // Three 401 log lines, one for each of the three items, while all three stay in the queue.
        await(() -> logged("token sai hoặc đã bị xóa") == 3);
        assertEquals(3, box.pending());
        assertEquals(0, server.notices.size());

        Store.save(app, url, TOKEN);
        BankListener l = Robolectric.buildService(BankListener.class).create().get();
        // With the right token saved, connecting the listener is expected to send the queue: the
        // two notices in the order added, the malformed item dropped after one 400.
        l.onListenerConnected();
        await(() -> box.pending() == 0);
        assertEquals("1", server.notices.get(0).get("title"));
        assertEquals("2", server.notices.get(1).get("title"));
        assertEquals(1, logged("hesu từ chối \\(400\\)"));

        Store.save(app, url, "hb_wrong");
        box.add(Json.notice("p", "3", "+3", 3));
        // A fourth 401 line comes from notice 3 alone, so it is still queued when the button below
        // is pressed.
        await(() -> logged("token sai hoặc đã bị xóa") == 4);
        Store.save(app, url, TOKEN);
        // The button on a freshly opened screen retries the queue, bringing the server's count to
        // 3.
        AppStart.press(views(open().get()), "Gửi lại hàng đợi ngay");
        await(() -> server.notices.size() == 3);

        l.onListenerDisconnected();
        // Disconnecting is expected to ask Android once to bind the listener again.
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }
}
