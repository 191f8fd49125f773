/*
 * Runs system setting actions as task T on the host and checks the platform state that Robolectric
 * records. This covers Wi-Fi and Bluetooth, rotation overlays and settings, device admin calls,
 * system settings, app preferences and a location fix. run places a task ending in an action that
 * sets %Done, clears %Done first, then pumps until it is set and runs to idle, so one test may
 * call run several times. legacyTarget sets the target SDK, tethering and Bluetooth state before
 * each test.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.WindowManager;
import java.util.List;
import com.fenvolia.taskerm.action.display.RotationOverlay;
import com.fenvolia.taskerm.action.display.ScreenOrientation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {
    private final AppHost host = new AppHost();

    @Before
    public void legacyTarget() {
        // an app targeting API 28 may switch Wi-Fi and Bluetooth itself
        host.app.getApplicationInfo().targetSdkVersion = 28;
        // a device without tethering (the host's stand-in service never answers)
        ShadowServiceManager.setServiceAvailability("tethering", false);
        // the adapter the app holds belongs to an earlier test's host
        BluetoothUtils.clearAdapter();
    }

    /**
     * Actions built here have no cont flag; tests that expect an error write the JSON with cont
     * true themselves, so the task still reaches %Done.
     */
    private static String action(int code, String args) {
        return "{\"code\": " + code + ", \"args\": [" + args + "]}";
    }

    private void run(String... actions) throws Exception {
        // the task ends by setting %Done, so the run is over once it is set
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions)
                + ", {\"code\": 547, \"args\": [{\"s\": \"%Done\"}, {\"s\": \"1\"}]}]}]}");
        // Without this, a second run in the same test would see the first run's %Done and return
        // at once.
        VariableUtil.clearGlobal(host.app, "%Done");
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> var("%Done") != null, 20000);
        host.runUntilIdle(20000);
    }

    private String var(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    @Test
    public void wifiOffOnAndToggle() throws Exception {
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // false turns Wi-Fi off and true turns it on; 2 in the boolean slot toggles it, here from
        // on to off.
        run(action(ActionSpecs.WIFI, "{\"b\": false}"));
        assertFalse(wm.isWifiEnabled());
        run(action(ActionSpecs.WIFI, "{\"b\": true}"));
        assertTrue(wm.isWifiEnabled());
        run(action(ActionSpecs.WIFI, "{\"b\": 2}"));
        assertFalse(wm.isWifiEnabled());
    }

    @Test
    public void bluetoothOffOnAndToggle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The same three values as for Wi-Fi: off, on, then 2 toggles the adapter back off.
        run(action(ActionSpecs.BLUETOOTH, "{\"b\": false}"));
        assertFalse(adapter.isEnabled());
        run(action(ActionSpecs.BLUETOOTH, "{\"b\": true}"));
        assertTrue(adapter.isEnabled());
        run(action(ActionSpecs.BLUETOOTH, "{\"b\": 2}"));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void rotationForcedAndReset() throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        // Argument 2 without the alternative method adds one overlay window that asks for
        // landscape.
        run(action(ActionSpecs.FORCE_ROTATION, "{\"i\": 2}, {\"b\": false}"));
        assertEquals(1, windows.getViews().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows.getViews().get(0).getLayoutParams();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, params.screenOrientation);
        // the alternative method drops the overlay and writes the system rotation instead
        run(action(ActionSpecs.FORCE_ROTATION, "{\"i\": 3}, {\"b\": true}"));
        assertEquals(0, windows.getViews().size());
        assertEquals(2, Settings.System.getInt(host.app.getContentResolver(), "user_rotation"));
        assertEquals(0, Settings.System.getInt(host.app.getContentResolver(), "accelerometer_rotation"));
        // Mode 0 restores rotation: user_rotation goes back to 0 and auto-rotation is on again.
        run(action(ActionSpecs.FORCE_ROTATION, "{\"i\": 0}"));
        assertEquals(0, Settings.System.getInt(host.app.getContentResolver(), "user_rotation"));
        assertEquals(1, Settings.System.getInt(host.app.getContentResolver(), "accelerometer_rotation"));
        // turning off an overlay that isn't shown does nothing
        new RotationOverlay(host.app).applyMode(ScreenOrientation.Off).blockingAwait();
    }

    @Test
    public void deviceAdminFunctionCalledWithConvertedArg() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MyDeviceAdminReceiver.getComponent(host.app);
        shadowOf(dpm).setActiveAdmin(admin);
        // The function text is parsed into a name and an argument, and the text true is converted
        // to the boolean that setCameraDisabled takes.
        run(action(ActionSpecs.DEVICE_ADMIN, "{\"i\": 0}, {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"setCameraDisabled(true)\"}"));
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void unknownAdminFunctionIsAnError() throws Exception {
        shadowOf((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(MyDeviceAdminReceiver.getComponent(host.app));
        // cont lets the task reach %Done after the error, so run returns and the log can be
        // checked.
        run("{\"code\": " + ActionSpecs.DEVICE_ADMIN + ", \"cont\": true, \"args\": [{\"i\": 0}, {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"noSuchThing(1)\"}]}");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("noSuchThing is not a valid action.")));
    }

    @Test
    public void systemSettingWrittenAndReadBack() throws Exception {
        // A known start value shows that the action replaced the setting, since the test expects
        // 90000 afterwards.
        Settings.System.putInt(host.app.getContentResolver(), "screen_off_timeout", 60000);
        run(action(ActionSpecs.DISPLAY_TIMEOUT, "{\"i\": 30}, {\"i\": 1}, {\"i\": 0}"));
        assertEquals(90000, Settings.System.getInt(host.app.getContentResolver(), "screen_off_timeout"));
    }

    @Test
    public void appPreferenceSetKeptAndRemoved() throws Exception {
        SharedPreferences sp = host.app.getSharedPreferences(AppConstants.PREFS_FILE, Context.MODE_PRIVATE);
        // Two sets of the same key, a block with an empty key and Show Prefs all run in one task.
        run(action(ActionSpecs.PREF_SET, "{\"s\": \"k\"}, {\"s\": \"v1\"}, {\"b\": false}"),
                action(ActionSpecs.PREF_SET, "{\"s\": \"k\"}, {\"s\": \"v2\"}, {\"b\": false}"),
                action(ActionSpecs.PREF_BLOCK, "{\"s\": \"\"}, {\"b\": false}"), action(ActionSpecs.SHOW_PREFS, "{\"i\": 0}"));
        // an existing key is never overwritten; an empty key is stored as "*"
        assertEquals("v1", sp.getString("k", null));
        // Show Prefs opens the editor at the preferences, with the values set here
        assertTrue(AppHost.texts(Robolectric.buildActivity(Main.class, shadowOf(host.app).getNextStartedActivity()).setup().pause().get())
                .containsAll(List.of("k = v1", "* = block")));
        assertEquals("block", sp.getString("*", null));
        // Removing k deletes the entry altogether rather than emptying it.
        run(action(ActionSpecs.PREF_REMOVE, "{\"s\": \"k\"}, {\"b\": false}"));
        assertFalse(sp.contains("k"));
    }

    @Test
    public void monitorPrefRangeChecked() throws Exception {
        // Monitor times live in the default preferences, not in the app's own preference file.
        SharedPreferences prefs = Utils.getDefaultPrefs(host.app);
        // a value out of range is an error, which this action continues after
        run("{\"code\": " + ActionSpecs.SET_APP_PREF + ", \"cont\": true, \"args\": [{\"i\": 0}, {\"i\": 50}]}");
        // 50 is rejected and nothing is written; the later 500 is accepted and stored as a long.
        assertFalse(prefs.contains("lperiod"));
        run(action(ActionSpecs.SET_APP_PREF, "{\"i\": 0}, {\"i\": 500}"));
        assertEquals(500L, prefs.getLong("lperiod", 0));
        // the new value is checked against the other times (BT timeout 15, wifi timeout 10, off
        // check timeout 60, off check time 600, wifi check time 120)
        run("{\"code\": " + ActionSpecs.SET_APP_PREF + ", \"cont\": true, \"args\": [{\"i\": 1}, {\"i\": 28}]}",
                "{\"code\": " + ActionSpecs.SET_APP_PREF + ", \"cont\": true, \"args\": [{\"i\": 7}, {\"i\": 20}]}",
                "{\"code\": " + ActionSpecs.SET_APP_PREF + ", \"cont\": true, \"args\": [{\"i\": 9}, {\"i\": 50}]}");
        // All three values were rejected against the stored times, so none of their keys exists.
        assertFalse(prefs.contains("btpiod") || prefs.contains("sows") || prefs.contains("wip"));
    }

    @Test
    public void locationFixSetsVariables() throws Exception {
        // Granting fine location lets the action request GPS updates.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS fixes for up to 30 s in the background, then wait until %LOC is set
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": ["
                + action(ActionSpecs.GET_LOCATION, "{\"i\": 0}, {\"i\": 30}, {\"b\": true}, {\"b\": false}")
                + ", {\"code\": 35, \"args\": [{\"i\": 100}], \"if\": [{\"lhs\": \"%LOC\", \"op\": \"set\", \"rhs\": \"\"}]}]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        // The fix is sent only after the GPS request is registered, so a listener exists to
        // receive it.
        host.pumpUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 20000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.25);
        fix.setAccuracy(8f);
        shadowOf(lm).simulateLocation(fix);
        host.runUntilIdle(20000);
        // %LOC joins latitude and longitude with a comma, and the float accuracy 8 reads back as
        // 8.0.
        assertEquals("51.5,-0.25", var("%LOC"));
        assertEquals("8.0", var("%LOCACC"));
    }
}
