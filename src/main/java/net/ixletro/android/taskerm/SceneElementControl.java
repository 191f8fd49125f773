/*
 * Changes the content of a map or web element in a created scene. The element's fields are updated
 * on the calling thread, and the matching view work is posted to the main looper, so each method
 * returns true before the view changes.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/** Map and web element control. False when the scene, the element or the value is not right. */
public class SceneElementControl {

    public static boolean setElementMapControl(Context context, String sceneName, String elementName, ElementMapAction.ElementActionType type, String value) {
        final Scene scene = SceneManager.getScene(sceneName);
        Scene.Element e = (scene == null) ? null : scene.getElement(elementName);
        if (e == null || !"map".equals(e.type))
            return false;
        if (type == ElementMapAction.ElementActionType.Zoom) {
            try {
                // A zoom must be a whole number after trimming: " 12 " sets 12, while "1.5"
                // returns false with nothing changed.
                e.zoom = Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                return false;
            }
        } else {
            e.content = value;
        }
        onMain(new Runnable() {
            public void run() {
                ViewUtil.refreshTexts(scene);
            }
        });
        return true;
    }

    public static boolean setElementWebControl(Context context, String sceneName, String elementName, ElementWebAction.WebAction type, String value) {
        Scene scene = SceneManager.getScene(sceneName);
        final Scene.Element e = (scene == null) ? null : scene.getElement(elementName);
        if (e == null || !"web".equals(e.type))
            return false;
        e.content = value;
        // LoadHtml makes load treat the content as markup; any other action treats it as a URL.
        e.html = type == ElementWebAction.WebAction.LoadHtml;
        onMain(new Runnable() {
            public void run() {
                // With no view built yet, only the stored fields change here.
                if (e.view != null)
                    load((WebView) e.view, e);
            }
        });
        return true;
    }

    static void load(WebView web, Scene.Element e) {
        if (e.html)
            web.loadDataWithBaseURL(null, e.content, "text/html", "UTF-8", null);
        else
            web.loadUrl(e.content);
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
