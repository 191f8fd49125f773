/*
 * Holds the app's saved projects, profiles, tasks and scenes, and keeps one process-wide copy of
 * them. loadActive reads files/taskerdata.json through readFile and the constructor's read, which
 * fills the id map, the per-project task sets and the scene map, then caches the action and event
 * codes in use. The many static getters all return that one copy. The copy is dropped and read
 * again when the file's path-and-modified stamp changes, or after setMode to Passive with reload,
 * and storeSlot can put another object in either slot. loadFrom and loadConfigByName add data from
 * other files to an object.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved data, read from files/taskerdata.json:
 * <pre>
 * {"projects": [{"name": "Main", "kid": {"launchTask": 1, "enabled": true, "plugins": ["pkg"]}}],
 *  "profiles": [{"id": 1, "name": "P", "enter": 1, "events": [425]}],
 *  "tasks": [{"id": 1, "name": "T", "priority": 5, "project": 0, "collision": 0,
 *             "stayAwake": false, "reported": false, "collectOutput": false,
 *             "actions": [{"code": 547, "label": "l", "on": true, "cont": false, "plugin": "pkg",
 *                          "args": [{"s": "%x"}, {"i": 3}, {"i": "%n"}, {"b": true},
 *                                   {"bundle": {...}}, {"icon": "name"}],
 *                          "if": [{"lhs": "%x", "op": "=", "rhs": "1"}], "or": false}]}],
 *  "passive": false}
 * </pre>
 * Keys left out take the defaults above (priority 5, project 0, "on" true, the rest false or
 * empty). "plugins" lists plugins the app brings itself; "events" the profile's event codes;
 * "collision" what happens when the task is started while queued: 0 the new run is dropped, 1
 * it replaces the queued one, 2 both run;
 * "locked" (task or project) keeps a task out of the editor while the code lock is on;
 * "plugin" the package of a plugin action; "cont" continues the task after an error; "passive"
 * marks data that uses Zoom elements. The same keys make up the packed records (ActionData) that
 * carry a task in an intent.
 */
public class TaskerData implements ArgContext {

    // Active: the editor works on the data; Passive: only the service reads it.
    public enum Mode {
        Active,
        Passive
    }

    private static final String TAG = "TaskerData";
    private static final String FILE_NAME = "taskerdata.json";

    /**
     * The shared data that every static getter returns. loadActive and storeSlot set it, and
     * setMode clears it.
     */
    private static TaskerData instance = null;
    /**
     * The path@modified stamp of the file that instance was last read from. It is kept when a read
     * fails or the file is gone.
     */
    private static String loadedStamp = null;
    /**
     * Counts down: the first newTask gets -1, the next -2.
     */
    private static int lastTempId = 0;

    /**
     * A task's "project" value is an index into this list.
     */
    private final List<Project> projects = new ArrayList<>();
    private final List<ActionData> profiles = new ArrayList<>();
    /**
     * Maps id to task. The same Task objects sit in taskSets, keyed by project index, in the order
     * they were added.
     */
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final Map<Integer, Set<Task>> taskSets = new HashMap<>();
    private boolean passive;
    /**
     * Only recalcAllActiveIds rebuilds these caches, so they go stale after tasks or profiles
     * change until it runs again.
     */
    private final Set<Integer> activeIds = new HashSet<>();
    private final Set<Integer> eventIds = new HashSet<>();

    private TaskerData(ActionData data) {
        read(data);
    }

    // Empty data, for loadFrom.
    public TaskerData() {
    }

    /**
     * Adds to whatever is already held and clears nothing, so it expects empty data.
     */
    private void read(ActionData data) {
        for (ActionData p : data.getList("projects")) {
            projects.add(new Project(p));
        }
        profiles.addAll(data.getList("profiles"));
        for (ActionData t : data.getList("tasks")) {
            addTask(new Task(t), t.getInt("project", 0));
        }
        // A later scene with the same name replaces an earlier one.
        for (ActionData s : data.getList("scenes")) {
            scenes.put(s.getString("name"), new Scene(s));
        }
        passive = data.getBoolean("passive", false);
        // Runs last, once every task and profile is in.
        recalcAllActiveIds();
    }

    private void addTask(Task task, int project) {
        // A task whose id is already held replaces that map entry.
        tasks.put(task.getId(), task);
        if (!taskSets.containsKey(project)) {
            taskSets.put(project, new LinkedHashSet<Task>());
        }
        taskSets.get(project).add(task);
    }

    // A data file: a path starting with / is absolute, any other is under the external storage root.
    private static ActionData readDataFile(String logPrefix, String path) {
        File file = path.startsWith("/") ? new File(path) : new File(Utils.getExternalFilesDir(), path);
        try {
            return ActionData.fromJson(new JSONObject(readFile(file)));
        } catch (IOException | JSONException e) {
            TaskerLog.logWarning(TAG, logPrefix + ": can't read " + file + ": " + e);
            return null;
        }
    }

