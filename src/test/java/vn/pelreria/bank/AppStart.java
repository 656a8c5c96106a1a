/*
 * Starts the app the way Android would, with Robolectric as the host: launches MainActivity from
 * the manifest's launcher intent, binds BankListener, and, when -Durl and -Dtoken are given, saves
 * them with "Lưu và kiểm tra kết nối" and waits for the answer. Then prints the screen's text.
 * Run: mvn -B -q test -Dtest=AppStart -Durl=http://localhost:8080 -Dtoken=hb_demo
 */
package vn.pelreria.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The user grants notification access, then Android binds the listener.
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(c, BankListener.class).flattenToString());
        Robolectric.buildService(BankListener.class).create().get().onListenerConnected();

        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(main, launch).create().start().resume().get();
        List<View> views = views(a.getWindow().getDecorView());

        String url = System.getProperty("url"), token = System.getProperty("token");
        if (url != null && token != null) {
            List<EditText> fields = new ArrayList<>();
            for (View v : views) if (v instanceof EditText) fields.add((EditText) v);
            fields.get(0).setText(url);
            fields.get(1).setText(token);
            press(views, "Lưu và kiểm tra kết nối");
            for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
        }
        for (View v : views) {
            if (v instanceof TextView && !(v instanceof EditText)) System.out.println(((TextView) v).getText());
        }
    }

    /** Every view under root, in screen order. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
        }
        return out;
    }

    /** Clicks the view whose text is label. */
    static void press(List<View> views, String label) {
        for (View v : views) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("không có nút " + label);
    }
}
