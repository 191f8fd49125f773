/*
 * Runs as a launcher activity that loads the active data and checks, in order, that needed
 * plugins, required apps and text-to-speech engines are installed. When something is missing it
 * shows a dialog that finishes the activity once it is closed. When all checks pass, it enables
 * and starts the monitor service and runs the project's configured launch task, passing the
 * intent's data URI as %launch_data. Static helpers detect whether the running package differs
 * from the base package prefix, sync preference flags once per process from the project's
 * settings, and copy bundled script assets to external storage.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Kid
  extends Activity
{
  /**
   * Set by syncPreferences and static, so the sync runs at most once per process.
   */
  private static boolean migrated = false;
  
  /**
   * Parallel arrays indexed together: if the data uses event componentCodes[i], package
   * componentPackages[i] must be installed, and componentLabels[i] names it in the dialog. All
   * three arrays must keep the same length and order.
   */
  private static int[] componentCodes = { 446, 428, 427, 444, 445, 447, 426 };
  private static String[] componentPackages = { "com.mobitobi.android.gentlealarm", "org.kaloersoftware.kaloerclock", "com.smartmadsoft.openwatch", "net.artifix.pomodroido", "com.ventel.android.radardroid2", "com.gray101.redditnotify", "com.teslacoilsw.widgetlocker" };
  private static int[] componentLabels = { R.string.en_gentlealarm, R.string.en_kaloer_clock, R.string.en_openwatch, R.string.en_pomodroido, R.string.en_radardroid, R.string.en_redditnotify, R.string.en_widgetlocker };
  
  /**
   * Parallel arrays indexed together in checkRequiredApps: active ID appCodes[i] requires
   * appPackages[i], labelled by appLabels[i], with optional download URL appDownloadUrls[i]. A
   * null URL means the dialog offers no download. All four arrays must keep the same length and
   * order.
   */
  private static int[] appCodes = { 450, 112, 558, 371, 555, 568, 599, 911, 456, 395, 556, 643, 442, 553, 444, 458 };
  /**
   * The first package name is taken from a bundled class's package rather than from a literal.
   */
  private static String[] appPackages = { com.google.a.a.a_2.class.getPackage().getName(), "com.googlecode.android_scripting", "org.damazio.notifier", "com.timsu.astrid", "mobi.beyondpod", "com.dailyroads.v", "com.lakeridge.DueToday", "com.mobitobi.android.gentlealarm", "com.latedroid.juicedefender", "com.latedroid.juicedefender", "com.grazerss", "ocs.android.pro", "com.lslk.sleepbot", "com.zegoggles.smssync", "com.teslacoilsw.flashlight", "com.teslacoilsw.widgetlocker" };
  private static int[] appLabels = { R.string.apndroid_label, R.string.sl4a_label, R.string.an_android_notifier, R.string.an_astrid, R.string.an_beyondpod, R.string.an_dailyroads, R.string.an_duetoday, R.string.an_gentlealarm, R.string.jd_label, R.string.jd_label, R.string.an_newsrob, R.string.an_officetalk, R.string.an_sleepbot, R.string.an_smsbackup, R.string.an_teslaled, R.string.an_widgetlocker };
  private static String[] appDownloadUrls = { "https://play.google.com/store/apps/details?id=com.codecarpet.apndroid.pro", "https://code.google.com/p/android-scripting/downloads/list", null, null, null, null, null, null, null, null, null, null, null, null, null, null };
  
  @Override
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    ContextInit.initContextStatics(this, "Kid.onCreate");
    StartLog.log(this, "Kid");
    TaskerData taskerData = TaskerData.loadActive(this);
    // With no active data there is nothing to run, so the activity closes without a dialog.
    if (taskerData == null) {
      finish();
    } else {
      // Active IDs are recalculated before the checks, because checkRequiredApps and
      // collectTtsEngines query isActiveId.
      taskerData.recalcAllActiveIds();
      KidSettings kidSettings = taskerData.getProject(0).getKidSettings();
      // Each check runs only if the one before it passed. A failing check leaves the activity open
      // behind its dialog, which finishes it on dismiss, so finish() is not called on that path.
      if (checkPlugins(taskerData, kidSettings)) {
        if (checkRequiredApps(taskerData)) {
          if (checkTtsEngines(taskerData)) {
            // The monitor is enabled and the compat flag set only after every check passes; the
            // service is then started if it is not already running.
            MonitorService.setEnabled(this, true);
            Utils.setCompatFlag(this, true);
            ensureMonitorRunning();
            
            // The launch task ID comes from project 0's settings. An ID that is not in the data is
            // logged and nothing runs.
            int taskId = kidSettings.getLaunchTaskId();
            if (taskerData.hasTaskId(taskId))
            {
              Task task = taskerData.getTask(taskId);
              
              Bundle extras = null;
              
              Intent intent = getIntent();
              // Any intent yields a non-null extras bundle, possibly empty; the data URI, when
              // present, reaches the task as %launch_data.
              if (intent != null)
              {
                extras = new Bundle();
                Uri uri = intent.getData();
                if (uri != null) {
                  extras.putString("%launch_data", uri.toString());
                }
              }
              ExecuteService.startTaskWithOptions(this, task, 1, -1, -1, -1, null, null, "launch", extras);
            }
            else
            {
              TaskerLog.logError("Kid", "unknown launch task ID " + taskId);
            }
            finish();
          }
        }
      }
    }
  }
  
  // true when this package is not Tasker's own
  private static Boolean foreignPackage = null;
  
  /**
   * Reports only the cached value: it returns false until isForeignPackage has filled the cache at
   * least once.
   */
  public static boolean getForeignPackage()
  {
    if (foreignPackage == null) {
      return false;
    }
    return foreignPackage.booleanValue() == true;
  }
  
  public static boolean isKidApp(Context context)
  {
    return isForeignPackage(context);
  }

  /**
   * Compares the package name with the net.ixletro.android.tasker prefix once and caches the
   * answer. For example, net.ixletro.android.taskerm also starts with that prefix, so it counts as
   * not foreign.
   */
  public static boolean isForeignPackage(Context context)
  {
    if (foreignPackage == null) {
      foreignPackage = Boolean.valueOf(!context.getPackageName().startsWith("net.ixletro.android.tasker"));
    }
    return foreignPackage.booleanValue();
  }
  
  /**
   * Records first-run times, makes mSi equal the chosen mFn value, mirrors the project's enabled
   * setting into five keys, then unpacks scripts. All of this happens only for a foreign package.
   * The migrated flag is set for any package, so every later call returns at once.
   */
  public static void syncPreferences(Context context)
  {
    if (!migrated) {
      if (isForeignPackage(context))
      {
        SharedPreferences defaultPrefs = Utils.getDefaultPrefs(context);
        // "dscl" marks that the first-run timestamps have been recorded
        boolean firstRun = !defaultPrefs.contains("dscl");
        // The first-run stamps are written just once, because dscl is committed along with them.
        if (firstRun)
        {
          SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
          defaultEditor.putLong(AppConstants.TimePrefs.FIRST_RUN, System.currentTimeMillis());
          defaultEditor.putLong(AppConstants.TimePrefs.LAST_RUN, System.currentTimeMillis());
          defaultEditor.putBoolean("dscl", true);
          defaultEditor.commit();
        }
        SharedPreferences prefs = Utils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        boolean mFnEnabled;
        // On first run mFn is forced off; otherwise its current value is read through Settings.
        if (firstRun)
        {
          mFnEnabled = false;
          editor.putBoolean("mFn", false);
        }
        else
        {
          mFnEnabled = Settings.isMFnEnabled(context, prefs);
        }
        // mSi is written only when it differs from the mFn value chosen above, which leaves the
        // two equal.
        if (Settings.isMSi(prefs) != mFnEnabled) {
          editor.putBoolean("mSi", mFnEnabled);
        }
        TaskerData taskerData = TaskerData.loadActive(context);
        if (taskerData != null)
        {
          boolean enabled = taskerData.getProject(0).getKidSettings().isEnabled();
          // The default is the opposite of enabled, so a missing lEnable key counts as a change
          // and all five flags are written. For example, enabled true with no key gives default
          // false, true != false, so the flags are written.
          if (enabled != prefs.getBoolean("lEnable", !enabled))
          {
            editor.putBoolean("leEnle", enabled);
            editor.putBoolean("dsd", enabled);
            editor.putBoolean("lEnable", enabled);
            editor.putBoolean("tEnable", enabled);
            editor.putBoolean("lpa", enabled);
          }
          editor.commit();
        }
        // Scripts are unpacked on this first sync even when the data failed to load.
        unpackScripts(context);
      }
      migrated = true;
    }
  }
  
  /**
   * Both dismiss and cancel close the activity, so every way out of a missing-component dialog
   * ends it.
   */
  private void finishOnDismiss(Dialog dialog)
  {
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
        Kid.this.finish();
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        Kid.this.finish();
      }
    });
  }
  
  /**
   * Returns false if anything is missing. The app loop stops at the first missing app. The zoom
   * check and component checks run only if nothing failed before them. The checks for events 425
   * and 424 run regardless, so more than one dialog can be shown.
   */
  private boolean checkRequiredApps(TaskerData taskerData)
  {
    PackageManager packageManager = getPackageManager();
    boolean ok = true;
    int i;
    for (i = 0; i < appPackages.length; i++)
    {
      // An app counts as required only when its code is an active ID in the data.
      if (taskerData.isActiveId(appCodes[i]))
      {
        boolean have = AppInfo.isPackageInstalled(packageManager, appPackages[i]);
        TaskerLog.logDebug("Kid", "checkApp: code: " + appCodes[i] + " pkg: " + appPackages[i] + " have: " + have);
        if (!have)
        {
          ok = false;
          showMissingComponent(ResourceUtil.getString(this, appLabels[i], new Object[0]), appDownloadUrls[i]);
          
          break;
        }
      }
    }
    // Passive contexts or event 3071 require the zoom package. The download target is a market URI
    // when a market app is available, otherwise a direct APK address.
    if ((ok) && ((taskerData.hasPassive()) || (taskerData.usesEvent(3071))) && (!AppInfo.isPackageInstalled(packageManager, "net.ixletro.android.zoom")))
    {
      ok = false;
      showMissingComponent(ResourceUtil.getString(this, R.string.cn_zoom, new Object[0]), AppInfo.isMarketAvailable(packageManager) ? "market://details?id=net.ixletro.android.zoom" : "http://zoom.appmaker.example/Zoom.apk");
    }
    if (ok) {
      for (i = 0; i < componentPackages.length; i++) {
        // Components are required by the events the data uses, not by its active IDs.
        if ((taskerData.usesEvent(componentCodes[i])) && (!AppInfo.isPackageInstalled(packageManager, componentPackages[i])))
        {
          ok = false;
          showMissingComponent(ResourceUtil.getString(this, componentLabels[i], new Object[0]), null);
          
          break;
        }
      }
    }
    // Events 425 and 424 both depend on AppConstants.Component.NAME but report different labels.
    if ((taskerData.usesEvent(425)) && (!AppInfo.isPackageInstalled(packageManager, AppConstants.Component.NAME))) {
      ok = false;
      showMissingComponent(ResourceUtil.getString(this, R.string.en_email_received, new Object[0]), null);
    }
    if ((taskerData.usesEvent(424)) && (!AppInfo.isPackageInstalled(packageManager, AppConstants.Component.NAME))) {
      ok = false;
      showMissingComponent(ResourceUtil.getString(this, R.string.en_screebl, new Object[0]), null);
    }
    return ok;
  }
  
  /**
   * With a URL, the dialog offers No plus an OK that opens the URL and finishes. Without one, OK
   * only dismisses. finishOnDismiss closes the activity in both cases.
   */
  private void showMissingComponent(String label, final String downloadUrl)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    boolean canDownload = downloadUrl != null;
    
    // Both message formats take the lower-cased word for application followed by the component
    // label.
    builder.setMessage(canDownload ? ResourceUtil.getFormattedString(this, R.string.dc_kid_missing_component_can_download, new Object[] { ResourceUtil.getString(this, R.string.word_application, new Object[0]).toLowerCase(), label }) : ResourceUtil.getFormattedString(this, R.string.dc_kid_missing_component, new Object[] { ResourceUtil.getString(this, R.string.word_application, new Object[0]).toLowerCase(), label }));
    
    if (canDownload) {
      builder.setNegativeButton(R.string.button_label_no, null);
    }
    builder.setPositiveButton(R.string.button_label_ok, canDownload ? new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        Utils.startActivitySafely(Kid.this, new Intent("android.intent.action.VIEW", Uri.parse(downloadUrl)));
        
        Kid.this.finish();
      }
    } : null);
    AlertDialog dialog = builder.create();
    finishOnDismiss(dialog);
    dialog.show();
  }
  
  /**
   * Collects engine names from every Say and Say To File action in task set 0. It scans only when
   * one of those action codes is an active ID. Key and value are both the engine name, so
   * duplicates collapse to one entry.
   */
  private HashMap<String, String> collectTtsEngines(TaskerData taskerData)
  {
    HashMap engines = new HashMap();
    if ((taskerData.isActiveId(ActionSpecs.SAY)) || (taskerData.isActiveId(ActionSpecs.SAY_TO_FILE))) {
      Iterator taskIterator = taskerData.getTaskSet(0).iterator();
      while (taskIterator.hasNext())
      {
        Task task = (Task)taskIterator.next();
        Iterator actionIterator = task.getActions().iterator();
        while (actionIterator.hasNext())
        {
          Action action = (Action)actionIterator.next();
          int code = action.getEventCode();
          if ((code == ActionSpecs.SAY) || (code == ActionSpecs.SAY_TO_FILE))
          {
            // Argument 1 holds the engine spec, so "pkg.engine:voice" becomes "pkg.engine".
            // "default" and reserved variable names are then skipped.
            String engine = action.getStringArg(1).getValue();
            
            // strip the voice part after ':'
            int colon = engine.indexOf(':');
            if (colon != -1) {
              engine = engine.substring(0, colon);
            }
            if ((!engine.equals("default")) && (!VariableUtil.isReservedName(engine)))
            {
              engines.put(engine, engine);
            }
          }
        }
      }
    }
    return engines;
  }
  
  /**
   * Only plugins for which kidSettings.isPluginEnabled returns false are checked. Map keys are
   * package names and values are the text shown in the dialog.
   */
  private boolean checkPlugins(TaskerData taskerData, KidSettings kidSettings)
  {
    HashMap plugins = taskerData.getPluginPackages(getPackageManager(), false);
    
    HashMap required = new HashMap();
    
    Iterator iterator = plugins.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      if (!kidSettings.isPluginEnabled((String)entry.getKey())) {
        required.put(entry.getKey(), entry.getValue());
      }
    }
    return checkPackageMap(required, ResourceUtil.getString(this, R.string.cn_plugin, new Object[0]).toLowerCase());
  }
  
  private boolean checkTtsEngines(final TaskerData taskerData)
  {
    return checkPackageMap(collectTtsEngines(taskerData), ResourceUtil.getString(this, R.string.ttsengineselect_title, new Object[0]).toLowerCase());
  }
  
  /**
   * Stops at the first package that is not installed, shows one dialog naming the kind and the
   * entry's value, and returns false. An empty map returns true.
   */
  private boolean checkPackageMap(HashMap<String, String> packages, String kind)
  {
    boolean ok = true;
    PackageManager packageManager = getPackageManager();
    Iterator iterator = packages.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      final String packageName = (String)entry.getKey();
      if (!AppInfo.isPackageInstalled(packageManager, packageName))
      {
        ok = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Without a market app, the message omits the download offer and OK only finishes the
        // activity.
        final boolean canDownload = AppInfo.isMarketAvailable(packageManager);
        builder.setMessage(ResourceUtil.getFormattedString(this, canDownload ? R.string.dc_kid_missing_component_can_download : R.string.dc_kid_missing_component, new Object[] { kind, entry.getValue() }));
        
        builder.setNegativeButton(R.string.button_label_no, null).setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            if (canDownload)
            {
              Intent intent = new Intent();
              intent.setData(Uri.parse("market://details?id=" + packageName));
              Kid.this.startActivity(intent);
            }
            Kid.this.finish();
          }
        });
        AlertDialog dialog = builder.create();
        finishOnDismiss(dialog);
        dialog.show();
        break;
      }
    }
    return ok;
  }
  
  /**
   * Copies each asset under kid/sl4a into sl4a/scripts in external storage, skipping targets whose
   * size already matches. Returns true only if every needed copy succeeded. Returns false when
   * storage, assets or the listing are missing, or when an IOException occurs.
   */
  public static boolean unpackScripts(Context context)
  {
    boolean unpacked = false;
    File storageDir = Utils.getExternalFilesDir();
    if (storageDir == null) {
      TaskerLog.logDebug("Kid", "not unpacking scripts, no external storage");
    } else {
      AssetManager assets = context.getAssets();
      if (assets == null) {
        TaskerLog.logDebug("Kid", "init: no assets");
      } else {
        try
        {
          String[] names = assets.list("kid/sl4a");
          if (!Utils.isEmptyArray(names))
          {
            File scriptsDir = new File(storageDir, "sl4a/scripts");
            if (Utils.ensureDir(scriptsDir))
            {
              // asset names carry an extra extension that is stripped on unpack
              int suffixLength = ".mp3".length();
              int count = names.length;
              boolean allDone = true;
              for (int j = 0; j < count; j++)
              {
                String name = names[j];
                
                String assetPath = "kid/sl4a" + File.separator + name;
                // The last four characters are dropped whatever they are, so asset "x.py.mp3"
                // unpacks as "x.py".
                File target = new File(scriptsDir, name.substring(0, name.length() - suffixLength));
                
                // -66 is a length no file can have, so a missing target always differs from the
                // asset length and is copied.
                long targetLength = target.exists() ? target.length() : -66L;
                TaskerLog.logDebug("Kid", assetPath + " -> " + target);
                
                // openFd gives the stored length without reading the asset, but works only for
                // uncompressed assets. An IOException here ends the whole unpack.
                AssetFileDescriptor descriptor = assets.openFd(assetPath);
                long assetLength = descriptor.getLength();
                descriptor.close();
                if (targetLength != assetLength) {
                  InputStream in = null;
                  try
                  {
                    in = assets.open(assetPath);
                    if (!Utils.copyStream(in, new FileOutputStream(target))) {
                      allDone = false;
                    }
                  }
                  catch (FileNotFoundException e)
                  {
                    // A missing asset marks the run incomplete, but the loop goes on to the next
                    // name.
                    Utils.closeQuietly(in);
                    allDone = false;
                    TaskerLog.logWarning("Kid", "unpackScripts: " + e.getMessage());
                  }
                }
              }
              unpacked = allDone;
            }
          }
        }
        catch (IOException e)
        {
          TaskerLog.logException("Kid", "unpackScripts: ", e);
        }
      }
    }
    return unpacked;
  }
  
  /**
   * Starts the monitor only when it is enabled but not running, by dispatching an intent with
   * event type 9995.
   */
  private void ensureMonitorRunning()
  {
    boolean enabled = MonitorService.isEnabled(this);
    boolean running = Utils.isServiceRunning(this, MonitorService.class.getName());
    TaskerLog.logDebug("Kid", "enabled: " + enabled + " running: " + running);
    if ((enabled) && (!running))
    {
      Intent intent = new Intent(this, MonitorService.class);
      intent.putExtra("eventType", 9995);
      MonitorService.dispatchIntent(this, intent);
    }
  }
  
  /**
   * Turns path separators into dots before calling Utils.toPackageName, so on Android "a/b/c"
   * becomes "a.b.c" first.
   */
  public static String fileToPackageName(String path)
  {
    return Utils.toPackageName(path.replace(File.separatorChar, '.'));
  }
  
  public static String pathToPackageName(String path)
  {
    return Utils.toPackageName(path.replace(File.separatorChar, '.'));
  }
  
  /**
   * True only when the material check holds and this app's own version code passes
   * isLollipopOrLaterSdk.
   */
  public static boolean isCompatible(Context context)
  {
    int versionCode = AppInfo.getVersionCode(context);
    return (UiTheme.isSdkMaterial()) && (UiTheme.isLollipopOrLaterSdk(versionCode));
  }
}
