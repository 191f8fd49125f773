/*
 * Keeps the created scenes by name in one static map and drives their life. create or
 * ensureCreated store a scene; showOverlay and showActivity mark it shown and then put it in a
 * system window or in SceneActivity; hide and destroy mark it and remove its views; the element
 * methods change a scene's element list. Scene fields are changed on the calling thread, while all
 * view and window work is posted to the main looper, so a true result means the change is queued,
 * not done. Only the map itself is guarded by a lock.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The created scenes, by name.
 */
public class SceneManager {
    /**
     * Locked by its own monitor for every get, put and remove. The Scene objects it holds are
     * shared with SceneActivity and with the posted view work.
     */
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
        // Example: a scene shown at 10000 ms and asked about at 12500 ms gives 2500.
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
            // Copied under the scene's own lock, so callers get a Bundle they can change without
            // touching the scene's state.
            return new Bundle(scene.state);
        }
    }

    /**
     * hideFirst hides a visible scene before it goes. Returns false when there is no such scene.
     */
    public static boolean destroy(Context context, String name, boolean hideFirst) {
        Scene scene;
        synchronized (scenes) {
            // Removed from the map first, so lookups by name fail at once, before the posted view
            // removal has run.
            scene = scenes.remove(name);
        }
        if (scene == null)
            return false;
        // Without hideFirst, the visible flag stays as it was on the detached scene object.
        if (hideFirst && scene.visible) {
            scene.visible = false;
            scene.visibilityChangedAt = System.currentTimeMillis();
        }
        // A null transition makes removeViews use the scene's own transition.
        removeViews(context, scene, null);
        Log.i("SceneManager", "destroyed " + name);
        return true;
    }

    /**
     * The activity a scene is shown in. Scenes here are not shown in an activity of their own, so
     * there is none.
     */
    public static Context getSceneContext(String name) {
        // Always null, so callers must cope with having no activity context.
        return null;
    }

    private static final String TAG = "SceneManager";
    /**
     * Carries view and window work to the main thread from whatever thread the calls come on.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Creates a scene from its definition without showing it; a scene of that name that is
     * created already stays as it is.
     */
    public static boolean create(Context context, Scene definition, Bundle vars) {
        synchronized (scenes) {
            // The definition is copied, so later changes to it don't reach the created scene. An
            // existing scene of that name is kept, and true is returned either way.
            if (!scenes.containsKey(definition.getName()))
                scenes.put(definition.getName(), definition.copy());
        }
        return true;
    }

    public static boolean ensureCreated(Context context, Scene scene, Bundle vars) {
        synchronized (scenes) {
            // Unlike create, this stores the given object itself, with no copy, when the name is
            // free.
            if (!scenes.containsKey(scene.getName()))
                scenes.put(scene.getName(), scene);
        }
        return true;
    }

    // False while a scene of that name is showing; otherwise the scene becomes the created one.
    public static boolean checkShowable(Context context, Scene scene, Bundle vars) {
        if (isSceneVisible(scene.getName())) {
            Log.w(TAG, "already showing: " + scene.getName());
            return false;
        }
        synchronized (scenes) {
            // Replaces any hidden scene of the same name with this object, dropping that scene's
            // elements and state.
            scenes.put(scene.getName(), scene);
        }
        return true;
    }

    public static boolean isShowing(String name) {
        return isSceneVisible(name);
    }

    /**
     * The first step of both show paths: it sets the placement and visibility fields and stamps
     * visibilityChangedAt before any view exists. It returns null for an unknown name.
     */
    private static Scene markShown(String name, Scene.DisplayType type, int x, int y) {
        Scene scene = getScene(name);
        if (scene == null) {
            Log.w(TAG, "show: no scene " + name);
            return null;
        }
        scene.displayType = type;
        scene.x = x;
        scene.y = y;
        scene.visible = true;
        scene.inForeground = true;
        scene.visibilityChangedAt = System.currentTimeMillis();
        return scene;
    }

    /**
     * x and y are offsets from the display's centre plus 100 (100 is centred); with xPercent or
     * yPercent the offset is a percentage of the display's size. A full-display overlay covers
     * the display; ignoreFocus leaves the keyboard with the app below; dim darkens what is behind.
     */
    public static boolean showOverlay(Context context, String name, final Scene.DisplayType type, final int x, final int y, Integer taskId,
                                      final boolean ignoreFocus, final boolean dim, final boolean xPercent, final boolean yPercent) {
        final Scene scene = markShown(name, type, x, y);
        if (scene == null)
            return false;
        Log.i(TAG, "show overlay " + name + " for task " + taskId);
        final Context app = context.getApplicationContext();
        // The window is added on the main thread. The method returns true before that runs, so a
        // failing addView there is not reported to the caller.
        main.post(() -> {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // Only the full-display type ignores the scene's size and fills the display.
            boolean full = type == Scene.DisplayType.OverlayBlockingFullDisplay;
            // ignoreFocus makes the window non-focusable. A plain overlay lets touches outside it
            // reach the windows below.
            int flags = (ignoreFocus ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0)
                    | (Scene.isPlainOverlay(type) ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : 0)
                    | (dim ? WindowManager.LayoutParams.FLAG_DIM_BEHIND : 0);
            // API 26 and later require the application-overlay window type; earlier releases use
            // the phone type.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    full ? ViewGroup.LayoutParams.MATCH_PARENT : scene.getWidth(),
                    full ? ViewGroup.LayoutParams.MATCH_PARENT : scene.getHeight(),
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    flags, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            // Example: x 150 with xPercent on a 1080 px wide display gives (150 - 100) * (1080 /
            // 100) = 50 * 10 = 500 px right of centre. The division is integral, so a 1085 px
            // display also gives 10. Without xPercent the offset is 50 px.
            lp.x = (x - 100) * (xPercent ? app.getResources().getDisplayMetrics().widthPixels / 100 : 1);
            lp.y = (y - 100) * (yPercent ? app.getResources().getDisplayMetrics().heightPixels / 100 : 1);
            if (dim)
                lp.dimAmount = 0.5f;
            wm.addView(ViewUtil.buildSceneView(app, scene), lp);
        });
        return true;
    }

    /**
     * Shows the scene in SceneActivity, started with the intent flags; onTop shows it over the
     * lock screen.
     */
    public static boolean showActivity(Context context, int flags, String name, Scene.DisplayType type, int x, int y,
                                       Scene.TransitionType transition, boolean onTop, Task task) {
        Scene scene = markShown(name, type, x, y);
        if (scene == null)
            return false;
        // Kept on the scene so SceneActivity applies these settings when it starts, and so
        // removeViews can reuse the transition.
        scene.transition = transition;
        scene.showOnTop = onTop;
        // Only the name goes in the intent; SceneActivity looks the scene up again by that name.
        context.startActivity(new Intent(context, SceneActivity.class).addFlags(flags).putExtra(SceneActivity.EXTRA_NAME, name));
        return true;
    }

    // As showActivity; a self-destructing scene is destroyed when it is closed.
    public static boolean showScene(Context context, int flags, String name, Scene.DisplayType type, int x, int y,
                                    Scene.TransitionType transition, boolean selfDestruct, Task task) {
        Scene scene = getScene(name);
        // For an unknown name this is skipped, and showActivity then logs and returns false.
        if (scene != null)
            scene.destroyOnExit = selfDestruct;
        // A scene shown through this path is never shown over the lock screen.
        return showActivity(context, flags, name, type, x, y, transition, false, task);
    }

    /** A null transition keeps the one the scene was shown with. False when it is not showing. */
    public static boolean hide(Context context, String name, Scene.TransitionType transition, String from) {
        Scene scene = getScene(name);
        // Hiding a hidden or unknown scene does nothing and returns false, with the from label in
        // the log.
        if (scene == null || !scene.visible) {
            Log.w(TAG, from + ": not showing: " + name);
            return false;
        }
        scene.visible = false;
        scene.inForeground = false;
        scene.visibilityChangedAt = System.currentTimeMillis();
        removeViews(context, scene, transition);
        return true;
    }

    /**
     * Detaches a scene's views on the main thread. An activity scene has its activity finished; a
     * scene shown as an overlay has its view taken out of the window manager. scene.view is
     * cleared in both cases.
     */
    private static void removeViews(Context context, final Scene scene, final Scene.TransitionType transition) {
        final Context app = context.getApplicationContext();
        main.post(() -> {
            SceneActivity activity = scene.activity;
            // Cleared before finish, so SceneActivity.onDestroy no longer finds itself linked and
            // doesn't call onActivityClosed.
            scene.activity = null;
            if (activity != null) {
                activity.finish();
                // The requested transition wins; null falls back to the one the scene was shown
                // with.
                if ((transition == null ? scene.transition : transition) == Scene.TransitionType.Fade)
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (scene.view != null && scene.view.getParent() != null && scene.isDisplayedAsOverlay()) {
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeView(scene.view);
            }
            // Cleared even when no view was removed.
            scene.view = null;
        });
    }

    // The scene activity was closed, not by hide: a self-destructing scene goes, others are hidden.
    static void onActivityClosed(Context context, Scene scene) {
        // destroy with hideFirst marks the scene hidden before dropping it. A scene that is
        // already hidden and not self-destructing is left alone.
        if (scene.destroyOnExit)
            destroy(context, scene.getName(), true);
        else if (scene.visible)
            hide(context, scene.getName(), null, "closed");
    }

    /** Adds an element, given as a JSON object with the data file's element keys, to a created scene. */
    public static boolean createElement(Context context, String sceneName, String elementJson, boolean show) {
        final Scene scene = getScene(sceneName);
        final Scene.Element e;
        try {
            // The element is parsed before the scene is checked, so bad JSON is logged even for an
            // unknown scene.
            e = new Scene.Element(ActionData.fromJson(new JSONObject(elementJson)));
        } catch (JSONException ex) {
            Log.w(TAG, "createElement: bad element " + elementJson);
            return false;
        }
        // Element names are unique within a scene: an unnamed element, or a second one with the
        // same name, is refused.
        if (scene == null || e.name == null || scene.getElement(e.name) != null)
            return false;
        e.visible = show;
        scene.elements.add(e);
        main.post(() -> {
            // With no built view, the element is only added to the list. Otherwise its view is
            // added and the scene's texts are refreshed.
            if (scene.view instanceof FrameLayout) {
                ViewUtil.addElementView((FrameLayout) scene.view, e);
                ViewUtil.refreshTexts(scene);
            }
        });
        return true;
    }

    public static boolean destroyElement(Context context, String sceneName, String elementName) {
        Scene scene = getScene(sceneName);
        final Scene.Element e = (scene == null) ? null : scene.getElement(elementName);
        if (e == null)
            return false;
        // Removed from the list at once; its view is detached later on the main thread, if it has
        // a parent.
        scene.elements.remove(e);
        main.post(() -> {
            if (e.view != null && e.view.getParent() != null)
                ((ViewGroup) e.view.getParent()).removeView(e.view);
        });
        return true;
    }

    /** Shows (or with show false hides) the comma-separated elements in each of the comma-separated scenes. */
    public static boolean showElement(Context context, String elementNames, String sceneNames, final boolean show) {
        boolean ok = true;
        // Each name is trimmed, so "A, B" names scenes A and B. An unknown scene makes every
        // element in it fail.
        for (String sceneName : sceneNames.split(",")) {
            Scene scene = getScene(sceneName.trim());
            for (String elementName : elementNames.split(",")) {
                final Scene.Element e = (scene == null) ? null : scene.getElement(elementName.trim());
                // A missing element sets the result to false, but the remaining elements are still
                // processed.
                if (e == null) {
                    ok = false;
                    continue;
                }
                e.visible = show;
                // Hidden elements use GONE, not INVISIBLE, so they take no space in their layout.
                main.post(() -> {
                    if (e.view != null)
                        e.view.setVisibility(show ? View.VISIBLE : View.GONE);
                });
            }
        }
        return ok;
    }

    /**
     * Sends a widget-builder widget's state to the widget app (packageName): for widget number
     * whichWidget of element id, in portrait, landscape or both.
     */
    public static boolean setWidgetState(Context context, int whichWidget, String id, String packageName, boolean portrait, boolean landscape,
                                         int state, int flags, long tag) {
        // The first " / " is closed up, so "Widget / 2" becomes "Widget/2".
        Intent intent = ExecuteService.makeWidgetIntent(id.replaceFirst(" / ", "/"));
        // An empty package name leaves the intent without a package.
        if (packageName.length() > 0)
            intent.setPackage(packageName);
        intent.putExtra("widget", whichWidget).putExtra("flags", flags).putExtra("tag", tag);
        // With neither portrait nor landscape set, no state is sent, only the widget number, flags
        // and tag.
        if (portrait)
            intent.putExtra("statePort", state);
        if (landscape)
            intent.putExtra("stateLand", state);
        context.sendBroadcast(intent);
        return true;
    }
}
