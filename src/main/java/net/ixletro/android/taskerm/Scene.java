/*
 * A Scene is built from its definition record: its size, its task and its elements. Everything
 * else is runtime state with defaults, changed by callers through the setters and the package
 * fields. copy starts again from the stored definition, so runtime changes never reach it. Element
 * texts are produced by getShownText, which fills in display values and then the scene's
 * variables, and remembers each result. saveTextValue copies a remembered text into the variable
 * bundle. The shared maps and the bundle are changed under the object's lock.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scene: its size and elements as the data file defines them and, once created, its
 * visibility, the time that last changed, the current text of its text elements and its saved
 * state (the variables a task started from the scene gets).
 */
public class Scene {

    // Overlays are windows over any app; the other types show in the scene activity.
    public enum DisplayType { Overlay, OverlayBlocking, OverlayBlockingFullDisplay, Activity, Dialog, DialogDimBehind }

    public enum TransitionType { None, Fade }

    public enum SceneDimension { Height, Width, HorizontalOffset, VerticalOffset, Status }

    /**
     * Scenes themselves start with no transition; this value is the default for callers that
     * animate.
     */
    public static final TransitionType defaultAnimation = TransitionType.Fade;

    /**
     * One element: type text, button, image, map or web; its name, text (variables in it are
     * shown with their values), position and size in pixels, and content (a web element's URL,
     * or HTML with "html": true; a map element's place). An image shows as a plain solid shape; a
     * map as a solid shape with its place and zoom (see SceneElementControl).
     */
    public static class Element {
        final String type;
        final String name;
        final String text;
        final int x, y, width, height;
        /**
         * A definition value overrides this default in the constructor.
         */
        boolean visible = true;
        // a web element's URL or HTML, a map element's place
        String content;
        // the web content is HTML rather than a URL
        boolean html;
        /**
         * Only map elements use the zoom; it isn't read from the definition.
         */
        int zoom = 10;
        /**
         * Null as constructed.
         */
        View view;

        Element(ActionData data) {
            type = data.getString("type");
            name = data.getString("name");
            // A missing text becomes "", so getShownText never works on null.
            text = (data.getString("text") == null) ? "" : data.getString("text");
            x = data.getInt("x", 0);
            y = data.getInt("y", 0);
            width = data.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
            // A missing size becomes WRAP_CONTENT, which as a layout size means "fit the content".
            height = data.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
            visible = data.getBoolean("visible", true);
            content = data.getString("content");
            html = data.getBoolean("html", false);
        }

        boolean isText() {
            // Only these two types carry a text that getShownText fills in.
            return "text".equals(type) || "button".equals(type);
        }
    }

    final String name;
    /**
     * Kept so copy can build a fresh scene from it.
     */
    final ActionData definition;
    final int width;
    final int height;
    // changed by actions while the main thread shows them
    final List<Element> elements = new CopyOnWriteArrayList<>();
    // the task run when the scene is shown, or null
    final String taskName;

    boolean visible = false;
    boolean inForeground = false;
    /**
     * Set when the scene is built.
     */
    long visibilityChangedAt = System.currentTimeMillis();
    /**
     * Keyed by element name. getShownText fills it, resetState empties it, and saveTextValue reads
     * it.
     */
    final Map<String, String> elementTexts = new HashMap<>();
    /**
     * Holds the scene's variables. setVariables replaces them and saveTextValue adds element texts
     * to them.
     */
    final Bundle state = new Bundle();
    final Map<String, String> displayValues = new HashMap<>();
    DisplayType displayType = null;
    TransitionType transition = TransitionType.None;
    /**
     * Read back as the horizontal and vertical offsets.
     */
    int x = 100;
    int y = 100;
    int priority = 5;
    boolean passive = false;
    boolean destroyOnExit = false;
    boolean showOnTop = false;
    String contextPrefix = null;
    View view;
    SceneActivity activity;

    Scene(String name) {
        // An empty definition gives a 400 by 300 scene with no elements and no task.
        this(name, new ActionData());
    }

    // A scene from the data file's "scenes" list.
    Scene(ActionData data) {
        this(data.getString("name"), data);
    }

