/*
 * Drives OverlayService as the app would: before each test the stored circle position is set, the
 * activity launched and the plugin's start call made through Host.call, and the service that call
 * starts is then created and given a start command by hand. Tests act through touch events on the
 * circle, plugin calls that change TradeLogStore, and the notification's action intent, and they
 * read results from the overlay windows, the preferences and the notification manager. After each
 * test the service is destroyed while isRunning reports true.
 */
package app.welletec.mobile;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<OverlayService> controller;
    private View circle;

    // The web layer starts the circle with the robot running; Android then creates the service.
    @Before
    public void start() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so the service reads 30 and 40 when it adds the circle.
        TradeLogStore.prefs(app).edit().putInt(TradeLogStore.KEY_BUBBLE_X, 30).putInt(TradeLogStore.KEY_BUBBLE_Y, 40).commit();
        activity = Host.launch().get();
        TradeLogStore.setRobotRunning(app, true);
        // Cleared so the next started service is the one this start call asks for.
        shadowOf(app).clearStartedServices();
        call("start", "{}");
        // create runs onCreate, which adds the circle; a start command with a plain intent takes
        // the sticky path.
        controller = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Marks the app as off screen so the circle is visible, whatever the launched activity
        // set.
        OverlayService.setAppVisible(false);
        circle = Host.overlays(app).get(0);
    }

    @After
    public void destroy() {
        if (OverlayService.isRunning()) controller.destroy();
    }

    private void call(String method, String options) throws Exception {
        Host.call(activity, method, options);
    }

    private void touch(int action, float x, float y) {
        circle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private List<String> panel() {
        List<String> rows = new ArrayList<>();
        // Texts of the second overlay window, the panel, in layout order; this needs the panel to
        // be open.
        for (TextView text : Host.texts(Host.overlays(app).get(1), new ArrayList<>())) rows.add(text.getText().toString());
        return rows;
    }

    @Test
    public void runsInTheForegroundWithTheCircleAtItsStoredPlace() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_overlay, notification.getSmallIcon().getResId());
        assertEquals("TradeEdge", notification.extras.getString(Notification.EXTRA_TITLE));
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) circle.getLayoutParams();
        assertEquals(30, place.x);
        assertEquals(40, place.y);
        assertEquals(View.VISIBLE, circle.getVisibility());
        OverlayService.setAppVisible(true);
        assertEquals(View.GONE, circle.getVisibility());
    }

    @Test
    public void dragMovesTheCircleAndRemembersWhere() {
        // A drag of (100,200) from the stored (30,40) ends at (130,240) and is saved, and no panel
        // opens.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 110, 210);
        touch(MotionEvent.ACTION_UP, 110, 210);
        assertEquals(130, TradeLogStore.prefs(app).getInt(TradeLogStore.KEY_BUBBLE_X, 0));
        assertEquals(240, TradeLogStore.prefs(app).getInt(TradeLogStore.KEY_BUBBLE_Y, 0));
        assertEquals(1, Host.overlays(app).size());
    }

    @Test
    public void tapShowsWhatTheWebLayerSendsLive() throws Exception {
        // Each call changes the store, so the listener updates the circle and notification; the
        // trade log goes as a JSON array inside a string.
        call("setLauncher", "{\"name\":\"Gold bot\",\"image\":\"\"}");
        call("setStatus", "{\"text\":\"Scanning\",\"symbol\":\"XAUUSD\",\"stage\":\"executing\"}");
        call("setSignal", "{\"id\":\"s1\",\"symbol\":\"XAUUSD\",\"side\":\"SELL\",\"stage\":\"entry\",\"detail\":\"Breakout\",\"note\":\"Tight stop\"}");
        call("syncTradeLog", "{\"entries\":\"[\\\"opened\\\",{\\\"symbol\\\":\\\"EURUSD\\\",\\\"side\\\":\\\"BUY\\\",\\\"lots\\\":0.1}]\"}");
        assertEquals("Gold bot", circle.getContentDescription());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Scanning", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Down and up at the same point is a tap, which opens the panel.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // Rows follow refreshPanel's order: name, status, card, signal with its fields and Close,
        // then the entries, with the object entry's values joined by two spaces.
        assertEquals(List.of("Gold bot", "Scanning", "XAUUSD · executing", "XAUUSD SELL", "entry", "Breakout", "Tight stop", "Close",
            "opened", "EURUSD  BUY  0.1"), panel());

        // Changing the store while the panel is open rebuilds it live.
        call("syncTradeLog", "{\"entries\":\"[\\\"opened\\\",\\\"closed\\\"]\"}");
        assertTrue(panel().contains("closed"));
        // Close removes the signal row and stores the closed signal's id.
        Host.text(Host.overlays(app).get(1), "Close").performClick();
        assertFalse(panel().contains("XAUUSD SELL"));
        assertEquals("s1", TradeLogStore.prefs(app).getString(TradeLogStore.KEY_SIGNAL_CLOSED, ""));
        // A new signal shows again after a close.
        call("setSignal", "{\"id\":\"s2\",\"symbol\":\"EURUSD\",\"side\":\"BUY\"}");
        assertTrue(panel().contains("EURUSD BUY"));
        // A signal with an empty id is not shown.
        call("setSignal", "{\"id\":\"\"}");
        assertFalse(panel().contains("EURUSD BUY"));
    }

    @Test
    public void notificationStopDisablesAndStopsTheCircle() throws Exception {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The Stop action's saved intent, sent back as a start command, clears the enabled flag
        // and has the service stop itself.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(TradeLogStore.isEnabled(app));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
