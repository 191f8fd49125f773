/*
 * Launches the full app once on a chosen data file and runs it to idle. It then prints the latest
 * dialog message, if any, and a closing marker to standard output.
 */
package net.ixletro.android.taskerm;

import android.app.AlertDialog;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app under Robolectric on the data file named by -Ddata (and an optional
 * -Duri that Kid's launch intent carries), with real pixels for the image actions. Left out of
 * the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The data path defaults to example/data.json and is made absolute before it is placed.
        host.placeData(new File(System.getProperty("data", "example/data.json")).getAbsoluteFile());
        host.launch(System.getProperty("uri"));
        // The timeout property, in milliseconds, defaults to 120000.
        host.runUntilIdle(Long.getLong("timeout", 120000L));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("DIALOG: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
        System.out.println("START DONE");
    }
}
