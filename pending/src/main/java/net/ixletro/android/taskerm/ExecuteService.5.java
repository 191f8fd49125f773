package net.ixletro.android.taskerm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.taskerm.bitmap.BitmapKt;
import com.fenvolia.taskerm.bitmap.ImageLoader;
import com.fenvolia.taskerm.files.FileEntry;
import com.fenvolia.taskerm.files.FileWrapperKt;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.ClearBridgeItemNotification;
import com.fenvolia.taskerm.notification.NotificationChannelInfo;
import com.fenvolia.taskerm.notification.NotificationUtilsKt;
import com.fenvolia.taskerm.notification.TaskerNotification;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.StringUtilsKt;
import com.fenvolia.taskerm.util.TaskerUtils;
import com.fenvolia.taskerm.util.ValueBridge;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static volatile Bundle lastExtras;

    private static int nextNotificationId = -1;

    private long lastStartTime;

    private Handler mediaPlayerHandler;

    @TargetApi(Build.VERSION_CODES.M)
    private Integer setupNotification(Task task, Action action, String notTitle, String notText, Bundle vars) {
        // The event code picks which argument index holds each setting below; codes 523, 525, 536
        // and 538 are the only ones handled, and the index values come straight from each code's
        // argument layout.
        final int notCode = action.getEventCode();

        int count = 0;

        boolean dndON = DoNotDisturb.isAvailable();

        if (dndON) {
            // Do Not Disturb is checked first; a count of Integer.MAX_VALUE skips building the
            // notification and leaves the result at -3.
            count = runWithFlags(action, 3, true, false, vars);
        }

        int result = -3;

        NotificationManager nm = (NotificationManager) ServiceUtil.getSystemService(this, Context.NOTIFICATION_SERVICE, "E", "setupn");
        if (nm == null) {
            notifyErrorResource(R.string.err_no_notification_manager);
        } else if (count != Integer.MAX_VALUE) {
            Notification.Builder nb = new Notification.Builder(this);

            boolean ongoing = notCode == 523 && action.getBoolArg(4).isTrue(this, vars);

            ActionArgIcon nI = action.getGenericArg(2);

            boolean canSetNonIDs = AlarmReflection.icon.isAvailable() && AlarmReflection.notificationBuilder.hasIconObjects();
            boolean canSetIPackIcon = false;

            Bitmap nB = null;
            int iconID = -1;

            // An unset icon argument leaves iconID at -1, so the default icon fallback below
            // applies.
            if (!nI.isUnset()) {
                if (nI.hasBitmap()) {
                    nB = getBitmap(false);
                } else {
                    String val = nI.getValue();
                    try {
                        nB = nI.loadBitmap(this, 128, 128, "executeservice");
                    } catch (Exception e) {
                        TaskerLog.logThrowable("E", "Error getting bitmap for notification icon", e);
                    }
                    String resolvedVal = VariableUtil.replaceVariables(this, val, vars);

                    if (nB == null) {
                        nB = BitmapKt.loadBitmapBlocking(this, resolvedVal, 128, 128);
                    }

                    if ((nB == null) && (resolvedVal != null) && !resolvedVal.startsWith("http")) {
                        nB = ImageLoader.loadBitmap(this, resolvedVal);
                    }
                }

                if (nI.isFile()) { // icon File
                    ActionArgIcon sFArg = nI.resolveVariables(this, vars);

                    Uri u = sFArg.getUri(this);

                    TaskerLog.logInfo("E", "notify: manual uri: " + u);

                    // An android.resource URI is turned into a named icon: another package's
                    // resource becomes a package-and-name icon, and our own package's resource
                    // becomes a local resource name. An empty last path segment leaves the
                    // argument unchanged.
                    if (Utils.hasScheme(u, ContentResolver.SCHEME_ANDROID_RESOURCE)) {

                        String pkgName = u.getAuthority();
                        String resName = u.getLastPathSegment();

                        TaskerLog.logInfo("E", "pkg: " + pkgName + " name: " + resName);

                        if (!TextUtils.isEmpty(resName)) {
                            if ((pkgName != null) && !pkgName.equals(getPackageName())) {
                                TaskerLog.logInfo("E", "convert to ipack");
                                sFArg = new ActionArgIcon();
                                sFArg.setPackageAndName(pkgName, resName);
                            } else {
                                TaskerLog.logInfo("E", "convert local resource");
                                sFArg = new ActionArgIcon(resName);
                            }
                        }
                    }

                    nI = sFArg;
                }

                if (nI.isResourceId()) { // tasker ID resource?

                    String repackedResourceName = nI.getName();
                    String n2 = UiTheme.getNoteDrawableName(this, repackedResourceName);
                    TaskerLog.logInfo("E", "name: " + repackedResourceName + " noteName " + n2);

                    // When the note-specific drawable name equals the original, the id is resolved
                    // from the argument itself. Otherwise the note variant is looked up by name in
                    // the app package.
                    if (repackedResourceName.equals(n2)) {
                        if (Kid.isKidApp(this)) {
                            iconID = nI.lookupResId(this, AppContext.getAppPackage());
                            TaskerLog.logInfo("E", " id " + iconID);
                        } else {
                            TaskerLog.logInfo("E", "get id from name");
                            iconID = nI.getResId(this);
                        }
                    } else {
                        iconID = getResources().getIdentifier(n2, "drawable", Kid.isKidApp(this) ? AppContext.getAppPackage() : getPackageName());
                    }

                    int color = nI.getTint();
                    if (color != -1) {
                        nb.setColor(color);
                    }

                } else if (nI.hasIpack()) { // ipack image

                    canSetIPackIcon = true;

                    String nn = nI.getName();
                    // When non-ID icon objects can be set, the icon pack name gets a trailing "_"
                    // before lookup.
                    if (canSetNonIDs) {
                        nn += "_";
                    }

                    iconID = IpackUtil.iconResourceId(getPackageManager(),
                            nI.getPackageName(), nn);

                } else if (nB == null) {
                    TaskerLog.logWarning("E", "setupNot: bad icon type for notification");
                }
            }

            TaskerLog.logInfo("E", "iconID1: " + iconID);

            // true when the icon did not come from the action's icon argument
            boolean fromBadArg = false;
            // A -1 id falls back to the default notification icon, and a 0 or -1 from that falls
            // back to the warning drawable. Either fallback disables icon pack posting.
            if (iconID == -1) {
                iconID = AndroidUtil.getDefaultNotificationIconId(this);
                fromBadArg = true;
                canSetIPackIcon = false;
            }

            if ((iconID == -1) || (iconID == 0)) {
                TaskerLog.logInfo("E", "still no icon, use warning");

                iconID = R.drawable.cust_warning;
                fromBadArg = true;
                canSetIPackIcon = false;
            }

            TaskerLog.logInfo("E", "iconID2: " + iconID);

            // Small icon precedence: an icon pack Icon object, then the loaded bitmap (only when
            // the argument gave no usable id, on API 23+), then the plain resource id.
            if (canSetIPackIcon && canSetNonIDs) {
                TaskerLog.logInfo("E", "canSetNonIDs");
                AlarmReflection.notificationBuilder.setSmallIcon(nb, AlarmReflection.icon.createWithResource(nI.getPackageName(), iconID));
                canSetIPackIcon = false;
            } else if (fromBadArg && AndroidVersions.isAtLeastApi23() && (nB != null))
                nb.setSmallIcon(Icon.createWithBitmap(nB));
            else {
                TaskerLog.logInfo("E", "set normal");

                nb.setSmallIcon(iconID);
            }

            nb.setWhen(System.currentTimeMillis());
            nb.setShowWhen(true);

            nb.setContentTitle(notTitle);
            nb.setTicker(notTitle);

            nb.setGroup("user");

            int notID = 0;

            boolean newIntVar;

            // A title that already has a stored integer reuses that notification ID, so posting
            // the same title again replaces the earlier notification.
            newIntVar = (notTitle.length() > 0) && hasIntVar(notTitle);
            if (newIntVar) {
                notID = getIntVar(notTitle);
                if (canSetIPackIcon != hasVar(notID)) {
                    updateNotification(nm, notID);
                }
            } else {
                // The ID counter starts at -1, meaning not yet set. On first use it becomes the
                // highest stored value plus 20. If the highest is 5, the first new title gets 25
                // and the next gets 26.
                if (nextNotificationId < 0) {
                    nextNotificationId = maxIntVarValue() + 20;
                    TaskerLog.logInfo("E", "initialized notify IDs to " + nextNotificationId);
                }
                notID = nextNotificationId;
                nextNotificationId++;

                // The new ID is stored under the title so later calls with this title find it.
                setIntVar(notTitle, notID);
            }

            if (ongoing) {
                nb.setOngoing(true);
            } else {
                nb.setAutoCancel(true);
            }

            if (dndON) {
                nb.setNumber(count);
            }

            boolean speeder = notCode == 523;
            boolean kargo = notCode == 525;
            boolean kolbeh = notCode == 538;
            boolean kargoLiteer = notCode == 536;

            // argument deciding whether the notification alerts each time it is updated
            int onlyAlertOnceArg = 6;
            int defaultAlertArg = speeder ? 6 : -1;
            // Code 525 reads its alert flag from argument 7, codes 523, 536 and 538 from argument
            // 6, and any other code uses -1, meaning always alert only once. The flag is inverted,
            // so a true argument lets every update alert again.
            if (kargo) {
                onlyAlertOnceArg = 7;
            } else if (!kolbeh && !kargoLiteer) {
                onlyAlertOnceArg = defaultAlertArg;
            }
            nb.setOnlyAlertOnce(onlyAlertOnceArg == -1 ? true : !evaluateBoolArg(action, onlyAlertOnceArg, vars));

            Intent notorumIntent = new Intent(this, ReceiverStaticNotification.class);
            notorumIntent.setAction("net.ixletro.android.tasker.NOTORUM");
            // The notification ID is both the data URI and the request code. Intents that differ
            // only in extras would otherwise resolve to the same PendingIntent.
            notorumIntent.setData(Uri.fromParts(ExecuteService.class.getName(), Integer.toString(notID), null));
            notorumIntent.putExtra("title", (CharSequence) notTitle);
            notorumIntent.putExtra("pkg", getPackageName());

            PendingIntent pending = PendingIntent.getBroadcast(this, notID, notorumIntent,
                    TaskerUtils.getPendingIntentFlags(0, notorumIntent));

            boolean longStr = StringUtilsKt.hasMarkup(notText);
            CharSequence textNotText = StringUtilsKt.fromMarkup(notText);

            String tntString = textNotText.toString();

            if (textNotText != null) {
                // Text longer than 30 characters, with markup, or with a line break gets the
                // expanded big-text style, except on Xiaomi devices.
                if (((textNotText.length() > 30) || longStr || tntString.contains("\n")) && !TaskerUtils.isXiaomi()) {
                    nb.setStyle(new Notification.BigTextStyle().bigText(textNotText));
                }
            }
            nb.setContentText(textNotText);
            nb.setContentIntent(pending);

            // vibration
            long[] vibPattern = null;
            int[] karooPattern = null;

            int defaultDefs = 0;

            if (kargoLiteer || speeder) {

                // Code 536 reads its vibration pattern from argument 4 and code 523 from argument
                // 10. An empty pattern falls back to the default vibration only for 536.
                int patternIndex = kargoLiteer ? 4 : 10;

                String patternArg = action.getStringArg(patternIndex).getValue();

                String patternArgR = VariableUtil.replaceVariables(this, patternArg, vars);

                if (!patternArgR.isEmpty()) {
                    String patternArgD = getString(R.string.an_notify_vibrate_2) + " " + patternArgR;

                    vibPattern = ActionSpecs.parseVibratePattern(patternArgR);
                    nb.setVibrate(vibPattern);
                } else if (kargoLiteer) {
                    defaultDefs |= Notification.DEFAULT_VIBRATE;
                }

                String ledPatternArg = null;
                if (speeder) {
                    ledPatternArg = VariableUtil.replaceVariables(this, action.getStringArg(12).getValue(), vars);
                }

                if (!TextUtils.isEmpty(ledPatternArg)) {
                    karooPattern = StringUtilsKt.toIntArray(ledPatternArg);
                }
            }

            // lights
            Integer ledColour = null;

            if (kargo || speeder) {
                boolean onLightsSet = false;

                int onLightsColorIndex = kargo ? 4 : 7;
                int onLightsFlagIndex = kargo ? 5 : 8;

                // The flag argument holds the light time in milliseconds, used for both on and
                // off. Zero, negative or Integer.MAX_VALUE leaves the lights unset.
                int onLightsTimeOffInt = evaluateArgOrZero(action, onLightsFlagIndex, vars);
                if ((onLightsTimeOffInt != Integer.MAX_VALUE) && (onLightsTimeOffInt > 0)) {
                    int ledColourIndex = action.getIntArg(onLightsColorIndex).getLiteralValue();
                    onLightsSet = true;

                    String ledCs = getString(R.string.an_notify_led) + " " + getResources().getStringArray(R.array.led_colours)[ledColourIndex] + " " + onLightsTimeOffInt;

                    ledColour = ActionSpecs.getLedColour(ledColourIndex);

                    nb.setLights(ledColour, onLightsTimeOffInt, onLightsTimeOffInt);
                }

                // if flagged and lights on not set, use default
                if ((!onLightsSet) && kargo)
                    defaultDefs |= Notification.DEFAULT_LIGHTS;
            }

            // sound
            Uri karooUri = null;

            if (kolbeh || speeder) {
                // Code 538 reads its sound file from argument 4 and code 523 from argument 9. An
                // empty name falls back to the default sound only for 538.
                int namebo = kolbeh ? 4 : 9;

                String fName = VariableUtil.replaceVariables(this, action.getStringArg(namebo).getValue(), vars);

                if (fName.length() != 0) {
                    File imgDir = getSdFile(fName, action.getName(), true, true, false);

                    if (imgDir != null) {
                        String oogle = getString(R.string.an_notify_sound_2) + " " + fName;

                        karooUri = Uri.parse(imgDir.toString());

                        nb.setSound(karooUri);
                    }
                } else if (kolbeh)
                    defaultDefs |= Notification.DEFAULT_SOUND;
            }

            // The default flags gathered above are applied in one call, so this must come after
            // the vibration, light and sound checks.
            nb.setDefaults(defaultDefs);

            addNotificationActions(action, nb, notID, canSetIPackIcon, vars);
            Integer numberOfNotifications = applyNotificationBadge(action, nb, vars);

            // Effectively final copies are needed for the lambda because notID, canSetIPackIcon
            // and nI are reassigned above.
            int noor = notID;
            boolean postAsIpack = canSetIPackIcon;
            ActionArgIcon postIcon = nI;

            Runnable notRunnable = () -> postNotification(nb, postAsIpack, postIcon, noor, notTitle, textNotText, pending, nm);

            if (NotificationUtilsKt.areChannelsEnabled(this)) {

                // Only code 523 has a channel argument, at index 11. For other codes getArg(-1) is
                // expected to throw, the catch leaves the ID null, and the shared default channel
                // is used.
                int notificationChannelIndex = -1;
                if (notCode == 523) {
                    notificationChannelIndex = 11;
                }

                String notificationChannelId = null;
                try {

                    action.getArg(notificationChannelIndex);
                    notificationChannelId = evaluateArg(action, notificationChannelIndex, vars);

                } catch (Exception e) {
                    // the action has no channel argument
                }

                if (TextUtils.isEmpty(notificationChannelId))
                    helper.getDisposables2();

                String chanName;
                String chanDesc;

                if (TextUtils.isEmpty(notificationChannelId)) {
                    notificationChannelId = "super_tasker_notifications_created_by_me_the_developer";
                    chanName = ResourceUtil.getString(this, R.string.dc_user_notification);
                    chanDesc = ResourceUtil.getString(this, R.string.dc_user_notification_description);
                } else {
                    chanName = notificationChannelId;
                    chanDesc = "User created notification category";
                }

                boolean lightsEnabled = numberOfNotifications > 0;
                // The channel is created before the builder is given its ID and the notification
                // is posted.
                new NotificationChannelInfo(
                        notificationChannelId,
                        chanName,
                        chanDesc,
                        TaskerNotification.importanceOf(numberOfNotifications),
                        ledColour,
                        vibPattern,
                        karooPattern,
                        lightsEnabled,
                        Integer.valueOf(1),
                        lightsEnabled,
                        karooUri,
                        TaskerNotification.getUserChannelDefault()
                ).createChannel(this);

                nb.setChannelId(notificationChannelId);

                notRunnable.run();
            } else
                notRunnable.run();

            result = -1;
        }

        return result;
    }

    private void postNotification(Notification.Builder nb, boolean canSetIPackIcon, ActionArgIcon nI, int noor, CharSequence notTitle, CharSequence isiMsg, PendingIntent pending, NotificationManager nm) {
        Notification note = AlarmReflection.notificationBuilder.build(nb);
        // Icon pack notifications go through the icon pack helper. All others are posted directly
        // under the same ID.
        if (canSetIPackIcon) {
            IpackUtil.sendNotification(this, nI.getPackageName(), noor, note, notTitle.toString(), isiMsg.toString(), pending);

            sendPackNotification(noor, nI.getPackageName());
        } else {
            nm.notify(noor, note);
        }
    }

    private void addNotificationActions(Action action, Notification.Builder nb, int notID, boolean yuman, Bundle vars) {
        if (action.hasSubActions() && AlarmReflection.notificationBuilder.hasActions()) {
            final List<SubAction> subActions = action.getSubActions();
            int acctCnt = 0;
            for (SubAction sa : subActions) {
                PendingIntent btnPendingIntent = null;
                int resourceID = 0;
                String titleString = null;
                if (sa.hasTask()) {
                    // A button with a task sends a broadcast carrying the button's single action,
                    // wrapped in a new task, as an action bundle.
                    String recvClass = AppContext.getAppPackage() + ".ReceiverStaticInternal";
                    Intent vkIntent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    vkIntent.setClassName(getPackageName(), recvClass);

                    if (vars != null) {
                        // Local variables are copied, with %nbutton set to the button label, so
                        // the task can tell which button was pressed.
                        Bundle b2 = Utils.copyBundle(vars, action.getName());
                        VariableUtil.storeVariable(VariableUtil.buildVariable("nbutton", sa.getLabel()), null, b2);
                        vkIntent.putExtra("lvars", b2);
                    }

                    Task t = TaskerData.newTask();
                    t.addAction(sa.getAction());
                    vkIntent.putExtra("mcro", t.getAction(0).toBundle());

                    // The request code gives each button its own PendingIntent. For notification
                    // 25, the second button gets 25 * 3 + 90000 + 1 = 90076.
                    int taskReqCode = notID * 3 + 90000 + acctCnt;
                    // The bundle goes into the value bridge. Dismissing the notification fires a
                    // delete intent that clears the bridged item.
                    String idForExtra = ValueBridge.attachBundle(vkIntent, true);
                    if (idForExtra != null) {
                        nb.setDeleteIntent(new ClearBridgeItemNotification(this, idForExtra).getPendingIntent());
                    }
                    vkIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(taskReqCode), null));

                    int btnPendingIntentFlags = TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, vkIntent);
                    btnPendingIntent = PendingIntent.getBroadcast(this, taskReqCode, vkIntent, btnPendingIntentFlags);

                }

                ActionArgIcon sI = sa.getIcon();
                // An unset icon, or the scene layout placeholder icon, gives resource 0, meaning a
                // button without an icon.
                if ((sI == null) || sI.isUnset() || SceneLayouts.getIconResourceName().equals(sI.getName()))
                    resourceID = 0;
                else {
                    resourceID = Kid.isKidApp(this) ? sI.lookupResId(this, AppContext.getAppPackage()) : sI.getResId(this);
                }

                if (sa.hasLabel())
                    titleString = VariableUtil.resolveText(this, sa.getLabel(), false, false, true, false, null, vars);

                AlarmReflection.notificationBuilder.addAction(nb, resourceID, titleString, btnPendingIntent);

                if (yuman)
                    nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.hd_zzz_note_navigation_expand));

                acctCnt++;
            }
        }
    }

    /**
     * Returns null when priority cannot be set or the code is not handled; otherwise returns the
     * priority that was applied.
     */
    private Integer applyNotificationBadge(Action action, Notification.Builder nb, Bundle vars) {
        if (AlarmReflection.notificationBuilder.hasPriority()) {
            int notCode = action.getEventCode();

            int numIntArgIndex = -1;

            switch (notCode) {
                case 523:
                case 536:
                case 538:
                    numIntArgIndex = 5;
                    break;

                case 525:
                    numIntArgIndex = 6;
                    break;

                default:
                    TaskerLog.logError("E", "unhandled not code: " + notCode);
            }

            if (numIntArgIndex > -1) {
                int numberArgInt = evaluateArgOrZero(action, numIntArgIndex, vars);
                // A zero argument means the spec default. The priority is the value minus the spec
                // minimum minus 2, so min..min+4 maps to -2..2. With min 1 and value 3 the
                // priority is 0.
                int sdkNumberArgInt = numberArgInt == 0 ? ActionSpecs.getIntArgDefault(notCode, numIntArgIndex) : numberArgInt;

                int hwCpuInt = ActionSpecs.getIntArgMin(notCode, numIntArgIndex);

                int countOffset = 2;
                Integer realCountBudgeto = sdkNumberArgInt - hwCpuInt - countOffset;
                AlarmReflection.notificationBuilder.setPriority(nb, realCountBudgeto);
                return realCountBudgeto;
            }
        }
        return null;
    }

    public class WorkerThread extends Thread {
        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable runnable, String name) {
            super(group, runnable, name);
        }
    }

    private static boolean musicFlag;
    private static List<File> musicFiles;

    /**
     * Returns true only when playback actually started. Everything runs under musicLock; Java
     * monitors are reentrant, so the nested block on the same lock does not block.
     */
    private boolean playMusicFile(File file, int timeOffSeconds, boolean localLooping, int streamType) {
        final FileEntry f = FileWrapperKt.getFileWrapper(file, this);

        synchronized (musicLock) {
            VariableUtil.resetMusicVariables(this);

            // check file exists
            if (!f.canRead()) {
                TaskerLog.logWarning("E", "musicplay: file doesn't exist: " + f.readText());

                stopMediaPlayer(this, true, "pmf1");

                return false;
            }

            final FileInputStream fis = f.openFileInputStream();

            if (mediaPlayer == null) {
                TaskerLog.logInfo("E", "init mediaplayer creation");

                // The player is created on the handler's thread. This thread polls every 200 ms
                // for up to 10 seconds, or until cancelled.
                mediaPlayerHandler.sendEmptyMessage(0);

                TaskerLog.logInfo("E", "wait for mediaplayer creation");

                synchronized (musicLock) {
                    long startTime = System.currentTimeMillis();
                    while (!cancelled && (System.currentTimeMillis() - startTime < 10000)) {
                        synchronized (mediaLock) {
                            if (mediaPlayer != null)
                                break;
                        }
                        waitMillis(200);
                    }

                    if (mediaPlayer != null) {
                        // Listeners are attached only when the player appeared within the wait.
                        mediaPlayer.setOnCompletionListener(player -> onMusicCompletion(fis, player));
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> ExecuteService.this.onMusicError(mp, what, extra));
                    }
                }
            } else {
                stopMediaPlayer(this, false, "pmf2");
            }

            // A cancelled single-file play stops here. Directory playback continues despite the
            // cancel flag.
            if (cancelled && (musicDir == null)) {
                TaskerLog.logInfo("E", "playMusicFile: time to leave, not playing dir, abort");
                stopMediaPlayer(this, true, "pmf3");
                return false;
            }

            if (mediaPlayer == null) {
                TaskerLog.logWarning("E", "no media player");
                return false;
            }

            mediaPlayer.setLooping(localLooping);
            mediaPlayer.setAudioStreamType(streamType);

            try {
                // Without an open stream, the player reads the file by path.
                if (fis == null)
                    mediaPlayer.setDataSource(f.toString());
                else {
                    mediaPlayer.setDataSource(fis.getFD());
                }

                mediaPlayer.prepare();

                if (timeOffSeconds > 0) {
                    final int timeOff = timeOffSeconds * 1000;  // seconds to milliseconds
                    // A start offset past the track length only warns, and the track plays from
                    // the beginning.
                    if (timeOff > mediaPlayer.getDuration())
                        notifyWarningResource(R.string.fi_seek);
                    else {
                        if (AndroidVersions.isAtLeastApi26()) {
                            mediaPlayer.seekTo(timeOff, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(timeOff);
                        }
                    }
                }

                mediaPlayer.start();
            } catch (IllegalStateException e) {
                TaskerLog.logWarning("E", "playmusic: illegal state: " + e.toString());
                // Any failure drops the player reference, so the next call creates a new one.
                mediaPlayer = null;
            } catch (IOException e) {
                TaskerLog.logWarning("E", "playmusic: IO exception: " + e.toString());
                mediaPlayer = null;
            } catch (IllegalArgumentException e) {
                TaskerLog.logWarning("E", "playmusic: bad argument: " + e.toString());
                mediaPlayer = null;
            }

            if (mediaPlayer != null) { // not else of try
                VariableUtil.setTrackVariable(this, getTrackTitle(f.getRawFile()));

                if (continuous) {
                    List<File> files = musicFiles;
                    // In continuous mode, the title of the file at index cacheLimit is announced,
                    // provided the index is within the list.
                    if ((files != null) && (files.size() > 0) && (cacheLimit < files.size()))
                        sendNotification(null, getTrackTitle(files.get(cacheLimit)), 1);
                }

                TaskerLog.logInfo("E", "playmusic: started track: " + f.readText());

                return true;
            } else
                TaskerLog.logWarning("E", "playmusic: failed to init music player for " + f.toString());
        }

        return false;
    }

}
