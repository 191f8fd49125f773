package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * A running JavaScript action. The engine itself comes later; a runner can only be stopped.
 */
public class ScriptRunner {

    private volatile boolean stopped = false;

    public void _stop() {
        stopped = true;
    }

    /**
     * Posts message what to handler with the script id in its data under "id".
     */
    public static void sendMessageWithID(Handler handler, int what, int id) {
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt("id", id);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
