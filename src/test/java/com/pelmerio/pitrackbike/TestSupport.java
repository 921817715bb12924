/*
 * Provides what the app-level tests share: one local backend for the whole JVM, a main looper
 * driven alongside the wall clock, a registered and logged-in account, MainActivity with a
 * BluetoothLeService bound, and simulated trackers. All of this state sits in static fields, so
 * tests in one JVM see the same backend and counters. Steps answered through listeners are awaited
 * with waitFor, which keeps pumping so that callbacks and tracker advertisements get delivered.
 * addedTracker chains the steps in the order they need: account, then device registration and
 * storage, then startMain, then the service lookup. tearDown stops what startMain left running.
 */
package com.pelmerio.pitrackbike;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.tracker.SimulatedTracker;

/** Shared steps of the tests: backend, looper pump, logged-in account, main screen, tracker. */
public final class TestSupport {

    /**
     * The server is created on the first backend() call and kept for the rest of the JVM; nothing
     * here stops it.
     */
    private static BackendServer backend;
    /**
     * These counters keep emails and tracker addresses distinct across tests, because the backend
     * keeps what earlier tests registered.
     */
    private static int accounts, trackers;
    /** The main activity of startMain; null after tearDown. */
    public static ActivityController<MainActivity> main;
    public static SimulatedTracker tracker;
    private static BluetoothLeService service;
    /**
     * Holds the wall-clock millis of the last advertisement, so pump advertises at most every 500
     * ms, even across calls.
     */
    private static long advertised;

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                File csv = new File("stubs/backend/positions.csv");
                // A missing CSV file starts the server with no positions instead of failing.
                backend = BackendServer.start(0, csv.exists() ? csv : null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // The property is set on every call, not only on creation, so the app points at this
        // server even if the property changed since.
        System.setProperty("pitrack.backend.url", backend.getUrl());
        return backend;
    }

