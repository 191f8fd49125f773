/*
 * Checks what happens when a kid project is launched, using data to build one project whose launch
 * task id is given and one task, id 1 named Launch, with a single action. Each test calls
 * host.launch, with or without launch data, and then looks at variables, broadcasts, started
 * services, the latest dialog or the log.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KidTest {
    private final AppHost host = new AppHost();

    private static String data(int launchTask, String action) {
        return "{\"projects\": [{\"name\": \"P\", \"kid\": {\"launchTask\": " + launchTask + ", \"enabled\": true}}],"
                + " \"tasks\": [{\"id\": 1, \"name\": \"Launch\", \"actions\": [" + action + "]}]}";
    }

    @Test
    public void launchRunsLaunchTaskWithLaunchData() throws Exception {
        // %launch_data in the value must expand to the string passed to launch, giving "uri "
        // followed by that string.
        host.placeData(data(1, "{\"code\": 547, \"args\": [{\"s\": \"%Got\"}, {\"s\": \"uri %launch_data\"}]}"));
        host.launch("content://example/7");
        host.runUntilIdle(20000);
        assertEquals("uri content://example/7", VariableUtil.getVariableValue(host.app, "%Got", null));
        Intent done = null;
        // The loop keeps the last matching broadcast. The task name travels as the scheme-specific
        // part of its data, and with a default of false a missing success extra fails the check.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ("example.android.tasker.ACTION_TASK_COMPLETE".equals(i.getAction())) {
                done = i;
            }
        }
        assertNotNull(done);
        assertEquals("Launch", done.getData().getSchemeSpecificPart());
        assertTrue(done.getBooleanExtra("success", false));
    }

    @Test
    public void missingPluginShowsDialogAndRunsNothing() throws Exception {
        // The action names a plugin package that is not installed, so the launch must show an
        // alert naming that package.
        host.placeData(data(1, "{\"code\": 547, \"plugin\": \"com.example.plugin\", \"args\": [{\"s\": \"%Ran\"}, {\"s\": \"1\"}]}"));
        host.launch(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("com.example.plugin"));
        // A null here means no service was started at all, so nothing was run.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void unknownLaunchTaskIsLogged() throws Exception {
        // Id 9 matches no task, since data only ever defines task 1.
        host.placeData(data(9, "{\"code\": 547, \"args\": [{\"s\": \"%Ran\"}, {\"s\": \"1\"}]}"));
        host.launch(null);
        // Other services may still start, so the loop drains the whole queue and only rules out
        // ExecuteService.
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null; i = shadowOf(host.app).getNextStartedService()) {
            assertNotEquals(ExecuteService.class.getName(), i.getComponent().getClassName());
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unknown launch task ID 9")));
    }
}
