package eldeno.noorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.NotifyService;

/**
 * Plays the device for the program under Robolectric, as Android would: it starts the launcher
 * activity, creates the services the program starts and destroys those it stops, keeps a stack of
 * the activities the program opens (delivering their results to the ones that asked), lets the
 * main looper's clock run with real time while the program's threads talk to the dispatch
 * stand-in, and keeps intents no activity of the program handles (browser, dialer…) in
 * {@link #external}. System.exit from the program ends its run: {@link #exitStatus}.
 */
public final class AppHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public DispatchServer server;
    public final List<Intent> external = new ArrayList<>();
    public Integer exitStatus;

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean paused;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Thrown in place of System.exit on the thread that runs the program. */
    public static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private static volatile Thread trappedThread;

    public AppHost() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // NotifyService.onBind hands out no binder: the connection is never made.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, NotifyService.class));
        // osmdroid sees no network, so no map tile is fetched.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The device's defaults: mock locations off, the storage card in.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Its media player plays whatever sound file it is given (here: a second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The card-reader app, played by its stand-in (stubs/java), is installed beside the program.
        ComponentName reader = new ComponentName("ru.drarelor.standin", "ru.drarelor.standin.CardReaderStandIn");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(reader);
        IntentFilter readerActions = new IntentFilter();
        for (String action : new String[] {"ru.drarelor.GET_PARAMETERS", "ru.drarelor.PAYMENT", "ru.drarelor.GET_VERSION"}) {
            readerActions.addAction(action);
        }
        readerActions.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(reader, readerActions);
        // A thread of an earlier run may have made a broadcast manager for its gone application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        trappedThread = Thread.currentThread();
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
    }

    private static final class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            if (Thread.currentThread() == trappedThread) {
                throw new ExitTrapped(status);
            }
        }
    }

    /** Starts the dispatch stand-in in-process on free loopback ports, with the sample replies. */
    public DispatchServer startServer(String login, String password) throws IOException {
        server = new DispatchServer(0, 0, login, password, Paths.get("stubs/server/replies.txt"), Paths.get("stubs/server/www"));
        server.start();
        return server;
    }

    /**
     * The stand-in answers INFO with its sample INFO and QUEU lines (stubs/server/replies.txt),
     * these keys first: the client reads a key's first occurrence.
     */
    public void infoWith(String keys) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/replies.txt"))) {
            if (line.startsWith("INFO> ")) lines.add(line.substring("INFO> ".length()));
        }
        lines.set(0, "INFO " + keys + lines.get(0).substring("INFO".length()));
        server.reply("INFO", lines.toArray(new String[0]));
    }

    /**
     * Stores a dispatch account in the program's settings, in the keys LocalSettings.loadSettings
     * reads, as the account editor would have saved it.
     */
    public void seedAccount(String name, String login, String password, String address, int port) {
        SharedPreferences prefs = app.getSharedPreferences(LocalSettings.ELDENO_PREFS, Context.MODE_PRIVATE);
        int i = prefs.getInt("AccountsCount", 0);
        prefs.edit().putInt("AccountsCount", i + 1)
                .putInt("AccInnerKey" + i, i)
                .putBoolean("isEnabled" + i, true)
                .putString("AccountName" + i, name)
                .putBoolean("isLocal" + i, false)
                .putString("Login" + i, login)
                .putString("Password" + i, password)
                .putString("JServerAddressMain" + i, address)
                .putInt("ServerPort" + i, port)
                .commit();
    }

    /** The launcher activity, as the package manager names it, started as Android starts it. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        return start(main, -1);
    }

    /** Starts an activity of the program on top of the stack. */
    public Activity start(Intent intent, int requestCode) {
        Entry top = stack.peek();
        if (top != null && !top.paused) {
            trap(() -> top.controller.pause().windowFocusChanged(false));
            top.paused = true;
        }
        Class<? extends Activity> cls = activityClass(intent);
        // A copy: the controller names the class on its intent, and the caller's result is looked up by the intent it sent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, new Intent(intent));
        stack.push(new Entry(controller, intent, requestCode));
        trap(() -> controller.setup().windowFocusChanged(true));
        pump();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) name = info.activityInfo.name;
        }
        if (name == null) return null;
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Activity top() {
        Entry top = stack.peek();
        return top == null ? null : top.controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (Entry e : stack) {
            if (cls.isInstance(e.controller.get())) return (T) e.controller.get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** One round of the device's work: the main looper, then services and activities. */
    public void pump() {
        for (int round = 0; round < 20; round++) {
            trap(() -> shadowOf(Looper.getMainLooper()).idle());
            boolean changed = startServices() | startActivities() | finishActivities();
            if (!changed) return;
        }
    }

    private boolean startServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null) continue;
            ServiceController<? extends Service> c = services.get(name);
            boolean isNew = c == null;
            if (isNew) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    c = Robolectric.buildService(cls, intent);
                    services.put(name, c);
                } catch (ClassNotFoundException e) {
                    continue;
                }
            }
            // As on Android, a new service's onCreate and its first onStartCommand come one
            // right after the other, with no other work of the main thread in between.
            final Service service = c.get();
            final Intent startIntent = intent;
            trap(() -> shadowOf(Looper.getMainLooper()).runPaused(() -> {
                if (isNew) service.onCreate();
                service.onStartCommand(startIntent, 0, ++startId);
            }));
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed = true;
            ServiceController<? extends Service> c = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (c != null) trap(c::destroy);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                it.remove();
                trap(c::destroy);
                changed = true;
            }
        }
        return changed;
    }

    private boolean startActivities() {
        boolean changed = false;
        while (true) {
            Intent intent;
            int requestCode = -1;
            if (top() != null) {
                ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
                if (next == null) return changed;
                intent = next.intent;
                requestCode = next.requestCode;
            } else {
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) return changed;
            }
            changed = true;
            if (activityClass(intent) == null) {
                external.add(intent);
            } else {
                start(intent, requestCode);
            }
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (!e.controller.get().isFinishing()) continue;
            changed = true;
            it.remove();
            Entry caller = stack.peek();
            if (e.requestCode >= 0 && caller != null) {
                ShadowActivity done = shadowOf(e.controller.get());
                trap(() -> shadowOf(caller.controller.get()).receiveResult(e.intent, done.getResultCode(), done.getResultIntent()));
            }
            trap(() -> {
                if (!e.paused) e.controller.pause();
                e.controller.stop().destroy();
            });
        }
        Entry top = stack.peek();
        if (changed && top != null && top.paused) {
            top.paused = false;
            trap(() -> top.controller.resume().windowFocusChanged(true));
        }
        return changed;
    }

    /** Lets the program run for this long, its clock going with real time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * The next line the dispatch stand-in received with this prefix, waited for while the program
     * runs (its looper too); null when none came in time.
     */
    public String awaitWire(String prefix, long timeoutMillis) {
        String[] line = new String[1];
        runUntil(() -> (line[0] = server.awaitLine(prefix, 0)) != null, timeoutMillis);
        return line[0];
    }

    /** Lets the program run until the condition holds or the time is up; says whether it held. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end || exitStatus != null) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            advanceClock();
        }
    }

    private long clockAt = System.nanoTime();

    /** The device's clock (SystemClock, the looper's) catches up with the real time passed. */
    private void advanceClock() {
        long now = System.nanoTime();
        long passed = now - clockAt;
        clockAt = now;
        trap(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(passed)));
    }

    private void trap(Runnable work) {
        try {
            work.run();
        } catch (ExitTrapped e) {
            exitStatus = e.status;
        } catch (RuntimeException e) {
            if (causedByExit(e)) return;
            throw e;
        }
    }

    private boolean causedByExit(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ExitTrapped) {
                exitStatus = ((ExitTrapped) t).status;
                return true;
            }
        }
        return false;
    }

    /** Draws the top activity's window into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ends the program's run: its threads, timer and the stand-in stop, its static state resets. */
    @Override
    public void close() {
        AccountsManager.stopTimer();
        AccountsManager.stopTCPThreads();
        AccountsManager.driverAccountList.clear();
        AccountsManager.isGPSFakeDetected = false;
        AccountsManager.isDriverClientDisabledAppChecked = false;
        LocalSettings.isLoadSettings = false;
        LocalSettings.CurrentAccountZakaz = -1;
        LocalSettings.currentOnTopActivity = null;
        MainActivity.thisActivity = null;
        NotifyService.thisActivity = null;
        trappedThread = null;
        if (server != null) server.stop();
        // The process is gone: so are its broadcast receivers, which the next run must not meet.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
