/*
 * Tests ExecuteService: running tasks by name with parameters, running ad hoc action arrays,
 * rejecting malformed or empty tasks, listener callbacks and error notifications, asking for
 * missing permissions, choosing by priority, and stopping tasks. DATA holds "Child", which formats
 * its parameters into %Out; "Long", which waits and then sets %Late; and "Long2", which only
 * waits. The waits keep Long and Long2 queued long enough to stop them. Most tests start work
 * through static ExecuteService calls and wait on the shared AppHost, while the priority test
 * drives a service's queue directly.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {
    private final AppHost host = new AppHost();

    /**
     * In Child, code 547 sets %Out from %par1, %par2, %caller1 and %priority. Long's final 547
     * sets %Late only if its wait finishes.
     */
    private static final String DATA = "{\"tasks\": ["
            + "{\"id\": 1, \"name\": \"Child\", \"actions\": [{\"code\": 547, \"args\": [{\"s\": \"%Out\"}, {\"s\": \"%par1-%par2-%caller1-%priority\"}]}]},"
            + "{\"id\": 2, \"name\": \"Long\", \"actions\": [{\"code\": 30, \"args\": [{\"i\": 0}, {\"i\": 30}]},"
            + " {\"code\": 547, \"args\": [{\"s\": \"%Late\"}, {\"s\": \"1\"}]}]},"
            + "{\"id\": 3, \"name\": \"Long2\", \"actions\": [{\"code\": 30, \"args\": [{\"i\": 0}, {\"i\": 30}]}]}]}";

    private String global(String name) {
        return VariableUtil.getVariableValue(host.app, name, null);
    }

    /**
     * Builds an Action straight from its JSON, outside any stored task. The name and value are
     * spliced in unescaped.
     */
    private static Action setAction(String name, String value) throws Exception {
        return new Action(ActionData.fromJson(new JSONObject("{\"code\": 547, \"args\": [{\"s\": \"" + name + "\"}, {\"s\": \"" + value + "\"}]}")));
    }

    @Test
    public void runByNameWithParamsAndActions() throws Exception {
        host.placeData(DATA);
        // The params "a" and "b" become %par1 and %par2, and the by-name launch supplies caller
        // "launch" and priority 1000, giving "a-b-launch-1000". An unknown name returns false.
        assertTrue(ExecuteService.runTaskWithParams(host.app, "Child", "a", "b"));
        assertFalse(ExecuteService.runTaskByName(host.app, "Nope"));
        host.runUntilIdle(20000);
        assertEquals("a-b-launch-1000", global("%Out"));

        // The null element is skipped while the actions on either side still run, so both %Adhoc
        // and %Adhoc2 are set.
        ExecuteService.startActions(host.app, new Action[]{setAction("%Adhoc", "x"), null, setAction("%Adhoc2", "y")}, 7, false);
        host.runUntilIdle(20000);
        assertEquals("x", global("%Adhoc"));
        assertEquals("y", global("%Adhoc2"));
    }

    @Test
    public void badTasksAreRejected() throws Exception {
        // Code 37 carries a condition with no matching closing action. The task is logged as
        // having mismatched elses and ignored, so its second action never sets %Open.
        host.placeData("{\"tasks\": [{\"id\": 5, \"name\": \"Open\", \"actions\": [{\"code\": 37, \"if\": [{\"lhs\": \"1\", \"op\": \"=\", \"rhs\": \"1\"}]},"
                + " {\"code\": 547, \"args\": [{\"s\": \"%Open\"}, {\"s\": \"1\"}]}]}]}");
        ExecuteService.runTaskByName(host.app, "Open");
        // An empty action array is logged as having no actions to execute and queues nothing.
        ExecuteService.startActions(host.app, new Action[0], 5, false);
        host.runUntilIdle(20000);
        assertFalse(VariableUtil.isVariableSet(host.app, "%Open", null));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ignoring task with mismatched elses")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("no actions to execute")));
    }

    @Test
    public void listenersSeeEachActionAndAFailedOnePostsItsError() throws Exception {
        // Running this task before addListener means the listener sees only the two actions of the
        // next run.
        host.runTask("{\"code\": 547, \"args\": [{\"s\": \"%Up\"}, {\"s\": \"1\"}]}");
        List<String> seen = new CopyOnWriteArrayList<>();
        host.executeService().addListener(new ExecuteService.ExecuteListener() {
            public void onChange(int statusCode, int contextId, int index) {}
            public void onPair(int actionStatusSize, int resIconSize) {}
            public void onCounter(int type, int id, int ticker, int storedCode) { seen.add("step " + ticker); }
            public void onSpan(int stackIndex, int taskId, int result, Action.ActionStatus actionStatus, SpannableStringBuilder logEntry, int actionLevel, int index) {
                seen.add(result + " " + actionStatus);
            }
        });
        // The second action reads a missing file and fails. The listener gets a counter and a span
        // per action, and the error notification numbers actions from one.
        host.runTask("{\"code\": 547, \"args\": [{\"s\": \"%Up\"}, {\"s\": \"2\"}]}", "{\"code\": 921, \"args\": [{\"s\": \"/none/x.txt\"}, {\"s\": \"%In\"}]}");
        assertEquals(Arrays.asList("step 0", "0 OK", "step 1", "1 Err"), seen);
        Notification error = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Error in T, action 2", error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aMissingPermissionIsAskedForAndItsActionDoesNotRun() throws Exception {
        // With CALL_PHONE denied, the call action starts no activity. Instead it posts
        // notification "permissions" id 0, whose content intent opens the app's details settings.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        host.runTask("{\"code\": " + ActionSpecs.CALL + ", \"args\": [{\"s\": \"123\"}, {\"b\": true}]}");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        Notification ask = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification("permissions", 0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ask.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void higherPriorityIsChosenFirst() throws Exception {
        // The tasks go straight into taskQueue. chooseNextTask picks priority 8 over 3, and once
        // the high task is finished and removed, it returns the low one.
        ExecuteService service = Robolectric.buildService(ExecuteService.class).create().get();
        Task low = TaskerData.newTask();
        low.setPriority(3);
        low.addAction(setAction("%A", "1"));
        Task high = TaskerData.newTask();
        high.setPriority(8);
        high.addAction(setAction("%B", "1"));
        service.taskQueue.addItem(low);
        service.taskQueue.addItem(high);
        assertSame(high, service.chooseNextTask());
        high.setFinished(true);
        service.removeFinishedTasks();
        assertSame(low, service.chooseNextTask());
    }

    @Test
    public void stopTaskAndStopAllEndQueuedTasks() throws Exception {
        host.placeData(DATA);
        ExecuteService.runTaskByName(host.app, "Long");
        ExecuteService.runTaskByName(host.app, "Long2");
        // Both tasks stay in the running list because of their waits. The running-tasks string
        // holds each name between commas.
        host.pumpUntil(() -> ExecuteService.getRunningTasks().size() == 2, 20000);
        assertTrue(ExecuteService.getRunningTasksString().contains(",Long2,"));

        ExecuteService service = host.executeService();
        Bundle stop = new Bundle();
        // The stop extra takes the first queued task's getLastResultCode, and that task's name is
        // kept so the test can wait for it to leave the running list.
        stop.putInt(ExecuteService.stopTaskIdExtra, service.taskQueue.elementAt(0).getLastResultCode());
        String stopped = service.taskQueue.elementAt(0).getName();
        ExecuteService.sendActionWithExtras(host.app, ExecuteService.stopTaskAction, stop);
        host.pumpUntil(() -> !ExecuteService.getRunningTasks().contains(stopped), 10000);
        assertEquals(1, ExecuteService.getRunningTasks().size());

        ExecuteService.sendStopAll(host.app);
        host.pumpUntil(() -> ExecuteService.getRunningTasks().isEmpty() && service.taskQueue.size() == 0, 10000);
        // Stop all ends Long during its wait, so its final action never sets %Late.
        assertFalse(VariableUtil.isVariableSet(host.app, "%Late", null));
    }
}
