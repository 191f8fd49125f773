/*
 * Reads the action and its local variables from the extras of the starting intent, then expands
 * variables in the file path. It opens the camera and takes a picture asynchronously. The picture
 * callback releases the camera, writes the bytes and reports the result. Both success and failure
 * end in done, which signals the service and finishes the activity.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The proxy activity the service starts for Take Photo: it opens the camera of the action's arg
 * 0 (0 back, 1 front), takes a picture, writes its JPEG to the file of arg 1 (under the storage
 * root when relative), tells the waiting service the result and closes.
 */
public class CameraProxy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Action action = new Action(new ActionData(getIntent().getBundleExtra("aci")));
        Bundle vars = getIntent().getBundleExtra("lvars");
        String path = VariableUtil.replaceVariables(this, action.getStringArg(1).getValue(), vars);
        File file = path.startsWith(File.separator) ? new File(path) : new File(Utils.getExternalFilesDir(), path);
        try {
            Camera camera = Camera.open(action.getIntArg(0).getValue());
            // takePicture returns at once, so onCreate ends before the result is known. The nulls
            // skip the shutter and raw callbacks, and the JPEG arrives later in this lambda.
            camera.takePicture(null, null, (data, cam) -> {
                // The camera is released before writing, so it is free again even if the write
                // fails.
                cam.release();
                done(writePhoto(file, data));
            });
        } catch (RuntimeException e) {
            TaskerLog.logWarning("Camera", "open: " + e.getMessage());
            done(false);
        }
    }

    private static boolean writePhoto(File file, byte[] jpeg) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            TaskerLog.logInfo("Camera", "photo " + file + ": " + jpeg.length + " bytes");
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning("Camera", "write " + file + ": " + e.getMessage());
            return false;
        }
    }

    private void done(boolean ok) {
        // Success is reported as ResultCode.None and failure as Error.
        ExecuteService.signalProxyExit(this, ok ? ExecuteService.ResultCode.None : ExecuteService.ResultCode.Error, null);
        finish();
    }
}
