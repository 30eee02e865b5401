/*
 * Runs a foreground service that adds a draggable round overlay window over other apps and, on a
 * tap without a drag, a second scrollable panel window built from what TradeLogStore returns.
 * onCreate creates the notification channel, enters the foreground, adds the circle, registers for
 * changes to TradeLogStore's preferences and applies the current visibility. After that, every
 * preference change rebuilds the open panel and reposts the notification, and onDestroy
 * unregisters the listener and removes both windows. The static running, appVisible and instance
 * fields let MainActivity and tests query the service and hide its windows while the app is on
 * screen. A finished drag writes the circle's place to the store, and addBubble reads it back the
 * next time the circle is added.
 */
package app.welletec.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

/**
 * The floating circle: a foreground service that draws a draggable circle over other apps and,
 * on a tap, a panel with everything TradeLogStore holds, refreshed whenever the store changes.
 */
public class OverlayService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Notification channel id, created in onCreate and used by notification() for every post.
     */
    private static final String CHANNEL = "floating_circle";
    /**
     * Action of the intent that the notification's Stop button sends back to this service, checked
     * in onStartCommand.
     */
    private static final String ACTION_STOP = "app.welletec.mobile.STOP_OVERLAY";
    /**
     * The same id serves startForeground and each later notify, so updates replace the one ongoing
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4108;
    /**
     * Panel and circle colours, parsed once when the class loads.
     */
    private static final int BRAND = Color.parseColor("#1D4ED8");
    private static final int TEXT = Color.parseColor("#0F172A");
    private static final int MUTED = Color.parseColor("#64748B");
    /**
     * Side colours for the signal row: a side of exactly SELL gets SELL, and any other side,
     * including an empty one, gets BUY.
     */
    private static final int BUY = Color.parseColor("#15803D");
    private static final int SELL = Color.parseColor("#B91C1C");

    /**
     * volatile so isRunning sees the latest value from any thread; it is set true at the start of
     * onCreate and false at the start of onDestroy.
     */
    private static volatile boolean running;
    // Kept apart from the instance, so the app can mark itself visible before the service runs.
    private static boolean appVisible;
    /**
     * The live service, or null before onCreate and after onDestroy; setAppVisible uses it to
     * apply the flag at once.
     */
    private static OverlayService instance;

    /**
     * Lets background work hand results back to the main thread, where the overlay views live.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    /**
     * The circle's view, null before addBubble and after onDestroy, which the image callback
     * checks before using it.
     */
    private ImageView bubble;
    /**
     * Shared with the touch listener, which moves it while dragging, and with openPanel, which
     * places the panel relative to it.
     */
    private WindowManager.LayoutParams bubbleParams;
    /**
     * Non-null exactly while the panel window is added; a tap uses it to choose between opening
     * and closing.
     */
    private ScrollView panel;
    /**
     * Row container inside panel; refreshPanel does nothing while it is null, that is, while the
     * panel is closed.
     */
    private LinearLayout panelBox;

    static boolean canDraw(Context context) {
        // The overlay windows below can only be added while this platform permission check passes.
        return Settings.canDrawOverlays(context);
    }

    static void start(Context context) {
        // Starts it as a foreground service, so onCreate has to call startForeground promptly,
        // which it does before adding any window.
        ContextCompat.startForegroundService(context, new Intent(context, OverlayService.class));
    }

    static void stop(Context context) {
        // Stopping leads to onDestroy, which removes the windows; unlike the notification's Stop,
        // this leaves TradeLogStore's enabled flag as it is.
        context.stopService(new Intent(context, OverlayService.class));
    }

    static boolean isRunning() {
        return running;
    }

    // Called on the main thread by MainActivity's lifecycle.
    static void setAppVisible(boolean visible) {
        appVisible = visible;
        // Applies at once to a running service; with none, onCreate picks the flag up through
        // applyVisibility.
        if (instance != null) instance.applyVisibility();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        instance = this;
        // Channels exist from API 26; creating one again leaves it as the user set it.
        if (Build.VERSION.SDK_INT >= 26) {
            // IMPORTANCE_LOW keeps the ongoing notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Android 14 and later refuse a foreground service without the type the manifest declares.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
            Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The window is added before listening, so the first preference change always finds a
        // bubble for showLauncherName and showLauncherImage.
        addBubble();
        TradeLogStore.prefs(this).registerOnSharedPreferenceChangeListener(this);
        // Hides the circle at once if the app is already on screen when the service starts.
        applyVisibility();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop does what the plugin's stop does.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The stored flag is cleared as well as the service stopped, so
            // TradeLogStore.isEnabled reports false afterwards.
            TradeLogStore.setEnabled(this, false);
            stopSelf();
            // NOT_STICKY, so the system does not bring back a service the user stopped.
            return START_NOT_STICKY;
        }
        // STICKY asks the system to recreate the service if it kills it; such a restart can
        // deliver a null intent, which the check above allows for.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        // Unregistered first, so no change callback rebuilds views that are being removed.
        TradeLogStore.prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        closePanel();
        if (bubble != null) windows.removeView(bubble);
        bubble = null;
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Calling equals on the constant keeps a null key from failing.
        if (TradeLogStore.KEY_LAUNCHER_NAME.equals(key)) showLauncherName();
        if (TradeLogStore.KEY_LAUNCHER_IMAGE.equals(key)) showLauncherImage();
        // Every other key, including the bubble position written after a drag, still rebuilds the
        // panel and reposts the notification.
        refreshPanel();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        // Request codes 0 and 1 keep the two PendingIntents apart; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, OverlayService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        // Rebuilt on each change so its text follows TradeLogStore.readStatus; setOnlyAlertOnce
        // keeps the reposts quiet.
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_overlay)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(TradeLogStore.readStatus(this))
            .setContentIntent(open)
            .addAction(0, "Stop", stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }

    private int dp(float value) {
        // Converts dp to pixels for this display and rounds; for example, at density 2.0, dp(56)
        // is 112 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // Below API 26 overlays use the older phone window type.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so the app underneath keeps the keyboard and back button.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the screen's top-start corner, which
        // the drag code adds to directly.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Builds the circle's view and window; windows must already be set, and the panel and listener
     * code rely on bubble and bubbleParams afterwards.
     */
    private void addBubble() {
        bubble = new ImageView(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        circle.setStroke(dp(2), BRAND);
        bubble.setBackground(circle);
        bubble.setPadding(dp(6), dp(6), dp(6), dp(6));
        bubble.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clips the image to the oval background's outline, so square images show round.
        bubble.setClipToOutline(true);
        bubbleParams = overlayParams(dp(56), dp(56));
        // Stored position, or x 0 and y 120 dp when nothing is stored yet.
        bubbleParams.x = TradeLogStore.prefs(this).getInt(TradeLogStore.KEY_BUBBLE_X, 0);
        bubbleParams.y = TradeLogStore.prefs(this).getInt(TradeLogStore.KEY_BUBBLE_Y, dp(120));
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Distance in pixels a finger may move and still count as a tap.
            private final int slop = ViewConfiguration.get(OverlayService.this).getScaledTouchSlop();
            private float downX, downY;
            private int startX, startY;
            private boolean dragged;

            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are screen-based, so they stay meaningful while the
                        // window moves under the finger.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = bubbleParams.x;
                        startY = bubbleParams.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are from the down point, not from the last move, so each move
                        // sets an absolute place: a start of (30,40), down at (10,10) and a move
                        // to (110,210) put the circle at (130,240).
                        int dx = Math.round(event.getRawX() - downX);
                        int dy = Math.round(event.getRawY() - downY);
                        // Movement within the touch slop still counts as a tap.
                        if (!dragged && Math.abs(dx) < slop && Math.abs(dy) < slop) return true;
                        // Once past the slop the gesture stays a drag, even if the finger comes
                        // back near where it started.
                        dragged = true;
                        bubbleParams.x = startX + dx;
                        bubbleParams.y = startY + dy;
                        windows.updateViewLayout(bubble, bubbleParams);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            // Only a finished drag writes the place, once per gesture; the write
                            // also fires onSharedPreferenceChanged.
                            TradeLogStore.prefs(OverlayService.this).edit()
                                .putInt(TradeLogStore.KEY_BUBBLE_X, bubbleParams.x)
                                .putInt(TradeLogStore.KEY_BUBBLE_Y, bubbleParams.y).apply();
                        } else if (panel != null) {
                            // Without a drag the up toggles the panel.
                            closePanel();
                        } else {
                            openPanel();
                        }
                        return true;
                    default:
                        // Other actions are not consumed.
                        return false;
                }
            }
        });
        // Name and image are set before the window is added, so it first appears with them.
        showLauncherName();
        showLauncherImage();
        windows.addView(bubble, bubbleParams);
    }

    private void showLauncherName() {
        String name = TradeLogStore.readLauncherName(this);
        // An empty name clears the description rather than giving an empty label.
        bubble.setContentDescription(name.isEmpty() ? null : name);
    }

    // Fetched only when the image itself changes, not when the name alone does.
    private void showLauncherImage() {
        // The default icon is set first, so it stays when the image is empty or the download
        // fails.
        bubble.setImageResource(R.mipmap.ic_launcher_round);
        String image = TradeLogStore.readLauncherImage(this);
        if (image.isEmpty()) return;
        // The network may not be touched on the main thread; the bitmap is set back there.
        new Thread(() -> {
            // Any failure, from a bad URL to a stream that is not an image, ends the thread and
            // leaves the default icon.
            try (InputStream in = new URL(image).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) main.post(() -> {
                    // Checks that the bubble still exists and that the stored image is still this
                    // one, so an older, slower download cannot replace a newer image or touch a
                    // destroyed service's view.
                    if (bubble != null && image.equals(TradeLogStore.readLauncherImage(this))) bubble.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Adds the panel as its own overlay window; panelBox must exist before refreshPanel fills it,
     * and applyVisibility then puts the panel in step with the circle.
     */
    private void openPanel() {
        panelBox = new LinearLayout(this);
        panelBox.setOrientation(LinearLayout.VERTICAL);
        panelBox.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(16));
        card.setStroke(dp(1), MUTED);
        panel = new ScrollView(this);
        panel.setBackground(card);
        panel.addView(panelBox);
        // Fixed at 300 dp wide, as tall as its rows.
        WindowManager.LayoutParams params = overlayParams(dp(300), WindowManager.LayoutParams.WRAP_CONTENT);
        // Opens just below the circle.
        params.x = bubbleParams.x;
        // 60 dp down clears the 56 dp circle with a 4 dp gap.
        params.y = bubbleParams.y + dp(60);
        refreshPanel();
        windows.addView(panel, params);
        applyVisibility();
    }

    private void closePanel() {
        // Removing only when added and nulling both fields lets onDestroy call this whether or not
        // the panel is open.
        if (panel != null) windows.removeView(panel);
        panel = null;
        panelBox = null;
    }

    /**
     * Appends a text row to panelBox and returns it so a caller can attach a click handler; it
     * needs the panel to be open.
     */
    private TextView row(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(3), 0, dp(3));
        panelBox.addView(view);
        return view;
    }

    // Rebuilt whole on each change: the panel is small and the store is the only source.
    private void refreshPanel() {
        // Nothing to rebuild while the panel is closed; opening it runs this again.
        if (panelBox == null) return;
        panelBox.removeAllViews();
        String name = TradeLogStore.readLauncherName(this);
        // Falls back to the app's name when no launcher name is stored.
        row(name.isEmpty() ? getString(R.string.app_name) : name, 16, TEXT, true);
        String status = TradeLogStore.readStatus(this);
        if (!status.isEmpty()) row(status, 13, MUTED, false);
        String symbol = TradeLogStore.readCardSymbol(this);
        // The card stage follows the symbol after a middle dot: XAUUSD and executing give "XAUUSD
        // · executing".
        if (!symbol.isEmpty()) row(symbol + " · " + TradeLogStore.readCardStage(this), 14, BRAND, true);
        JSONObject signal = TradeLogStore.readSignal(this);
        if (signal != null) {
            // optString gives an empty string for a missing side.
            String side = signal.optString("side");
            row(signal.optString("symbol") + " " + side, 15, "SELL".equals(side) ? SELL : BUY, true);
            // Each non-empty field gets its own row, in this fixed order.
            for (String key : new String[] { "stage", "detail", "note" }) {
                if (!signal.optString(key).isEmpty()) row(signal.optString(key), 13, TEXT, false);
            }
            // Captured now, so the button closes the signal shown when the panel was built; the
            // close changes the store, and that rebuilds the panel.
            String id = signal.optString("id");
            row("Close", 13, BRAND, true).setOnClickListener(v -> TradeLogStore.closeSignal(this, id));
        }
        JSONArray entries = TradeLogStore.read(this);
        // One row per stored entry, in array order.
        for (int i = 0; i < entries.length(); i++) row(entryText(entries.opt(i)), 12, TEXT, false);
    }

    // A string entry is shown as it is; an object entry shows its values in their order.
    private static String entryText(Object entry) {
        // Non-object entries, including numbers and null, go through String.valueOf.
        if (!(entry instanceof JSONObject)) return String.valueOf(entry);
        JSONObject object = (JSONObject) entry;
        StringBuilder text = new StringBuilder();
        // Values are joined with two spaces in the keys' iteration order: symbol EURUSD, side BUY
        // and lots 0.1 give "EURUSD  BUY  0.1".
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            if (text.length() > 0) text.append("  ");
            text.append(object.opt(keys.next()));
        }
        return text.toString();
    }

    // While the app itself is on screen, the circle and its panel step aside.
    private void applyVisibility() {
        // GONE takes the views out of layout and touch but keeps their windows added, so they come
        // back in place.
        int visibility = appVisible ? View.GONE : View.VISIBLE;
        if (bubble != null) bubble.setVisibility(visibility);
        if (panel != null) panel.setVisibility(visibility);
    }
}
