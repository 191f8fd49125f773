/*
 * Reads a project's locked flag and its kid settings from the project's data. A missing "kid"
 * record gives settings built from empty data, so getKidSettings never returns null.
 */
package net.ixletro.android.taskerm;

public class Project {

    private final KidSettings kidSettings;
    private final boolean locked;

    public Project(ActionData data) {
        locked = data.getBoolean("locked", false);
        ActionData kid = data.getRecord("kid");
        kidSettings = new KidSettings(kid == null ? new ActionData() : kid);
    }

    public KidSettings getKidSettings() {
        return kidSettings;
    }

    public boolean isLocked() {
        return locked;
    }
}
