/*
 * Runs start-up checks whose results are held in static state: whether the package is foreign,
 * whether root is available through ShellRunner, and whether an su binary exists on disk.
 * rootObservable is lazy, so nothing runs until it is subscribed.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import java.io.File;

/**
 * Fills the statics that are read without a context.
 */
public class ContextInit {

    // Whether root is available; asked off the caller's thread when background is set.
    public static Single<Boolean> rootObservable(Context context, boolean background) {
        Single<Boolean> s = Single.fromCallable(ShellRunner::haveRoot);
        return background ? s.subscribeOn(Schedulers.io()) : s;
    }

    public static void initContextStatics(Context context, String caller) {
        // caches whether this is a stand-alone app, read by Kid.getForeignPackage()
        boolean foreign = Kid.isForeignPackage(context);
        TaskerLog.logDebug("Init", caller + ": foreign package " + foreign);
    }

    // where rooted Android places the su binary
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su"};

    /**
     * Null until the first checking call; after that it is fixed for the life of the process.
     */
    private static Boolean rooted = null;

    /**
     * Whether the device has an su binary. It is looked for once, on the first call with check
     * set; until then the answer is false.
     */
    public static synchronized boolean isRootedCached(Context context, boolean check) {
        if (rooted == null && check) {
            // Set to false before the search so that a device with none of the paths keeps a
            // definite answer and is not searched again.
            rooted = false;
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    rooted = true;
                    break;
                }
            }
            TaskerLog.logInfo("Init", "rooted: " + rooted);
        }
        // A value that was never checked reads as false.
        return rooted != null && rooted;
    }

}
