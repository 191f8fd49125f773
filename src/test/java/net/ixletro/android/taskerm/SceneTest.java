/*
 * Drives scenes through tasks built as JSON strings. Each test writes data holding the Card and
 * Viewer scenes plus its own tasks, runs tasks by name on the host, then checks variables, overlay
 * windows, started activities and logs. The helpers s, i, b, act, task, set and test build the
 * JSON arguments, data installs them, and run starts a task and waits up to 20 s for the host to
 * go idle. Scenes live in app-wide state, so destroyScenes removes them after each test.
 * allowOverlays grants the overlay permission before each test, and a test may revoke it.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private final AppHost host = new AppHost();

    /**
     * Card is 300 by 200 and runs the task OnShow when shown. Its text element Msg is child 0 and
     * names %Who, so later variable changes show in it; Pic is child 1.
     */
    private static final String CARD = "{\"name\": \"Card\", \"width\": 300, \"height\": 200, \"task\": \"OnShow\", \"elements\": ["
            + "{\"type\": \"text\", \"name\": \"Msg\", \"text\": \"Hello %Who\"}, {\"type\": \"image\", \"name\": \"Pic\", \"x\": 10, \"y\": 60}]}";
    /**
     * Viewer's map and web elements become children 0 and 1 of the scene root, which the element
     * test reads by index.
     */
    private static final String VIEWER = "{\"name\": \"Viewer\", \"elements\": [{\"type\": \"map\", \"name\": \"Map\"}, {\"type\": \"web\", \"name\": \"Web\"}]}";

    /**
     * Only double quotes are escaped, so values given here must not hold backslashes or other
     * characters that JSON needs escaped.
     */
    static String s(String v) { return "{\"s\": \"" + v.replace("\"", "\\\"") + "\"}"; }
    static String i(int v) { return "{\"i\": " + v + "}"; }
    static String b(boolean v) { return "{\"b\": " + v + "}"; }

    /**
     * An action without a cont flag ends the task when it fails, which the tests detect by a later
     * %After staying unset.
     */
    static String act(int code, String... args) {
        return "{\"code\": " + code + ", \"args\": [" + String.join(",", args) + "]}";
    }

    static String task(int id, String name, String... actions) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"actions\": [" + String.join(",", actions) + "]}";
    }

    static String set(String name, String value) {
        return act(ActionSpecs.VARIABLE_SET, s(name), s(value));
    }

    /**
     * The dimension is passed by its enum ordinal, so the expected values depend on the order of
     * Scene.SceneDimension.
     */
    static String test(String scene, Scene.SceneDimension dim, String var) {
        return act(ActionSpecs.TEST_SCENE, s(scene), i(dim.ordinal()), s(var));
    }

    /**
     * Every data set also carries task 99, OnShow, which Card runs when shown and which copies
     * %Who into %Shown; a test's own tasks use other ids.
     */
    private void data(String... tasks) throws Exception {
        host.placeData("{\"scenes\": [" + CARD + "," + VIEWER + "], \"tasks\": [" + String.join(",", tasks)
                + "," + task(99, "OnShow", set("%Shown", "%Who")) + "]}");
    }

    /**
     * Starts the task and lets the host run until idle, at most 20000 ms, so results are in place
     * when run returns.
     */
    private void run(String name) throws Exception {
        ExecuteService.runTaskByName(host.app, name);
        host.runUntilIdle(20000);
    }

    private String var(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    /**
     * Lists the views the app added through the window manager, which is where overlay scenes
     * appear.
     */
    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Assumes root is a ViewGroup; the index is the element's position in the scene's element
     * list.
     */
    private static TextView text(View root, int index) {
        return (TextView) ((ViewGroup) root).getChildAt(index);
    }

    @Before
    public void allowOverlays() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    // the created scenes are the app's static state: none stays for the next test
    @After
    public void destroyScenes() {
        // Destroying a name that was never created must not throw, since most tests create only
        // some of these scenes.
        for (String name : new String[]{"Card", "Viewer", "Code Overlay"})
            SceneManager.destroy(host.app, name, true);
        // Idling the main looper lets queued view removals finish before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createShowAsOverlayTestChangeHideAndDestroy() throws Exception {
        // Show sets %Who, creates Card, shows it as an overlay with the arguments 130 and 100,
        // then reads status, width, height and horizontal offset. Close hides, tests, destroys and
        // tests again.
        data(task(1, "Show", set("%Who", "world"), act(ActionSpecs.CREATE_SCENE, s("Card")),
                        act(ActionSpecs.SHOW_SCENE, s("Card"), i(Scene.DisplayType.Overlay.ordinal()), i(130), i(100)),
                        test("Card", Scene.SceneDimension.Status, "%Status"), test("Card", Scene.SceneDimension.Width, "%W"),
                        test("Card", Scene.SceneDimension.Height, "%H"), test("Card", Scene.SceneDimension.HorizontalOffset, "%X")),
                task(2, "Change", set("%Who", "again")),
                task(3, "Close", act(ActionSpecs.HIDE_SCENE, s("Card"), i(0)), test("Card", Scene.SceneDimension.Status, "%Hidden"),
                        act(ActionSpecs.DESTROY_SCENE, s("Card")), test("Card", Scene.SceneDimension.Status, "%Status")));
        run("Show");
        // Width and height come from Card's 300 by 200; the offset read back is 30 for the show
        // arguments given.
        assertEquals("visible 300 200 30", var("%Status") + " " + var("%W") + " " + var("%H") + " " + var("%X"));
        assertEquals("world", var("%Shown"));
        assertEquals(1, overlays().size());
        TextView msg = text(overlays().get(0), 0);
        assertEquals("Hello world", msg.getText().toString());

        // Change only sets %Who; the scene's text follows on its own once two seconds of main
        // looper time pass.
        run("Change");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hello again", msg.getText().toString());

        // After destroy the status reads uncreated, not hidden, and the overlay window is gone.
        run("Close");
        assertEquals("hidden", var("%Hidden"));
        assertEquals("uncreated", var("%Status"));
        assertTrue(overlays().isEmpty());
        assertFalse(SceneManager.hasScene("Card"));
    }

    @Test
    public void showAsActivityAndHide() throws Exception {
        // Without a Create Scene action, Show Scene creates Card itself; the display type Activity
        // starts SceneActivity instead of adding a window.
        data(task(1, "Show", set("%Who", "you"), act(ActionSpecs.SHOW_SCENE, s("Card"), i(Scene.DisplayType.Activity.ordinal())),
                        test("Card", Scene.SceneDimension.Status, "%Status")),
                task(2, "Hide", act(ActionSpecs.HIDE_SCENE, s("Card"), i(1))));
        run("Show");
        assertEquals("visible", var("%Status"));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started intent, so the test builds the activity from it to
        // inspect the scene's views.
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, started).setup().get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Hello you", text(content, 0).getText().toString());

        // Hide with argument 1 finishes the hosting activity.
        run("Hide");
        assertTrue(activity.isFinishing());
        assertFalse(SceneManager.isSceneVisible("Card"));
    }

    @Test
    public void showingAnUnknownSceneIsAnError() throws Exception {
        // Both tasks leave %After unset: showing or testing a scene that is not in the data is an
        // error that stops the task.
        data(task(1, "Show", act(ActionSpecs.SHOW_SCENE, s("Nope"), i(0)), set("%After", "1")),
                task(2, "Test", test("Nope", Scene.SceneDimension.Status, "%Status"), set("%After", "1")));
        run("Show");
        assertNull(var("%After"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Nope: not defined in data")));
        run("Test");
        assertNull(var("%After"));
    }

    @Test
    public void elementsAreCreatedHiddenControlledAndDestroyed() throws Exception {
        // Edit adds a button, hides Map, sends Map two control commands and Web a URL, then
        // destroys Web twice.
        data(task(1, "Show", act(ActionSpecs.SHOW_SCENE, s("Viewer"), i(Scene.DisplayType.Activity.ordinal()))),
                task(2, "Edit", act(ActionSpecs.ELEMENT_CREATE, s("Viewer"), i(0), b(true), s("{\"type\": \"button\", \"name\": \"Ok\", \"text\": \"OK\"}")),
                        act(ActionSpecs.ELEMENT_VISIBILITY, s("Map"), s("Viewer"), b(false)),
                        act(ActionSpecs.ELEMENT_MAP_CONTROL, s("Viewer"), s("Map"), i(0), s("Paris %raw")),
                        act(ActionSpecs.ELEMENT_MAP_CONTROL_RETRY, s("Viewer"), s("Map"), i(1), s("5")),
                        act(ActionSpecs.ELEMENT_WEB_CONTROL, s("Viewer"), s("Web"), i(0), s("http://127.0.0.1/x")),
                        act(ActionSpecs.ELEMENT_DESTROY, s("Viewer"), s("Web")),
                        act(ActionSpecs.ELEMENT_DESTROY, s("Viewer"), s("Web")), set("%After", "1")));
        run("Show");
        // Web is taken before Edit runs, so its loaded URL can still be read after the element is
        // destroyed.
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);

        run("Edit");
        assertEquals("http://127.0.0.1/x", shadowOf(web).getLastLoadedUrl());
        // With Web destroyed and the button added, the root again holds two children: Map at 0 and
        // the button at 1.
        assertEquals(2, root.getChildCount());
        assertEquals("OK", text(root, 1).getText().toString());
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
        // The map element shows as text here; the first command's text stays literal, %raw
        // included, and the retry command's argument 5 appends z5.
        assertEquals("Paris %raw z5", text(root, 0).getText().toString());
        // the second destroy of the same element fails the task
        assertNull(var("%After"));
    }

    @Test
    public void sceneDialogAndCodeOverlayWaitOnTheirScene() throws Exception {
        data(task(1, "Dialog", act(ActionSpecs.SCENE_DIALOG, s("Card"), i(600), b(true), s("shown"))),
                task(2, "Code", act(ActionSpecs.SHOW_OVERLAY_CODE, s(""), s("1234"), s(""), s(""), b(false))),
                task(3, "Close", act(ActionSpecs.DESTROY_SCENE, s("Card")), act(ActionSpecs.DESTROY_SCENE, s("Code Overlay")), set("%After", "1")));
        // both tasks wait on their scene until it goes
        ExecuteService.runTaskByName(host.app, "Dialog");
        ExecuteService.runTaskByName(host.app, "Code");
        // These tasks keep running, so run is not used; the test pumps only until both show up as
        // active under their Scene Group names.
        host.pumpUntil(() -> host.executeService() != null && host.executeService().activeTaskNames.containsAll(
                Arrays.asList("Scene Group Card", "Scene Group Code Overlay")), 20000);
        // The code overlay's first child shows the code 1234, while the dialog scene went to an
        // activity instead.
        assertEquals("1234", text(overlays().get(0), 0).getText().toString());
        assertEquals(SceneActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // Both waiting tasks stay in the queue until their scenes go.
        assertEquals(2, host.executeService().taskQueue.size());

        // Destroying both scenes releases both waits, leaving no active task.
        run("Close");
        assertTrue(host.executeService().activeTaskNames.isEmpty());
    }

    @Test
    public void overlaysNeedPermission() throws Exception {
        // Overrides the grant made in allowOverlays, for this test only.
        ShadowSettings.setCanDrawOverlays(false);
        data(task(1, "Show", act(ActionSpecs.SHOW_SCENE, s("Card"), i(Scene.DisplayType.OverlayBlocking.ordinal())), set("%After", "1")));
        run("Show");
        assertNull(var("%After"));
        assertTrue(overlays().isEmpty());
        // The missing permission is reported through a notification posted with
        // OverlayNotification.ID.
        assertTrue(shadowOf(host.app.getSystemService(android.app.NotificationManager.class)).getNotification(
                com.fenvolia.taskerm.notification.OverlayNotification.ID) != null);
    }

    @Test
    public void widgetBuilderElementsAreSentToTheWidgetApp() throws Exception {
        // Each widget action sends one broadcast; the name Home / Title becomes the path of the
        // intent data, without the spaces.
        data(task(1, "Widget", set("%Who", "all"),
                act(ActionSpecs.WIDGET_ELEMENT_TEXT, s("Home / Title"), s("Hi %Who")),
                act(ActionSpecs.WIDGET_ELEMENT_POSITION, s("Home / Title"), i(1), i(5), i(6)),
                act(ActionSpecs.SET_WIDGET_STATE, s("Home / Title"), s(""), i(2), i(0), i(3))));
        run("Widget");
        // Broadcasts are filtered by action so that unrelated intents the app sent don't count.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> "net.ixletro.android.zoom.ACTION_MAKE_CHANGES".equals(intent.getAction())).collect(Collectors.toList());
        assertEquals(3, sent.size());
        assertEquals("widget://Home/Title", sent.get(0).getDataString());
        assertEquals("Hi all", sent.get(0).getStringExtra("text"));
        // Position arguments 1, 5, 6 yield xPort 5 and no xLand extra.
        assertEquals(5, sent.get(1).getIntExtra("xPort", 0));
        assertFalse(sent.get(1).hasExtra("xLand"));
        // State arguments 2, 0, 3 put 2 in the widget extra and 3 in stateLand.
        assertEquals(3, sent.get(2).getIntExtra("stateLand", 0));
        assertEquals(2, sent.get(2).getIntExtra("widget", 0));
        assertEquals("widget://Home/Title", sent.get(2).getDataString());
    }
}
