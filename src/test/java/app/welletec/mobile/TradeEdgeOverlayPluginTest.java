/*
 * Drives the overlay plugin through a launched MainActivity. Plugin methods are called by name
 * with JSON option strings through Host.call. The JSON replies are checked alongside Robolectric's
 * record of started and stopped activities and services, and against the flags and texts read back
 * from TradeLogStore. Every test begins with overlay permission granted and an emptied
 * started-service queue. Tests that depend on the enabled or robot-running flags set them through
 * TradeLogStore before calling.
 */
package app.welletec.mobile;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TradeEdgeOverlayPluginTest {
    /**
     * Application whose shadow records the started activities and services that assertions pop;
     * also the context passed to TradeLogStore.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() {
        // Granted by default so plugin methods get past the permission check; the start test
        // revokes it to see the refusal.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Host.launch().get();
        // Drops services started during launch, so started() only sees services the test itself
        // causes.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Returns the whole reply; tests read success, error.code or data from it.
     */
    private JSONObject call(String method, String options) throws Exception {
        return Host.call(activity, method, options);
    }

    /**
     * Pops one queued service per call and returns its class name, or null when the queue is
     * empty.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * A false return is backed by no started activity. Other schemes and the mixed-case
     * m.YouTube.com host open outside, but a host that merely ends in youtube text does not. For
     * the intent: URI, the started intent is expected to have no component and the browsable
     * category, so the URI cannot name its target component.
     */
    @Test
    public void linksOpenOutsideOnlyForOtherSchemesAndListedHosts() {
        Bridge bridge = activity.getBridge();
        assertFalse(bridge.launchIntent(Uri.parse("data:text/plain,hi")));
        assertFalse(bridge.launchIntent(Uri.parse("https://notyoutube.com/")));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(bridge.launchIntent(Uri.parse("https://m.YouTube.com/watch")));
        assertEquals("https://m.YouTube.com/watch", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(bridge.launchIntent(Uri.parse("tel:123")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(bridge.launchIntent(Uri.parse("intent://scan#Intent;scheme=zxing;component=com.other/.Secret;end")));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void getStatusReportsPermissionAndTheRunningCircle() throws Exception {
        // Permission comes from launch and nothing was started, so running is expected false.
        JSONObject status = call("getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("permission"));
        assertFalse(status.getBoolean("running"));
    }

    @Test
    public void settingsOpenTheOverlayToggleAndTheAppDetails() throws Exception {
        assertTrue(call("openPermissionSettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // After this, the same call is expected to open the application details screen instead of
        // the overlay toggle.
        Host.onlyAppDetailsOpen(activity);
        call("openPermissionSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        call("openBatterySettings", "{}");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:app.welletec.mobile", details.getDataString());
    }

    @Test
    public void startNeedsThePermissionThenEnablesAndStartsTheCircle() throws Exception {
        // A refused start must leave the enabled flag false.
        ShadowSettings.setCanDrawOverlays(false);
        TradeLogStore.setEnabled(app, false);
        JSONObject refused = call("start", "{}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("PERMISSION_REQUIRED", refused.getJSONObject("error").getString("code"));
        assertFalse(TradeLogStore.isEnabled(app));

        ShadowSettings.setCanDrawOverlays(true);
        // Robot marked running, so start should report running, launch OverlayService and request
        // POST_NOTIFICATIONS.
        TradeLogStore.setRobotRunning(app, true);
        JSONObject status = call("start", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertTrue(TradeLogStore.isEnabled(app));
        assertEquals(OverlayService.class.getName(), started());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void stopDisablesAndStopsTheCircle() throws Exception {
        // stop is expected to clear the enabled flag and stop OverlayService even though no start
        // preceded it.
        assertFalse(call("stop", "{}").getJSONObject("data").getBoolean("running"));
        assertFalse(TradeLogStore.isEnabled(app));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void syncTradeLogKeepsTheLastValidArray() throws Exception {
        // The entries value is itself a JSON string. A one-element array is stored, while an
        // object and an oversized array are refused without replacing it.
        assertTrue(call("syncTradeLog", "{\"entries\":\"[\\\"EURUSD buy\\\"]\"}").getBoolean("success"));
        assertFalse(call("syncTradeLog", "{\"entries\":\"{\\\"a\\\":1}\"}").getBoolean("success"));
        // Escaped so that after the outer JSON is parsed, entries holds a valid array of one
        // 200000-character string, refused only for length.
        String tooLong = "[\\\"" + "x".repeat(200000) + "\\\"]";
        assertFalse(call("syncTradeLog", "{\"entries\":\"" + tooLong + "\"}").getBoolean("success"));
        assertEquals("EURUSD buy", TradeLogStore.read(app).getString(0));
    }

    @Test
    public void setLauncherResolvesAppPathsAndDropsOtherImages() throws Exception {
        call("setLauncher", "{\"name\":\"Gold bot\",\"image\":\"/img/bot.png\"}");
        assertEquals("Gold bot", TradeLogStore.readLauncherName(app));
        assertEquals("https://tradedge.example/img/bot.png", TradeLogStore.readLauncherImage(app));
        call("setLauncher", "{\"name\":\"Gold bot\",\"image\":\"http://cdn.example/bot.png\"}");
        assertEquals("", TradeLogStore.readLauncherImage(app));
    }

    @Test
    public void setRobotRunningStartsTheCircleOnlyWhenEnabledAndStopsIt() throws Exception {
        // With the overlay disabled, the running flag is stored but no service starts. Once
        // enabled, true starts OverlayService and false clears the flag and stops it.
        TradeLogStore.setEnabled(app, false);
        call("setRobotRunning", "{\"running\":true}");
        assertTrue(TradeLogStore.isRobotRunning(app));
        assertNull(started());
        TradeLogStore.setEnabled(app, true);
        call("setRobotRunning", "{\"running\":true}");
        assertEquals(OverlayService.class.getName(), started());
        call("setRobotRunning", "{\"running\":false}");
        assertFalse(TradeLogStore.isRobotRunning(app));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