    // Reads the data file at path into this (empty) data; false when it can't be read.
    public boolean loadFrom(Context context, String logPrefix, String path) {
        ActionData data = readDataFile(logPrefix, path);
        if (data != null) {
            read(data);
        }
        return data != null;
    }

    /**
     * Adds the first task of the data file named (a path, as loadFrom) to this data. Kind 0 is a
     * task, the only kind there is; a task already here with its name is replaced when replace is
     * set, otherwise the load fails.
     */
    public ConfigLoad loadConfigByName(Context context, String name, int kind, boolean replace) {
        ActionData data = readDataFile("load config", name);
        // Only kind 0 counts, and only the first entry of "tasks"; any further tasks in the file
        // are not read.
        if (data == null || kind != 0 || data.getList("tasks").isEmpty()) {
            return new ConfigLoad(null, "no task config: " + name);
        }
        ActionData t = data.getList("tasks").get(0);
        Task task = new Task(t);
        int id = task.getId();
        Task old = getTask(task.getName());
        if (old != null) {
            if (!replace) {
                // The result carries the loaded task as well as the message, even though nothing
                // was added.
                return new ConfigLoad(task, "task exists: " + task.getName());
            }
            // The old task leaves both the id map and every project set. Its id becomes free, so a
            // loaded task with that same id keeps it.
            tasks.remove(old.getId());
            for (Set<Task> set : taskSets.values()) {
                set.remove(old);
            }
        }
        if (tasks.containsKey(id)) {
            // its id is taken: it gets the next free one
            for (int used : tasks.keySet()) {
                id = Math.max(id, used + 1);
            }
            // The record is changed and the Task built again, so the task carries the new id.
            t.putInt("id", id);
            task = new Task(t);
        }
        addTask(task, t.getInt("project", 0));
        // Keeps isActiveId in step with the added task's actions.
        recalcAllActiveIds();
        return new ConfigLoad(task, null);
    }

