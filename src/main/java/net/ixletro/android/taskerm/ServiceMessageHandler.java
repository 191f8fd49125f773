package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.lang.ref.WeakReference;

/**
 * Script messages for the service, data key "id" the script id. what 0 runs a script (keys s, b,
 * p, src, ae, l, id); what 3 stops a failed script.
 */
public class ServiceMessageHandler extends Handler {

    private final WeakReference<ExecuteService> serviceRef;

    public ServiceMessageHandler(ExecuteService service) {
        super();
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        ExecuteService es = serviceRef.get();
        if (es == null) {
            Log.w("E", "jsi: no service");
            return;
        }
        Bundle b = msg.getData();
        int id = b.getInt("id");
        switch (msg.what) {
            case 0:
                // There is no JavaScript engine yet, so the load fails and the waiting task goes on
                // with an error.
                Log.i("E", "jsi " + id + ": would run src " + b.getString("src") + " label " + b.getString("l")
                        + " p " + b.getInt("p") + " ae " + b.getBoolean("ae") + " script: " + b.getString("s"));
                Log.w("E", "jsi load failed: no script engine");
                es.stopScript(id, true);
                es.kickWorkThread();
                break;
            case 3:
                es.stopScript(id, true);
                es.kickWorkThread();
                break;
            default:
                break;
        }
    }
}
