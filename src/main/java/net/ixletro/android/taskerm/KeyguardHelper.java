/*
 * Reports whether the lock screen is currently showing.
 */
package net.ixletro.android.taskerm;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }
}
