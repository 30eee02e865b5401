package app.welletec.mobile;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example: Robolectric plays the device and launches MainActivity as Android does, then
 * this prints what a user sees first. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Host.launch().get();
        Dialog setup = ShadowDialog.getLatestDialog();
        if (setup != null && setup.isShowing()) {
            // The title is the setup screen's largest text.
            TextView title = null;
            for (TextView text : Host.texts(setup.getWindow().getDecorView(), new ArrayList<>())) {
                if (title == null || text.getTextSize() > title.getTextSize()) title = text;
            }
            System.out.println("Setup screen: " + title.getText());
        }
        System.out.println("WebView loads: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