    /** Runs the main looper in step with real time (the app's Timers are wall-clock); the tracker advertises twice a second. */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // This is a do-while, so even pump(0) makes one round.
        do {
            // idleFor moves the looper clock 10 ms and runs what fell due, and the sleep below
            // lets about the same real time pass. This keeps wall-clock Timers and looper tasks
            // roughly in step; pump(50) makes about five rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (tracker != null && System.currentTimeMillis() - advertised > 500) {
                advertised = System.currentTimeMillis();
                tracker.advertise();
                // Runs at once whatever the advertisement posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever fell due at the end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested before each pump, so one that is already true returns without
        // pumping. The deadline is checked only between pumps, so a call can overrun it by one
        // pump(20).
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump(20);
        }
        return true;
    }

    /** Registers a fresh email at the backend, logs in as LoginFragment does and saves the account. */
    public static Account loggedIn() {
        backend();
        // The counter plus nanoTime gives an email not yet registered, since the shared backend
        // keeps earlier tests' accounts.
        final String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        // The server receives the SHA-1 hex digest, and the same digest is stored in the Account.
        final String password = CryptoManager.sha1("secret1");
        // This holds the listener's answer, which the anonymous classes can only write through an
        // effectively final reference; null means no answer yet.
        final Object[] result = new Object[1];
        new ServerManager(new ServerManager.RegistrationListener() {
            public void onRegistrationSuccess() { result[0] = true; }
            public void onRegistrationFailed(int messageId) { result[0] = false; }
        }).registerAccount(email, password, "en");
        if (!waitFor(() -> result[0] != null, 10000) || !(Boolean) result[0]) throw new AssertionError("registration");
        // Cleared so the login wait does not end on registration's true.
        result[0] = null;
        new ServerManager(new ServerManager.LoginListener() {
            public void onLoginSuccess(int id, String key, String profileUrl) {
                // The account is saved before result[0] is set, so it is stored by the time
                // waitFor returns.
                AccountManager accountManager = new AccountManager(RuntimeEnvironment.getApplication());
                Account account = new Account(id, email, key, password);
                accountManager.saveAccount(account);
                accountManager.setProfileUrl(profileUrl);
                result[0] = account;
            }
            public void onLoginFailed(int messageId) { result[0] = false; }
        }).loginAccount(email, password, "test-registration", 1);
        // A failed login leaves false, so only an Account counts as success.
        if (!waitFor(() -> result[0] != null, 10000) || !(result[0] instanceof Account)) throw new AssertionError("login");
        return (Account) result[0];
    }

    /** The phone's battery (sticky ACTION_BATTERY_CHANGED). */
    public static void phoneBattery(int level) {
        // The broadcast is sticky, so receivers registered later still get it, and with scale 100
        // the level is a percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** MainActivity shown, its BluetoothLeService bound and initialised, location allowed, battery 80 %. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phoneBattery(80);
        // The service is handed to Robolectric as the answer to bindService, so MainActivity binds
        // to this very instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the posted service connection reach the activity before the check below.
        pump(50);
        // Reads the activity's private field so the test fails at once if binding did not happen.
        if (ReflectionHelpers.getField(main.get(), "bluetoothLeService") != service) throw new AssertionError("service not bound");
        TestSupport.service = service;
        return main.get();
    }

    public static BluetoothLeService service() {
        return service;
    }

    /** A tracker in range (type 1 lock, 2 Velocate, 3 Universal, 4 pet tracker) at a new address; advertises while pump runs. */
    public static SimulatedTracker installTracker(int type, String pin, int battery) {
        // The type and a counter byte form the address; for example, the third tracker of type 2
        // is AA:BB:CC:DD:02:03. The counter wraps modulo 256, so addresses of one type repeat
        // after 256 trackers.
        tracker = new SimulatedTracker(type, String.format("AA:BB:CC:DD:%02X:%02X", type, ++trackers % 256), pin, "356938035643809")
                .install(RuntimeEnvironment.getApplication());
        tracker.battery = battery;
        return tracker;
    }

    /** Logged in, a tracker in range that the user added before (stored with storedPin, registered at the backend), main screen shown; the service's Device. */
    public static Device addedTracker(int type, String storedPin) {
        Account account = loggedIn();
        // The tracker's own pin is always 1234, so a different storedPin models a stored pin that
        // does not match.
        SimulatedTracker t = installTracker(type, "1234", 80);
        addDevice(account, new Device("Bike " + type, t.address, storedPin, "", false, type, "", t.imei));
        startMain();
        return device(t.address);
    }

    /** Registers the device at the backend and stores it, as the add-device screen does. */
    public static Device addDevice(Account account, Device device) {
        final Object[] result = new Object[1];
        new ServerManager(new ServerManager.AddDeviceListener() {
            public void onAddDeviceSuccess(String name) { result[0] = name; }
            public void onAddDeviceFailed(int messageId) { result[0] = messageId; }
        }).addDevice(account, device);
        // Only a name ends the wait, so a failure, which stores an Integer, runs the full 10 s
        // before the error.
        if (!waitFor(() -> result[0] instanceof String, 10000)) throw new AssertionError("device/add");
        // The device is stored on the phone only after the backend accepted it.
        new DeviceManager(RuntimeEnvironment.getApplication()).saveDevice(device);
        return device;
    }

    /** The row view of a list position: the laid-out one, else one made by the adapter. */
    public static View row(AdapterView<?> list, int position) {
        // Children exist only for laid-out rows and are indexed from the first visible one; for
        // example, first visible 3 and position 5 give child 2.
        int i = position - list.getFirstVisiblePosition();
        if (i >= 0 && i < list.getChildCount()) return list.getChildAt(i);
        // A view built with no convertView is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The service's own Device object for the address, or null. */
    public static Device device(String address) {
        // Calls the service's private lookup by reflection; service() is null until startMain has
        // run.
        return ReflectionHelpers.callInstanceMethod(service(), "deviceForAddress",
                ReflectionHelpers.ClassParameter.from(String.class, address));
    }

    /** Call in @After: ends the activity, the service's Timers and the dispatcher's jobs. */
    public static void tearDown() {
        // Runs only if startMain ran, and takes the activity through pause, stop and destroy in
        // lifecycle order.
        if (main != null) {
            BluetoothLeService service = service();
            main.pause().stop().destroy();
            if (service != null) {
                // Stops the service's Timers through its private stop methods, so none keeps
                // running into a later test.
                for (String timer : new String[]{"stopDeviceListTimer", "stopDeviceDetailTimer", "stopMapDebugTimer",
                        "stopConnectionTimer", "stopAuthorizeTimeoutTimer"}) {
                    ReflectionHelpers.callInstanceMethod(service, timer);
                }
            }
            main = null;
            service = null;
        }
        tracker = null;
        // Resets MainActivity's static tutorial flag so it does not carry into the next test.
        MainActivity.setShowTutorial(false);
        // Cancels the background job by its tag so that a job scheduled in one test does not carry
        // into the next.
        new FirebaseJobDispatcher(new GooglePlayDriver(RuntimeEnvironment.getApplication())).cancel("velocate_bt_background_job");
    }
}
