/*
 * Builds Android views for a Scene. buildSceneView makes a FrameLayout of the scene's size and
 * adds one child per element, placed by margins. It stores the views back on the scene and its
 * elements, then fills their text through refreshTexts. The element type picks the widget, and
 * image and map elements get a solid coloured shape. refreshTexts can run again later to update
 * the views already built.
 */
package net.ixletro.android.taskerm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtil {

    public static boolean isEmpty(Object[] array) {
        return Utils.isEmptyArray(array);
    }

    public static String urlEncode(String text) {
        try {
            // UTF-8 is always supported, so the catch is not expected to run. Spaces become '+'.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** The scene's views, made on the main thread: a frame of the scene's size holding its elements. */
    static View buildSceneView(Context context, Scene scene) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(scene.getWidth(), scene.getHeight()));
        for (Scene.Element e : scene.elements)
            addElementView(root, e);
        // scene.view is set before the texts are filled in, although refreshTexts itself only
        // needs the element views that addElementView set.
        scene.view = root;
        refreshTexts(scene);
        return root;
    }

    static void addElementView(FrameLayout root, Scene.Element e) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(e.width, e.height);
        // Each element is placed by left and top margins inside the frame and sized by its own
        // width and height.
        lp.leftMargin = e.x;
        lp.topMargin = e.y;
        e.view = buildElementView(root.getContext(), e);
        // A hidden element is made GONE rather than INVISIBLE.
        e.view.setVisibility(e.visible ? View.VISIBLE : View.GONE);
        root.addView(e.view, lp);
    }

    static View buildElementView(Context context, Scene.Element e) {
        if ("button".equals(e.type))
            return new Button(context);
        if ("web".equals(e.type)) {
            WebView web = new WebView(context);
            // Content is loaded only when there is some; otherwise the WebView stays empty.
            if (e.content != null)
                SceneElementControl.load(web, e);
            return web;
        }
        if ("image".equals(e.type) || "map".equals(e.type)) {
            // no art here: a plain solid shape stands for the picture or the map tiles
            GradientDrawable shape = new GradientDrawable();
            // Map elements get a light green shape and image elements a grey one.
            shape.setColor("map".equals(e.type) ? Color.rgb(170, 210, 170) : Color.GRAY);
            if ("image".equals(e.type)) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(shape);
                return image;
            }
            TextView map = new TextView(context);
            map.setBackground(shape);
            return map;
        }
        // Every other type gets a TextView.
        return new TextView(context);
    }

    // Text and button elements show their current text; a map element its place and zoom.
    static void refreshTexts(Scene scene) {
        for (Scene.Element e : scene.elements) {
            // Elements that have no view yet are skipped.
            if (e.view == null)
                continue;
            // The casts rely on buildElementView: a Button is a TextView, and map elements are
            // TextViews. A map shows its content followed by " z" and its zoom, such as "Paris
            // z12".
            if (e.isText())
                ((TextView) e.view).setText(scene.getShownText(e.view.getContext(), e));
            else if ("map".equals(e.type))
                ((TextView) e.view).setText((e.content == null ? "" : e.content) + " z" + e.zoom);
        }
    }
}
