package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    public com.fenvolia.taskerm.util.TaskQueue taskQueue = new com.fenvolia.taskerm.util.TaskQueue();

}
