package net.ixletro.android.taskerm;

public class Project {

    private final KidSettings kidSettings;

    public Project(ActionData data) {
        ActionData kid = data.getRecord("kid");
        kidSettings = new KidSettings(kid == null ? new ActionData() : kid);
    }

    public KidSettings getKidSettings() {
        return kidSettings;
    }
}
