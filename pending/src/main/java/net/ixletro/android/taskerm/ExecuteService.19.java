package net.ixletro.android.taskerm;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

  private long lastCheckTime;
  public Map<String, Long> longValuesByKey = new HashMap<>();

  private void dispatchStep(int snifferState, int runStackIndex, int codePointer, int taskQueuePos) {
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onCounter(snifferState, runStackIndex, codePointer, taskQueuePos);
      }
    }
  }

  private void dispatchTaskOutput(Task task, int runStackIndex, int taskQueuePos, int codePointer, Action.ActionStatus actionStatus, SpannableStringBuilder logEntry, int actionLevel, int index, Bundle taskVars, Action action) {
    // On Err or Exception, the error name and message are appended to logEntry before the
    // listeners receive it, so they see the error text. The message line is skipped when %errmsg
    // is unset.
    if (actionStatus == Action.ActionStatus.Err || actionStatus == Action.ActionStatus.Exception) {
      String name = taskVars.getString("%err");
      String desc = taskVars.getString("%errmsg");
      String msg = ResourceUtil.getString(this, R.string.word_error, new Object[0]) + ": " + name;
      TaskerLog.appendLogEntry(this, logEntry, 2, "E", msg);
      if (desc != null)
        TaskerLog.appendLogEntry(this, logEntry, 2, "E", desc);

      helper.showErrorNotification(task, action, actionStatus, taskQueuePos, codePointer, name, desc, logEntry);
    }
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onSpan(runStackIndex, taskQueuePos, codePointer, actionStatus, logEntry, actionLevel, index);
      }
    }
  }

  public int getTaskFlags(int stackIndex) {
    synchronized (taskQueue) {
      // Tasks are matched by getLastResultCode equal to stackIndex, and the first match wins.
      // These getters return 0, -1 or null when none matches.
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getFlags();
        }
      }
      return 0;
    }
  }

  public int getTaskCode(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getCurrentAction();
        }
      }
      return -1;
    }
  }

  public Action.ActionStatus[] getTaskResults(int stackIndex, int pc) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getActionStatuses(pc);
        }
      }
      return null;
    }
  }

  public int getTaskIndex(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getId();
        }
      }
      return -1;
    }
  }

  public int getTaskGroup(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getResumeId();
        }
      }
      return -1;
    }
  }

  public List<Integer> getTaskIds(int mask, boolean flaggedA) {
    synchronized (taskQueue) {
      List<Integer> taskIds = null;
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        // Tasks with flag 80 set are skipped unless flaggedA is true. A task is kept when any bit
        // of mask is set in its flags.
        if (flaggedA || !t.isFlag80Set())
          if ((t.getFlags() & mask) > 0) {
            if (taskIds == null)
              taskIds = new LinkedList<Integer>();
            taskIds.add(t.getLastResultCode());
          }
      }
      // The result is null, not an empty list, when no task matches.
      return taskIds;
    }
  }

  public void setTaskVisible(int stackIndex, boolean b) {
    synchronized (taskQueue) {
      // Every matching task is updated, not only the first.
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          t.setFlag40(b);
        }
      }
    }
  }

  public void setTaskEnabled(int stackIndex, boolean b) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          t.setFlag20(b);
        }
      }
    }
  }
}
