/*
 * Runs the app's quick-setting, shortcut, widget, status-bar, settings and monitor actions under
 * Robolectric and checks the state each one leaves behind. action() builds one action as JSON.
 * run() places it as task T, followed by a final action of code 547 with %Done and 1, starts T by
 * name and pumps the host until %Done has a value, so every assert runs after the whole task. A
 * second run() in one test replaces the task data, while tiles, shortcuts, settings and variables
 * carry over; the remove and shortcut tests rely on that.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.widget.Chronometer;
import cyanogenmod.app.CMStatusBarManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SystemUiTest {
    private final AppHost host = new AppHost();

    /**
     * args is pasted between the brackets unchanged, so callers pass ready JSON arg objects
     * separated by commas. cont true lets the task go on past a failing action, so the %Done
     * action still runs and run() returns even when the tested action fails.
     */
    private static String action(int code, String args) {
        return "{\"code\": " + code + ", \"cont\": true, \"args\": [" + args + "]}";
    }

    private void run(String... actions) throws Exception {
        // Task Other has no actions and serves only as a known task name for the tile and shortcut
        // tests. P is the only profile, so Nope is unknown.
        host.placeData("{\"profiles\": [{\"name\": \"P\"}], \"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": ["
                + String.join(",", actions) + ", {\"code\": 547, \"args\": [{\"s\": \"%Done\"}, {\"s\": \"1\"}]}]},"
                + " {\"id\": 2, \"name\": \"Other\", \"actions\": []}]}");
        // Cleared first so that a %Done left by an earlier run() in the same test cannot end the
        // wait before this task has run.
        VariableUtil.clearGlobal(host.app, "%Done");
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> VariableUtil.getVariableValue(host.app, "%Done", null) != null, 20000);
        host.runUntilIdle(20000);
    }

    private static boolean logged(String text) {
        // Matches a substring of any captured message whatever its tag, so a test can check an
        // error text without knowing the log tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void customTileLabelSetAndRemoved() throws Exception {
        // Without this property the add is refused with a log, as customTileNeedsCyanogen shows.
        ShadowSystemProperties.override("ro.cm.version", "13.0");
        CMStatusBarManager sb = CMStatusBarManager.getInstance(host.app);
        run(action(ActionSpecs.QUICK_SETTING_ADD, "{\"s\": \"Lamp\"}, {\"icon\": \"\"}, {\"b\": true}"));
        // The tile is looked up by the label's hashCode, so the add must publish under that id.
        // getInstance returns one shared instance, so sb sees what the app published.
        assertEquals("Lamp", sb.getTile("Lamp".hashCode()).label);
        run(action(ActionSpecs.QUICK_SETTING_REMOVE, "{\"s\": \"Lamp\"}"));
        assertNull(sb.getTile("Lamp".hashCode()));
    }

    @Test
    public void customTileNeedsCyanogen() throws Exception {
        run(action(ActionSpecs.QUICK_SETTING_ADD, "{\"s\": \"Fan\"}"));
        assertNull(CMStatusBarManager.getInstance(host.app).getTile("Fan".hashCode()));
        assertTrue(logged("no cyanogen quick setting API available"));
    }

    @Test
    public void tileSlotShowsLabelAndState() throws Exception {
        QuickSettingTiles.Tile0 tile = Robolectric.buildService(QuickSettingTiles.Tile0.class).create().get();
        // Created and listening before run(), so the slot 0 update is applied to this tile's
        // qsTile.
        tile.onStartListening();
        // slot 0: tap task Other, state 2 (active), label Lamp, subtitle On
        run(action(ActionSpecs.QUICK_SETTING_TILE, "{\"i\": 0}, {\"s\": \"Other\"}, {\"i\": 2}, {\"b\": false},"
                + " {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"Lamp\"}, {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"On\"}"));
        assertEquals("Lamp", tile.getQsTile().getLabel());
        assertEquals(2, tile.getQsTile().getState());
        assertEquals("On", tile.getQsTile().getSubtitle());
    }

    @Test
    public void tileSlotRejectsUnknownLongClickTask() throws Exception {
        run(action(ActionSpecs.QUICK_SETTING_TILE, "{\"i\": 1}, {\"s\": \"Other\"}, {\"i\": 1}, {\"b\": false},"
                + " {\"s\": \"Missing\"}, {\"s\": \"\"}, {\"s\": \"Fan\"}"));
        // the tap task is kept, the rest of the slot is not written
        assertEquals("Other", net.ixletro.android.taskerm.Settings.getTileValue(host.app, 1, "Task"));
        // Label Fan was passed but not stored. So the unknown long-click task Missing stops the
        // action after the tap task is saved and before the label is written.
        assertNull(net.ixletro.android.taskerm.Settings.getTileValue(host.app, 1, "Label"));
    }

    @Test
    public void shortcutsForKnownTasksOnly() throws Exception {
        ShortcutManager sm = host.app.getSystemService(ShortcutManager.class);
        run(action(ActionSpecs.TASK_SHORTCUTS, "{\"s\": \"Other\"}, {\"s\": \"\"}"));
        List<ShortcutInfo> shortcuts = sm.getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Other", shortcuts.get(0).getShortLabel().toString());
        // one unknown name and no slot is written
        run(action(ActionSpecs.TASK_SHORTCUTS, "{\"s\": \"T\"}, {\"s\": \"Missing\"}"));
        // Other is still first, so T, a known task, did not replace it: the unknown Missing made
        // the whole list be refused.
        assertEquals("Other", sm.getDynamicShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void timerWidgetTimeSetAndIconShown() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(TimerWidget.class, R.layout.timer_widget);
        // 0 d 0 h 1 m 30 s
        run(action(ActionSpecs.TIMER_WIDGET_SET, "{\"s\": \"" + id + "\"}, {\"i\": 0}, {\"i\": 0}, {\"i\": 1}, {\"i\": 30}"),
                action(ActionSpecs.WIDGET_ICON, "{\"icon\": \"cust_warning\"}"));
        android.view.View view = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(id);
        // 1 m 30 s is 90 seconds, which a Chronometer under an hour shows as MM:SS, hence 01:30.
        assertEquals("01:30", ((Chronometer) view.findViewById(R.id.timer)).getText().toString());
        assertTrue(((android.widget.ImageView) view.findViewById(R.id.timer_icon)).getDrawable() != null);
    }

    @Test
    public void timerWidgetBadIdIsAnError() throws Exception {
        run(action(ActionSpecs.TIMER_WIDGET_CONTROL, "{\"s\": \"x1\"}, {\"i\": 0}"));
        // The id arg must parse as a number. x1 does not, so the action logs it and the task still
        // reaches %Done.
        assertTrue(logged("bad widget id in x1"));
    }

    @Test
    public void statusBarThroughAccessibility() throws Exception {
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // Connected by hand, since both status bar actions here are expected to go through this
        // service's global actions.
        service.onServiceConnected();
        run(action(ActionSpecs.STATUS_BAR, "{\"i\": 0}"));
        // expanding is the notifications global action (4); collapsing on Android 12+ dismisses the shade (15)
        run(action(ActionSpecs.STATUS_BAR, "{\"i\": 1}"));
        assertEquals(List.of(4, 15), shadowOf(service).getGlobalActionsPerformed());
        service.onUnbind(null);
    }

    @Test
    public void secondsSettingRaisedToMinimum() throws Exception {
        // Preset to 120 so the assert shows that the action wrote a value rather than leaving the
        // old one.
        Settings.System.putInt(host.app.getContentResolver(), "bluetooth_discoverability_timeout", 120);
        run(action(ActionSpecs.BT_DISCOVERABLE_TIMEOUT, "{\"i\": 5}, {\"b\": false}"));
        // 5 is below the minimum, so 20 is stored instead.
        assertEquals(20, Settings.System.getInt(host.app.getContentResolver(), "bluetooth_discoverability_timeout"));
    }

    @Test
    public void monitorOffAndUnknownProfile() throws Exception {
        // Enabled first so the assert shows that the monitor action turned it off.
        MonitorService.setEnabled(host.app, true);
        run(action(ActionSpecs.PROFILE_STATUS, "{\"s\": \"Nope\"}, {\"i\": 0}"),
                action(ActionSpecs.MONITOR, "{\"b\": false}"));
        // The unknown profile is only logged; with cont set, the monitor action still runs.
        assertTrue(logged("unknown profile 'Nope'"));
        assertFalse(MonitorService.isEnabled(host.app));
    }

    // The shown alert whose title starts so, once the main thread has shown it.
    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // At most 500 passes of idling and then sleeping 20 ms, about ten seconds, before it
        // fails. startsWith lets a title that has a suffix match.
        for (int n = 0; n < 500; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith(title)) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void adminMethodPickerFillsFunctionArg() throws Exception {
        // A DEVICE_ADMIN action with seven empty or zero args, handed to the editor through its
        // intent bundle.
        Action admin = new Action(ActionData.fromJson(new JSONObject("{\"code\": " + ActionSpecs.DEVICE_ADMIN + ", \"args\": [{\"i\": 0},"
                + " {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"\"}, {\"b\": false}, {\"s\": \"\"}, {\"s\": \"\"}]}")));
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class,
                new Intent(host.app, ActionEdit.class).putExtra(ActionEdit.EXTRA_ACTION, admin.toBundle())).setup().get();
        edit.onArgButton(3);
        AlertDialog picker = awaitDialog("Admin Actions");
        // The method list is the second child of the dialog's own view.
        ListView list = (ListView) ((LinearLayout) shadowOf(picker).getView()).getChildAt(1);
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals("setCameraDisabled(boolean)")) {
                pos = i;
            }
        }
        assertTrue(pos >= 0 && list.getCount() > 20);
        list.performItemClick(null, pos, pos);
        // one prompt for the one parameter the admin component leaves
        AlertDialog prompt = awaitDialog("setCameraDisabled 1:");
        ((EditText) shadowOf(prompt).getView()).setText("true");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The arg may change only after main-looper work, so the loop idles and sleeps until the
        // arg holds the call, at most 500 passes.
        for (int n = 0; n < 500 && !"setCameraDisabled(true)".equals(edit.getAction().getStringArg(3).getValue()); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("setCameraDisabled(true)", edit.getAction().getStringArg(3).getValue());
    }
}
