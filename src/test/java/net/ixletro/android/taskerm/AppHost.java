/*
 * Acts as the Android system around the app under Robolectric: it writes the task data file,
 * builds the launcher activity, and hosts the app's own services by turning each started-service
 * intent into a ServiceController start. pumpUntil is the loop everything runs through. It idles
 * the main looper, delivers at most one pending intent per pass, and checks the caller's condition
 * only when no intent is waiting. runUntilIdle builds on it, treating ExecuteService as busy while
 * its queue is non-empty, a delivered start id has not been taken in, or its work thread is alive.
 */
package net.ixletro.android.taskerm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the system's part for the app under Robolectric: data file, launcher start, service intents. */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every intent to a service after the first reuses the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    {
        // a device's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the user granted the app's manifest permissions at install
        try {
            // Grants every permission the manifest requests, as read back from the package info.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Start ids begin at 1 and rise by one with each delivery.
     */
    private int startId = 1;
    // ExecuteService notes the start id of each intent it has taken in (lastStartId)
    private int lastExecuteStartId = 0;

    /** Places the data file where TaskerData reads it. */
    public void placeData(File data) throws Exception {
        // REPLACE_EXISTING lets a test place new data over a file an earlier call wrote.
        Files.copy(data.toPath(), new File(app.getFilesDir(), "taskerdata.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void placeData(String json) throws Exception {
        Files.write(new File(app.getFilesDir(), "taskerdata.json").toPath(), json.getBytes("UTF-8"));
    }

    /** Runs the actions as task "T" of a data file holding only it, until the queue is empty. */
    public void runTask(String... actions) throws Exception {
        // There is no marker action here, so completion is judged only by the queue staying quiet.
        placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [" + String.join(",", actions) + "]}]}");
        ExecuteService.runTaskByName(app, "T");
        runUntilIdle(20000);
    }

    /** Starts Kid as the home screen's launcher would. */
    public Kid launch(String dataUri) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Kid.class);
        if (dataUri != null) {
            intent.setData(Uri.parse(dataUri));
        }
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(Kid.class, intent).setup().get();
    }

    /** The views of that class on the screen under root, in order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth-first with the parent first, so the list follows the view tree from the top down.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The texts the activity shows, one a text view, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    public ExecuteService executeService() {
        ServiceController<? extends Service> controller = services.get(ExecuteService.class.getName());
        // Null until an intent to ExecuteService has been delivered.
        return controller == null ? null : (ExecuteService) controller.get();
    }

    /** The hosted service of that class, or null when the app has started none. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Delivers the service intents the app started and idles until the task queue stays empty. */
    public void runUntilIdle(long timeoutMs) throws InterruptedException {
        // An array, so that the lambda can update the last time it saw work.
        long[] quietSince = {System.currentTimeMillis()};
        pumpUntil(() -> {
            ExecuteService service = executeService();
            // A lastStartId below lastExecuteStartId means a delivered intent has not been taken
            // in yet. A live work thread means a task may still be running.
            if (service != null && (service.taskQueue.size() > 0 || service.lastStartId < lastExecuteStartId
                    || (service.workThread != null && service.workThread.isAlive()))) {
                quietSince[0] = System.currentTimeMillis();
            }
            // The condition holds only after 500 ms with no sign of work. For example, a queue
            // that empties at 1000 ms returns no earlier than about 1500 ms.
            return System.currentTimeMillis() - quietSince[0] > 500;
        }, timeoutMs);
    }

    /** Delivers the service intents the app started and idles until the condition holds. */
    public void pumpUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling first runs main-thread work posted since the last pass, which may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // A timeout fails the test instead of returning.
        throw new AssertionError("not done after " + timeoutMs + " ms");
    }

    private void deliver(Intent intent) {
        // Intents without a component, or aimed at another package, are dropped.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return; // another app's service: not hosted here
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The first intent for a class builds and creates the service; later intents only
                // start commands on it.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        if (controller.get() instanceof ExecuteService) {
            // Recorded before the increment below, so it equals the id that this start passes.
            lastExecuteStartId = startId;
        }
        controller.withIntent(intent).startCommand(0, startId++);
    }
}