    private Scene(String name, ActionData data) {
        this.name = name;
        this.definition = data;
        // Missing sizes default to 400 by 300.
        width = data.getInt("width", 400);
        height = data.getInt("height", 300);
        taskName = data.getString("task");
        for (ActionData e : data.getList("elements")) {
            elements.add(new Element(e));
        }
    }

    public static boolean isOverlay(DisplayType type) {
        // The blocking types count as overlays too.
        return type == DisplayType.Overlay || isBlockingOverlay(type);
    }

    public static boolean isPlainOverlay(DisplayType type) {
        return type == DisplayType.Overlay;
    }

    public static boolean isBlockingOverlay(DisplayType type) {
        return type == DisplayType.OverlayBlocking || type == DisplayType.OverlayBlockingFullDisplay;
    }

    // A fresh scene from the same definition: runtime changes stay off the stored one.
    public Scene copy() {
        // The copy shares the definition object. All runtime fields start from their defaults
        // again: it is hidden, has no display type, and has empty state and texts.
        return new Scene(name, definition);
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHorizontalOffset() {
        return x;
    }

    public int getVerticalOffset() {
        return y;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        // Returns the same flag as isVisible.
        return visible;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isDisplayedAsOverlay() {
        // A scene with no display type yet is never an overlay.
        return displayType != null && isOverlay(displayType);
    }

    // Map and web elements need an activity window.
    public boolean isOverlayCompatible() {
        // A single map or web element makes the whole scene unfit for an overlay.
        for (Element e : elements) {
            if ("map".equals(e.type) || "web".equals(e.type))
                return false;
        }
        return true;
    }

    public boolean hasExitAnimation() {
        return transition != TransitionType.None;
    }

    public void markPassive() {
        passive = true;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setContextPrefix(String prefix) {
        contextPrefix = prefix;
    }

    public synchronized void setVariables(Bundle vars) {
        // Clearing first keeps earlier variables from surviving. Null vars leaves the state empty.
        state.clear();
        if (vars != null)
            state.putAll(vars);
    }

    public Bundle getVariables() {
        // The live bundle is returned, so a caller's changes go straight into the scene's state.
        return state;
    }

    // A value shown for a variable in the element texts, over the scene's variables.
    public synchronized void setDisplayValue(String varName, String value) {
        // The name is replaced literally wherever it occurs in an element's text.
        displayValues.put(varName, value);
    }

    // The current texts are made again from the definition's.
    public synchronized void resetState() {
        // Only the remembered texts are dropped; the variables and display values stay.
        elementTexts.clear();
    }

    public void prepareForDisplay() {
        resetState();
    }

    Element getElement(String elementName) {
        for (Element e : elements) {
            // Elements without a name are skipped. The first element with a matching name wins.
            if (e.name != null && e.name.equals(elementName))
                return e;
        }
        return null;
    }

    // The element's text with the display values and variables filled in, kept as its current text.
    synchronized String getShownText(Context context, Element e) {
        String text = e.text;
        // Display values are filled in first, so they take the place of the scene's variable
        // values. For example, with display value "%count" set to "7" and variable %count set to
        // 3, "n=%count" shows "n=7".
        for (Map.Entry<String, String> dv : displayValues.entrySet())
            text = text.replace(dv.getKey(), dv.getValue());
        text = VariableUtil.replaceVariables(context, text, state);
        // Remembered under the element's name for saveTextValue.
        elementTexts.put(e.name, text);
        return text;
    }

    /**
     * Shows the current variable values in the element texts every everyMs for forMs, so values
     * the scene's task sets just after the show appear.
     */
    public void scheduleRefresh(long forMs, long everyMs) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The refreshes are posted at everyMs, 2×everyMs and so on, up to forMs. With forMs 1000
        // and everyMs 250, that is 250, 500, 750 and 1000 ms. When everyMs is larger than forMs,
        // nothing is posted.
        for (long t = everyMs; t <= forMs; t += everyMs) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Runs on the main thread, where the element views live.
                    ViewUtil.refreshTexts(Scene.this);
                }
            }, t);
        }
    }

    /**
     * Saves the element's current text into the scene's state under the element's name.
     */
    public synchronized void saveTextValue(String elementName) {
        // Nothing is saved until getShownText has made a text for the element. The text is saved
        // as a variable named after the element.
        String text = elementTexts.get(elementName);
        if (text != null)
            state.putString(elementName, text);
    }
}
