/*
 * An immutable package and class pair. isValid needs both parts, for launching an activity, while
 * hasTargetPackage needs only a non-empty package, which suits the single-argument form.
 */
package net.ixletro.android.taskerm;

/**
 * An app chosen in an action's app argument: its package and launch activity, once resolved; or
 * only a package that a media button press goes to.
 */
public class AppTarget {

    private final String packageName;
    private final String className;

    public AppTarget(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    public AppTarget(String targetPackage) {
        this(targetPackage, null);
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

    public boolean hasTargetPackage() {
        return packageName != null && !packageName.isEmpty();
    }

    /**
     * Returns the same field as getPackageName, under the name used for the package-only case.
     */
    public String getTargetPackage() {
        return packageName;
    }
}
