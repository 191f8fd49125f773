/*
 * Sets whether closing a scene's activity destroys the scene or only hides it.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

public class SceneUtil {

    // destroyOnExit: closing the scene's activity destroys the scene rather than hiding it
    public static void setup(Context context, boolean destroyOnExit, Scene scene) {
        scene.destroyOnExit = destroyOnExit;
    }
}
