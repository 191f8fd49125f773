/*
 * Tests the file actions by running them as a task and then checking the files under a per-test
 * temporary folder and the resulting variables. act packs arguments by Java type into action JSON.
 * run() appends a last action that sets %Done, so an action that stops the task with an error
 * leaves %Done unset. run() also clears the recorded broadcasts and waits for a task-complete
 * broadcast. External storage is marked mounted before each test for the actions that resolve
 * paths against it.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AppHost host = new AppHost();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // args: a String is a string arg, an Integer an int, a Boolean a bool
    private static String act(int code, Object... args) {
        List<String> packed = new ArrayList<>();
        for (Object a : args) {
            // Integer maps to "i", Boolean to "b", and anything else to "s". Strings go through
            // JSONObject.quote, so paths and text with newlines or quotes stay valid JSON.
            String key = (a instanceof Integer) ? "i" : (a instanceof Boolean) ? "b" : "s";
            packed.add("{\"" + key + "\": " + (a instanceof String ? JSONObject.quote((String) a) : a) + "}");
        }
        return "{\"code\": " + code + ", \"args\": [" + String.join(",", packed) + "]}";
    }

    // Runs the actions as one task, then a last action that sets %Done.
    private void run(String... actions) throws Exception {
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"Files\", \"actions\": [" + String.join(",", actions) + ","
                + act(ActionSpecs.VARIABLE_SET, "%Done", "yes") + "]}]}");
        // Clearing first keeps a completion broadcast from an earlier run in the same test from
        // satisfying the wait below.
        shadowOf(host.app).clearBroadcastIntents();
        ExecuteService.runTaskByName(host.app, "Files");
        host.pumpUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("ACTION_TASK_COMPLETE")), 20000);
    }

    private String var(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Creating the parents lets nested names such as "z/sub/b.txt" be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void listsMatchingVisibleFilesSorted() throws Exception {
        String dir = tmp.getRoot().toString();
        file("b.txt", "bb");
        file("a.txt", "a");
        file(".h.txt", "");
        file("c.log", "");
        // The first listing matches "*.txt" without hidden files, giving a.txt and b.txt sorted by
        // name. The second matches everything, includes hidden files and sorts with mode 5. b.txt,
        // at 2 bytes, leads a.txt at 1 byte and the two empty files.
        run(act(ActionSpecs.LIST_FILES, dir, "*.txt", false, false, 0, "%Files", false),
                act(ActionSpecs.LIST_FILES, dir, "", true, false, 5, "%All", false));
        assertEquals(dir + "/a.txt", var("%Files1"));
        assertEquals(dir + "/b.txt", var("%Files2"));
        assertNull(var("%Files3"));
        // size, largest first; the hidden file is listed
        assertEquals(dir + "/b.txt", var("%All1"));
        assertEquals(4, VariableUtil.getArrayElements(host.app, "%All", null).size());
    }

    @Test
    public void readsFileLinesAndParagraphs() throws Exception {
        String f = file("r.txt", "one\ntwo\n\npara a\npara b\n").toString();
        // Line "2" reads "two", and the empty line number continues reading after it. Paragraph
        // "2" is the block after the blank line, returned without its trailing newline. Line "9"
        // is past the end and yields "EOF".
        run(act(ActionSpecs.READ_FILE, f, "%Whole"),
                act(ActionSpecs.READ_LINE, f, "2", "%Line"),
                act(ActionSpecs.READ_LINE, f, "", "%Next"),
                act(ActionSpecs.READ_PARAGRAPH, f, "2", "%Para"),
                act(ActionSpecs.READ_LINE, f, "9", "%Past"));
        assertEquals("one\ntwo\n\npara a\npara b\n", var("%Whole"));
        assertEquals("two", var("%Line"));
        assertEquals("para a", var("%Next"));
        assertEquals("para a\npara b", var("%Para"));
        assertEquals("EOF", var("%Past"));
    }

    @Test
    public void writesCopiesMovesAndDeletes() throws Exception {
        String root = tmp.getRoot().toString();
        // The second write appends "second" on a new line, giving "first\nsecond". w.txt is copied
        // into d and moved into d/e, d is copied to d2 with both files, and then the copy in d and
        // d itself are deleted, d recursively.
        run(act(ActionSpecs.WRITE_FILE, root + "/w.txt", "first", false, true),
                act(ActionSpecs.WRITE_FILE, root + "/w.txt", "second", true, false),
                act(ActionSpecs.CREATE_DIRECTORY, root + "/d/e", true, false, false),
                act(ActionSpecs.COPY_FILE, root + "/w.txt", root + "/d", false, false),
                act(ActionSpecs.MOVE_FILE, root + "/w.txt", root + "/d/e", false, false),
                act(ActionSpecs.COPY_DIRECTORY, root + "/d", root + "/d2", false, false),
                act(ActionSpecs.DELETE_FILE, root + "/d/w.txt", 1, false, false),
                act(ActionSpecs.DELETE_DIRECTORY, root + "/d", true, false, false));
        assertEquals("first\nsecond", text(new File(root, "d2/w.txt")));
        assertEquals("first\nsecond", text(new File(root, "d2/e/w.txt")));
        assertFalse(new File(root, "w.txt").exists());
        assertFalse(new File(root, "d").exists());
    }

    @Test
    public void zipsAndGzipsRoundTrip() throws Exception {
        File a = file("z/a.txt", "alpha");
        File b = file("z/sub/b.txt", "beta");
        String zip = tmp.getRoot() + "/out";
        // The zip input is a newline-separated list of a file and a folder, and "out" gets ".zip"
        // appended. The archive is moved into z and unzipped there by its name without the
        // extension, and the true flag removes out.zip. a is then gzipped and gunzipped, leaving
        // a.gz in place.
        run(act(ActionSpecs.ZIP, a + "\n" + b.getParent(), true, 9, zip),
                act(ActionSpecs.MOVE_FILE, zip + ".zip", a.getParent(), false, false),
                act(ActionSpecs.UNZIP, a.getParent() + "/out", true),
                act(ActionSpecs.GZIP, a.toString(), true),
                act(ActionSpecs.GUNZIP, a.toString(), false));
        assertEquals("alpha", text(a));
        assertEquals("beta", text(b));
        assertTrue(new File(a + ".gz").exists());
        assertFalse(new File(a.getParent(), "out.zip").exists());
    }

    @Test
    public void base64RoundTrip() throws Exception {
        // The bytes include zero, 0xff, LF and CR, so the round trip shows binary content survives
        // unchanged.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 10, 13, 'x'};
        File in = new File(tmp.getRoot(), "bin");
        Files.write(in.toPath(), bytes);
        File out = new File(tmp.getRoot(), "copy");
        run(act(ActionSpecs.BASE64_ENCODE, in.toString(), "%B64"),
                act(ActionSpecs.BASE64_DECODE, "%B64", out.toString()));
        // trim allows for a trailing line break after the encoded text.
        assertEquals("AAEC/woNeA==", var("%B64").trim());
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void queriesDatabaseRawAndFormatted() throws Exception {
        File db = new File(tmp.getRoot(), "t.db");
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        d.execSQL("CREATE TABLE t (n INTEGER, s TEXT)");
        // Row 2 has a NULL text column, which lets the checks see how nulls are printed.
        d.execSQL("INSERT INTO t VALUES (1, 'one'), (2, NULL), (3, 'three')");
        d.close();
        // Mode 0 runs the raw SQL with "1" bound to ? and "|" as the separator, giving rows n=2
        // and n=3. Mode 1 builds the query from table t, columns "s, n" and selection n < 3, and
        // with an empty separator the columns are joined by commas.
        run(act(ActionSpecs.SQL_QUERY, 0, db.toString(), "", "", "SELECT n, s FROM t WHERE n > ? ORDER BY n", "1", "", "|", "%Raw", false, false),
                act(ActionSpecs.SQL_QUERY, 1, db.toString(), "t", "s, n", "n < ?", "3", "ORDERBY n DESC", "", "%Fmt", false, false));
        assertEquals("2|<null>", var("%Raw1"));
        assertEquals("3|three", var("%Raw2"));
        assertNull(var("%Raw3"));
        assertEquals("<null>,2", var("%Fmt1"));
        assertEquals("one,1", var("%Fmt2"));
    }

    @Test
    public void missingFileOrFolderStopsTheTask() throws Exception {
        String root = tmp.getRoot().toString();
        // Each failing action runs alone. %Done is cleared before each run, so an unset value
        // shows the task stopped at that action, and the assert message names the action.
        for (String failing : new String[]{
                act(ActionSpecs.READ_FILE, root + "/none.txt", "%X"),
                act(ActionSpecs.COPY_FILE, root + "/none.txt", root + "/c.txt", false, false),
                act(ActionSpecs.DELETE_DIRECTORY, root + "/nodir", false, false, false),
                act(ActionSpecs.UNZIP, root + "/none", false)}) {
            VariableUtil.clearGlobal(host.app, "%Done");
            run(failing);
            assertNull(failing, var("%Done"));
        }
        // a folder with entries is deleted only recursively
        file("full/x", "");
        // Deleting a non-empty folder without the recursive flag fails the task and leaves its
        // file in place.
        run(act(ActionSpecs.DELETE_DIRECTORY, root + "/full", false, false, false));
        assertNull(var("%Done"));
        assertTrue(new File(root, "full/x").exists());
    }

    @Test
    public void sharesFileAndOpensFileManager() throws Exception {
        File f = file("s.txt", "share");
        // The share action's first activity is a chooser titled "Send" that wraps the ACTION_SEND
        // intent. The browse action opens "Music" under external storage with hidden files shown.
        run(act(ActionSpecs.SHARE_FILE, f.toString(), "", false, "Send", ""),
                act(ActionSpecs.BROWSE_FILES, "Music", "*.mp3", true));
        // the last started comes first
        Intent browse = shadowOf(host.app).getNextStartedActivity();
        // The chooser carries the send intent as its EXTRA_INTENT.
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // a content URI of the app's own provider, readable by the app it is granted to
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the stream through the app's own resolver returns the file's text, which shows
        // the URI resolves to the shared file.
        assertEquals("share", new String(host.app.getContentResolver().openInputStream(stream).readAllBytes()));
        assertEquals("net.ixletro.android.filer", browse.getComponent().getPackageName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music").toString(), browse.getStringExtra("start_dir"));
        assertTrue(browse.getBooleanExtra("show_hidden", false));
    }
}