    /**
     * Reads the data file on the first call and keeps it until the file changes; null (and
     * nothing kept) when there is no file or it does not parse.
     */
    public static synchronized TaskerData loadActive(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // a data file put in place of the one read is read again
        String stamp = file.getAbsolutePath() + "@" + file.lastModified();
        // A null loadedStamp never matches. So data put in by storeSlot before any file was read
        // is dropped here.
        if (instance == null || !stamp.equals(loadedStamp)) {
            // Dropped first, so a missing or unreadable file leaves null rather than the old data.
            instance = null;
            if (file.exists()) {
                try {
                    instance = new TaskerData(ActionData.fromJson(new JSONObject(readFile(file))));
                    // The stamp is recorded only on success, so after a failure the next call
                    // tries the file again.
                    loadedStamp = stamp;
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "can't read " + file, e);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the same shared object as loadActive, as do the other one-line static getters below.
     */
    public static TaskerData getInstance(Context context) {
        return loadActive(context);
    }

    public static TaskerData loadReadOnly(Context context) {
        return loadActive(context);
    }

    public static TaskerData getActiveInterface(Context context) {
        return loadActive(context);
    }

    public static ArgContext getData(Context context) {
        return loadActive(context);
    }

    /**
     * Passive with reload: the editor may have left the data unsaved, so the next read takes
     * the file again.
     */
    public static synchronized void setMode(Mode newMode, boolean reload) {
        // Any other call, Passive without reload included, leaves the data in place. loadedStamp
        // stays, but a null instance makes loadActive read the file again.
        if (newMode == Mode.Passive && reload) {
            instance = null;
        }
    }

    // The data if it was read already, without reading the file.
    public static synchronized TaskerData getIfLoaded(Context context) {
        // Whatever loadActive or storeSlot left, possibly null; context is not used.
        return instance;
    }

    private static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 8 KB reads still decodes whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    // A task that is not part of the data: temp ids are negative.
    public static synchronized Task newTask() {
        // synchronized, so two callers never get the same id.
        return new Task(--lastTempId);
    }

    public static boolean isTempId(int id) {
        // 0 is not a temp id.
        return id < 0;
    }

    public Project getProject(int index) {
        // Indexes from 0; an index out of range throws IndexOutOfBoundsException.
        return projects.get(index);
    }

    public int profileCount() {
        return profiles.size();
    }

    // The project's tasks, empty for a project without any.
    public Set<Task> getTaskSet(int project) {
        Set<Task> set = taskSets.get(project);
        // Returns the stored set itself when there is one, so changes to it change the data. The
        // empty set for an unknown project is new and not stored.
        return (set == null) ? new LinkedHashSet<Task>() : set;
    }

    public boolean hasTaskId(int id) {
        return tasks.containsKey(id);
    }

    // The stored task; null if there is no such task.
    public Task getTask(int id) {
        return tasks.get(id);
    }

    // A copy, since the caller changes it; null if no task has that name.
    public Task getTaskByName(String name) {
        for (Task task : tasks.values()) {
            // name must not be null. The copy keeps a caller's changes out of the stored task.
            if (name.equals(task.getName())) {
                return task.copy();
            }
        }
        return null;
    }

    @Override
    public boolean hasTask(String name) {
        return getTask(name) != null;
    }

    @Override
    public Task getTask(String name) {
        // Returns the stored object. With two tasks of one name, HashMap iteration order decides
        // which one is found.
        for (Task task : tasks.values()) {
            if (name.equals(task.getName())) {
                return task;
            }
        }
        return null;
    }

    // Locks come from the data alone; pm is not needed for them here.
    @Override
    public void updateLocks(PackageManager pm) {
        for (Map.Entry<Integer, Set<Task>> entry : taskSets.entrySet()) {
            int project = entry.getKey();
            // A project index with no project, such as 2 when there are two projects, counts as
            // unlocked.
            boolean locked = project >= 0 && project < projects.size() && projects.get(project).isLocked();
            for (Task task : entry.getValue()) {
                task.implicitLock = locked;
            }
        }
    }

    // Collects the action codes the tasks use and the event codes the profiles use.
    public void recalcAllActiveIds() {
        activeIds.clear();
        for (Task task : tasks.values()) {
            for (Action action : task.getActions()) {
                activeIds.add(action.getCode());
            }
        }
        eventIds.clear();
        for (ActionData profile : profiles) {
            // The set keeps each code once, however many profiles use it.
            eventIds.addAll(profile.getIntList("events"));
        }
    }

    // True when a task uses an action with this code.
    public boolean isActiveId(int code) {
        return activeIds.contains(code);
    }

    // True when a profile uses an event with this code.
    public boolean usesEvent(int code) {
        return eventIds.contains(code);
    }

    public boolean hasPassive() {
        return passive;
    }

    /**
     * Package to label of the plugins the tasks' actions use. The label is the installed app's,
     * or the package name when it is not installed; installedOnly leaves those out.
     */
    public HashMap<String, String> getPluginPackages(PackageManager pm, boolean installedOnly) {
        HashMap<String, String> plugins = new HashMap<>();
        for (Task task : tasks.values()) {
            for (Action action : task.getActions()) {
                String pkg = action.getPluginPackage();
                if (pkg == null || plugins.containsKey(pkg)) {
                    continue;
                }
                try {
                    plugins.put(pkg, pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    if (!installedOnly) {
                        // A package that is not installed maps to its own name, so "com.x" maps to
                        // "com.x", unless installedOnly is set.
                        plugins.put(pkg, pkg);
                    }
                }
            }
        }
        return plugins;
    }

    public static TaskerData get(Context context) {
        return getInstance(context);
    }

    public boolean hasProfile(String name) {
        for (ActionData p : profiles) {
            // A linear scan by the "name" key of each profile record.
            if (name.equals(p.getString("name"))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Instance field initializers run before the constructor body wherever they stand, so this map
     * exists when read fills it.
     */
    private final Map<String, Scene> scenes = new HashMap<>();

    // Data kept for the lock screen; none is read here.
    public enum DataSlot { Active, Passive }

    // Held while a slot's data is read in or replaced.
    public static final Object[] slotLocks = {new Object(), new Object()};

    // The slot's data is now td; active data stays until the data file changes.
    public static synchronized void storeSlot(DataSlot slot, TaskerData td) {
        // Synchronized on the class like loadActive, so a store and a load never interleave.
        if (slot == DataSlot.Passive) {
            // The passive slot is separate: loadActive and setMode never touch passiveData.
            passiveData = td;
        } else {
            instance = td;
        }
    }

    private static TaskerData passiveData = null;

    public static synchronized boolean isLoaded(DataSlot slot) {
        return (slot == DataSlot.Passive) ? passiveData != null : instance != null;
    }

    /**
     * Reads no file, and getPassive does the same.
     */
    public static synchronized TaskerData getPassiveIfLoaded(Context context) {
        return passiveData;
    }

    public static TaskerData getPassive(Context context) {
        return getPassiveIfLoaded(context);
    }

    @Override
    public boolean hasScene(String name) {
        return scenes.containsKey(name);
    }

    @Override
    public boolean isSceneLocked(String name) {
        // A missing scene, or one without "locked", counts as unlocked.
        return hasScene(name) && scenes.get(name).definition.getBoolean("locked", false);
    }

    @Override
    public boolean hasElement(String sceneName, String elementName, boolean ignoreCase) {
        if (hasScene(sceneName)) {
            for (Scene.Element e : scenes.get(sceneName).elements) {
                // Matches by element name only; a missing scene gives false.
                if (ignoreCase ? elementName.equalsIgnoreCase(e.name) : elementName.equals(e.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The stored definition; show and create use copies of it.
    public Scene getScene(String name) {
        // Changes to the returned Scene change the held data.
        return scenes.get(name);
    }

    public static TaskerData getProjectData(Context context) {
        return loadActive(context);
    }

    // The project holding the task with that id, -1 for none.
    public int getProjectOf(int taskId) {
        // A temp task, held in no project, gives -1.
        for (Map.Entry<Integer, Set<Task>> entry : taskSets.entrySet()) {
            for (Task t : entry.getValue()) {
                if (t.getId() == taskId) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }
}
