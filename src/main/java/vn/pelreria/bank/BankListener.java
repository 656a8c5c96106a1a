/*
 * Receives every posted notification, keeps only those from packages listed by Store.pkgs, merges
 * the title and text fields and passes them to Filter; text judged SEND is turned into a
 * Json.notice and added to one lazily created Outbox. MainActivity reaches the same queue through
 * box() to show the pending count and force a resend, so both share one queue per process.
 */
package vn.pelreria.bank;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.File;

/**
 * Đọc thông báo của các app ngân hàng đã chọn và đưa thông báo tiền vào vào
 * hàng gửi (Outbox).
 */
public class BankListener extends NotificationListenerService {

    private static Outbox box;

    /**
     * Synchronized on the class so concurrent first calls build only one Outbox; the application
     * context is kept so the queue does not hold onto whichever service or activity called first.
     */
    static synchronized Outbox box(Context c) {
        if (box == null) {
            final Context app = c.getApplicationContext();
            // The client is passed as a supplier, so Store.client runs whenever the Outbox asks
            // for it and picks up a changed address or token without rebuilding the queue.
            box = new Outbox(new File(app.getFilesDir(), "q"),
                    () -> Store.client(app),
                    m -> Store.log(app, m),
                    30);
        }
        return box;
    }

    @Override
    public void onListenerConnected() {
        Store.log(this, "Đã kết nối trình đọc thông báo");
        // A reconnect is a chance to retry anything still queued.
        box(this).kick();
    }

    /** Xin hệ thống nối lại dịch vụ khi bị ngắt kết nối. */
    @Override
    public void onListenerDisconnected() {
        Store.log(this, "Mất kết nối trình đọc thông báo, xin hệ thống nối lại");
        requestRebind(new ComponentName(this, BankListener.class));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            if (!Store.pkgs(this).contains(pkg)) return;

            Bundle ex = sbn.getNotification().extras;
            String title = cs(ex.getCharSequence(Notification.EXTRA_TITLE));
            String body = cs(ex.getCharSequence(Notification.EXTRA_TEXT));
            String big = cs(ex.getCharSequence(Notification.EXTRA_BIG_TEXT));
            if (big.length() > body.length()) body = big;
            CharSequence[] lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            // Inbox-style lines are appended only when the body does not already contain them; for
            // example body "A" with lines ["A","B"] becomes "A\nB".
            if (lines != null && lines.length > 0) {
                StringBuilder sb = new StringBuilder(body);
                for (CharSequence l : lines) {
                    if (l != null && sb.indexOf(l.toString()) < 0) sb.append('\n').append(l);
                }
                body = sb.toString();
            }

            int verdict = Filter.decide(title + "\n" + body);
            if (verdict != Filter.SEND) {
                Store.log(this, pkg + ": bỏ qua (" + Filter.why(verdict) + ")");
                return;
            }

            box(this).add(Json.notice(pkg, title, body, sbn.getPostTime()));
            Store.log(this, pkg + ": tiền vào, đã xếp hàng gửi");
        } catch (Throwable t) {
            Store.log(this, "Lỗi đọc thông báo: " + t);
        }
    }

    private static String cs(CharSequence c) {
        return c == null ? "" : c.toString();
    }
}
