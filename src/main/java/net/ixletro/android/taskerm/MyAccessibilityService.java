/*
 * Keeps a static handle on the connected instance of the app's accessibility service, set in
 * onServiceConnected and cleared in onUnbind. Static helpers check that handle and the running API
 * level before asking the service to perform a global action. Incoming events and interrupts are
 * ignored.
 */
package net.ixletro.android.taskerm;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. While the system has it connected, actions run global actions
 * (back, home, notifications, ...) through it.
 */
public class MyAccessibilityService extends AccessibilityService {

    /**
     * volatile because actions on other threads read the handle while system callbacks on the main
     * thread change it.
     */
    private static volatile MyAccessibilityService connected = null;

    // The API level each global action id (1 BACK to 15 DISMISS_NOTIFICATION_SHADE) came with.
    private static final int[] SINCE = {0, 16, 16, 16, 16, 17, 21, 24, 28, 28, 31, 31, 31, 31, 31, 31};

    @Override
    protected void onServiceConnected() {
        connected = this;
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public static boolean isConnected() {
        return connected != null;
    }

    public static boolean isGlobalActionSupported(int action) {
        // Entry 0 is excluded by the action > 0 test, and ids past the table are refused. For
        // example, action 8 needs API 28.
        return action > 0 && action < SINCE.length && Build.VERSION.SDK_INT >= SINCE[action];
    }

    public static boolean runGlobalAction(int action) {
        // The field is read once into a local so an unbind between the null test and the call
        // cannot leave a null reference.
        MyAccessibilityService service = connected;
        return service != null && service.performGlobalAction(action);
    }

    // The service is connected and the running system has the action; logMissing logs why not.
    public static boolean canPerformAction(int action, boolean logMissing, String logPrefix) {
        boolean can = isConnected() && isGlobalActionSupported(action);
        if (!can && logMissing) {
            TaskerLog.logWarning("MAS", logPrefix + ": accessibility service can't perform global action " + action);
        }
        return can;
    }
}
