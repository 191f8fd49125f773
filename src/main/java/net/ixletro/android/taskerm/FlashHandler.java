package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import java.lang.ref.WeakReference;

/**
 * Shows popup messages for the service: data "ti" title, "tx" text, "l" level (above 0 shows the
 * message longer).
 */
public class FlashHandler extends Handler {

    private final WeakReference<ExecuteService> serviceRef;

    public FlashHandler(ExecuteService service) {
        super();
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        ExecuteService service = serviceRef.get();
        Bundle data = msg.getData();
        String text = data.getString("tx");
        if (service == null) {
            Log.w("E", "flash: no service");
        } else if (text != null) {
            Log.i("E", "flash: " + data.getString("ti") + ": " + text);
            Toast.makeText(service, text, data.getInt("l") > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }
}
