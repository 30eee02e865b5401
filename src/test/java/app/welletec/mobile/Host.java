package app.welletec.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts around the app in tests: the device that launches it and the web layer that
 * calls the plugin.
 */
final class Host {
    private Host() {}

    static ActivityController<MainActivity> launch() {
        // The device's WebView package, which Capacitor checks before it loads the web layer.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts the message that Capacitor's JavaScript posts and returns the answer it gets back. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        MessageHandler web = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        web.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"TradeEdgeOverlay\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin runs on Capacitor's own thread; the answer is then evaluated on the main one.
        FutureTask<Looper> plugins = new FutureTask<>(Looper::myLooper);
        bridge.execute(plugins);
        shadowOf(plugins.get()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The windows drawn over other apps: the circle first, then the panel when it is open. */
    static List<View> overlays(Context context) {
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) found.add(view);
        }
        return found;
    }

    /** Makes the device lack the overlay settings screen but have the app details screen. */
    static Intent onlyAppDetailsOpen(Activity activity) {
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:app.welletec.mobile"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settings);
        return details;
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static TextView text(View root, String value) {
        for (TextView view : texts(root, new ArrayList<>())) if (view.getText().toString().equals(value)) return view;
        return null;
    }
}
