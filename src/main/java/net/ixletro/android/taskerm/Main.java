package net.ixletro.android.taskerm;

import android.app.Activity;

/**
 * The editor. Started with EXTRA_TASK_NAME (and EXTRA_ACTION_INDEX) it opens at that task and
 * action, with EXTRA_SCENE_NAME (and EXTRA_ELEMENT_NAME) at that scene and element, with
 * EXTRA_PREFS_PAGE at that page of the preferences.
 */
public class Main extends Activity {

    public static final String EXTRA_TASK_NAME = "tasknamecur";
    public static final String EXTRA_ACTION_INDEX = "actionindexcur";
    public static final String EXTRA_PREFS_PAGE = "prefspage";
    public static final String EXTRA_SCENE_NAME = "scenenamecur";
    public static final String EXTRA_ELEMENT_NAME = "subspeccur";

    private static volatile boolean active = false;

    // True while the editor is in the foreground.
    public static boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
}
