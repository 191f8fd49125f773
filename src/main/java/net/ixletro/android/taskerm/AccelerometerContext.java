package net.ixletro.android.taskerm;

/** The app a simulated media button goes to; none means the system's current media session. */
public class AccelerometerContext {

    private final String targetPackage;

    public AccelerometerContext(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    public boolean hasTargetPackage() {
        return targetPackage != null && !targetPackage.isEmpty();
    }

    public String getTargetPackage() {
        return targetPackage;
    }
}
