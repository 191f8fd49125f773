/*
 * Builds the requests this app hands to other code. alarmTask fills an Android set-alarm intent
 * from its arguments. sceneTask looks the scene up, takes a copy of the task it names from the
 * data already in memory, and marks that copy with the scene's name. Both methods are static and
 * keep no state.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.text.TextUtils;

/** Intents that hand a job to another app. */
public class TaskFactory {

    /**
     * The clock app's set-alarm request. An empty tone leaves the clock's default sound; vibrate
     * is sent when not 0; without confirm the alarm is set without showing the clock's UI.
     */
    public static Intent alarmTask(Context context, int hour, int minute, String tone, String message, int vibrate, boolean confirm) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
        // TextUtils.isEmpty is true for null and for "" alike, so either one leaves the extra out.
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
        }
        if (!TextUtils.isEmpty(tone)) {
            intent.putExtra(AlarmClock.EXTRA_RINGTONE, tone);
        }
        // Any non-zero value, such as 1 or -1, sends true. A value of 0 sends no vibrate extra at
        // all rather than false.
        if (vibrate != 0) {
            intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);
        }
        // This extra is always sent: confirm true puts false here, so the clock shows its UI.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, !confirm);
        return intent;
    }

    /**
     * A copy of the task the scene's definition names ("task"), marked as the scene's so it
     * starts with the scene's variables; null when the scene names none.
     */
    public static Task sceneTask(String sceneName, boolean disableUpdates) {
        Scene scene = SceneManager.getScene(sceneName);
        // getIfLoaded reads no file, so before the data has been loaded every scene gives null.
        TaskerData data = TaskerData.getIfLoaded(null);
        Task task = (scene == null || scene.taskName == null || data == null) ? null : data.getTaskByName(scene.taskName);
        if (task != null)
            task.setOutputName(sceneName);
        return task;
    }
}
