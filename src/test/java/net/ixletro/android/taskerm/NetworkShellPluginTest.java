package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.ixletro.standin.AdbDaemonStandIn;
import net.ixletro.standin.PluginStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkShellPluginTest {
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private final AppHost host = new AppHost();

    private static String s(String text) {
        return "{\"s\": \"" + text + "\"}";
    }

    /**
     * Adds "cont": true when asked. The tests pair it with steps that fail or wait, and the shell
     * case shows a task going on past exit 3 when it is set.
     */
    private static String action(int code, boolean cont, String... args) {
        return "{\"code\": " + code + (cont ? ", \"cont\": true" : "") + ", \"args\": [" + String.join(",", args) + "]}";
    }

    private static String set(String name, String value) {
        return action(547, false, s(name), s(value));
    }

    /**
     * Returns null for a variable that was never set, which the %After checks rely on.
     */
    private String global(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    private void run(String... actions) throws Exception {
        host.runTask(actions);
    }

    @Test
    public void getPostAndHeadGiveStatusAndBody() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress, so no fixed
        // port can collide.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The echo reply is the method, the raw query and the request body joined by spaces. POST
        // answers 201 and the others 200, so the status alone shows which method arrived.
        server.createContext("/echo", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 means no response body, which HEAD requires.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, head ? -1 : reply.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            exchange.close();
        });
        // a missing page with no body; binary data sent in chunks, with no length
        server.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/bin", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Five bytes, the count the test expects in %HTTPL and as the saved file's length.
                out.write(new byte[]{1, 2, 3, 4, 5});
            }
            exchange.close();
        });
        server.start();
        // Host and port form, passed as the first arg of every HTTP action.
        String at = "127.0.0.1:" + server.getAddress().getPort();
        File saved = new File(host.app.getFilesDir(), "bin.dat");
        try {
            // The GET's third arg holds two lines, since the doubled backslash becomes a JSON
            // newline. They turn into the query a=1&b=x+y, with the space sent as a plus. Paths
            // given with or without a leading slash both reach the handler. The POST sends c=3 as
            // its body, so its echo shows a null query. The last GET names a content type and a
            // file, so the body goes into bin.dat.
            run(action(ActionSpecs.HTTP_GET, false, s(at), s("echo"), s("a=1\\nb=x y"), s(""), s(""), "{\"i\": 5}", s(""), s("")),
                    set("%Get", "%HTTPR %HTTPD"),
                    action(ActionSpecs.HTTP_POST, false, s(at), s("/echo"), s("c=3"), s(""), s(""), "{\"i\": 5}", s(""), s("")),
                    set("%Post", "%HTTPR %HTTPD"),
                    action(ActionSpecs.HTTP_HEAD, false, s(at), s("/echo"), s(""), s(""), s(""), "{\"i\": 5}"),
                    set("%Head", "%HTTPR"),
                    action(ActionSpecs.HTTP_GET, false, s(at), s("gone"), s(""), s(""), s(""), "{\"i\": 5}", s(""), s("")),
                    set("%Gone", "%HTTPR"),
                    action(ActionSpecs.HTTP_GET, false, s(at), s("bin"), s(""), s(""), s(""), "{\"i\": 5}", s("application/octet-stream"), s(saved.toString())),
                    set("%Bin", "%HTTPR %HTTPL"));
        } finally {
            // Stopping in finally with a delay of 0 frees the port at once, even if the task run
            // throws.
            server.stop(0);
        }
        // The GET sends no body, so the echo ends in a trailing space.
        assertEquals("200 GET a=1&b=x+y ", global("%Get"));
        assertEquals("201 POST null c=3", global("%Post"));
        assertEquals("200", global("%Head"));
        assertEquals("404", global("%Gone"));
        assertEquals("200 5", global("%Bin"));
        assertEquals(5, saved.length());
        // Only the copies made by set steps are expected in the globals; %HTTPD itself must stay
        // unset.
        assertNull(global("%HTTPD"));
    }

    @Test
    public void unreachableServerFailsTheAction() throws Exception {
        // No server is started for this port, and %After staying null shows that the failed
        // request ended the task.
        run(action(ActionSpecs.HTTP_GET, false, s("127.0.0.1:1"), s(""), s(""), s(""), s(""), "{\"i\": 2}", s(""), s("")),
                set("%After", "ran"));
        assertNull(global("%After"));
    }

    @Test
    public void runShellGivesOutputErrorsAndExitCode() throws Exception {
        // echo hello fills %out with hello and %code with 0, so the trailing newline must be
        // stripped to give hello/0. The second command writes oops to stderr and exits 3, and cont
        // keeps the task going. The third passes two extra true flags and still returns its exit
        // code 4.
        run(action(ActionSpecs.RUN_SHELL, false, s("echo hello"), "{\"i\": 10}", "{\"b\": false}", s("%out"), s(""), s("%code")),
                set("%Out", "%out/%code"),
                action(ActionSpecs.RUN_SHELL, true, s("echo oops >&2; exit 3"), "{\"i\": 10}", "{\"b\": false}", s(""), s("%errors"), s("%code")),
                set("%Err", "%errors/%code"),
                // waiting for the shell, run at once through the helper
                action(ActionSpecs.RUN_SHELL, true, s("exit 4"), "{\"i\": 10}", "{\"b\": false}", s(""), s(""), s("%hcode"), "{\"b\": true}", "{\"b\": true}"),
                set("%Helper", "%hcode"));
        assertEquals("hello/0", global("%Out"));
        assertEquals("oops/3", global("%Err"));
        assertEquals("4", global("%Helper"));
    }

    @Test
    public void failingShellCommandEndsTaskUnlessItContinues() throws Exception {
        // Exit 1 without cont must end the task before %After is set.
        run(action(ActionSpecs.RUN_SHELL, false, s("exit 1"), "{\"i\": 10}", "{\"b\": false}", s(""), s(""), s("")),
                set("%After", "ran"));
        assertNull(global("%After"));
    }

    private int installPlugin() {
        // The receiver is added to the shadow package manager with a FIRE filter so it can be
        // found, and is also registered live so the broadcast reaches it. The code returned for
        // its component is then used as the action code.
        ComponentName plugin = new ComponentName(host.app.getPackageName(), PluginStandIn.class.getName());
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.addReceiverIfNotPresent(plugin);
        pm.addIntentFilterForReceiver(plugin, new IntentFilter(FIRE));
        host.app.registerReceiver(new PluginStandIn(), new IntentFilter(FIRE));
        return ConditionRegistry.codeFor(plugin);
    }

    private static String plugin(int code, boolean cont, String settings) {
        // The plugin's settings go into a bundle under PluginStandIn.EXTRA_BUNDLE, followed by two
        // empty strings and 10.
        return action(code, cont, "{\"bundle\": {\"" + PluginStandIn.EXTRA_BUNDLE + "\": " + settings + "}}", s(""), s(""), "{\"i\": 10}");
    }

    @Test
    public void pluginResultComesBackIntoTheTask() throws Exception {
        int code = installPlugin();
        run(set("%word", "hi there"), plugin(code, false, "{\"text\": \"%word\"}"), set("%Echo", "%echo"));
        assertEquals("HI THERE", global("%Echo"));
    }

    @Test
    public void pluginFailureEndsTheTask() throws Exception {
        int code = installPlugin();
        run(plugin(code, false, "{\"fail\": \"true\"}"), set("%After", "ran"));
        assertNull(global("%After"));
    }

    @Test
    public void adbCommandRunsThroughTheDaemon() throws Exception {
        // The daemon closes when the try block ends. The second ADB step has an empty command and
        // cont, so the task goes on with the error text in %errmsg.
        try (AdbDaemonStandIn adbd = new AdbDaemonStandIn()) {
            run(action(ActionSpecs.ADB_WIFI, false, s("echo adb-ok"), s("127.0.0.1"), s(String.valueOf(adbd.getPort())), "{\"i\": 5}"),
                    set("%Adb", "%aw_output"),
                    action(ActionSpecs.ADB_WIFI, true, s(""), s("127.0.0.1"), s(String.valueOf(adbd.getPort()))),
                    set("%AdbErr", "%errmsg"));
        }
        assertEquals("adb-ok", global("%Adb"));
        assertEquals("No command entered", global("%AdbErr"));
    }

    @Test
    public void endWaitsLetsAnotherTaskGoOn() throws Exception {
        // Sleeper runs sleep 8 with cont and then sets %Woke. Ender's END_WAITS names Shell1, and
        // %Woke being set well under 8000 ms from the start shows the wait was cut short.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"Sleeper\", \"actions\": ["
                + action(ActionSpecs.RUN_SHELL, true, s("sleep 8"), "{\"i\": 20}") + "," + set("%Woke", "yes") + "]},"
                + "{\"id\": 2, \"name\": \"Ender\", \"actions\": [" + action(ActionSpecs.END_WAITS, false, "{\"b\": false}", s("Shell1")) + "]}]}");
        long start = System.currentTimeMillis();
        ExecuteService.runTaskByName(host.app, "Sleeper");
        host.pumpUntil(() -> ExecuteService.getRunningTasks().contains("Sleeper"), 20000);
        // The pause gives Sleeper time to reach its shell wait before Ender runs.
        Thread.sleep(300);
        ExecuteService.runTaskByName(host.app, "Ender");
        host.runUntilIdle(20000);
        assertEquals("yes", global("%Woke"));
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    @Test
    public void sl4aScriptIsHandedOnWithTheListedVariables() throws Exception {
        // The script is placed under sl4a/scripts in external storage. The action gets its file
        // name, a false flag and a comma list of variables, and only %who, which has a value, must
        // become an extra.
        File dir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
        dir.mkdirs();
        Files.write(new File(dir, "hello.py").toPath(), "print('hi')".getBytes(StandardCharsets.UTF_8));
        run(set("%who", "me"), action(ActionSpecs.RUN_SL4A_SCRIPT, false, s("hello.py"), "{\"b\": false}", s("%who, %none")));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT", intent.getAction());
        assertEquals(new File(dir, "hello.py").toString(), intent.getStringExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH"));
        assertEquals("me", intent.getStringExtra("%who"));
        assertTrue(!intent.hasExtra("%none"));
    }
}
