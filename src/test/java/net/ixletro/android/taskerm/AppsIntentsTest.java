/*
 * Robolectric tests that run short tasks through ExecuteService and check what the app and intent
 * actions produce: started activities, broadcasts, rows inserted into a calendar content provider,
 * and variables. The helpers action, s, i and b build one action's JSON as text. run() places the
 * data, starts task "T" by name, and waits for the task-complete broadcast. It then waits for the
 * service to go idle, so the next run and the shadow activity record start from a settled state.
 * Tests that need other data, such as scenes or tasks that replace the data, call placeData and
 * ExecuteService themselves and wait only for idle.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsIntentsTest {
    /**
     * Each test gets its own AppHost. It supplies the application context, the data store
     * (placeData), and the waits (pumpUntil, runUntilIdle) that every run depends on.
     */
    private final AppHost host = new AppHost();

    /**
     * Arguments are joined as given with commas. For example, action(ActionSpecs.WAIT, i(500))
     * yields {"code": WAIT, "args": [{"i": 500}]}.
     */
    private static String action(int code, String... args) {
        return "{\"code\": " + code + ", \"args\": [" + String.join(",", args) + "]}";
    }

    /**
     * v is spliced in without escaping, so it must hold no double quote or backslash, or the task
     * JSON will not parse.
     */
    private static String s(String v) {
        return "{\"s\": \"" + v + "\"}";
    }

    private static String i(int v) {
        return "{\"i\": " + v + "}";
    }

    private static String b(boolean v) {
        return "{\"b\": " + v + "}";
    }

    // Runs the actions as a task until it completes; true when no error stopped it.
    private boolean run(String... actions) throws Exception {
        // Every run also places task 2, "Other": a 500 wait and then a wait labelled "here" with
        // args 0 and 1. The editor test needs the label to resolve to the second action (index 1).
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions) + "]},"
                + "{\"id\": 2, \"name\": \"Other\", \"actions\": [" + action(ActionSpecs.WAIT, i(500)) + ", {\"code\": 30, \"label\": \"here\", \"args\": [" + i(0) + "," + i(1) + "]}]}]}");
        List<Intent> done = new ArrayList<>();
        // The receiver only collects the completion broadcasts. run() reads the first one and then
        // unregisters the receiver, so receivers do not pile up across runs.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        };
        // The data scheme is required. An IntentFilter with no scheme matches only intents that
        // carry no data, so adding "task" lets it match completion broadcasts whose data uses that
        // scheme.
        IntentFilter filter = new IntentFilter("example.android.tasker.ACTION_TASK_COMPLETE");
        filter.addDataScheme("task");
        host.app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> !done.isEmpty(), 20000);
        // the next run starts once the work thread is gone
        host.runUntilIdle(20000);
        host.app.unregisterReceiver(receiver);
        // A missing extra defaults to false, so a completion without a "success" flag counts as a
        // failure.
        return done.get(0).getBooleanExtra("success", false);
    }

    // The activities started, in order.
    private List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        // The shadow returns the most recent start first, and each call consumes it. Inserting at
        // index 0 rebuilds the start order and leaves the record empty.
        for (Intent i = shadowOf(host.app).getNextStartedActivity(); i != null; i = shadowOf(host.app).getNextStartedActivity()) {
            list.add(0, i);
        }
        return list;
    }

    /**
     * Consumes and returns the most recently started activity, or null when none are left.
     */
    private Intent nextActivity() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void installApp(String pkg, String cls, String label) {
        // The label is set on the activity info that the shadow package manager returns. The
        // launcher filter added next lets launcher queries find the activity by name or by
        // package.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls)).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Test
    public void launchAppByNameAndByPackageUnknownFails() throws Exception {
        installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        // "notes" matches the label "Notes" despite the different case. The second action matches
        // by package name, so both actions start the same launcher activity.
        assertTrue(run(action(ActionSpecs.LAUNCH_APP, s("notes")), action(ActionSpecs.LAUNCH_APP, s("com.example.notes"))));
        for (int n = 0; n < 2; n++) {
            Intent started = nextActivity();
            assertEquals("com.example.notes.Notes", started.getComponent().getClassName());
            assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        }
        // An unknown app fails the task, and the assertNull that follows proves nothing was
        // started.
        assertEquals(false, run(action(ActionSpecs.LAUNCH_APP, s("No Such App"))));
        assertNull(nextActivity());
    }

    @Test
    public void sendIntentWithTypedExtrasToReceiver() throws Exception {
        List<Intent> received = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("test.SEND"), Context.RECEIVER_EXPORTED);
        // target 2 = broadcast receiver
        assertTrue(run(action(ActionSpecs.SEND_INTENT, s("test.SEND"), i(0), s(""), s(""),
                s("name: a:b "), s("count:5"), s("on:true"), s(""), s(""), i(2))));
        assertEquals(1, received.size());
        Intent got = received.get(0);
        assertEquals("a:b", got.getStringExtra("name"));
        assertEquals(5, got.getIntExtra("count", 0));
        assertTrue(got.getBooleanExtra("on", false));
    }

    @Test
    public void extrasCastAndBadFormat() throws Exception {
        // target 0 = activity
        assertTrue(run(action(ActionSpecs.SEND_INTENT, s("test.VIEW"), i(0), s(""), s(""),
                s("u:(Uri) content://x/1"), s("big:(long)7"), s("no colon"), s(""), s(""), i(0))));
        Intent got = nextActivity();
        assertEquals(Uri.parse("content://x/1"), got.getParcelableExtra("u"));
        assertEquals(7L, got.getLongExtra("big", 0));
        assertEquals(2, got.getExtras().size());
    }

    @Test
    public void openMapForAddressWithLabel() throws Exception {
        // Mode 0 with a label appends it in parentheses to a geo: query at 0,0, giving
        // geo:0,0?q=10 Main St (Home).
        assertTrue(run(action(ActionSpecs.OPEN_MAP, i(0), s("10 Main St"), s(""), i(1), s("Home"))));
        Intent map = nextActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=10 Main St (Home)", map.getData().toString());
        // Street View takes no address
        assertEquals(false, run(action(ActionSpecs.OPEN_MAP, i(1), s("10 Main St"))));
    }

    @Test
    public void setAlarmAtHalfPastSevenWithMessage() throws Exception {
        // The args are hour 7 and minute 30, then the message. The later run with hour 24 is
        // outside the valid range 0 to 23 and fails the task.
        assertTrue(run(action(ActionSpecs.SET_ALARM, i(7), i(30), s(""), s("Wake up"), i(0), b(false))));
        Intent alarm = nextActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Wake up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(false, run(action(ActionSpecs.SET_ALARM, i(24), i(0))));
    }

    @Test
    public void dismissAlarmByTimeUsesTwelveHourClock() throws Exception {
        // Hour 15 becomes 3 with EXTRA_IS_PM true. The second run shows that hour 12 stays 12,
        // also with PM set.
        assertTrue(run(action(ActionSpecs.ALARM_CONTROL, i(ServiceNotification.AlarmAction.DisableByTime.ordinal()), i(15), i(30))));
        Intent dismiss = nextActivity();
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, dismiss.getAction());
        assertEquals(3, dismiss.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertTrue(dismiss.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false));
        // noon is 12 PM
        assertTrue(run(action(ActionSpecs.ALARM_CONTROL, i(ServiceNotification.AlarmAction.DisableByTime.ordinal()), i(12), i(30))));
        dismiss = nextActivity();
        assertEquals(12, dismiss.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertTrue(dismiss.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false));
    }

    /**
     * A calendar content provider. query returns calendar id 3 when there are no selection
     * arguments or the first one is "Work", and an empty cursor otherwise. insert appends the
     * values to a static list and returns the URI with the new list size appended.
     */
    public static class Calendar extends ContentProvider {
        /**
         * The list is static and shared by every test in the JVM, so the calendar test clears it
         * before running.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            if (selectionArgs == null || selectionArgs[0].equals("Work")) {
                c.addRow(new Object[]{3L});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(events.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void calendarEventInsertedWithTitleAndTimes() throws Exception {
        // Registering under CalendarContract.AUTHORITY routes the action's resolver queries and
        // inserts to the provider above.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Calendar.events.clear();
        long now = System.currentTimeMillis();
        // "30/90" means start in 30 minutes and last 90 minutes. The checks below therefore expect
        // DTSTART near now + 1,800,000 ms, within 5 s, and DTEND - DTSTART = 5,400,000 ms.
        // Calendar "Work" resolves to id 3.
        assertTrue(run(action(ActionSpecs.CALENDAR_INSERT, s("30/90"), s("check-up"), s("Dentist"), s("Clinic"), s("Work"), b(false), b(false))));
        ContentValues event = Calendar.events.get(0);
        assertEquals("Dentist", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        assertTrue(Math.abs(start - (now + 1800000L)) < 5000);
        assertEquals(5400000L, event.getAsLong(CalendarContract.Events.DTEND) - start);
        // a bad start, or a calendar that is not there, is an error
        assertEquals(false, run(action(ActionSpecs.CALENDAR_INSERT, s("1/2/3"))));
        // Calendar "Home" yields an empty cursor, so the task fails before inserting, and the list
        // stays at the single Dentist row.
        assertEquals(false, run(action(ActionSpecs.CALENDAR_INSERT, s("5"), s(""), s("X"), s(""), s("Home"))));
        assertEquals(1, Calendar.events.size());
    }

    @Test
    public void editorOpensAtTaskAndAction() throws Exception {
        // The label "here" resolves to the zero-based index 1, which is sent as the string "1".
        // The editor then marks that action as "> 2." using one-based numbering.
        assertTrue(run(action(ActionSpecs.EDIT_TASK, s("Other"), s("here"))));
        Intent editor = nextActivity();
        assertEquals(Main.class.getName(), editor.getComponent().getClassName());
        assertEquals("Other", editor.getStringExtra(Main.EXTRA_TASK_NAME));
        assertEquals("1", editor.getStringExtra(Main.EXTRA_ACTION_INDEX));
        // the editor shows the task's actions with their args, the one it opens at marked
        assertTrue(AppHost.texts(Robolectric.buildActivity(Main.class, editor).setup().pause().get()).containsAll(List.of("1. Wait [500]", "> 2. Wait [0] [1]")));
        assertEquals(false, run(action(ActionSpecs.EDIT_TASK, s("Nope"))));
        // "Other" has only two actions, so index 9 is out of range and fails the task.
        assertEquals(false, run(action(ActionSpecs.EDIT_TASK, s("Other"), s("9"))));
    }

    @Test
    public void screensHomeContactsSearchSettingsTimer() throws Exception {
        // All six actions run in one task. Because started() returns them in start order,
        // screens.get(n) is the screen of the nth action.
        assertTrue(run(action(ActionSpecs.GO_HOME, i(2)), action(ActionSpecs.CONTACTS, i(0)),
                action(ActionSpecs.WEB_SEARCH, s("weather"), b(true)), action(ActionSpecs.APP_SETTINGS, s("com.example.notes")),
                action(ActionSpecs.SET_TIMER, i(90), s("Tea"), b(false)), action(ActionSpecs.SHOW_ALARMS)));
        List<Intent> screens = started();
        assertTrue(screens.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(2, screens.get(0).getIntExtra("net.ixletro.android.tasker.extras.HOME_PAGE", 0));
        assertEquals("com.android.contacts.action.LIST_STARRED", screens.get(1).getAction());
        assertEquals(Intent.ACTION_WEB_SEARCH, screens.get(2).getAction());
        assertEquals("weather", screens.get(2).getStringExtra("query"));
        assertEquals("package:com.example.notes", screens.get(3).getData().toString());
        // The timer takes 90 seconds. The false flag in the action still yields EXTRA_SKIP_UI
        // true.
        assertEquals(90, screens.get(4).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertTrue(screens.get(4).getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, screens.get(5).getAction());
    }

    @Test
    public void listAppsMatchingPattern() throws Exception {
        installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        installApp("org.other.app", "org.other.app.Main", "Other");
        // type 0 = packages
        assertTrue(run(action(ActionSpecs.LIST_APPS, i(0), s("com.example.*"), s("%Apps"))));
        assertEquals("com.example.notes", VariableUtil.getVariableValue(host.app, "%Apps1", null));
        assertEquals(false, VariableUtil.isVariableSet(host.app, "%Apps2", null));
    }

    @Test
    public void intentsToOtherApps() throws Exception {
        List<Intent> received = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.mobitobi.android.gentlealarm.ENABLE_ALARM"), Context.RECEIVER_EXPORTED);
        // The first action broadcasts an enable command carrying the alarm name, with its false
        // flag sent as "enable". The second starts an activity carrying the note "late".
        assertTrue(run(action(ActionSpecs.GENTLE_ALARM, s("Work"), b(false)), action(ActionSpecs.SLEEPBOT, b(false), s("late"))));
        assertEquals("Work", received.get(0).getStringExtra("name"));
        assertEquals(false, received.get(0).getBooleanExtra("enable", true));
        Intent sleepbot = nextActivity();
        assertEquals("com.lslk.sleepbot.IntentAPI", sleepbot.getComponent().getClassName());
        assertEquals("late", sleepbot.getStringExtra("Note"));
    }

    @Test
    public void loadConfigAddsATaskByNameOrReplacesAllData() throws Exception {
        // Writes a one-task config to external storage. Its task "Extra" sets %Extra to "ran", and
        // its id 1 collides with T's.
        Files.write(new File(Environment.getExternalStorageDirectory(), "extra.json").toPath(), ("{\"tasks\": [{\"id\": 1, "
                + "\"name\": \"Extra\", \"actions\": [" + action(ActionSpecs.VARIABLE_SET, s("%Extra"), s("ran")) + "]}]}").getBytes("UTF-8"));
        // mode 0: the task comes in (its id 1 is taken, so it gets another) and runs by name
        assertTrue(run(action(ActionSpecs.LOAD_CONFIG, i(0), s(""), s("extra.json")), action(ActionSpecs.PERFORM_TASK, s("Extra"))));
        // The performed task runs as its own queued task and may finish after T's completion
        // broadcast, so the test waits for the variable.
        host.pumpUntil(() -> "ran".equals(VariableUtil.getVariableValue(host.app, "%Extra", null)), 20000);
        // a second load finds it there; a missing file fails too
        assertEquals(false, run(action(ActionSpecs.LOAD_CONFIG, i(0), s(""), s("extra.json")), action(ActionSpecs.LOAD_CONFIG, i(0), s(""), s("extra.json"))));
        assertEquals(false, run(action(ActionSpecs.LOAD_CONFIG, i(0), s(""), s("none.json"))));
        // mode 1: the file's data replaces all, and the running tasks stop
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + action(ActionSpecs.LOAD_CONFIG, i(1), s(""), s("extra.json"))
                + "," + action(ActionSpecs.VARIABLE_SET, s("%After"), s("x")) + "]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        host.runUntilIdle(20000);
        assertTrue(TaskerData.loadActive(host.app).hasTask("Extra"));
        assertEquals(false, TaskerData.loadActive(host.app).hasTask("T"));
        // The variable-set action after the load never runs, because replacing the data stops T.
        assertEquals(false, VariableUtil.isVariableSet(host.app, "%After", null));
    }

    @Test
    public void editorOpensAtSceneAndElement() throws Exception {
        String scenes = ", \"scenes\": [{\"name\": \"Card\", \"elements\": [{\"type\": \"text\", \"name\": \"Msg\"}, {\"type\": \"image\", \"name\": \"Pic\"}]}]}";
        // The data is placed directly, because run() places only tasks and would drop the scene
        // list that EDIT_SCENE looks up.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + action(ActionSpecs.EDIT_SCENE, s("Card"), s("Msg")) + "]}]" + scenes);
        ExecuteService.runTaskByName(host.app, "T");
        host.runUntilIdle(20000);
        Intent editor = nextActivity();
        assertEquals(Main.class.getName(), editor.getComponent().getClassName());
        assertEquals("Card", editor.getStringExtra(Main.EXTRA_SCENE_NAME));
        assertEquals("Msg", editor.getStringExtra(Main.EXTRA_ELEMENT_NAME));
        // The editor lists each element as "type name" and prefixes the one it opens at with "> ".
        assertTrue(AppHost.texts(Robolectric.buildActivity(Main.class, editor).setup().pause().get()).containsAll(List.of("> text Msg", "image Pic")));
        assertEquals(false, run(action(ActionSpecs.EDIT_SCENE, s("Nope"))));
        // A failed EDIT_SCENE starts nothing, so no activity is left to consume.
        assertNull(nextActivity());
    }

    @Test
    public void lockScreenAndMusicCommandsComeFromTheirLists() throws Exception {
        ComponentName settings = new ComponentName("com.example.locker", "com.example.locker.Settings");
        // Registers an activity for the settings action, so the lock-screen entry at index 4
        // resolves to this component.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settings, new IntentFilter("widgetlocker.intent.SETTINGS"));
        List<Intent> received = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.android.music.musicservicecommand.next"), Context.RECEIVER_EXPORTED);
        // index 4 of widgetlocker_intents is an activity; index 2 of send_actions is "next"
        assertTrue(run(action(ActionSpecs.WIDGETLOCKER, i(4)), action(ActionSpecs.SEND_ACTION, i(2), s(""))));
        assertEquals(settings, nextActivity().getComponent());
        assertEquals(1, received.size());
    }

    @Test
    public void queryActionRunsThePickedActionThenTheTaskGoesOn() throws Exception {
        // Task T queries for an action by name and then sets %Queried. Task U queries for a name
        // that matches nothing.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + action(ActionSpecs.QUERY_ACTION, s("variable set")) + ","
                + action(ActionSpecs.VARIABLE_SET, s("%Queried"), s("yes")) + "]}, {\"id\": 2, \"name\": \"U\", \"actions\": ["
                + action(ActionSpecs.QUERY_ACTION, s("No Such Action")) + "]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        // A one-element array lets the lambda store the started intent for use after the wait.
        Intent[] editor = new Intent[1];
        host.pumpUntil(() -> (editor[0] = nextActivity()) != null, 20000);
        assertEquals(ActionEdit.class.getName(), editor[0].getComponent().getClassName());
        assertEquals("Exe", editor[0].getStringExtra("raf"));
        // Builds the action editor from the intent the task started. The first two text fields are
        // the variable name and the value.
        ActivityController<ActionEdit> edit = Robolectric.buildActivity(ActionEdit.class, editor[0]).setup();
        View screen = edit.get().getWindow().getDecorView();
        List<EditText> fields = AppHost.views(screen, EditText.class);
        fields.get(0).setText("%Picked");
        fields.get(1).setText("42");
        // After the short pause, %Queried is still unset, which shows T is blocked on the editor
        // and has not moved on.
        Thread.sleep(300);
        assertEquals(false, VariableUtil.isVariableSet(host.app, "%Queried", null));
        // The first button accepts the edit. The activity finishes, the picked action sets %Picked
        // to 42, and T goes on to set %Queried.
        AppHost.views(screen, Button.class).get(0).performClick();
        assertTrue(edit.get().isFinishing());
        // The editor is taken through its lifecycle to destroy before waiting for idle, so the
        // service sees it close.
        edit.pause().stop().destroy();
        host.runUntilIdle(20000);
        assertEquals("42", VariableUtil.getVariableValue(host.app, "%Picked", null));
        assertEquals("yes", VariableUtil.getVariableValue(host.app, "%Queried", null));
        // an unknown name opens the picker; a name picked shows its args
        ExecuteService.runTaskByName(host.app, "U");
        host.pumpUntil(() -> (editor[0] = nextActivity()) != null, 20000);
        edit = Robolectric.buildActivity(ActionEdit.class, editor[0]).setup();
        screen = edit.get().getWindow().getDecorView();
        // The query "variable set" found the action despite its case, while the click matches the
        // picker's exact text "Variable Set". Picking it shows the action's two argument fields.
        AppHost.views(screen, TextView.class).stream().filter(t -> "Variable Set".contentEquals(t.getText())).findFirst().get().performClick();
        assertEquals(2, AppHost.views(screen, EditText.class).size());
        edit.pause().stop().destroy();
        host.runUntilIdle(20000);
    }
}
