/*
 * Runs JavaScript and network access actions as one-off tasks on the host. It checks the globals
 * they leave, the toast shown on a script error, and the threads and VPN service left behind. The
 * helper s adds text without escaping, so script code must spell its escapes itself.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ScriptNetworkAccessTest {
    private final AppHost host = new AppHost();

    private static String s(String text) {
        return "{\"s\": \"" + text + "\"}";
    }

    private static String action(int code, String... args) {
        return "{\"code\": " + code + ", \"args\": [" + String.join(",", args) + "]}";
    }

    private static String set(String name, String value) {
        return action(ActionSpecs.VARIABLE_SET, s(name), s(value));
    }

    private static String script(String code, boolean messagesExpected, int timeout) {
        // The arguments are the code, the name shown in errors, the messages flag and the timeout.
        return action(ActionSpecs.JAVASCRIPT, s(code), s("calc"), "{\"b\": " + messagesExpected + "}", "{\"i\": " + timeout + "}");
    }

    private String global(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    private void run(String... actions) throws Exception {
        host.runTask(actions);
    }

    @Test
    public void scriptSetsAVariableFromTwoOthers() throws Exception {
        // Globals %a and %b are read in the script as a and b, and its var product comes back as
        // %product: 6 * 7 = 42, and 42 % 100 stays 42.
        run(set("%a", "6"), set("%b", "7"), script("var product = a * b % 100; console.log(product);", false, 10),
                set("%Out", "%product"));
        assertEquals("42", global("%Out"));
    }

    @Test
    public void scriptErrorEndsTheTask() throws Exception {
        run(script("var x = 1;\\nnoSuchFunction(x);", false, 10), set("%After", "ran"));
        assertNull(global("%After"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("calc: line 2: ReferenceError"));
    }

    @Test
    public void scriptPastItsTimeoutIsStopped() throws Exception {
        // Adding cont lets the task go on after the timeout of 1 ends the script.
        String endless = script("var n = 0; while (true) { n++; }", false, 1).replace("{\"code\"", "{\"cont\": true, \"code\"");
        run(endless, set("%After", "ran"));
        assertEquals("ran", global("%After"));
        // The pause gives the stopped script thread time to exit before threads named jsi are
        // checked.
        Thread.sleep(200);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("jsi") && t.isAlive()));
    }

    @Test
    public void allowingAnAppWhenNoneIsBlockedLeavesNoVpn() throws Exception {
        // a stand-alone app runs its own VPN, which the user has let it run
        java.lang.reflect.Field foreign = Kid.class.getDeclaredField("foreignPackage");
        foreign.setAccessible(true);
        // Marks the app as stand-alone through the static field; the finally block sets it back to
        // null so other tests see the default.
        foreign.set(null, Boolean.TRUE);
        // A null prepare result means VPN consent is already given, so no consent screen is
        // needed.
        ShadowVpnService.setPrepareResult(null);
        try {
            run(action(ActionSpecs.NETWORK_ACCESS, "{\"i\": 0}", s(host.app.getPackageName())), set("%After", "ran"));
        } finally {
            foreign.set(null, null);
        }
        assertEquals("ran", global("%After"));
        // With nothing blocked, the service stops itself.
        assertTrue(shadowOf(host.service(MyVpnService.class)).isStoppedBySelf());
    }
}
