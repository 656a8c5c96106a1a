/*
 * Builds a single scrolling setup screen in code that walks the user through entering the server
 * address and token, choosing which apps to read, granting notification access and relaxing
 * battery limits. While the activity is resumed, a repeating task refreshes a status block and the
 * recent log every three seconds. Saving and testing the connection runs the network call on a new
 * thread and posts the result back to the main thread. The app picker writes the chosen package
 * set through Store, which BankListener checks for every notification.
 */
package vn.pelreria.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * status and log are filled by refresh(); url and token are read back by ping().
     */
    private TextView status, log;
    private EditText url, token;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 3000 ms; onResume starts the loop and onPause removes it, so refresh
     * never runs while the screen is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(16), dp(16), dp(16), dp(24));
        ScrollView sv = new ScrollView(this);
        sv.addView(p);
        setContentView(sv);

        p.addView(text("hesu Bank", 22, true));
        p.addView(text("Đọc thông báo tiền vào của app ngân hàng và gửi về hesu để " +
                "khớp đơn hàng. Mã OTP và thông báo không phải tiền vào không bao giờ " +
                "rời khỏi máy.", 13, false));

        status = text("", 14, true);
        status.setPadding(0, dp(12), 0, dp(4));
        p.addView(status);

        // 1. Địa chỉ và token
        p.addView(text("Bước 1: địa chỉ hesu và token (tạo ở trang Thanh toán trên hesu)", 13, true));
        url = new EditText(this);
        url.setSingleLine(true);
        url.setHint("https://shop.example");
        // Fields start with the stored values, so reopening the screen shows the current settings.
        url.setText(Store.url(this));
        url.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        p.addView(url);
        token = new EditText(this);
        token.setSingleLine(true);
        token.setHint("Token (bắt đầu bằng hb_)");
        token.setText(Store.token(this));
        token.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        p.addView(token);
        p.addView(button("Lưu và kiểm tra kết nối", v -> ping()));

        // 2. Chọn app
        p.addView(text("Bước 2: chọn app ngân hàng cần đọc", 13, true));
        p.addView(button("Chọn app ngân hàng", v -> pickApps()));

        // 3. Quyền đọc thông báo
        p.addView(text("Bước 3: cho phép đọc thông báo", 13, true));
        p.addView(text("Máy Android 13 trở lên với app cài từ ngoài Cửa hàng: nếu mục " +
                "\"hesu Bank\" bị mờ, bấm nút thứ hai, mở menu ⋮ góc trên rồi chọn " +
                "\"Cho phép cài đặt bị hạn chế\", sau đó quay lại nút thứ nhất.", 12, false));
        p.addView(button("Mở danh sách quyền đọc thông báo", v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))));
        p.addView(button("Mở thông tin app (cho phép cài đặt bị hạn chế)", v ->
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())))));

        // 4. Pin
        p.addView(text("Bước 4: để máy không tự tắt app", 13, true));
        p.addView(text("Vào mục pin và chọn \"Không hạn chế\" cho hesu Bank. Máy Xiaomi, " +
                "Oppo, Vivo, Samsung còn có mục \"Tự khởi động\" / \"Chạy nền\": bật lên.", 12, false));
        p.addView(button("Mở cài đặt tối ưu pin", v ->
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))));

        // 5. Gửi lại + log
        p.addView(button("Gửi lại hàng đợi ngay", v -> { BankListener.box(this).kick(); refresh(); }));
        TextView lt = text("Nhật ký (mới nhất ở trên)", 13, true);
        lt.setPadding(0, dp(12), 0, 0);
        p.addView(lt);
        log = text("", 11, false);
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextIsSelectable(true);
        p.addView(log);
    }

    @Override protected void onResume() { super.onResume(); ui.post(tick); }
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(tick); }

    private void refresh() {
        // Access is detected by looking for this package name as a substring of the secure setting
        // that lists enabled notification listeners.
        String listeners = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        boolean granted = listeners != null && listeners.contains(getPackageName());
        int pkgs = Store.pkgs(this).size();
        // Each line reports one setup step; a null from Store.client is shown as a missing address
        // or token, and the pending count comes from the shared queue.
        status.setText(
                (granted ? "✔ Đã được phép đọc thông báo" : "✘ Chưa được phép đọc thông báo (bước 3)") + "\n" +
                (Store.client(this) != null ? "✔ Đã nhập địa chỉ và token" : "✘ Chưa nhập địa chỉ / token (bước 1)") + "\n" +
                (pkgs > 0 ? "✔ Đang đọc " + pkgs + " app ngân hàng" : "✘ Chưa chọn app ngân hàng (bước 2)") + "\n" +
                "Chờ gửi: " + BankListener.box(this).pending());
        log.setText(Store.readLog(this, 40));
    }

    private void ping() {
        // Settings are saved before the check, so even an incomplete pair is stored; a null client
        // is then reported as incomplete input.
        Store.save(this, url.getText().toString(), token.getText().toString());
        Client c = Store.client(this);
        if (c == null) { toast("Nhập đủ địa chỉ và token"); return; }
        // The HTTP call blocks, so it runs on a plain thread; only the toast and refresh are
        // posted back to the main-thread handler.
        new Thread(() -> {
            Client.Res r = c.post("/api/bank/ping", "{}");
            final String msg;
            // Status 200 shows the response text, 401 a rejected token, negative values the
            // network error message from Client, and any other code the number itself.
            if (r.status == 200) msg = "Kết nối tốt, thiết bị: " + r.text;
            else if (r.status == 401) msg = "Token sai hoặc đã bị xóa trên hesu";
            else msg = r.status < 0 ? "Không kết nối được: " + r.text
                    : "hesu trả mã " + r.status;
            Store.log(this, "Kiểm tra kết nối: " + msg);
            ui.post(() -> { toast(msg); refresh(); });
        }).start();
    }

    private void pickApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only apps with a launcher entry are listed, and this app is skipped.
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);

        final Map<String, String> labels = new HashMap<>();
        for (ResolveInfo r : apps) {
            String pkg = r.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            labels.put(pkg, String.valueOf(r.loadLabel(pm)));
        }
        final Set<String> chosen = Store.pkgs(this);
        // Previously chosen packages that no longer have a launcher entry are added with the
        // package name as label, so they stay visible and can be unticked.
        for (String pkg : chosen) if (!labels.containsKey(pkg)) labels.put(pkg, pkg);

        // App ngân hàng lên đầu danh sách
        String bankish = ".*(bank|ngân hàng|vcb|mbbank|techcom|bidv|vietin|acb|" +
                "agri|tpb|vpbank|sacom|msb|ocb|hdbank|shb|vib|exim|momo|zalopay|pay|money|smart|neo).*";
        final List<String> keys = new ArrayList<>(labels.keySet());
        // Entries whose lowercased label plus package name matches the keyword pattern sort first;
        // within each group, labels compare case-insensitively. matches() needs the whole string,
        // hence the leading and trailing .* in the pattern.
        Collections.sort(keys, (a, b) -> {
            boolean ba = (labels.get(a) + a).toLowerCase().matches(bankish);
            boolean bb = (labels.get(b) + b).toLowerCase().matches(bankish);
            if (ba != bb) return ba ? -1 : 1;
            return labels.get(a).compareToIgnoreCase(labels.get(b));
        });

        String[] items = new String[keys.size()];
        boolean[] on = new boolean[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            // Each row shows the label and, on a second line, the package name, so apps with the
            // same label can be told apart.
            items[i] = labels.get(keys.get(i)) + "\n" + keys.get(i);
            on[i] = chosen.contains(keys.get(i));
        }

        new AlertDialog.Builder(this)
                .setTitle("App ngân hàng cần đọc")
                .setMultiChoiceItems(items, on, (d, which, checked) -> {
                    String pkg = keys.get(which);
                    if (checked) chosen.add(pkg); else chosen.remove(pkg);
                })
                .setPositiveButton("Lưu", (d, w) -> {
                    Store.setPkgs(this, chosen);
                    Store.log(this, "Đã chọn " + chosen.size() + " app để đọc");
                    refresh();
                })
                .setNegativeButton("Hủy", null)
                .show();
    }

    /**
     * Shared label factory: size is in sp and every label gets 6 dp above and 2 dp below, which
     * callers may override with setPadding.
     */
    private TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(6), 0, dp(2));
        return t;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        // setAllCaps(false) keeps the mixed-case Vietnamese button text as written.
        b.setAllCaps(false);
        b.setOnClickListener(l);
        return b;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(16) gives
     * round(44.0) = 44.
     */
    private int dp(int d) {
        return Math.round(d * getResources().getDisplayMetrics().density);
    }
}
