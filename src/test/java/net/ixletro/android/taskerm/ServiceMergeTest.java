/*
 * Checks the Test File action, both locally and through the shell, and a quick settings tile
 * label, each by running one task T built from the given actions. run appends an action that sets
 * %Done to 1, pumps until %Done is set, then runs to idle. %Done is never cleared, so each test
 * calls run only once.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceMergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AppHost host = new AppHost();

    private static String action(int code, String args) {
        // Every action built here has cont set, so a failing step leaves its variable unset
        // instead of ending the task before %Done.
        return "{\"code\": " + code + ", \"cont\": true, \"args\": [" + args + "]}";
    }

    // Test File: type, file, result variable, use shell
    private static String testFile(int type, File file, String result, boolean shell) {
        // JSONObject.quote escapes the path, which may hold backslashes or quotes.
        return action(ActionSpecs.TEST_FILE, "{\"i\": " + type + "}, {\"s\": " + JSONObject.quote(file.toString())
                + "}, {\"s\": \"" + result + "\"}, {\"b\": " + shell + "}, {\"b\": false}");
    }

    private void run(String... actions) throws Exception {
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions)
                + ", {\"code\": 547, \"args\": [{\"s\": \"%Done\"}, {\"s\": \"1\"}]}]}]}");
        ExecuteService.runTaskByName(host.app, "T");
        host.pumpUntil(() -> var("%Done") != null, 20000);
        host.runUntilIdle(20000);
    }

    private String var(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    @Test
    public void testFileReadsTypeSizeAndTime() throws Exception {
        File f = tmp.newFile("t.txt");
        Files.write(f.toPath(), "hello".getBytes("UTF-8"));
        // Last-modified is given in milliseconds and read back in seconds: 1700000000000 / 1000 =
        // 1700000000.
        f.setLastModified(1700000000000L);
        run(testFile(0, f, "%Kind", false), testFile(1, f, "%Size", false), testFile(2, f, "%Mod", false),
                testFile(0, tmp.getRoot(), "%Dir", false));
        assertEquals("file", var("%Kind"));
        assertEquals("5", var("%Size"));
        assertEquals("1700000000", var("%Mod"));
        assertEquals("dir", var("%Dir"));
    }

    @Test
    public void testFileThroughShellAndMissingFile() throws Exception {
        File f = tmp.newFile("s.txt");
        Files.write(f.toPath(), "abc".getBytes("UTF-8"));
        // The missing file leaves %Gone unset rather than stopping the task.
        run(testFile(1, f, "%Size", true), testFile(0, new File(tmp.getRoot(), "gone"), "%Gone", false));
        assertEquals("3", var("%Size"));
        assertNull(var("%Gone"));
    }

    @Test
    public void tileLabelExpandsSetVariablesOnly() throws Exception {
        QuickSettingTiles.Tile0 tile = Robolectric.buildService(QuickSettingTiles.Tile0.class).create().get();
        // A listening tile exists before the action runs, so the label the action sets can be read
        // from getQsTile.
        tile.onStartListening();
        run("{\"code\": 547, \"args\": [{\"s\": \"%Lbl\"}, {\"s\": \"Lamp\"}]}",
                action(ActionSpecs.QUICK_SETTING_TILE, "{\"i\": 0}, {\"s\": \"\"}, {\"i\": 2}, {\"b\": false},"
                        + " {\"s\": \"\"}, {\"s\": \"\"}, {\"s\": \"%Lbl %Unset\"}"));
        // %Lbl is set and expands to Lamp, while %Unset has no value and stays as written.
        assertEquals("Lamp %Unset", tile.getQsTile().getLabel());
    }
}
