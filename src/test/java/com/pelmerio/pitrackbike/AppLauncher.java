/*
 * Runs the app by hand under Robolectric. The single test method sets up a simulated tracker and
 * launches the launcher activity. It then loops over lines that a background thread reads from
 * standard input, and advances the main looper in step with real time between them. A list of
 * activity controllers acts as the system: it launches started activities, runs started services,
 * destroys finishing activities and resumes the one below, and grants permission requests. User
 * commands find views by id name, text or hint in the topmost window. After each command, a text
 * dump of the windows, maps, options menu, new notifications and new toasts is printed.
 */
package com.pelmerio.pitrackbike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelmerio.pitrackbike.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.tracker.SimulatedTracker;

/**
 * The phone around the app for the start (RunApp): the launcher activity, the activities it
 * starts, a simulated tracker in range, and the user's commands from standard input. Not a test
 * (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * Printed once at start and again for any unknown command word.
     */
    private static final String HELP = "commands: tap ID|TEXT, type ID|HINT TEXT, pick ID ENTRY|INDEX, slide VALUE, menu TITLE, back,"
            + " home, open, push KEY=VALUE..., tracker pin|battery|alarm|gsm|update VALUE, battery PERCENT,"
            + " wait SECONDS, screen, shot [FILE], quit (quote an ID or HINT with spaces: \"...\")";
    /** Commands on the app's windows, which wait while the app is not shown. */
    private static final List<String> IN_APP = Arrays.asList("tap", "type", "pick", "slide", "menu", "back", "shot");

    /**
     * Activity controllers with the top activity last; launch adds them through setup, and
     * transitions removes them once their activity is finishing.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Filled by the stdin reader thread and polled by the run loop; the reader always appends
     * "quit" last, so the loop ends when input ends.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private Application app;
    private SimulatedTracker tracker;
    /**
     * clock is the nanoTime up to which the looper has been idled, moved only in whole
     * milliseconds; advertised is the nanoTime of the tracker's last advertisement.
     */
    private long clock = System.nanoTime(), advertised;
    /**
     * Compared by identity, so that the same request object is answered at most once.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * toastsSeen counts toasts already printed; startId is incremented before each onStartCommand,
     * so the first start gets 1.
     */
    private int toastsSeen, startId;
    /** Left with home: the top activity is stopped, not finished. */
    private boolean away;
    /** Title and text of each notification as last printed, by tag and id. */
    private final Map<String, String> notified = new HashMap<>();
    /** Started services that no activity binds, by class name. */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The tracker takes its type, address, PIN and IMEI from system properties, with defaults;
        // a non-numeric tracker.type or tracker.battery stops the run here.
        app = RuntimeEnvironment.getApplication();
        tracker = new SimulatedTracker(Integer.parseInt(System.getProperty("tracker.type", "2")),
                System.getProperty("tracker.address", "AA:BB:CC:DD:EE:01"),
                System.getProperty("tracker.pin", "1234"),
                System.getProperty("tracker.imei", "356938035643809")).install(app);
        tracker.battery = Integer.parseInt(System.getProperty("tracker.battery", "80"));
        tracker.alarmTriggered = Boolean.parseBoolean(System.getProperty("tracker.alarm", "false"));
        System.out.println("Tracker: type " + tracker.type + ", " + tracker.address + ", PIN " + tracker.getPin()
                + ", IMEI " + tracker.imei + ", battery " + tracker.battery + "%, alarm triggered " + tracker.alarmTriggered);
        System.out.println(HELP);
        // The phone's battery starts at 80 percent, the same call the battery command makes with
        // its own value.
        TestSupport.phoneBattery(80);

        // readLine blocks, so it runs on its own thread while the main thread keeps the looper
        // moving; a daemon thread does not keep the JVM alive after quit.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            // Both end of input and a read error end in quit.
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        // The launcher intent is set up as the home screen would send it, and a second of pumping
        // lets startup work run before the first screen is printed.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        pump(1000);
        print();
        while (true) {
            // The 20 ms timeout lets step run even without input, so app timers and tracker
            // advertisements go on while the user is idle.
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            step();
            // Blank lines and lines starting with # are skipped, but only after the step above has
            // run.
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            line = line.trim();
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            // A failing command prints its stack trace and the loop goes on with the next line.
            try {
                if (command(line)) {
                    // Half a second of pumping lets the app react to the action before the screen
                    // is printed.
                    pump(500);
                    print();
                }
            } catch (Throwable t) {
                System.out.println("ERROR " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /** Runs one command; true when the screen is to be printed after it. */
    private boolean command(String line) throws Exception {
        // The limit of 2 keeps spaces in the argument: "type \"User name\" bob" gives the word
        // "type" and the argument "\"User name\" bob".
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        // Window commands are refused while the app is at home or has no activity, because top()
        // and topWindow() need a shown activity.
        if ((away || stack.isEmpty()) && IN_APP.contains(w[0])) {
            System.out.println("(the app is not shown: open it first)");
            return false;
        }
        switch (w[0]) {
        case "tap":
            tap(arg);
            return true;
        case "type":
        case "pick": {
            // Both commands take a target and a value; target() splits them, e.g. "pin 1234"
            // becomes {"pin", "1234"}.
            String[] t = target(arg);
            if (w[0].equals("type")) type(t[0], t[1]);
            else pick(t[0], t[1]);
            return true;
        }
        case "slide":
            slide(Integer.parseInt(arg));
            return true;
        case "menu":
            menu(arg);
            return true;
        case "back":
            back();
            return true;
        case "home":
            home();
            return true;
        case "open":
            open();
            return true;
        case "push":
            push(arg);
            return true;
        case "tracker":
            tracker(arg);
            return true;
        case "battery":
            TestSupport.phoneBattery(Integer.parseInt(arg));
            return true;
        case "wait":
            // Seconds may be fractional: "wait 1.5" pumps 1500 ms. It prints here and returns
            // false, so run adds no further pump.
            pump((long) (Double.parseDouble(arg) * 1000));
            print();
            return false;
        case "screen":
            print();
            return false;
        case "shot":
            // With no file name, the screenshot system property is used, or screenshot.png if that
            // is unset.
            shot(arg.isEmpty() ? System.getProperty("screenshot", "screenshot.png") : arg);
            return false;
        default:
            System.out.println(HELP);
            return false;
        }
    }

    // ---------------------------------------------------------------- time, activities, permissions

    /** Keeps the main looper and its clock in step with real time for the given milliseconds. */
    private void pump(long ms) throws InterruptedException {
        // Steps every 20 ms until the deadline; the final step applies the time left after the
        // last sleep.
        long end = System.nanoTime() + ms * 1000000;
        while (System.nanoTime() < end) {
            step();
            Thread.sleep(20);
        }
        step();
    }

    private void step() {
        // Only whole milliseconds are applied, and clock moves by exactly that much, so the
        // remainder carries over: 25.7 ms elapsed idles 25 ms and leaves 0.7 ms for the next step.
        long now = System.nanoTime(), ms = (now - clock) / 1000000;
        clock += ms * 1000000;
        try {
            // Runs every main-looper task due within the elapsed time and moves the looper clock
            // forward to match.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            // The tracker advertises itself to the app at most once every half second of real
            // time.
            if (now - advertised > 500000000L) {
                advertised = now;
                tracker.advertise();
            }
            // Transitions come first, so a permission request from a newly started activity is
            // answered in the same step.
            transitions();
            permissions();
        } catch (Throwable t) {
            System.out.println("ERROR in the app: " + t);
            t.printStackTrace(System.out);
        }
    }

    private Activity top() {
        // Throws on an empty stack, so callers check stack.isEmpty() or away first.
        return stack.get(stack.size() - 1).get();
    }

    /** Plays the system's part for started and finished activities. */
    private void transitions() throws Exception {
        // Repeats until a pass changes nothing, because launching, starting or destroying can
        // itself start another activity or service.
        for (boolean changed = true; changed; ) {
            changed = false;
            // Each call takes one intent from the queue of started activities, so every start is
            // launched once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                changed = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            // Walks from the top down, so removing an entry does not shift the indices still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                // Only the top entry is running; the lower ones were already stopped when
                // something was launched over them.
                if (wasTop) c.pause().stop();
                c.destroy();
                stack.remove(i);
                // When the top finishes, the one below it comes back to the front; a finished
                // lower entry is just destroyed.
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
                changed = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // An explicit component is used as it is; an implicit intent is resolved, but only to an
        // activity of the app's own package.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        // Intents to other apps are only reported; the permission-request intent stays silent
        // because permissions() answers it.
        if (component == null) {   // the permission request is answered in permissions()
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("(the app opens something outside itself: " + intent.getAction() + " " + intent.getDataString() + ")");
            }
            return;
        }
        // The current top is paused and stopped unless home has already stopped it.
        if (!stack.isEmpty() && !away) stack.get(stack.size() - 1).pause().stop();
        // Any launch brings the app back to the front.
        away = false;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup takes the new activity through creation to resumed and visible.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Plays the system's part for a started service: onStartCommand on its one instance, or an IntentService's work. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // Implicit service intents are ignored.
        if (intent.getComponent() == null) return;
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // An IntentService gets a fresh instance for each intent, which handles it and is
        // destroyed straight away.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            return;
        }
        // If an activity already bound the service, the start reaches that same instance.
        Service s = bound(intent.getComponent());
        if (s == null) {
            // Otherwise one instance per class is created on the first start and kept in services
            // for later starts.
            s = services.computeIfAbsent(cls.getName(), k -> Robolectric.buildService(cls, intent).create().get());
            // later binds reach this running instance, as on a phone
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), s.onBind(intent));
        }
        // Each start gets the next startId and flags 0.
        s.onStartCommand(intent, 0, ++startId);
    }

    /** The instance that Robolectric made for binding the component, or null. */
    private static Service bound(ComponentName component) {
        // Reaches Robolectric's bound-service records by reflection, keyed by component; this
        // depends on those private field names.
        Object real = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Object record = ((Map<?, ?>) ReflectionHelpers.getField(real, "records")).get(component);
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    /** The Home key: the top activity stops but stays. */
    private void home() {
        // Does nothing with no activity or when the app is already in the background.
        if (stack.isEmpty() || away) return;
        stack.get(stack.size() - 1).pause().stop();
        away = true;
    }

    /** The launcher icon: brings the stopped app back, or starts it anew. */
    private void open() throws Exception {
        // With an empty stack the app starts anew from the launcher intent; with a stopped top it
        // is restarted and resumed; otherwise nothing happens.
        if (stack.isEmpty()) {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        } else if (away) {
            away = false;
            stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
        }
    }

    /** A GCM message with the given extras (KEY=VALUE, quote a value with spaces), as Play services delivers it. */
    private void push(String arg) {
        // The RECEIVE action with the app's package as category, the form in which Play services
        // delivers a GCM message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // A value is either quoted text, taken without the quotes from group 3, or a run of
        // non-space characters: push type=alarm msg="Bike moved" gives the extras type=alarm and
        // msg=Bike moved, both as strings.
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S+)").matcher(arg);
        while (m.find()) intent.putExtra(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        // Sent as an ordered broadcast with no receiver permission.
        app.sendOrderedBroadcast(intent, null);
    }

    /** Changes the simulated tracker while the app runs. */
    private void tracker(String arg) {
        String[] t = arg.split("\\s+", 2);
        String value = t.length > 1 ? t[1].trim() : "";
        switch (t[0]) {
        case "pin":
            tracker.setPin(value);
            break;
        case "battery":
            tracker.battery = Integer.parseInt(value);
            break;
        case "alarm":
            // Only "on" or "true" sets the alarm; any other value clears it.
            tracker.alarmTriggered = value.equals("on") || value.equals("true");
            break;
        case "gsm":
            tracker.gsmQuality = Integer.parseInt(value);
            break;
        case "update":
            // A comma list of integers: "update 0,1,2" gives {0, 1, 2}; a non-numeric item throws,
            // and the run loop reports it.
            tracker.updateScript = Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
            break;
        default:
            // An unknown field prints the usage and returns before the state line.
            System.out.println("(tracker pin PIN | battery PERCENT | alarm on|off | gsm SIGNAL | update STATUS,STATUS,...)");
            return;
        }
        System.out.println("Tracker: PIN " + tracker.getPin() + ", battery " + tracker.battery + "%, alarm triggered "
                + tracker.alarmTriggered + ", GSM signal " + tracker.gsmQuality + ", update answers " + Arrays.toString(tracker.updateScript));
    }

    /** The user taps "allow" on each permission request. */
    private void permissions() {
        if (stack.isEmpty()) return;
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        // Only a new request is answered; the last request stays in the shadow after it has been
        // answered.
        if (r == null || r == answered) return;
        answered = r;
        // Every requested permission is granted at once, so later permission checks in the app
        // pass.
        shadowOf(app).grantPermissions(r.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for each
        // permission.
        int[] results = new int[r.requestedPermissions.length];
        System.out.println("(permission request " + String.join(", ", r.requestedPermissions) + ": allowed)");
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    // ---------------------------------------------------------------- windows and views

    /** The windows the user sees: the top activity's and its dialogs and pop-ups, lowest first. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity top = top();
        // Keeps each visible window that is the top activity's own decor view or whose context
        // resolves to the top activity.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.getVisibility() == View.VISIBLE
                    && (w == top.getWindow().getDecorView() || activityOf(w.getContext()) == top)) {
                out.add(w);
            }
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        // Unwraps nested ContextWrappers until an Activity turns up; a context that is not in the
        // wrapper chain of an activity gives null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null;   // none, or made by the code
        // An id whose resource lookup fails counts as having no name.
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(TextView t) {
        String s = t.getText().toString();
        // A password field shows one star per character: "1234" prints as "****".
        return t.getTransformationMethod() instanceof PasswordTransformationMethod ? s.replaceAll(".", "*") : s;
    }

    /** One view's line on the screen, or null. */
    private String describe(View v) {
        // The id and the disabled state go into the bracket, e.g. "[edit #pin disabled]".
        String id = idName(v), ref = (id != null ? " #" + id : "") + (v.isEnabled() ? "" : " disabled");
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            // The hint is shown in parentheses only while the field is empty.
            return "[edit" + ref + "] " + text(e) + (e.length() == 0 && e.getHint() != null ? "(" + e.getHint() + ")" : "");
        }
        // Checked before TextView, because a checkbox or a switch is also a TextView and would
        // otherwise print as a button.
        if (v instanceof Checkable) {
            return "[" + (((Checkable) v).isChecked() ? "on" : "off") + ref + "] " + (v instanceof TextView ? text((TextView) v) : "");
        }
        if (v instanceof TextView) {
            String s = text((TextView) v);
            // Clickable text prints as a button; plain text with nothing in it gives no line.
            if (v instanceof Button || v.isClickable()) return "[button" + ref + "] " + s;
            return s.isEmpty() ? null : s;
        }
        // Any other view gets a line only if it is clickable and has an id name.
        return v.isClickable() && id != null ? "[" + id + (v.isEnabled() ? "" : " disabled") + "]" : null;
    }

    private void dump(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A spinner prints its selection and all its entries on one line, and its children are not
        // walked.
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            StringBuilder sb = new StringBuilder("[spinner #" + idName(v) + "] " + s.getSelectedItem() + " (");
            for (int i = 0; i < s.getCount(); i++) sb.append(i > 0 ? ", " : "").append(s.getItemAtPosition(i));
            out.add(sb + ")");
            return;
        }
        // Lists print at most 100 rows, each made through TestSupport.row and flattened to one
        // line by dumpRow.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            out.add("[list #" + idName(v) + "] " + list.getCount() + " rows");
            for (int i = 0; i < list.getCount() && i < 100; i++) {
                List<String> row = new ArrayList<>();
                View r = TestSupport.row(list, i);
                dumpRow(r, row);
                // A preference category row is marked as a heading; other rows are marked when
                // taps on them are refused.
                String mark = list.getItemAtPosition(i) instanceof PreferenceCategory ? " heading" : enabled(list, i, r) ? "" : " disabled";
                out.add("  [row " + i + mark + "] " + String.join(" | ", row));
            }
            return;
        }
        if (v instanceof WebView) {
            // A web view shows only the last URL loaded into it.
            out.add("[web page] " + shadowOf((WebView) v).getLastLoadedUrl());
            return;
        }
        String s = describe(v);
        if (s != null) out.add(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void dumpRow(View v, List<String> out) {
        // Unlike dump, a nested list inside a row is not expanded into rows; only spinners get
        // their full line.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Spinner) {
            dump(v, out);
            return;
        }
        String s = describe(v);
        if (s != null) out.add(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpRow(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A row the list takes taps on: its adapter allows it and its view is enabled. */
    private static boolean enabled(AdapterView<?> list, int position, View row) {
        // An adapter that is not a ListAdapter counts every position as enabled.
        return row.isEnabled() && (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position));
    }

    private void print() {
        List<String> out = new ArrayList<>();
        // With no shown activity only a state line is printed, but notifications and toasts below
        // are still reported.
        if (stack.isEmpty() || away) {
            out.add(stack.isEmpty() ? "(no activity)" : "(home screen: the app is in the background)");
        } else {
            Activity top = top();
            out.add("=== " + top.getClass().getSimpleName() + ": " + top.getTitle() + " ===");
            for (View w : windows()) {
                // Every window other than the activity's own decor view is printed after a dialog
                // marker.
                if (w != top.getWindow().getDecorView()) out.add("--- dialog ---");
                dump(w, out);
            }
            maps(top.getFragmentManager().getFragments(), out);
            // The menu is built afresh on every print, so it reflects the app's current state.
            Menu menu = optionsMenu(top);
            if (menu.size() > 0) {
                StringBuilder sb = new StringBuilder("menu:");
                for (int i = 0; i < menu.size(); i++) {
                    // Hidden items are left out of the menu line.
                    if (menu.getItem(i).isVisible()) sb.append(i > 0 ? " |" : "").append(" ").append(menu.getItem(i).getTitle());
                }
                out.add(sb.toString());
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            String shown = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            // put returns the earlier text for the same tag and id, so a notification is printed
            // only when it first appears or when its title or text changes.
            if (!shown.equals(notified.put(n.getTag() + "#" + n.getId(), shown))) out.add("notification: " + shown);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsSeen moves past each printed toast, so every toast is printed once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The text is read from the toast's shadow by reflection.
            out.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        System.out.println(String.join("\n", out));
        System.out.flush();
    }

    /** What the map stand-in is asked to draw. */
    private void maps(List<Fragment> fragments, List<String> out) {
        for (Fragment f : fragments) {
            // Invisible fragments are skipped together with their child fragments.
            if (!f.isVisible()) continue;
            if (f instanceof com.google.android.gms.maps.MapFragment) {
                // The GoogleMap is read from the fragment's map field, and its polylines, markers
                // and circles are what the app asked it to draw.
                GoogleMap map = ReflectionHelpers.getField(f, "map");
                out.add("[map] " + map.getCameraPosition());
                for (PolylineOptions p : map.getPolylines()) {
                    List<?> points = p.getPoints();
                    // Only the count and the first and last points of each track are printed.
                    out.add("  track of " + points.size() + " points" + (points.isEmpty() ? ""
                            : ": " + points.get(0) + " .. " + points.get(points.size() - 1)));
                }
                for (MarkerOptions m : map.getMarkers()) out.add("  marker " + m.getTitle() + " at " + m.getPosition());
                for (CircleOptions c : map.getCircles()) out.add("  circle " + c.getRadius() + " m at " + c.getCenter());
            }
            maps(f.getChildFragmentManager().getFragments(), out);
        }
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // The bitmap has the decor's pixel size, 720x1280 for this configuration of 360x640 dp at
        // xhdpi.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        for (View w : windows()) {
            if (w == decor) continue;
            // Each extra window first dims everything below it with semi-transparent black, then
            // is drawn centred over it.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Centred: a 600x400 dialog on a 720x1280 decor is drawn at offset (60, 440).
            canvas.translate((decor.getWidth() - w.getWidth()) / 2f, (decor.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(window " + bmp.getWidth() + "x" + bmp.getHeight() + " saved to " + file + ")");
    }

    // ---------------------------------------------------------------- user actions

    /** First id, then quoted or first word: {target, rest}. */
    private static String[] target(String arg) {
        // A quoted target runs to the next quote: "\"User name\" bob" gives {"User name", "bob"}.
        if (arg.startsWith("\"")) {
            int end = arg.indexOf('"', 1);
            return new String[]{arg.substring(1, end), arg.substring(end + 1).trim()};
        }
        String[] t = arg.split("\\s+", 2);
        return new String[]{t[0], t.length > 1 ? t[1] : ""};
    }

    private View topWindow() {
        List<View> w = windows();
        // The last window in the list is the topmost one, the one that takes input.
        return w.get(w.size() - 1);
    }

    /** A view of the top window whose id name, text or hint is key; exact before contained. */
    private View find(View v, String key, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // An id name must match exactly and is checked before any text.
        if (key.equals(idName(v))) return v;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim(), h = t.getHint() != null ? t.getHint().toString() : "";
            // An exact match compares text or hint, ignoring case; a contained match looks only in
            // the text.
            if (exact ? s.equalsIgnoreCase(key) || h.equalsIgnoreCase(key)
                    : s.toLowerCase().contains(key.toLowerCase())) return v;
        }
        // Lists are not searched here; tap and pick reach their rows through TestSupport.row.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The shown views of the type, outermost only: the rows of a list are not searched. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> views(View v, Class<?> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        // A matching view is added without its children being searched.
        if (type.isInstance(v)) out.add((T) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private void tap(String key) {
        View win = topWindow();
        // The whole search runs once for exact matches and once for contained ones, so an exact
        // match anywhere in the window wins over a partial match.
        for (boolean exact : new boolean[]{true, false}) {
            View v = find(win, key, exact);
            if (v != null) {
                // Climbs from the matched view to its nearest clickable ancestor, as a touch
                // would.
                for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.isClickable()) {
                        click(v, key);
                        return;
                    }
                }
                // A view that matched but had no clickable ancestor ends the search with "nothing
                // to tap".
                break;
            }
            // A list named by its id is clicked as a whole; otherwise its rows are searched,
            // except a spinner's.
            for (AdapterView<?> list : views(win, AdapterView.class, new ArrayList<AdapterView<?>>())) {
                if (key.equals(idName(list))) {
                    list.performClick();
                    return;
                }
                if (list instanceof Spinner) continue;
                for (int i = 0; i < list.getCount(); i++) {
                    View row = TestSupport.row(list, i);
                    View hit = find(row, key, exact);
                    if (hit == null) continue;
                    // A clickable view inside the row takes the tap; otherwise the row goes to the
                    // list as an item click.
                    for (View c = hit; ; c = (View) c.getParent()) {   // the row itself may be the button
                        if (c.isClickable()) {
                            click(c, key);
                            return;
                        }
                        if (c == row) break;
                    }
                    // An item click happens only on a row that both the adapter and the row view
                    // allow.
                    if (enabled(list, i, row)) list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    else System.out.println("(disabled: " + key + ")");
                    return;
                }
            }
        }
        System.out.println("(nothing to tap: " + key + ")");
    }

    /** A finger's tap: a disabled view takes none. */
    private static void click(View v, String key) {
        if (v.isEnabled()) v.performClick();
        else System.out.println("(disabled: " + key + ")");
    }

    /** Drags the top window's seek bar to the value, as a user does. */
    private void slide(int value) {
        List<SeekBar> bars = views(topWindow(), SeekBar.class, new ArrayList<>());
        if (bars.isEmpty()) {
            System.out.println("(no slider)");
            return;
        }
        // Only the first seek bar of the top window is moved.
        SeekBar bar = bars.get(0);
        // Calls SeekBar's hidden tracking methods and sets progress with fromUser true, so
        // listeners see start, change and stop as from a drag.
        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStopTrackingTouch");
    }

    private void type(String key, String text) {
        // Only an exact id, text or hint match finds a field.
        View v = find(topWindow(), key, true);
        if (!(v instanceof EditText)) {
            System.out.println("(no text field " + key + ")");
            return;
        }
        // Focus comes first, so focus listeners run before the text is replaced.
        v.requestFocus();
        ((EditText) v).setText(text);
    }

    private void pick(String key, String entry) {
        List<AdapterView<?>> all = views(topWindow(), AdapterView.class, new ArrayList<>());
        // all grows while it is walked: spinners and lists in rows are appended, and the index
        // loop then searches their rows too.
        for (int k = 0; k < all.size(); k++) {   // and the spinners inside list rows
            if (all.get(k) instanceof Spinner) continue;
            for (int i = 0; i < all.get(k).getCount(); i++) views(TestSupport.row(all.get(k), i), AdapterView.class, all);
        }
        for (AdapterView<?> list : all) {
            if (!key.equals(idName(list))) continue;
            Adapter a = list.getAdapter();
            // Digits pick an index: "pick mode 2" gives position 2; other text picks the first
            // entry whose string or row text equals it, ignoring case.
            int pos = entry.matches("\\d+") ? Integer.parseInt(entry) : -1;
            for (int i = 0; i < a.getCount() && pos < 0; i++) {
                if (String.valueOf(a.getItem(i)).equalsIgnoreCase(entry)) pos = i;
                else if (!(list instanceof Spinner) && find(TestSupport.row(list, i), entry, true) != null) pos = i;
            }
            // An index past the end is refused in the same way as text that matches no entry.
            if (pos < 0 || pos >= a.getCount()) {
                System.out.println("(no entry " + entry + " in " + key + ")");
            } else if (list instanceof Spinner) {
                // A spinner changes its selection; a list gets an item click on the chosen row.
                list.setSelection(pos);
            } else {
                list.performItemClick(TestSupport.row(list, pos), pos, a.getItemId(pos));
            }
            return;
        }
        System.out.println("(no list or spinner " + key + ")");
    }

    /** The options menu as the framework builds it for the menu key or the action bar. */
    private static Menu optionsMenu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        // Prepared only when creation returned true, as the framework does; the null view is
        // passed as the panel view.
        if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void menu(String title) {
        Activity top = top();
        Menu menu = optionsMenu(top);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only a visible item whose title equals the argument, ignoring case, is selected.
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        System.out.println("(no menu item " + title + ")");
    }

    private void back() {
        View win = topWindow();
        // If the topmost window belongs to a showing dialog, that dialog takes the back key;
        // otherwise the top activity does.
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().getDecorView() == win) {
                d.onBackPressed();
                return;
            }
        }
        top().onBackPressed();
    }
}
