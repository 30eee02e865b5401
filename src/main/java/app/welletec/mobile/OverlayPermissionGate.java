/*
 * Full-screen dialog that blocks the app until display over other apps is allowed, with a button
 * that opens the system settings. Two static helpers decide whether the gate is needed and request
 * the notification permission on API 33+. The whole layout is built in code: a logo, headline
 * texts, a numbered steps panel, the button and a closing note inside a ScrollView. MainActivity
 * owns its lifecycle, showing it, polling and dismissing it. The settingsUnavailable flag, set
 * here when no settings screen opens, tells MainActivity to stop showing it.
 */
package app.welletec.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

final class OverlayPermissionGate extends Dialog {
    /**
     * Palette shared by build() for the accent text, soft panel backgrounds, main text and muted
     * text.
     */
    private static final int BRAND = Color.parseColor("#1D4ED8");
    private static final int BRAND_SOFT = Color.parseColor("#EAF1FF");
    private static final int TEXT = Color.parseColor("#0F172A");
    private static final int MUTED = Color.parseColor("#64748B");

    private final Activity activity;
    // Set when no settings screen could be opened; MainActivity then shows the screen no more.
    boolean settingsUnavailable;

    /**
     * From API 29 a low-RAM device never needs the gate, whatever the permission; otherwise the
     * gate is required exactly when OverlayService.canDraw returns false.
     */
    static boolean isRequired(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) return false;
        }
        return !OverlayService.canDraw(context);
    }

    static void requestNotifications(Activity activity) {
        // Below API 33 notifications need no runtime permission, so the method returns at once, as
        // it does when the permission is already granted.
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 4107);
    }

    OverlayPermissionGate(Activity activity) {
        // A light, full-screen, action-bar-free theme lets the dialog cover the whole activity.
        super(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        this.activity = activity;
        // Neither back nor an outside touch closes the gate, so only a dismiss() call removes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Back is blocked on this screen: leave the app to the launcher instead.
        setOnKeyListener((dialog, keyCode, event) -> {
            // Only the key release is handled, so one back press moves the task once; the down
            // event returns false and, the dialog not being cancelable, closes nothing.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                activity.moveTaskToBack(true);
                return true;
            }
            return false;
        });
        setContentView(build());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // The window is forced to fill the screen in both directions.
            window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
            // Light status-bar icons exist from API 23 and light navigation-bar icons from 26;
            // gating at 26 sets both dark-icon flags together on the white bars.
            if (Build.VERSION.SDK_INT >= 26) window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, dp(28) on a display with
     * density 2.0 gives 56 px.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }

    /**
     * Every label is centred horizontally by default; the step rows override this with START.
     */
    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * The radius is in pixels, so callers pass dp() values.
     */
    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private ScrollView build() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(28), dp(64), dp(28), dp(40));
        box.setBackgroundColor(Color.WHITE);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        // A radius of 48dp on a 96dp square view turns the logo background into a circle.
        logo.setBackground(rounded(BRAND_SOFT, dp(48)));
        logo.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.addView(logo, new LayoutParams(dp(96), dp(96)));
        TextView tag = text("ONE-TIME SETUP", 12, BRAND, true);
        tag.setLetterSpacing(0.12f);
        tag.setPadding(0, dp(28), 0, 0);
        box.addView(tag);
        TextView title = text("Allow TradeEdge to display over other apps", 24, TEXT, true);
        title.setPadding(0, dp(10), 0, 0);
        box.addView(title);
        TextView body = text("TradeEdge shows a small floating circle with your live trade log on top of MetaTrader and other apps. Android needs your permission before you can continue.", 15, MUTED, false);
        body.setPadding(0, dp(12), 0, dp(24));
        // Adds dp(3) of extra pixels between lines while keeping the multiplier at 1.
        body.setLineSpacing(dp(3), 1f);
        box.addView(body);
        LinearLayout steps = new LinearLayout(activity);
        steps.setOrientation(LinearLayout.VERTICAL);
        steps.setPadding(dp(18), dp(16), dp(18), dp(16));
        steps.setBackground(rounded(BRAND_SOFT, dp(20)));
        for (String step : new String[] { "1.  Tap the button below", "2.  Find TradeEdge and switch it on", "3.  Come back — TradeEdge opens by itself" }) {
            TextView row = text(step, 14, TEXT, true);
            row.setGravity(Gravity.START);
            row.setPadding(0, dp(5), 0, dp(5));
            steps.addView(row);
        }
        box.addView(steps, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView grant = text("Allow display over other apps", 16, Color.WHITE, true);
        grant.setGravity(Gravity.CENTER);
        // With a 56dp height, a 28dp radius makes the button ends fully round.
        grant.setBackground(rounded(BRAND, dp(28)));
        grant.setOnClickListener(v -> openSettings());
        LayoutParams grantParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(56));
        grantParams.topMargin = dp(28);
        box.addView(grant, grantParams);
        TextView note = text("The circle never covers buttons permanently — drag it to any side, or stop it from the notification.", 12, MUTED, false);
        note.setPadding(0, dp(16), 0, 0);
        box.addView(note);
        ScrollView scroller = new ScrollView(activity);
        // fillViewport stretches the box to the screen height when the content is shorter, so the
        // white background reaches the bottom.
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(Color.WHITE);
        scroller.addView(box);
        return scroller;
    }

    private void openSettings() {
        // Targets this app's own overlay permission page through the package URI.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // Fall back to the app details screen.
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception alsoIgnored) {
                // Neither settings screen could be opened.
                settingsUnavailable = true;
                // The flag is set before dismissing, so MainActivity's next check sees it and
                // leaves the gate down; its polling also stops once the gate is no longer showing.
                dismiss();
            }
        }
    }
}
