package net.ixletro.android.taskerm;

/** Tasks the service makes for its own use. */
public class TaskFactory {

    /**
     * A copy of the task the scene's definition names ("task"), marked as the scene's so it
     * starts with the scene's variables; null when the scene names none.
     */
    public static Task sceneTask(String sceneName, boolean disableUpdates) {
        Scene scene = SceneManager.getScene(sceneName);
        TaskerData data = TaskerData.getIfLoaded(null);
        Task task = (scene == null || scene.taskName == null || data == null) ? null : data.getTaskByName(scene.taskName);
        if (task != null)
            task.setOutputName(sceneName);
        return task;
    }
}
