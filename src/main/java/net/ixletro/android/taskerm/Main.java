/*
 * Shows a read-only editor screen built from the launching intent. The first extra present picks
 * the content: the task's actions, the scene's elements, or both preference stores. One TextView
 * row is added per item to a vertical layout inside a ScrollView. The static active flag follows
 * the resume/pause cycle, so other code can ask whether the editor is in front.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

    /**
     * Static and volatile because other components read it from other threads through isActive,
     * not through the activity instance.
     */
    private static volatile boolean active = false;

    // True while the editor is in the foreground.
    public static boolean isActive() {
        return active;
    }

    private LinearLayout rows;

    // A plain row each for the task's actions, the scene's elements or the preferences; "> "
    // marks the action or element it opens at.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        Intent intent = getIntent();
        // The branches are checked in order, so a task name wins over a scene name, and a scene
        // name wins over a preferences page. With none of these extras the screen stays empty.
        if (intent.hasExtra(EXTRA_TASK_NAME)) {
            setTitle(intent.getStringExtra(EXTRA_TASK_NAME));
            // The index arrives as a string and is compared as text with the zero-based position,
            // while rows are numbered from one; e.g. "2" marks the row "3. ...". When the extra is
            // missing nothing is marked.
            String at = intent.getStringExtra(EXTRA_ACTION_INDEX);
            List<Action> actions = TaskerData.loadActive(this).getTask(intent.getStringExtra(EXTRA_TASK_NAME)).getActions();
            for (int i = 0; i < actions.size(); i++) {
                addRow(String.valueOf(i).equals(at), (i + 1) + ". " + actions.get(i).describeAll(getResources(), true));
            }
        } else if (intent.hasExtra(EXTRA_SCENE_NAME)) {
            setTitle(intent.getStringExtra(EXTRA_SCENE_NAME));
            for (Scene.Element e : TaskerData.loadActive(this).getScene(intent.getStringExtra(EXTRA_SCENE_NAME)).elements) {
                // equals is called on the element's name, so a missing EXTRA_ELEMENT_NAME simply
                // marks no element.
                addRow(e.name.equals(intent.getStringExtra(EXTRA_ELEMENT_NAME)), e.type + " " + e.name);
            }
        } else if (intent.hasExtra(EXTRA_PREFS_PAGE)) {
            // the app's settings, then the values Set and Block Preference keep
            SharedPreferences[] all = {Utils.getDefaultPrefs(this), getSharedPreferences(AppConstants.PREFS_FILE, MODE_PRIVATE)};
            for (SharedPreferences prefs : all) {
                // Copying into a TreeMap lists each store's keys in sorted order, default
                // preferences first, then the PREFS_FILE store.
                for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
                    addRow(false, entry.getKey() + " = " + entry.getValue());
                }
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        setContentView(scroll);
    }

    private void addRow(boolean marked, String text) {
        TextView row = new TextView(this);
        row.setText(marked ? "> " + text : text);
        rows.addView(row);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so the flag is true exactly while the activity
        // is resumed.
        active = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so a reader never sees true during the pause itself.
        active = false;
        super.onPause();
    }
}
