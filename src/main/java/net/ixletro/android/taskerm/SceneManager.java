package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

/**
 * The created scenes, by name.
 */
public class SceneManager {

    private static final Map<String, Scene> scenes = new HashMap<>();

    public static Scene getScene(String name) {
        synchronized (scenes) {
            return scenes.get(name);
        }
    }

    public static boolean hasScene(String name) {
        return getScene(name) != null;
    }

    public static boolean exists(String name) {
        return hasScene(name);
    }

    public static boolean isSceneVisible(String name) {
        Scene scene = getScene(name);
        return scene != null && scene.visible;
    }

    /**
     * Milliseconds since the scene was last shown or hidden; -1 when there is no such scene.
     */
    public static long getSceneDuration(String name) {
        Scene scene = getScene(name);
        return (scene == null) ? -1 : System.currentTimeMillis() - scene.visibilityChangedAt;
    }

    public static int getSceneCount() {
        synchronized (scenes) {
            return scenes.size();
        }
    }

    /**
     * A copy of the scene's saved state, or null when there is no such scene.
     */
    public static Bundle getSceneState(String name) {
        Scene scene = getScene(name);
        if (scene == null)
            return null;
        synchronized (scene) {
            return new Bundle(scene.state);
        }
    }

    /**
     * hideFirst hides a visible scene before it goes. Returns false when there is no such scene.
     */
    public static boolean destroy(Context context, String name, boolean hideFirst) {
        Scene scene;
        synchronized (scenes) {
            scene = scenes.remove(name);
        }
        if (scene == null)
            return false;
        if (hideFirst && scene.visible) {
            scene.visible = false;
            scene.visibilityChangedAt = System.currentTimeMillis();
        }
        Log.i("SceneManager", "destroyed " + name);
        return true;
    }

    /**
     * The activity a scene is shown in. Scenes here are not shown in an activity of their own, so
     * there is none.
     */
    public static Context getSceneContext(String name) {
        return null;
    }
}
