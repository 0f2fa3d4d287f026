package com.zensavik.vds_phone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vdsstub.VdsServer;

/**
 * Plays the part of Android that Robolectric leaves out: a connected network, started services
 * delivered to the app's real services (one instance each, kept until stopped), activity intents
 * delivered to the running activity or started, activity results handed back, and the main looper
 * run until the app is idle or a condition holds.
 */
public class Host {
    public static final String ACCOUNT_TYPE = "com.zensavik.infiniteplay";
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per component; insertion order means end() destroys services in the order they
     * were first started.
     */
    public final Map<ComponentName, Service> services = new LinkedHashMap<>();
    /**
     * Stack order: the last element is the top activity.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Start ids count up across all services of this Host, starting at 1.
     */
    private int startId;

    private static Host sLast;

    public Host() {
        // An earlier test's app ends with its device.
        if (sLast != null) sLast.end();
        sLast = this;
        // The app sees a connected Ethernet network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // The device's own ringtones.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION})
            RingtoneManager.setActualDefaultRingtoneUri(app, type, Uri.parse("content://media/internal/audio/media/" + type));
        // Stopped by each test's @After.
        VdsServer.start();
        // The app's contacts queries go to the stub provider under the real Contacts authority.
        Robolectric.setupContentProvider(contactsstub.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** The app's process ends: its services go, and with them their timers and engines (the SIP singleton). */
    public void end() {
        // A throwing service does not keep the ones after it from being destroyed.
        for (Service s : services.values()) {
            try {
                s.onDestroy();
            } catch (RuntimeException e) {
                // a service of a torn-down application
            }
        }
        // Cleared so that a later end() does not destroy the same services again.
        services.clear();
    }

    /** Gives the device the app's account, as the account wizard leaves it. */
    public Host withAccount(String objectId) {
        AccountManager am = AccountManager.get(app);
        Account account = new Account(objectId, ACCOUNT_TYPE);
        // The account's password is its object id.
        am.addAccountExplicitly(account, objectId, null);
        am.setUserData(account, "server", VdsServer.name());
        return this;
    }

    /** Starts MainActivity as the system launcher does. */
    public MainActivity launch() {
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from the application
        // context rather than from an activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(launcher);
        pump();
        return current(MainActivity.class);
    }

    /** The top running activity, if it is of the given class. */
    public <T extends Activity> T current(Class<T> cls) {
        // Only the topmost live activity is checked: when it is of another class, the result is
        // null even if one below matches.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return cls.isInstance(a) ? cls.cast(a) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Null when the service was never started or has already been destroyed.
        return (T) services.get(new ComponentName(app, cls));
    }

    /** Delivers what the app started or stopped and runs the main looper until nothing is left. */
    public void pump() {
        // At most 50 rounds, so an app that keeps starting things cannot hang the test; after that
        // it returns without notice.
        for (int round = 0; round < 50; round++) {
            // Work posted to the main looper runs first, so the starts and stops it issues are
            // delivered in this same round.
            shadowOf(Looper.getMainLooper()).idle();
            boolean did = deliverServices();
            // |= rather than ||, so every step runs in every round.
            did |= deliverActivities();
            did |= finishActivities();
            did |= surfaces();
            if (!did) return;
        }
    }

    /** Pumps until the condition holds; false when it did not within the time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time with sleeps, so the server's and the SIP engine's own threads get real
        // time to answer. The condition is checked at least once, even for a zero time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    private ComponentName resolve(Intent intent, boolean service) {
        // An explicit component is used as it is; an implicit intent is resolved only within the
        // app's package, and null means nothing there matches.
        if (intent.getComponent() != null) return intent.getComponent();
        Intent probe = new Intent(intent).setPackage(app.getPackageName());
        ResolveInfo ri = service ? app.getPackageManager().resolveService(probe, 0)
                : app.getPackageManager().resolveActivity(probe, 0);
        if (ri == null) return null;
        String name = service ? ri.serviceInfo.name : ri.activityInfo.name;
        return new ComponentName(app.getPackageName(), name);
    }

    private boolean deliverServices() {
        boolean did = false;
        Intent intent;
        // Stops are delivered before this round's starts, so a stop and a start queued together
        // leave a fresh instance running.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName cn = resolve(intent, true);
            Service s = cn == null ? null : services.remove(cn);
            if (s != null) s.onDestroy();
            // A stop counts as work even when the service was not running.
            did = true;
        }
        List<Intent> started = new ArrayList<>();
        // Oldest first (Robolectric hands started services in order, unlike started activities).
        while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent);
        for (Intent i : started) {
            ComponentName cn = resolve(i, true);
            // Starts that resolve to nothing in the app are dropped.
            if (cn == null) continue;
            Service s = services.get(cn);
            if (s == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                    // Built with the first start intent; create() runs onCreate.
                    s = Robolectric.buildService(cls, i).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(cn, s);
                // Registered only when the service is created: every later bindService to this
                // component gets the binder from the first start intent's onBind.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, s.onBind(i));
            }
            // Every start, the first included, reaches onStartCommand with flags 0.
            s.onStartCommand(i, 0, ++startId);
            did = true;
        }
        // Iterates over a copy because entries are removed along the way; services that called
        // stopSelf are destroyed here.
        for (Map.Entry<ComponentName, Service> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().onDestroy();
                did = true;
            }
        }
        return did;
    }

    private boolean deliverActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(next);
        shadowOf(app).clearNextStartedActivities();
        // Reversed so that activities start oldest first.
        Collections.reverse(started);
        // What this round delivers was started by the activity on top when it began.
        Activity starter = current(Activity.class);
        for (ShadowActivity.IntentForResult r : started) {
            // The VPN consent dialog is answered rather than started.
            if (answerVpnConsent(r)) continue;
            ComponentName cn = resolve(r.intent, false);
            // Activities of other packages are never started.
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) continue;
            Activity top = current(Activity.class);
            // MainActivity on top always takes the new intent itself; another activity does so
            // only when the intent has FLAG_ACTIVITY_SINGLE_TOP.
            boolean singleTop = top != null && top.getClass().getName().equals(cn.getClassName())
                    && (MainActivity.class.getName().equals(cn.getClassName())
                        || (r.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
            if (singleTop) {
                // As Android does, a resumed activity is paused for the new intent and resumed after it.
                boolean resumed = top.isResumed();
                if (resumed) activityController(top).pause();
                activityController(top).newIntent(new Intent(r.intent).setComponent(cn));
                if (resumed) activityController(top).resume();
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
                // The activity below is paused before the new one is set up, so two activities are
                // never resumed at once.
                if (top != null && top.isResumed()) activityController(top).pause();
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(r.intent).setComponent(cn)).setup();
                activities.add(c);
                // The caller is the activity that was on top when the round began, not the current
                // top, which an earlier start in this round may have replaced.
                callers.put(c.get(), new Caller(starter, r.intent, r.requestCode));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // True whenever a start was taken, even one that was skipped.
        return !started.isEmpty();
    }

    private static class Caller {
        final Activity activity; final Intent intent; final int requestCode;
        Caller(Activity a, Intent i, int rc) { activity = a; intent = i; requestCode = rc; }
    }
    /**
     * Keyed by instance identity, not by equals.
     */
    private final Map<Activity, Caller> callers = new java.util.IdentityHashMap<>();

    private ActivityController<? extends Activity> activityController(Activity a) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == a) return c;
        // Only activities built by this Host have a controller.
        throw new IllegalStateException("not hosted: " + a);
    }

