/*
 * Hosts the Capacitor web bridge, registers the overlay plugin, and keeps OverlayService told
 * whether the app is on screen. On create, stop and resume it tries to start the floating circle,
 * which needs the enabled flag, the robot-running flag and the draw permission together. On resume
 * it runs the permission check, which shows the blocking OverlayPermissionGate. While that gate is
 * up, recheck polls once a second on the main looper, so granting the permission in settings
 * dismisses the gate, enables the circle and asks for notifications. Pending callbacks are removed
 * on pause and destroy, so polling runs only while the activity is resumed.
 */
package app.welletec.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Polls the overlay permission once a second while the setup screen is showing.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OverlayPermissionGate gate;
    private final Runnable recheck = new Runnable() {
        @Override public void run() {
            checkOverlayPermission();
            // The chain reschedules itself only while the gate is showing, so a dismissal inside
            // checkOverlayPermission ends it without any explicit cancel.
            if (gate != null && gate.isShowing()) handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate, which is where BridgeActivity builds the
        // bridge that loads registered plugins.
        registerPlugin(TradeEdgeOverlayPlugin.class);
        super.onCreate(savedInstanceState);
        forceLightLook();
        // This runs after super.onCreate because the bridge, and with it the web view, does not
        // exist before that call.
        setUpWebView();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                // With no web history left, the task goes to the background instead of finishing,
                // so the activity and its state survive.
                if (webView != null && webView.canGoBack()) webView.goBack();
                else moveTaskToBack(true);
            }
        });
        OverlayService.setAppVisible(true);
        ensureFloatingCircle();
    }

    @Override
    public void onStart() {
        OverlayService.setAppVisible(true);
        super.onStart();
    }

    // Starts the floating circle when it is enabled, the robot is running and
    // drawing over other apps is allowed.
    private void ensureFloatingCircle() {
        if (!TradeLogStore.isEnabled(this) || !TradeLogStore.isRobotRunning(this)) return;
        if (OverlayService.canDraw(this)) {
            try { OverlayService.start(this); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onStop() {
        OverlayService.setAppVisible(false);
        // When the app leaves the screen with no service running, this is another chance to bring
        // the circle up, for example after the robot flag was set while the app was open.
        if (!OverlayService.isRunning()) ensureFloatingCircle();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        OverlayService.setAppVisible(true);
        checkOverlayPermission();
        ensureFloatingCircle();
        // Removing before posting keeps a single polling chain; two resumes in a row would
        // otherwise leave two callbacks each posting every second.
        handler.removeCallbacks(recheck);
        if (gate != null && gate.isShowing()) handler.postDelayed(recheck, 1000);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(recheck);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token clears every pending callback on this handler, including recheck, before
        // the gate window is dismissed.
        handler.removeCallbacksAndMessages(null);
        if (gate != null) gate.dismiss();
        super.onDestroy();
    }

    // Required setup: the blocking full-screen setup is shown until the user
    // allows displaying over other apps, then dismissed.
    private void checkOverlayPermission() {
        if (!OverlayPermissionGate.isRequired(this)) {
            // Only a gate that was showing and is now unnecessary triggers enabling, so a launch
            // with the permission already granted does not set the enabled flag here.
            if (gate != null && gate.isShowing()) {
                gate.dismiss();
                // Setup done: enable and start the circle, then ask for notifications.
                TradeLogStore.setEnabled(this, true);
                ensureFloatingCircle();
                OverlayPermissionGate.requestNotifications(this);
            }
            return;
        }
        // The gate is created lazily on the first check that needs it and reused afterwards.
        if (gate == null) gate = new OverlayPermissionGate(this);
        // Showing a dialog on a finishing activity fails, so the check skips it. A screen left
        // because no settings screen could be opened stays down.
        if (!gate.isShowing() && !gate.settingsUnavailable && !isFinishing()) gate.show();
    }

    private void forceLightLook() {
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
    }

    private void setUpWebView() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        // On API 33+ algorithmic darkening is refused, on 29–32 force dark is turned off, and
        // below 29 neither setting exists, so the page keeps its own light colours.
        if (Build.VERSION.SDK_INT >= 33) {
            settings.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= 29) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only http and https download links are handed to an external viewer; other schemes
            // and null URLs are dropped without feedback.
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        });
    }
}
