/*
 * Capacitor plugin exposed to the web layer as TradeEdgeOverlay. It routes web-view navigation:
 * non-web schemes and listed social or store hosts leave the app through an intent, and other
 * http(s) pages stay in the web view. Its methods let web code read the permission and running
 * state, open settings screens, start or stop the floating circle, and push trade-log, launcher,
 * status and signal data into TradeLogStore. The service starts only when the enabled flag, the
 * robot-running flag and the draw permission all hold, whichever of start or setRobotRunning
 * arrives last.
 */
package app.welletec.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "TradeEdgeOverlay")
public class TradeEdgeOverlayPlugin extends Plugin {
    /**
     * A host matches exactly or as a subdomain: "m.youtube.com" ends with ".youtube.com" and
     * matches, while "notyoutube.com" does not, because the dot is required.
     */
    private static final String[] EXTERNAL_HOSTS = {
        "whatsapp.com", "wa.me", "t.me", "telegram.me", "youtube.com",
        "youtu.be", "play.google.com", "instagram.com", "facebook.com",
        "tiktok.com", "x.com", "twitter.com", "apps.apple.com"
    };

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // A missing scheme becomes an empty string, which is neither http nor https, so such a URL
        // is also sent to openOutside.
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.US);
        // Returning null defers to the bridge's default handling; true means handled here and not
        // loaded; false loads the URL in the web view.
        if (scheme.equals("data") || scheme.equals("blob") || scheme.equals("about") || scheme.equals("javascript")) return null;
        if (!scheme.equals("http") && !scheme.equals("https")) return openOutside(url);

        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
        for (String external : EXTERNAL_HOSTS) {
            if (host.equals(external) || host.endsWith("." + external)) return openOutside(url);
        }
        return false;
    }

    private Boolean openOutside(Uri url) {
        try {
            Intent intent;
            // An intent: URI can name any component, so the component and selector are cleared and
            // BROWSABLE is added, leaving only implicit resolution.
            if ("intent".equalsIgnoreCase(url.getScheme())) {
                intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                // Links from web content may only reach browsable activities.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, url);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception ignored) {}
        // True is returned even when no activity could start, so the URL never loads inside the
        // web view.
        return true;
    }

    /**
     * The permission is read live each time, while the running value is whatever the caller passes
     * in.
     */
    private JSObject status(boolean running) {
        JSObject result = new JSObject();
        result.put("permission", OverlayService.canDraw(getContext()));
        result.put("running", running);
        return result;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status(OverlayService.isRunning()));
    }

    @PluginMethod
    public void openPermissionSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
        }
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!OverlayService.canDraw(getContext())) {
            // The call is rejected with code PERMISSION_REQUIRED before any flag is changed.
            call.reject("Display over other apps is not allowed yet", "PERMISSION_REQUIRED");
            return;
        }
        // The notification request is only started; the method does not wait for the user's
        // answer.
        if (Build.VERSION.SDK_INT >= 33 && getActivity() != null
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.POST_NOTIFICATIONS }, 4107);
        }
        // The enabled flag is saved even when the robot is not running; setRobotRunning starts the
        // service later. The returned running value mirrors the robot flag, not the service state.
        TradeLogStore.setEnabled(getContext(), true);
        boolean running = TradeLogStore.isRobotRunning(getContext());
        if (running) OverlayService.start(getContext());
        call.resolve(status(running));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        TradeLogStore.setEnabled(getContext(), false);
        OverlayService.stop(getContext());
        // Reports running as false at once, without reading the service state.
        call.resolve(status(false));
    }

    @PluginMethod
    public void syncTradeLog(PluginCall call) {
        // With no entries argument, the string "[]" is saved; when save returns false, the call is
        // rejected instead of resolved.
        String payload = call.getString("entries", "[]");
        if (!TradeLogStore.save(getContext(), payload)) {
            call.reject("Invalid trade log");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void setLauncher(PluginCall call) {
        TradeLogStore.saveLauncher(getContext(), call.getString("name", ""), call.getString("image", ""));
        call.resolve();
    }

    @PluginMethod
    public void setStatus(PluginCall call) {
        // A missing stage defaults to "analysing".
        TradeLogStore.saveCard(getContext(), call.getString("symbol", ""), call.getString("stage", "analysing"));
        TradeLogStore.saveStatus(getContext(), call.getString("text", ""));
        call.resolve();
    }

    @PluginMethod
    public void setSignal(PluginCall call) {
        TradeLogStore.saveSignal(getContext(),
            call.getString("id", ""),
            call.getString("symbol", ""),
            call.getString("side", ""),
            call.getString("stage", ""),
            call.getString("detail", ""),
            call.getString("note", ""));
        call.resolve();
    }

    @PluginMethod
    public void setRobotRunning(PluginCall call) {
        // Boolean.TRUE.equals treats a null value as false.
        boolean running = Boolean.TRUE.equals(call.getBoolean("running", false));
        TradeLogStore.setRobotRunning(getContext(), running);
        if (!running) {
            OverlayService.stop(getContext());
        } else if (TradeLogStore.isEnabled(getContext()) && OverlayService.canDraw(getContext())) {
            try {
                OverlayService.start(getContext());
            } catch (Exception ignored) {}
        }
        call.resolve();
    }
}
