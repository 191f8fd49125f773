/*
 * Runs small task lists through the app's task executor and checks the text that their actions
 * build up in %Trace. The helpers only build JSON: set and append make actions with code 547, task
 * wraps actions with an id and a name, and run places a tasks document, starts one task by name,
 * runs the host until idle with a limit of 20000 and reads %Trace back. The waiting test drives
 * two tasks by hand instead, so it can check %Trace between them.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlowControlTest {
    private final AppHost host = new AppHost();

    /**
     * Name and value are spliced in raw, so neither may hold a quote or backslash without breaking
     * the JSON.
     */
    private static String set(String name, String value) {
        return "{\"code\": 547, \"args\": [{\"s\": \"" + name + "\"}, {\"s\": \"" + value + "\"}]}";
    }

    private static String append(String text) {
        // Unlike set, this passes three more booleans after the text, and the expected traces show
        // each call adding its text to the end of %Trace rather than replacing it.
        return "{\"code\": 547, \"args\": [{\"s\": \"%Trace\"}, {\"s\": \"" + text + "\"}, {\"b\": false}, {\"b\": false}, {\"b\": true}]}";
    }

    private static String task(int id, String name, String... actions) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"actions\": [" + String.join(",", actions) + "]}";
    }

    /**
     * placeData replaces the whole task set before the start, so only the tasks passed to this
     * call exist during the run.
     */
    private String run(String name, String... tasks) throws Exception {
        host.placeData("{\"tasks\": [" + String.join(",", tasks) + "]}");
        ExecuteService.runTaskByName(host.app, name);
        host.runUntilIdle(20000);
        return VariableUtil.getVariableValue(host.app, "%Trace", null);
    }

    @Test
    public void ifElseForGotoWaitAndPerformTask() throws Exception {
        // Worked trace: %In is 1, so the step guarded by %In = 2 never adds wrong, and else,
        // follows. The list "a, 3:1:-2" yields a, then 3 and 1, stepping down by 2. %n counts up
        // while it is below 3, giving n3. The step guarded by %Nope being set adds nothing, and
        // the step with "on": false never adds off. Sub sees p and q as %par1 and %par2, and its
        // %ret reads back after the call.
        String trace = run("Flow",
                task(1, "Flow",
                        set("%In", "1"),
                        "{\"code\": 37, \"if\": [{\"lhs\": \"%In\", \"op\": \"=\", \"rhs\": \"2\"}]}",
                        append("wrong,"),
                        "{\"code\": 43}",
                        append("else,"),
                        "{\"code\": 38}",
                        "{\"code\": 39, \"args\": [{\"s\": \"%v\"}, {\"s\": \"a, 3:1:-2\"}]}",
                        append("%v,"),
                        "{\"code\": 40}",
                        set("%n", "0"),
                        "{\"code\": 547, \"label\": \"again\", \"args\": [{\"s\": \"%n\"}, {\"s\": \"%n + 1\"}, {\"b\": false}, {\"b\": true}]}",
                        "{\"code\": 135, \"args\": [{\"i\": 1}, {\"i\": 0}, {\"s\": \"again\"}], \"if\": [{\"lhs\": \"%n\", \"op\": \"<\", \"rhs\": \"3\"}]}",
                        append("n%n,"),
                        "{\"code\": 30, \"args\": [{\"i\": 200}]}",
                        "{\"code\": 547, \"args\": [{\"s\": \"%Trace\"}, {\"s\": \"skipped,\"}, {\"b\": false}, {\"b\": false}, {\"b\": true}], \"if\": [{\"lhs\": \"%Nope\", \"op\": \"set\", \"rhs\": \"\"}]}",
                        "{\"code\": 137, \"args\": [{\"s\": \"Sub\"}, {\"i\": 0}, {\"s\": \"p\"}, {\"s\": \"q\"}, {\"s\": \"%ret\"}]}",
                        "{\"code\": 547, \"on\": false, \"args\": [{\"s\": \"%Trace\"}, {\"s\": \"off,\"}, {\"b\": false}, {\"b\": false}, {\"b\": true}]}",
                        append("after %ret,")),
                task(2, "Sub", append("sub %par1 %par2,"), set("%ret", "back")));
        assertEquals("else,a,3,1,n3,sub p q,after back,", trace);
    }

    @Test
    public void waitUntilWaitsForAnotherTask() throws Exception {
        // Waiter holds at its first step until %Go equals 1, while Setter appends first and then
        // sets %Go, so the trace must read set before go.
        host.placeData("{\"tasks\": [" + task(1, "Waiter",
                "{\"code\": 35, \"args\": [{\"i\": 100}], \"if\": [{\"lhs\": \"%Go\", \"op\": \"=\", \"rhs\": \"1\"}]}",
                append("go,")) + "," + task(2, "Setter", append("set,"), set("%Go", "1")) + "]}");
        ExecuteService.runTaskByName(host.app, "Waiter");
        // Waiting until Waiter is listed as running, then sleeping briefly, gives it time to reach
        // its wait; the assertion that follows proves it appended nothing before Setter ran.
        host.pumpUntil(() -> ExecuteService.getRunningTasks().contains("Waiter"), 20000);
        Thread.sleep(300);
        assertFalse(VariableUtil.isVariableSet(host.app, "%Trace", null));
        ExecuteService.runTaskByName(host.app, "Setter");
        host.runUntilIdle(20000);
        assertEquals("set,go,", VariableUtil.getVariableValue(host.app, "%Trace", null));
    }

    @Test
    public void strayElseIsLoggedAndSkipped() throws Exception {
        // The trace ends after before, and the log must name the stray else, so the steps from the
        // code 43 action onward add nothing.
        String trace = run("Stray", task(1, "Stray", append("before,"), "{\"code\": 43}", append("in,")));
        assertEquals("before,", trace);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("else without header if")));
    }
}
