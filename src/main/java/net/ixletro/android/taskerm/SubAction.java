/*
 * Reads one button's record once, in the constructor, into final fields. The icon is always
 * wrapped in an ActionArgIcon, built from whatever getString gives for "icon", while action stays
 * null without an "action" record, which hasTask reports; hasLabel treats empty text as no label.
 */
package net.ixletro.android.taskerm;

/**
 * A button of an action (a notification's button): a label, an icon and the action it runs. In
 * the data: {"label": ..., "icon": ..., "action": {an action}}.
 */
public class SubAction {

    private final String label;
    private final ActionArgIcon icon;
    private final Action action;

    public SubAction(ActionData data) {
        label = data.getString("label");
        icon = new ActionArgIcon(data.getString("icon"));
        ActionData a = data.getRecord("action");
        action = (a == null) ? null : new Action(a);
    }

    public boolean hasLabel() {
        return label != null && !label.isEmpty();
    }

    public String getLabel() {
        return label;
    }

    public ActionArgIcon getIcon() {
        return icon;
    }

    public boolean hasTask() {
        return action != null;
    }

    public Action getAction() {
        return action;
    }
}
