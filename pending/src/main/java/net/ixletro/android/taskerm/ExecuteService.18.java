package net.ixletro.android.taskerm;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs individual task actions: morse, web search, file manager, app launch, sub-task start, MIDI
 * score playback and timer. The long-running loops poll the cancelled flag, so a stop request ends
 * them between tones or beats.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


    /**
     * Returns -3 only when a start directory is given and no storage directory exists. Otherwise
     * returns -4, and a failed start only notifies the user.
     */
    private int openFileManager(
            Action action,
            String startDirectory,
            String matchFilenames,
            Bundle scene) {

        final int
            RC_ERROR = -3,
            RC_OK = -1,
            RC_SHARE_ACCEPT = -4;

        int localRC;

        final int
            SHOW_HIDDEN = 2;

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("net.ixletro.android.filer", "net.ixletro.android.filer.Filer");

        localRC = RC_OK;

        if (startDirectory.length() > 0) {
            final File sdCardLocation = Utils.getStorageDir();
            if (sdCardLocation == null) {
                localRC = RC_ERROR;
            } else {
                // A relative path such as "Music" becomes <storage>/Music. An empty start
                // directory leaves the extra unset.
                startDirectory = new File(sdCardLocation, startDirectory).toString();
                intent.putExtra("start_dir", startDirectory);
            }
        }

        if (localRC != RC_ERROR) {
            if (matchFilenames.length() > 0) {
                intent.putExtra("file_match", matchFilenames);
            }

            intent.putExtra(
                "show_hidden",
                action.getBoolArg(SHOW_HIDDEN).evaluate(this, scene));

            localRC = RC_SHARE_ACCEPT;
            if (!startIntentWithFlag(intent, false)) {
                notifyErrorResource(R.string.err_need_filemagic, new Object[0]);
            }
        }
        return localRC;
    }

}
