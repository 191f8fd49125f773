package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the action kinds below and returns a result code. -1 is success and -3 is failure, and -4
 * is returned only after a config file replaces the active data. Errors are attached to the action
 * rather than thrown.
 */
public class ExecuteService extends MyService
        implements MediaRecorder.OnErrorListener {
	private static boolean flagR = false;

    static volatile Bundle lastExtras = null;
    static final Object sharedLock = new Object();

    public com.fenvolia.taskerm.util.ReportingList taskQueue = new com.fenvolia.taskerm.util.ReportingList();





    private int removeCyanogenTile(
            String logPrefix,
            Action action,
            Bundle extras) {
        int result = -3;

        String label = evaluateArg(action, 0, extras);
        // The tile id is the label's hash code, so removal finds only a tile published under
        // exactly the same label.
        int id = label.hashCode();

        try {
            CMStatusBarManager.getInstance(this).removeTile(id);
            result = -1;
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        return result;
    }

    private int addQuickSetting(String logPrefix,
                                Action action,
                                Bundle extras) {
        int result = -3;
        // Both quick-setting actions return -3 and only log when the CyanogenMod API is absent.
        if(CyanogenSupport.isAvailable()) {
            result = publishQuickSetting(logPrefix, action, extras);
        } else {
            TaskerLog.logWarning("E", logPrefix + " no cyanogen quick setting API available");
        }
        return result;
    }

    private int removeQuickSetting(String logPrefix,
                                Action action,
                                Bundle extras){
        int result = -3;
        if(CyanogenSupport.isAvailable()) {
            result = removeCyanogenTile(logPrefix, action, extras);
        } else {
            TaskerLog.logWarning("E", logPrefix + " no cyanogen quick setting API available");
        }
        return result;
    }

    private int publishQuickSetting(
            String logPrefix,
            Action action,
            Bundle extras) {
        int result = -3;

        String label = evaluateArg(
            action,
            0,
            extras
        );

        Bitmap icon = null;
        ActionArgIcon ai = action.getGenericArg(1);
        if(!ai.isBlank()) try {
            icon = ai.getBitmap(
                this,
                128,
                128,
                "doQuickSettingAdd"
            );
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        // With no custom bitmap, the status icon resource is used. If that lookup also yields -1,
        // the warning drawable is used instead.
        int iconId = -1;
        if(icon==null)
            iconId = com.fenvolia.taskerm.util.AndroidUtil.getStatusIconRes(this);
        else {
            iconId = -1;
        }

        if(iconId==-1)
            iconId = R.drawable.cust_warning;

        // The same label always maps to the same tile id. Publishing again with that label
        // replaces the existing tile.
        int id = label.hashCode();

        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.QSORUM");
        // The label goes into the data URI so that tiles with different labels get distinct
        // PendingIntents despite sharing one action.
        intent.setData(Uri.fromParts(ExecuteService.class.getName(),
                                     label,
                                     null));
        intent.putExtra("title", label);

        try {
            CustomTile.Builder builder= new CustomTile.Builder(this);

            if (action.hasSubActions()) {
                ArrayList<CustomTile.ExpandedGridItem> gridSubItems = new ArrayList<>();
                List<SubAction> subActions = action.getSubActions();
                for (int i=0; i<subActions.size(); i++) {
                    CustomTile.ExpandedGridItem item = new CustomTile.ExpandedGridItem();
                    SubAction subActionData = subActions.get(i);

                    PendingIntent intentClick;
                    if (subActionData.hasBroadcast()) {
                        String receiver = AppContext.getPackagePrefix() + ".ReceiverStaticInternal";

                        Intent widjetIntent = new Intent(
                            "net.ixletro.android.tasker.WIDICKYUM");
                        widjetIntent.setClassName(this.getPackageName(), receiver);

                        if (extras != null)
                            widjetIntent.putExtra("lvars",
                                Utils.encodeLocalVars(extras, action.getLabel()));

                        Task task = TaskerData.newTask();
                        task.setName(subActionData.getTaskName());

                        widjetIntent.putExtra("mcro", task.getActionAt(0).pack());

                        // Gives each grid item its own request code. Example: id 5, item 2 gives
                        // 5*1000 + 1190000 + 2 = 1195002. The int arithmetic wraps silently for
                        // large hash codes.
                        int intentID = id * 1000 + 119 * 10000 + i;

                        // The data URI carries the request code so the Intents differ too. Without
                        // it, FLAG_UPDATE_CURRENT would let grid items overwrite each other's
                        // extras.
                        widjetIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(),
                                Integer.toString(intentID),
                                null));
                        intentClick = PendingIntent.getBroadcast(
                            this,
                            intentID,
                            widjetIntent,
                            com.fenvolia.taskerm.util.TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, widjetIntent));
                    } else {
                        intentClick = null;
                    }

                    net.ixletro.android.taskerm.ActionArgIcon iconData = subActionData.getIcon();

                    Bitmap iconBM = null;
                    if (iconData != null) {
                        if (!iconData.isBlank()) {
                            // An icon whose name equals the scene layouts' icon resource name gets
                            // no bitmap and shows the warning drawable.
                            if (!SceneLayouts.getIconResourceName().equals(iconData.getName())) {
                                iconBM = iconData.getBitmap(this, 128, 128, "quickSettingAddItem");
                            }
                        }
                    }

                    if (iconBM != null) {
                        item.setExpandedGridItemBitmap(iconBM);
                    } else {
                        item.setExpandedGridItemDrawable(R.drawable.cust_warning);
                    }

                    if (subActionData.hasTitle()) {
                        String newTitle = VariableUtil.formatTitle(this,
                            subActionData.getTitle(),
                            false,
                            false,
                            true,
                            false,
                            null,
                            extras);
                        item.setExpandedGridItemTitle(newTitle);
                    }

                    if (intentClick != null) {
                        item.setExpandedGridItemOnClickIntent(intentClick);
                    }

                    gridSubItems.add(item);
                }

                CustomTile.GridExpandedStyle style = new CustomTile.GridExpandedStyle();
                style.setGridItems(gridSubItems);

                builder.setExpandedStyle(style);

            } else {

                // Without sub-actions, a tap sends the label broadcast built above, with request
                // code id.
                PendingIntent pIntent = PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    com.fenvolia.taskerm.util.TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, intent));
                builder.setOnClickIntent(pIntent);
            }

            // Argument 2 controls whether a tap collapses the panel.
            builder.shouldCollapsePanel(getBooleanArg(action, 2, extras));
            if(icon != null)
                builder.setIcon(icon);
            else
                builder.setIcon(iconId);
            builder.setLabel(label);
            CMStatusBarManager.getInstance(this).publishTile(id, builder.build());

            result = -1;
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        return result;
    }

    /**
     * When the accessibility service is connected, the global action runs inline. It returns -1
     * only if the action is supported and runs.
     */
    private int runAccessibilityAction(
        int action,
        Action a,
        Task task
    ){
        if(MyAccessibilityService.isConnected()) {
            return MyAccessibilityService.isGlobalActionSupported(action) &&
                MyAccessibilityService.runGlobalAction(action)
                    ? -1
                    : -3;
        }
        // Otherwise a wait notification is shown and the action completes on a worker thread. -1
        // is returned at once, and the real outcome is recorded later by
        // runAccessibilityActionAsync.
        String notificationText = ServiceNotification.buildAccessibilityNotification(
            this, a, task.getPendingIds(), task.getLastResultCode()
        );
        startWait(notificationText);
        helper.runOnWorker(() ->
            this.runAccessibilityActionAsync(
                action,
                task,
                a,
                notificationText
            )
        );

        return -1;
    }

    private void runAccessibilityActionAsync(
        int action,
        Task task,
        Action a,
        String notificationText
    ) {
        // One-element array so the error callback lambda can hand back a message.
        String error[] = new String[] { null };
        int result = MyAccessibilityService.isGlobalActionSupported(action) &&
            com.fenvolia.taskerm.accessibility.ActionRegistry
                .runAccessibilityAction(this, action)
                .d(e -> recordAccessibilityError(error, e))
                .b()
            ? -1
            : -3;

        // On failure, the error goes into result slot 1. A task whose action has side effects is
        // marked finished.
        if(result == -3) {
            String errorMessage = error[0] != null
                ? error[0]
                : "Error performing global accessibility action";
            task.setActionResult(a, 1, errorMessage);
            if (a.hasSideEffects()) {
                task.setFinished(true);
            }
        }
        // Runs on both the success and failure outcome, removing the notification that startWait
        // added.
        removeWait(notificationText);
    }



}
