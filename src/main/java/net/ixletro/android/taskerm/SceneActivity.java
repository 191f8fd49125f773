/*
 * Hosts a scene shown as an activity. onCreate finds the scene in SceneManager by the intent's
 * name and links itself as the scene's activity. onResume and onPause keep the scene's
 * inForeground flag. onDestroy reports a close only while that link still points here, because
 * SceneManager clears the link before it finishes the activity itself.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/** Shows a created scene that is not an overlay; the scene's name comes in the intent. */
public class SceneActivity extends Activity {

    static final String EXTRA_NAME = "scene";

    private Scene scene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scene = SceneManager.getScene(getIntent().getStringExtra(EXTRA_NAME));
        // The scene may have been destroyed or hidden after it was marked shown. Finishing before
        // scene.activity is set keeps onDestroy from reporting a close.
        if (scene == null || !scene.isVisible()) {
            finish();
            return;
        }
        scene.activity = this;
        if (scene.displayType == Scene.DisplayType.DialogDimBehind)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // setShowWhenLocked exists only from API 27.
        if (scene.showOnTop && Build.VERSION.SDK_INT >= 27)
            setShowWhenLocked(true);
        View view = ViewUtil.buildSceneView(this, scene);
        setContentView(view, view.getLayoutParams());
        if (scene.transition == Scene.TransitionType.Fade)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scene != null)
            scene.inForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scene != null)
            scene.inForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // still the scene's activity: closed by the user rather than hidden
        if (scene != null && scene.activity == this) {
            scene.activity = null;
            SceneManager.onActivityClosed(this, scene);
        }
    }
}