    /** Destroys finished activities, hands their results back and resumes the one below. */
    private boolean finishActivities() {
        boolean did = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            // Only activities that are finishing and not yet destroyed are handled, so each is
            // torn down once.
            if (!a.isFinishing() || a.isDestroyed()) continue;
            Caller caller = callers.remove(a);
            // Pause comes before stop and destroy, as in the activity lifecycle.
            if (a.isResumed()) c.pause();
            c.stop().destroy();
            activities.remove(c);
            if (caller != null && caller.activity != null && !caller.activity.isDestroyed()) {
                // A negative request code is a plain startActivity, which gets no result back.
                if (caller.requestCode >= 0) {
                    ShadowActivity sa = shadowOf(a);
                    // The result reaches the caller after the finished activity has been
                    // destroyed.
                    shadowOf(caller.activity).receiveResult(caller.intent, sa.getResultCode(), sa.getResultIntent());
                }
            }
            Activity top = current(Activity.class);
            // The new top resumes only after the finished activity is gone.
            if (top != null && !top.isResumed()) activityController(top).resume();
            did = true;
        }
        return did;
    }

    /** Registers a camera's live stream at uri, as a device that can play it has it: MediaPlayer prepares it at once. */
    public void registerStream(String uri) {
        // The longest possible duration and no preparation delay: the stream is ready at once and
        // never completes.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(uri),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    /**
     * SurfaceViews whose surface is currently created; it is destroyed when they stop being shown.
     */
    private final List<android.view.SurfaceView> surfaces = new ArrayList<>();

    /** Creates the surfaces of the top activity's shown SurfaceViews and destroys the others', as the window system does. */
    private boolean surfaces() {
        List<android.view.SurfaceView> shown = new ArrayList<>();
        Activity top = current(Activity.class);
        if (top != null) shownSurfaces(top.getWindow().getDecorView(), shown);
        boolean did = false;
        // Surfaces that are no longer shown are destroyed before new ones are created.
        for (android.view.SurfaceView sv : new ArrayList<>(surfaces)) {
            if (shown.contains(sv)) continue;
            surfaces.remove(sv);
            // A copy, so that a callback may remove itself while the others are still being
            // called.
            for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks()))
                cb.surfaceDestroyed(sv.getHolder());
            did = true;
        }
        for (android.view.SurfaceView sv : shown) {
            if (surfaces.contains(sv)) continue;
            surfaces.add(sv);
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
            // After creation, surfaceChanged reports the view's current size.
            holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, sv.getWidth(), sv.getHeight());
            did = true;
        }
        return did;
    }

    private static void shownSurfaces(android.view.View v, List<android.view.SurfaceView> out) {
        // isShown needs the view and all its ancestors to be visible.
        if (v instanceof android.view.SurfaceView && v.isShown()) out.add((android.view.SurfaceView) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) shownSurfaces(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** What the user answers in the system's VPN consent dialog (VpnService.prepare's intent); null leaves it unanswered. */
    public Boolean vpnConsent;

    private boolean answerVpnConsent(ShadowActivity.IntentForResult r) {
        Intent dialog = android.net.VpnService.prepare(app);
        Activity caller = current(Activity.class);
        // When consent is unset, not needed, not this dialog's intent, or there is no activity to
        // answer, the intent is delivered like any other start.
        if (vpnConsent == null || dialog == null || !dialog.filterEquals(r.intent) || caller == null) return false;
        // With consent given, later prepare calls return null, so establish() opens an interface.
        if (vpnConsent) org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        // The answer goes to the activity that is on top now.
        shadowOf(caller).receiveResult(r.intent, vpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /** The device's VPN: VpnService.Builder.establish() opens a tunnel interface (a temporary file stands in), with consent. */
    @org.robolectric.annotation.Implements(android.net.VpnService.Builder.class)
    public static class VpnTunnel {
        @org.robolectric.annotation.Implementation
        protected android.os.ParcelFileDescriptor establish() throws java.io.IOException {
            if (android.net.VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null; // no consent: no interface
            java.io.File tun = java.io.File.createTempFile("tun", null);
            // The file is removed when the JVM exits.
            tun.deleteOnExit();
            // Keeps the file open under a descriptor; detachFd only answers while that descriptor
            // is valid.
            java.io.RandomAccessFile file = new java.io.RandomAccessFile(tun, "rw");
            return new android.os.ParcelFileDescriptor(android.os.ParcelFileDescriptor.open(tun, android.os.ParcelFileDescriptor.MODE_READ_WRITE)) {
                // The descriptor handed over: the open file's number, found in /proc/self/fd.
                @Override
                public int detachFd() {
                    // listFiles gives null where /proc does not exist; the result is then -1.
                    java.io.File[] fds = new java.io.File("/proc/self/fd").listFiles();
                    for (java.io.File fd : fds == null ? new java.io.File[0] : fds) try {
                        // Entries that cannot be compared, such as ones that vanish while being
                        // read, are skipped.
                        if (file.getFD().valid() && java.nio.file.Files.isSameFile(fd.toPath(), tun.toPath()))
                            return Integer.parseInt(fd.getName());
                    } catch (java.io.IOException ignore) {
                    }
                    return -1;
                }
            };
        }

        @org.robolectric.annotation.RealObject
        private android.net.VpnService.Builder real;

        // Android's numeric-address parser is not the JVM's: the String forms go through the JVM's.
        @org.robolectric.annotation.Implementation
        protected android.net.VpnService.Builder addAddress(String address, int prefixLength) throws java.net.UnknownHostException {
            return real.addAddress(java.net.InetAddress.getByName(address), prefixLength);
        }

        @org.robolectric.annotation.Implementation
        protected android.net.VpnService.Builder addRoute(String address, int prefixLength) throws java.net.UnknownHostException {
            return real.addRoute(java.net.InetAddress.getByName(address), prefixLength);
        }

        // The builder checks allowed applications against the device's package manager.
        @org.robolectric.annotation.Implementation
        protected void verifyApp(String packageName) throws android.content.pm.PackageManager.NameNotFoundException {
            // Throws NameNotFoundException for a package that is not installed on the test device.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }
    }

    /** The sounds the device can play: the app's ring-back tone and the device's default ringtones. */
    public Host withSounds() {
        // A 2000 ms sound with no preparation delay; one info serves the ring-back tone and both
        // default ringtones.
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.ringback), info);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION})
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                    RingtoneManager.getActualDefaultRingtoneUri(app, type)), info);
        return this;
    }
}
