/*
 * Gives subclasses a shared Binder and a count of active binds, kept under a lock on that binder.
 */
package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the app's services: counts bound clients, so a service can stay up while any are bound.
 */
public abstract class MyService extends Service {

    /**
     * Also the lock object for clientCount, since binding callbacks and hasClients may run on
     * different threads.
     */
    private final Binder binder = new Binder();
    private int clientCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (binder) {
            // Each onBind and onRebind adds one, and each onUnbind takes one away.
            clientCount++;
        }
        return binder;
    }

    // Returning true makes the system call onRebind, rather than reuse the binder silently, when a
    // client binds again with the same intent, so the count stays right.
    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (binder) {
            // The count never drops below 0, even if unbinds outnumber binds.
            if (clientCount > 0)
                clientCount--;
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        synchronized (binder) {
            clientCount++;
        }
    }

    public boolean hasClients() {
        synchronized (binder) {
            return clientCount > 0;
        }
    }
}
