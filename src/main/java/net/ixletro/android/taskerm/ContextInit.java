package net.ixletro.android.taskerm;

import android.content.Context;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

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
}
