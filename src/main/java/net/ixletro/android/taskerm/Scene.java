package net.ixletro.android.taskerm;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/**
 * A created scene: its visibility, the time that last changed, the current text of its text
 * elements and its saved state (the variables a task started from the scene gets).
 */
public class Scene {

    final String name;
    boolean visible = false;
    long visibilityChangedAt = System.currentTimeMillis();
    final Map<String, String> elementTexts = new HashMap<>();
    final Bundle state = new Bundle();

    Scene(String name) {
        this.name = name;
    }

    /**
     * Saves the element's current text into the scene's state under the element's name.
     */
    public synchronized void saveTextValue(String elementName) {
        String text = elementTexts.get(elementName);
        if (text != null)
            state.putString(elementName, text);
    }
}
