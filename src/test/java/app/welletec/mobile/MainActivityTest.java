/*
 * Launches MainActivity under Robolectric through Host.launch and checks what it sets up: the
 * Capacitor bridge with the overlay plugin on a light window, back navigation, download handling,
 * the setup dialog that holds the app until overlays are allowed, and starting the overlay service
 * when the user leaves. Each test sets device state, such as the overlay permission or a low-RAM
 * flag, before launch, because the activity reads it while setting up. Started activities and
 * services are read back from the application shadow, which queues them in order.
 */
package app.welletec.mobile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application Robolectric provides for the test; started activities and services are
     * queued on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startBuildsTheBridgeWithThePluginOnALightWindow() {
        // Permission granted before launch so no setup dialog appears, as the last assertion
        // checks.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Host.launch().get();
        assertNotNull(activity.getBridge().getPlugin("TradeEdgeOverlay"));
        assertEquals("https://tradedge.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The window background is white and both system bars use the light appearance.
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backWalksTheWebHistoryThenMovesTheTaskBack() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Host.launch().get();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // With history, back goes back in the WebView and the task stays.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Without history, the task moves to the background instead of the activity finishing.
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onlyHttpDownloadsOpenOutside() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Host.launch().get();
        DownloadListener downloads = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // A non-http scheme starts nothing.
        downloads.onDownloadStart("ftp://files.example/a.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // An https address starts an ACTION_VIEW intent for the same address.
        downloads.onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://files.example/a.pdf", opened.getDataString());
    }

    @Test
    public void setupScreenBlocksUntilOverlayIsAllowedThenStartsTheCircle() {
        // Circle disabled, robot running and no overlay permission, so launch shows the gate.
        TradeLogStore.setEnabled(app, false);
        TradeLogStore.setRobotRunning(app, true);
        MainActivity activity = Host.launch().get();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate instanceof OverlayPermissionGate);
        assertTrue(gate.isShowing());
        assertFalse(shadowOf(gate).isCancelable());
        // Back on the gate sends the task to the background but leaves the dialog up, since it
        // cannot be cancelled.
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(gate.isShowing());

        // The button opens the overlay settings screen for this package.
        Host.text(gate.getWindow().getDecorView(), "Allow display over other apps").performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:app.welletec.mobile", settings.getDataString());

        // Granting the permission and then advancing the main looper by a second runs what the
        // activity has scheduled; the gate closes, the circle is enabled, its service is started
        // and notification permission is requested.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(gate.isShowing());
        assertTrue(TradeLogStore.isEnabled(app));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void setupButtonFallsBackToAppDetailsThenLetsTheUserIn() {
        // No permission is set here, so the gate shows.
        MainActivity activity = Host.launch().get();
        Dialog gate = ShadowDialog.getLatestDialog();
        View button = Host.text(gate.getWindow().getDecorView(), "Allow display over other apps");
        // With the overlay settings screen unresolvable, the button opens the app details screen
        // instead and the gate stays.
        Intent details = Host.onlyAppDetailsOpen(activity);
        button.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(gate.isShowing());
        // When neither screen resolves, the button closes the gate at once, and a second of
        // main-looper time does not bring it back.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(details, "com.android.settings");
        button.performClick();
        assertFalse(gate.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(gate.isShowing());
    }

    @Test
    public void lowRamDevicesSkipTheSetupScreen() {
        // A low-RAM device gets no gate, even without the overlay permission.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        Host.launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingTheAppStartsTheCircleWhichHidesWhenTheAppReturns() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = Host.launch();
        // Leaving while the robot is not running starts no service.
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        TradeLogStore.setRobotRunning(app, true);
        // After the robot starts, the app comes back and pauses; started services are cleared
        // after the pause so only what stop starts is checked.
        controller.restart().resume().pause();
        shadowOf(app).clearStartedServices();
        controller.stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // The test creates the started service by hand, then restart makes the app visible and
        // hides the circle.
        OverlayService service = Robolectric.buildService(OverlayService.class, started).create().get();
        View circle = Host.overlays(service).get(0);
        assertEquals(View.VISIBLE, circle.getVisibility());
        controller.restart();
        assertEquals(View.GONE, circle.getVisibility());
        // Destroyed directly so the circle's window and listener go before the next test.
        service.onDestroy();
    }
}
