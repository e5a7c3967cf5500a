package com.symbol.mxmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.symbol.mxmf.csp.CspStandIn;
import com.symbol.mxmf.csp.StandInDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the framework under Robolectric: a fresh process, the stand-in CSP
 * apps bindable at their component names and any other component not installed, broadcasts
 * delivered to the receiver, the service it starts created, background tasks waited for, and
 * binder calls made from a binder thread as a named calling app.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final StandInDevice device = new StandInDevice();
    MxFrameworkService service;
    /** services of other apps that were started, in order */
    final List<Intent> otherServicesStarted = new ArrayList<Intent>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private final Map<String, Integer> uids = new HashMap<String, Integer>();
    private int startId = 0;

    AndroidHost() throws Exception {
        newProcess();
        for (Map.Entry<ComponentName, CspStandIn> csp : device.byComponent.entrySet())
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(csp.getKey()), csp.getKey(), csp.getValue());
        // a component that no stand-in app serves is not installed: binding it fails, as on a device
        ComponentName notInstalled = new ComponentName("not.installed", "NotInstalled");
        shadowOf(app).setComponentNameAndServiceForBindService(notInstalled, null);
        shadowOf(app).declareComponentUnbindable(notInstalled);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
    }

    /** The framework's static state as a new process has it (Robolectric keeps statics between tests). */
    private static void newProcess() throws Exception {
        if (MxFrameworkService.countDownTimer != null)
            MxFrameworkService.countDownTimer.cancel();
        MxFrameworkService.countDownTimer = null;
        MxFrameworkService.bootComplete = false;
        MxFrameworkService.bInitDone = false;
        MxFrameworkService.isReadyForApplication = false;
        MxFrameworkService.sAllBuiltInCspsList = null;
        DebugFlags.debug = false;
        DebugFlags.info = true;
        DebugFlags.error = true;
        for (String name : new String[] {"tlcToServiceMap", "tlcToXmlMap", "tlcToEncryptParmsMap"})
            ((Map<?, ?>) helperField(name).get(null)).clear();
        helperField("allowedAppsDuringInit").set(null, null);
        helperField("allParmEncryptionInfo").set(null, null);
    }

    private static Field helperField(String name) throws Exception {
        Field field = MxFrameworkHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Delivers a broadcast to the receiver and starts the services it asks for. */
    void broadcast(Intent intent) {
        new StartFrameworkService().onReceive(app, intent);
        startRequestedServices();
        awaitTasks();
    }

    void boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private void startFramework(Intent intent) {
        if (service == null)
            service = Robolectric.buildService(MxFrameworkService.class, intent).create().get();
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Waits for the background tasks while the main looper runs. */
    void awaitTasks() {
        do {
            idle();
        } while (pendingTasks.get() > 0);
        idle();
        startRequestedServices();
    }

    /** Starts the framework when it is asked for; other apps' services are recorded. */
    private void startRequestedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(MxFrameworkService.class.getName()))
                startFramework(started);
            else
                otherServicesStarted.add(started);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets device time pass: the timers due run. */
    void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    MxFrameworkBinder binder() {
        return (MxFrameworkBinder) service.onBind(new Intent());
    }

    /** Runs a binder call on a binder thread as the app with the given package name. */
    <T> T callAs(String callerPackage, Callable<T> call) throws Exception {
        ShadowBinder.setCallingUid(uidOf(callerPackage));
        Object[] result = new Object[2];
        Thread binderThread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        binderThread.start();
        while (binderThread.isAlive())
            idle();
        awaitTasks();
        if (result[1] != null)
            throw (Exception) result[1];
        @SuppressWarnings("unchecked")
        T answer = (T) result[0];
        return answer;
    }

    String request(String callerPackage, String xml, Map<String, String> extras) throws Exception {
        return callAs(callerPackage, () -> binder().processXml(xml, extras));
    }

    String value(String callerPackage, String key) throws Exception {
        return callAs(callerPackage, () -> binder().getValue(key));
    }

    private int uidOf(String pkg) {
        if (pkg.equals(app.getPackageName()))
            return Process.myUid();
        return uids.computeIfAbsent(pkg, p -> {
            int uid = 10100 + uids.size();
            shadowOf(app.getPackageManager()).setNameForUid(uid, p);
            return uid;
        });
    }

    List<Intent> broadcastsSent() {
        return shadowOf(app).getBroadcastIntents();
    }
}
