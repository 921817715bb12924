/*
 * Robolectric tests that drive the main activity from its one-row device list into the settings,
 * remote and map screens. They check each action's effect in three places: the stub backend's
 * device record, the local DeviceManager and DatabaseManager stores, and the drawn map or
 * calendar. Shared screen and server helpers come from the static imports of TestSupport and
 * AccountJobsTest; the ones here find the list row, the map and the calendar grid. Every test runs
 * with the default time zone set to UTC, and after() restores it.
 */
package com.pelmerio.pitrackbike;

import static com.pelmerio.pitrackbike.AccountJobsTest.*;
import static com.pelmerio.pitrackbike.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.DeviceRemoteFragment;
import com.pelmerio.pitrackbike.fragment.MapDebugFragment;
import com.pelmerio.pitrackbike.fragment.MapFragment;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Supplier;

import stubs.backend.BackendServer;

/** Rename, remove, activate SIM and diagnose, the map with its calendar, and the remote view, from the device list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * JUnit makes a new instance for each test, so this captures the machine's zone before
     * before() replaces it, and after() can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void before() {
        // the days of the positions file are those of UTC
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void after() {
        // The shared teardown runs first; only then is the caller's default zone restored.
        tearDown();
        TimeZone.setDefault(zone);
    }

    /** A tracker of the account, registered at the server and stored as the add-device screen does. */
    static Device addDevice(Account account, int type, String address) {
        // The name is built from the type, so type 2 gives "Tracker 2".
        return TestSupport.addDevice(account, new Device("Tracker " + type, address, "1234", "", false, type, "", "356938035643809"));
    }

    /** Clicks the view with the given id in the device list's only row. */
    static void clickInRow(Activity main, int id) {
        DeviceListFragment list = shown(main, R.id.main_content_frame);
        ListView lv = (ListView) list.getView().findViewById(R.id.lv_device_list);
        // The caller may act before the list has loaded, so this waits up to 5 s for exactly one
        // row; zero rows or a second device fails the assertion.
        assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1, 5000));
        row(lv).findViewById(id).performClick();
        // The pause gives the click's follow-up work time to run, so the caller then reads the
        // screen the click leads to.
        pump(100);
    }

    @Test
    public void renameDiagnoseActivateSimAndRemoveReachTheServer() {
        BackendServer backend = backend();
        String address = addedTracker(2, "1234").getAddress();
        // A zero GSM quality on the simulated tracker is what later makes the connection check
        // offer the SIM activation.
        tracker.gsmQuality = 0;
        Activity activity = main.get();
        clickInRow(activity, R.id.iv_device_list_settings);
        PreferenceFragment detail = shown(activity, R.id.main_content_frame);

        // This opens the rename dialog; the text is set and confirmed with the positive button.
        pref(detail, "pref_device_rename");
        EditTextPreference rename = (EditTextPreference) detail.findPreference("pref_device_rename");
        rename.getEditText().setText("Blue bike");
        button(DialogInterface.BUTTON_POSITIVE);
        // The summary changes only after the round trip, so this waits up to 10 s before checking
        // both the server and the local store.
        assertTrue(waitFor(() -> "Blue bike".equals(rename.getSummary()), 10000));
        assertEquals("Blue bike", backend.getDevice(address).name);
        assertEquals("Blue bike", new DeviceManager(activity).getDevices().get(0).getName());

        pref(detail, "pref_device_send_diagnose");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alertShows(R.string.device_detail_send_diagnose_success));
        assertEquals(1, backend.getDevice(address).diagnoses);
        // This dismisses the success alert so the next preference can be opened.
        button(DialogInterface.BUTTON_POSITIVE);

        // a connected tracker whose SIM has no network offers the activation
        pref(detail, "pref_device_connection");
        // The activation entry appears only after the connection check answers, so this allows up
        // to 20 s.
        assertTrue(waitFor(() -> detail.findPreference("pref_device_activate_sim") != null, 20000));
        pref(detail, "pref_device_activate_sim");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alertShows(R.string.device_detail_activate_sim_success));
        assertTrue(backend.getDevice(address).simActivated);
        button(DialogInterface.BUTTON_POSITIVE);

        pref(detail, "pref_device_remove");
        button(DialogInterface.BUTTON_POSITIVE);
        // A successful removal returns to the list; the server record, the local list and the
        // service's device count must then all be empty.
        assertTrue(waitFor(() -> shown(activity, R.id.main_content_frame) instanceof DeviceListFragment, 10000));
        assertNull(backend.getDevice(address));
        assertTrue(new DeviceManager(activity).getDevices().isEmpty());
        assertEquals(0, service().getDeviceCount());
    }

    @Test
    public void theRemoteViewShowsTheServersStateAndSendsChangesAndThePositionRequest() {
        BackendServer backend = backend();
        Account account = loggedIn();
        addDevice(account, 3, "AA:BB:CC:DD:EE:31");
        BackendServer.DeviceRecord record = backend.getDevice("AA:BB:CC:DD:EE:31");
        // as the tracker's last upload left it
        record.batteryLevel = 64;
        record.alarmTriggered = true;
        Activity activity = startMain();
        clickInRow(activity, R.id.bt_device_list_remote);
        DeviceRemoteFragment remote = shown(activity, R.id.main_content_frame);
        ListView lv = (ListView) remote.getView().findViewById(R.id.lv_device_remote);
        // "64 %" is the battery value 64 formatted by the view; the wait covers the load from the
        // server.
        assertTrue(waitFor(() -> "64 %".contentEquals(((TextView) row(lv).findViewById(R.id.tv_device_remote_battery_v)).getText()), 10000));
        assertEquals(View.VISIBLE, row(lv).findViewById(R.id.tv_device_remote_alarm_state).getVisibility());

        row(lv).findViewById(R.id.sw_device_remote_alarm).performClick();
        assertTrue(waitFor(() -> record.alarmOn, 10000));
        assertTrue(waitFor(() -> row(lv).findViewById(R.id.sp_device_remote_motion_sens).getVisibility() == View.VISIBLE, 10000));
        ((Spinner) row(lv).findViewById(R.id.sp_device_remote_motion_sens)).setSelection(3);
        assertTrue(waitFor(() -> record.motionSensitivity == 40, 10000));
        assertTrue(waitFor(() -> row(lv).findViewById(R.id.bt_device_remote_request_pos).getVisibility() == View.VISIBLE, 10000));
        row(lv).findViewById(R.id.bt_device_remote_request_pos).performClick();
        assertTrue(waitFor(() -> record.smsRequests == 1, 10000));
        // Requesting a position must leave the alarm setting as it was.
        assertTrue(record.alarmOn);

        // removed at the server meanwhile: the refused change is undone and the controls return
        new ServerManager().removeDevice(account, new Device("", "AA:BB:CC:DD:EE:31", "", "", false, 3, "", ""));
        assertTrue(waitFor(() -> backend.getDevice("AA:BB:CC:DD:EE:31") == null, 10000));
        row(lv).findViewById(R.id.sw_device_remote_alarm).performClick();
        assertTrue(waitFor(() -> row(lv).findViewById(R.id.sp_device_remote_motion_sens).getVisibility() == View.VISIBLE
                && ((Switch) row(lv).findViewById(R.id.sw_device_remote_alarm)).isChecked(), 10000));
    }

    /** The row of the device list or the remote view, as laid out (or made) now. */
    static View row(ListView lv) {
        // Both lists hold one device here, so position 0 is the only row.
        return TestSupport.row(lv, 0);
    }

    private static GoogleMap map(com.google.android.gms.maps.MapFragment fragment) {
        // The one-element array lets the callback store the map. The short pump gives it a chance
        // to run; if it has not run, the result is null.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        pump(20);
        return map[0];
    }

    private static GridView calendar(Fragment fragment) {
        ViewGroup layout = (ViewGroup) fragment.getView();
        // Only the direct children of the fragment's root view are searched, so a grid nested
        // deeper is not found.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GridView) return (GridView) layout.getChildAt(i);
        }
        throw new AssertionError("no calendar");
    }

    private static Date day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Noon keeps the date the same under the UTC default set in before(); the month is
        // zero-based, for example Calendar.DECEMBER.
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTime();
    }

    @Test
    public void theMapStoresTheServersPositionsDrawsTheLatestTrackAndTheCalendarPicksADay() {
        Account account = loggedIn();
        Device device = addDevice(account, 2, "AA:BB:CC:DD:EE:01");
        Activity activity = startMain();
        clickInRow(activity, R.id.bt_device_list_map);
        MapFragment fragment = shown(activity, R.id.main_content_frame);
        GoogleMap map = map(fragment);
        // The circle appears only once the server's positions are stored and drawn; the stored
        // latest id then has to be 50.
        assertTrue(waitFor(() -> map.getCircles().size() == 1, 15000));
        assertEquals(50, new DatabaseManager(activity, null).getLatestId(device));
        // the 13th's track from its first good fix to its last position
        assertEquals(1, map.getPolylines().size());
        assertEquals(19, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(48.128128, 11.573364), map.getCircles().get(0).getCenter());
        assertEquals(50, map.getCircles().get(0).getRadius(), 0);

        // the options menu names the day shown and opens the calendar
        menu(activity, DateFormat.getDateFormat(activity).format(day(2026, Calendar.DECEMBER, 13)));
        GridView calendar = calendar(fragment);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // Going by the cell layout checked in checkCalendar, the three cells are the December
        // heading, the 12th and the 13th. Cell 1 is therefore the 12th, which the menu title below
        // confirms.
        assertEquals(3, calendar.getAdapter().getCount());
        calendar.getAdapter().getView(1, null, calendar).performClick();
        pump(100);
        // Picking a day hides the grid and moves the circle to that day's position.
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(new LatLng(48.148, 11.601263), map.getCircles().get(0).getCenter());
        // the options menu names the day shown
        menu(activity, DateFormat.getDateFormat(activity).format(day(2026, Calendar.DECEMBER, 12)));
        // back in the app, the calendar still holds the days
        main.pause().resume();
        pump(100);
        assertEquals(3, calendar(fragment).getAdapter().getCount());
    }

    @Test
    public void twoTrackersKeepTheirPositionsWhenTheirIdsOverlap() throws Exception {
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication(), null);
        ArrayList<Position> positions = new ArrayList<>();
        // Both trackers get the same position with id 7, so ids clash across the two devices.
        positions.add(RulesTest.position(7, 1797145200L, 48.1, 11.6, 0, 0, 1, 1));
        Device first = new Device("A", "AA:BB:CC:DD:EE:51", "1234", "", false, 2, "", "");
        Device second = new Device("B", "AA:BB:CC:DD:EE:52", "1234", "", false, 2, "", "");
        database.addPositions(positions, first);
        database.addPositions(positions, second);
        // Each device must keep its own latest id of 7. The wait allows for writes that finish
        // after addPositions returns.
        assertTrue(waitFor(() -> database.getLatestId(first) == 7 && database.getLatestId(second) == 7, 5000));
    }

    @Test
    public void calendarsHeadEachMonthAndARecycledDayCellPicksItsOwnDay() {
        Account account = loggedIn();
        Device device = addDevice(account, 2, "AA:BB:CC:DD:EE:41");
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication(), null);
        for (Date day : new Date[]{day(2026, Calendar.NOVEMBER, 28), day(2026, Calendar.DECEMBER, 12),
                day(2026, Calendar.DECEMBER, 13), day(2027, Calendar.JANUARY, 2)}) {
            // Four days across three months, each at noon, give a calendar of three headings and
            // four days.
            database.addDebugPosition(new Position(day, 48.1, 11.6, day.getTime() / 1000, 0, true, 1), device);
        }
        Activity activity = startMain();
        clickInRow(activity, R.id.bt_device_list_map);
        MapFragment mapFragment = shown(activity, R.id.main_content_frame);
        checkCalendar(calendar(mapFragment), mapFragment::getCurrentDate);

        // Back returns to the device list, so the same row's settings can open the debug map with
        // its own calendar.
        main.get().onBackPressed();
        pump(100);
        clickInRow(activity, R.id.iv_device_list_settings);
        pref(shown(activity, R.id.main_content_frame), "pref_device_debug_positions");
        MapDebugFragment debugFragment = shown(activity, R.id.main_content_frame);
        checkCalendar(calendar(debugFragment), debugFragment::getCurrentDate);
    }

    private static void checkCalendar(GridView grid, Supplier<Date> currentDate) {
        BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
        // Three month headings plus four days make 7 cells.
        assertTrue(waitFor(() -> adapter.getCount() == 7, 10000));
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Button cell = (Button) adapter.getView(i, null, grid);
            // Disabled cells are headings and get an "=" prefix, so "=Nov\n26" is the November
            // 2026 heading and "28" is a day.
            cells.append(cell.isEnabled() ? "" : "=").append(cell.getText()).append(' ');
        }
        assertEquals("=Nov\n26 28 =Dec\n26 12 13 =Jan\n27 2 ", cells.toString());
        // the grid hands the cell made for the 28th back for the 13th
        View recycled = adapter.getView(1, null, grid);
        adapter.getView(4, recycled, grid).performClick();
        pump(50);
        // The formatter uses the UTC default, so the noon date prints as its own day.
        assertEquals("2026-12-13", new SimpleDateFormat("yyyy-MM-dd").format(currentDate.get()));
    }
}
