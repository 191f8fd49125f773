package net.ixletro.android.taskerm;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.OverlayNotification;
import com.fenvolia.taskerm.structuredoutput.StructureType;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Action handlers here return -1 when the action is done and -3 when it failed. doFor also returns
 * -6 when its loop has run out of values, and doShowScene returns -5 in test mode.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static List<File> files;

}
