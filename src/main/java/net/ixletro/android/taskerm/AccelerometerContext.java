package net.ixletro.android.taskerm;

/** An app chosen in an action's app argument: its package and launch activity, once resolved. */
public class AccelerometerContext {

    private final String packageName;
    private final String className;

    public AccelerometerContext(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    public boolean isValid() {
        return packageName != null && className != null;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }
}
