/*
 * End-to-end Robolectric tests that drive MainActivity the way a user would: taps on list rows,
 * preference rows, switches and dialogs. They then check the connected tracker, backend(),
 * DeviceManager storage and Device state. The static helpers here (view, row, tapPref, enterPin,
 * yes, connectFromList, openDetail and others) all act on the activity held in main, and
 * BleRulesTest imports them too. A typical test first sets up a tracker with addedTracker or with
 * loggedIn, installTracker and startMain, then connects, then opens the detail screen. Background
 * tests advance the main looper's clock to reach the scheduled job's runs.
 */
package com.pelmerio.pitrackbike;

import static com.pelmerio.pitrackbike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.activity.WebActivity;
import com.pelmerio.pitrackbike.bluetooth.BackgroundConnectService;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;
import com.pelmerio.pitrackbike.fragment.DeviceDetailFragment;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.DeviceScanFragment;
import com.pelmerio.pitrackbike.fragment.MapDebugFragment;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.tracker.SimulatedTracker;

/** The Bluetooth jobs as a user starts them, with the tracker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

    @After
    public void after() {
        // Runs the shared tearDown from TestSupport after every test in this class.
        tearDown();
    }

    static View view(int id) {
        // main is the activity controller from TestSupport, and get() is its current activity. The
        // lookup returns null while the current screen has no such view.
        return main.get().findViewById(id);
    }

    /** The laid-out row of a list, else one made by its adapter. */
    static View row(int listId, int position) {
        return TestSupport.row((ListView) view(listId), position);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return main.get().getString(id);
    }

    static void connectFromList(Device d) {
        row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_connect).performClick();
        // Fails the test unless the device reaches state 5 within the 10000 limit given to
        // waitFor.
        assertTrue(waitFor(() -> d.getState() == 5, 10000));
    }

    static AlertDialog dialog() {
        // The latest dialog may already be dismissed, which is why some tests keep a reference to
        // it and wait for a different one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String alert() {
        // String.valueOf turns a null message into "null" instead of throwing, so waits that
        // compare against it simply keep waiting.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Types into the dialog's only text field and taps OK. */
    static void enterPin(String pin) {
        AlertDialog d = dialog();
        // findEdit returns the first text field in depth-first order. On a dialog without one,
        // setText throws.
        findEdit(d.getWindow().getDecorView()).setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static EditText findEdit(View v) {
        // A depth-first search that returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static Fragment screen() {
        // The screen shown in the main content frame, for example the scan list or the detail
        // preferences.
        return main.get().getFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Taps the preference's row on the detail screen (disabled rows do nothing, as on the phone). */
    static void tapPref(String key) {
        PreferenceFragment f = (PreferenceFragment) screen();
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity against the Preference object, so the position found is the one
            // whose row shows that key.
            if (list.getItemAtPosition(i) == f.findPreference(key)) {
                // A null view is enough, because the preference list only uses the position.
                list.performItemClick(null, i, i);
                pump(50);
                return;
            }
        }
        // Reached when the key has no row, for example when the preference is not on the screen.
        fail("no row " + key);
    }

    /** Opens the detail screen of the list's tracker. */
    static void openDetail() {
        row(R.id.lv_device_list, 0).findViewById(R.id.iv_device_list_settings).performClick();
        pump(100);
    }

    static Device connectedDetail(int type) {
        Device d = addedTracker(type, "1234");
        // The order matters: the detail screen is opened only after the connect has reached state
        // 5.
        connectFromList(d);
        openDetail();
        assertTrue(screen() instanceof DeviceDetailFragment);
        return d;
    }

    static void yes() {
        // Taps the positive button of the latest dialog, which can be a question or an alert.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
    }

    @Test
    public void listShowsStoredTrackerAndOffersTutorialAfterLogin() {
        MainActivity.setShowTutorial(true);   // as LoginFragment does on a login
        addedTracker(4, "1234");
        // The tutorial question appears because setShowTutorial(true) was set before the list
        // opened.
        assertEquals(string(R.string.main_tutorial_q), alert());
        yes();
        assertEquals(WebActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // With a tracker stored the button bar is hidden; with none, as in the scan test below, it
        // is visible.
        assertEquals(View.GONE, view(R.id.ll_buttons).getVisibility());
        View r = row(R.id.lv_device_list, 0);
        assertEquals("Bike 4", text(r, R.id.tv_device_list_name));
        assertEquals(string(R.string.device_list_disconnected), text(r, R.id.tv_device_list_connected));
        // Type 4 gets the pet-tracker icon.
        assertEquals(R.drawable.ic_pet_tracker, shadowOf(((ImageView) r.findViewById(R.id.iv_device_list)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addTrackerByScanAndPinAfterWrongPin() {
        loggedIn();
        SimulatedTracker t = installTracker(2, "1234", 80);
        startMain();
        assertEquals(View.VISIBLE, view(R.id.ll_buttons).getVisibility());
        view(R.id.bt_add_device).performClick();
        // Clicking add opens the scan screen, and the tracker's advertisement gives one row.
        assertTrue(waitFor(() -> screen() instanceof DeviceScanFragment && ((ListView) view(R.id.lv_device_scan)).getCount() == 1, 5000));
        View r = row(R.id.lv_device_scan, 0);
        assertEquals("Velocate #1", text(r, R.id.tv_device_scan_name));
        assertEquals(t.address + " (356938035643809)", text(r, R.id.tv_device_scan_address));
        ((ListView) view(R.id.lv_device_scan)).performItemClick(r, 0, 0);
        // The tracker was installed with PIN "1234", so "9999" is refused and nothing is stored.
        enterPin("9999");
        assertTrue(waitFor(() -> string(R.string.device_scan_wrong_password).equals(alert()), 15000));
        assertTrue(new DeviceManager(main.get()).getDevices().isEmpty());
        // Closes the wrong-PIN alert before the same row is tapped again.
        yes();
        ((ListView) view(R.id.lv_device_scan)).performItemClick(r, 0, 0);
        enterPin("1234");
        assertTrue(waitFor(() -> screen() instanceof DeviceListFragment, 15000));
        Device stored = new DeviceManager(main.get()).getDevices().get(0);
        assertEquals("1234", stored.getPassword());
        // After a correct PIN the backend holds the tracker's IMEI and PIN.
        assertEquals("356938035643809", backend().getDevice(t.address).imei);
        assertEquals("1234", backend().getDevice(t.address).pin);
        pump(100);
        assertEquals("Velocate #1", text(row(R.id.lv_device_list, 0), R.id.tv_device_list_name));
    }

    @Test
    public void connectShowsReadyThenDisconnectSendsConfiguration() {
        Device d = addedTracker(2, "1234");
        connectFromList(d);
        pump(100);
        View r = row(R.id.lv_device_list, 0);
        assertEquals(string(R.string.device_list_ready), text(r, R.id.tv_device_list_connected));
        assertEquals(View.VISIBLE, r.findViewById(R.id.iv_device_list_battery).getVisibility());
        // Once connected, the battery level reported by the tracker reaches the Device.
        assertEquals(80, d.getBatteryLevel());
        // The same connect button disconnects a connected tracker, and after the disconnect the
        // configuration and firmware reach the backend.
        r.findViewById(R.id.bt_device_list_connect).performClick();
        assertTrue(waitFor(() -> d.getState() == 1, 5000));
        assertTrue(waitFor(() -> backend().getDevice(d.getAddress()).configuration != null, 5000));
        assertEquals(tracker.firmware, backend().getDevice(d.getAddress()).firmware);
    }

    @Test
    public void switchesOfTracker() {
        Device d = addedTracker(2, "1234");
        connectFromList(d);
        pump(100);
        for (int id : new int[]{R.id.sw_device_list_alarm, R.id.sw_device_list_find, R.id.sw_device_list_light}) {
            // Each switch is toggled once, with a pump between taps so each write goes out before
            // the next.
            row(R.id.lv_device_list, 0).findViewById(id).performClick();
            pump(100);
        }
        assertTrue(tracker.isAlarm() && tracker.isFind() && tracker.isLight());
        // A second tap on the alarm switch turns the tracker's alarm off again.
        row(R.id.lv_device_list, 0).findViewById(R.id.sw_device_list_alarm).performClick();
        assertTrue(waitFor(() -> !tracker.isAlarm(), 5000));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnTrackersSwitches() {
        loggedIn();
        startMain();
        ArrayList<Device> devices = new ArrayList<>();
        for (int type : new int[]{2, 3}) {
            devices.add(new Device("Tracker " + type, "AA:BB:CC:DD:EE:0" + type, "1234", "", false, type, "", ""));
            // Both devices are put into the ready state directly, without a connect.
            devices.get(devices.size() - 1).setState(Device.STATE_READY);
        }
        ((DeviceListFragment) screen()).onGetDevices(devices);
        ListView list = (ListView) view(R.id.lv_device_list);
        // Row 0 is built fresh, then given as the convert view for row 1, as a list does when it
        // reuses a row.
        View r = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, r, list);
        // The type 3 tracker shows no find or light switch, even in a row last bound to type 2.
        assertEquals(View.GONE, r.findViewById(R.id.sw_device_list_find).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.sw_device_list_light).getVisibility());
    }

    /** Adding a lock (saved without the server) and its open/close switch. */
    @Test
    public void lockAddedByScanOpensAndCloses() {
        loggedIn();
        SimulatedTracker t = installTracker(1, "1234", 80);
        startMain();
        view(R.id.bt_add_device).performClick();
        assertTrue(waitFor(() -> screen() instanceof DeviceScanFragment && ((ListView) view(R.id.lv_device_scan)).getCount() == 1, 5000));
        ((ListView) view(R.id.lv_device_scan)).performItemClick(null, 0, 0);
        enterPin("1234");
        assertTrue(waitFor(() -> screen() instanceof DeviceListFragment, 10000));
        // The lock is added, yet the backend has no record of it.
        assertNull(backend().getDevice(t.address));
        Device d = device(t.address);
        connectFromList(d);
        pump(100);
        TextView lock = (TextView) row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_lock);
        // With the lock closed, the button offers to open it.
        assertEquals(string(R.string.device_lock_open), lock.getText().toString());
        lock.performClick();
        assertTrue(waitFor(() -> t.isLockOpen() && d.isLockOpen(), 5000));
        BluetoothGatt gatt = ReflectionHelpers.getField(service(), "gattConnected");
        assertEquals("mode and timestamp", 5, gatt.getService(BtLeDefine.UUID_SERVICE).getCharacteristic(BtLeDefine.UUID_CHARACT_LOCK_CONTROL).getValue().length);
        pump(100);
        // The row is looked up again after the pump, so the label checked belongs to the row now
        // laid out.
        lock = (TextView) row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_lock);
        assertEquals(string(R.string.device_lock_close), lock.getText().toString());
        lock.performClick();
        assertTrue(waitFor(() -> !t.isLockOpen(), 5000));
    }

    @Test
    public void refusedStoredPinPromptsAndReconnects() {
        // The stored PIN "0000" does not match the tracker's "1234", so the connect is refused and
        // the app prompts for a PIN.
        Device d = addedTracker(2, "0000");
        row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_connect).performClick();
        assertTrue(waitFor(() -> dialog() != null && dialog().isShowing() && findEdit(dialog().getWindow().getDecorView()) != null, 5000));
        AlertDialog dismissed = dialog();
        dismissed.cancel(); // back instead of Cancel: the next refusal prompts again
        assertTrue(waitFor(() -> d.getState() == Device.STATE_DISCONNECTED, 10000));
        row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_connect).performClick();
        // The prompt must be a new dialog, not the one cancelled above.
        assertTrue(waitFor(() -> dialog() != dismissed && dialog().isShowing(), 10000));
        enterPin("1234");
        assertTrue(waitFor(() -> d.getState() == 5, 15000));
        // The PIN entered in the prompt replaces the stored one.
        assertEquals("1234", new DeviceManager(main.get()).getDevices().get(0).getPassword());
    }

    @Test
    public void promptLeftByBackOnTheDetailScreenPromptsAgain() {
        Device d = addedTracker(2, "0000");
        openDetail();
        // The same refusal, but the connect starts from the connection row of the detail screen
        // instead of the list.
        tapPref("pref_device_connection");
        assertTrue(waitFor(() -> dialog() != null && dialog().isShowing() && findEdit(dialog().getWindow().getDecorView()) != null, 10000));
        AlertDialog dismissed = dialog();
        dismissed.cancel();
        assertTrue(waitFor(() -> d.getState() == Device.STATE_DISCONNECTED, 10000));
        tapPref("pref_device_connection");
        assertTrue(waitFor(() -> dialog() != dismissed && dialog().isShowing(), 10000));
    }

    @Test
    public void detailShowsInfoAndWritesSettings() {
        Device d = connectedDetail(2);
        PreferenceFragment f = (PreferenceFragment) screen();
        // The summary follows the tracker's battery once the status value has been read.
        assertTrue(waitFor(() -> "80 %".equals(String.valueOf(f.findPreference("pref_device_battery_level").getSummary())), 6000));
        assertEquals(tracker.firmware, f.findPreference("pref_device_firmware_version").getSummary());
        assertEquals(tracker.iccid, f.findPreference("pref_device_sim_iccid").getSummary());
        tapPref("pref_device_gps_interval");
        // Item 3 sets the GPS interval to 120 seconds, which appears as a little-endian short at
        // offset 12 of the control value.
        dialog().getListView().performItemClick(null, 3, 3);   // "2 min"
        assertTrue(waitFor(() -> d.getGpsInterval() == 120, 5000));
        assertEquals(120, ByteBuffer.wrap(tracker.getControl()).order(ByteOrder.LITTLE_ENDIAN).getShort(12));
        tapPref("pref_device_alarm_signaling");
        // Alarm signaling is bit 8 of byte 14. The checkbox follows only after the value has been
        // written and read back.
        assertTrue(waitFor(() -> (tracker.getControl()[14] & 8) != 0, 5000));
        assertTrue(waitFor(() -> ((CheckBoxPreference) f.findPreference("pref_device_alarm_signaling")).isChecked(), 6000));
    }

    /** The PIN change with the dialog's checks: old PIN, match, 4 characters, no special characters. */
    @Test
    public void changePinChecksThenWritesStoresAndSends() {
        Device d = connectedDetail(2);
        // In order: wrong old PIN, mismatch, three characters, a special character, then a valid
        // change. Each entry maps to the alert at the same index in the array below.
        String[][] entries = {{"1111", "5678", "5678"}, {"1234", "5678", "5679"}, {"1234", "567", "567"}, {"1234", "56#8", "56#8"},
                {"1234", "5678", "5678"}};
        int[] alerts = {R.string.device_detail_change_pw_length_e_o, R.string.device_detail_change_pw_length_e_m,
                R.string.device_detail_change_pw_length_e_l, R.string.device_detail_change_pw_length_e_c, R.string.device_detail_change_pw_success};
        for (int i = 0; i < entries.length; i++) {
            tapPref("pref_device_change_password");
            AccountJobsTest.changePassword(entries[i][0], entries[i][1], entries[i][2]);
            String expected = string(alerts[i]);
            assertTrue(expected, waitFor(() -> expected.equals(alert()), 5000));
            // Each alert is closed before the next attempt.
            yes();
        }
        // Only the last, valid entry changes the tracker, the stored device and the backend.
        assertEquals("5678", tracker.getPin());
        assertEquals("5678", new DeviceManager(main.get()).getDevices().get(0).getPassword());
        assertTrue(waitFor(() -> "5678".equals(backend().getDevice(d.getAddress()).pin), 5000));
    }

    /** Connecting to a tracker that does not answer: the direct connect drops in state 3 and is closed before the retry. */
    @Test
    public void droppedDirectConnectIsClosedBeforeTheRetry() {
        Device d = addedTracker(2, "1234");
        ShadowBluetoothDevice dev = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.getAddress()));
        // An interceptor that does nothing means the connection never completes, so the device
        // stays in the connecting state.
        dev.setGattConnectionInterceptor(g -> { });
        row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_connect).performClick();
        assertTrue(waitFor(() -> d.getState() == Device.STATE_CONNECTING, 5000));
        BluetoothGatt first = ReflectionHelpers.getField(service(), "gattConnected");
        // Status 133 with a disconnected state drops the attempt. The shadow of the first link
        // must report it closed.
        dev.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        pump(50);
        assertTrue(shadowOf(first).isClosed());
    }

    /** The PIN change with a tracker that refuses the new PIN (status 3): the failure is shown, the PIN kept. */
    @Test
    public void refusedNewPinIsReported() {
        connectedDetail(2);
        BluetoothGatt gatt = ReflectionHelpers.getField(service(), "gattConnected");
        // link is the callback the shadow calls now, and app is the service's own callback.
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback(), app = ReflectionHelpers.getField(service(), "mGattCallback");
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { link.onCharacteristicRead(g, c, s); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                // The write of a new PIN is reported to the app with status 3. Every other read
                // and write passes through with its own status.
                if (c.getUuid().equals(BtLeDefine.UUID_CHARACT_NEW_PASSWORD)) app.onCharacteristicWrite(g, c, 3); else link.onCharacteristicWrite(g, c, s);
            }
        });
        tapPref("pref_device_change_password");
        AccountJobsTest.changePassword("1234", "5678", "5678");
        assertTrue(waitFor(() -> string(R.string.bluetooth_connection_failed).equals(alert()), 5000));
        assertEquals("1234", new DeviceManager(main.get()).getDevices().get(0).getPassword());
    }

    @Test
    public void rebootTurnOffFactoryReset() {
        Device d = connectedDetail(2);
        // Reboot sets 0x80 and turn-off sets 0x40 in byte 0 of the last control value. Both end
        // with the device in state 1, so the loop reconnects before the next command.
        int[] bits = {0x80, 0x40};
        String[] keys = {"pref_device_reboot", "pref_device_turn_off"};
        for (int i = 0; i < 2; i++) {
            tapPref(keys[i]);
            yes();
            int bit = bits[i];
            assertTrue(waitFor(() -> (tracker.getLastControl()[0] & bit) != 0 && d.getState() == 1, 5000));
            pump(100);
            tapPref("pref_device_connection");
            assertTrue(waitFor(() -> d.getState() == 5, 10000));
        }
        tapPref("pref_device_factory_reset");
        yes();
        assertTrue(waitFor(() -> (tracker.getLastControl()[0] & 0x20) != 0, 5000));
        // After the factory reset the stored PIN is back to "0000".
        assertEquals("0000", new DeviceManager(main.get()).getDevices().get(0).getPassword());
    }

    @Test
    public void updateCheckRefusedOnLowBatteryOrAlarmElseRuns() {
        Device d = addedTracker(2, "1234");
        tracker.battery = 30;
        tracker.alarmTriggered = true;
        connectFromList(d);
        openDetail();
        tapPref("pref_device_check_update");
        // The first yes confirms the update question, and the second, after the alert, closes it.
        yes();
        assertEquals(string(R.string.device_detail_update_batt_low), alert());
        yes();
        tracker.battery = 80;
        // Waits until the app has read the new battery level, so the second check gets past the
        // battery rule and stops at the alarm rule.
        assertTrue(waitFor(() -> d.getBatteryLevel() == 80, 6000));
        tapPref("pref_device_check_update");
        yes();
        assertEquals(string(R.string.device_detail_update_alarm_triggered), alert());
        yes();
        tracker.alarmTriggered = false;
        assertTrue(waitFor(() -> !d.isAlarmTriggered(), 6000));
        tapPref("pref_device_check_update");
        yes();
        // With a good battery and no alarm, the check runs and reports that there is no update.
        assertTrue(waitFor(() -> string(R.string.device_detail_update_no).equals(alert()), 5000));
    }

    @Test
    public void searchShowsSignalAndConnects() {
        Device d = addedTracker(3, "1234");
        openDetail();
        tapPref("pref_device_search");
        assertTrue(waitFor(() -> view(R.id.bt_device_search_connect) != null && view(R.id.bt_device_search_connect).isEnabled(), 5000));
        // The signal shown is the tracker's RSSI plus 100.
        assertEquals(String.valueOf(tracker.rssi + 100), ((TextView) view(R.id.tv_device_search_signal_v)).getText().toString());
        view(R.id.bt_device_search_connect).performClick();
        assertTrue(waitFor(() -> d.getState() == 5, 10000));
    }

    @Test
    public void searchSkipsRecordlessResultsAndScansAgainAfterBluetoothOff() {
        addedTracker(3, "1234");
        openDetail();
        tapPref("pref_device_search");
        assertTrue(waitFor(() -> view(R.id.bt_device_search_connect) != null, 5000));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) { // an advertisement without a record
            // A result with a null scan record must be skipped without breaking the search.
            cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:77"), null, -60, 0));
        }
        // With the always-available LE scan switched off, disabling the adapter leaves no scanner,
        // and the pause and resume around the restart have to start the scan again.
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // off, no LE scanner is left
        adapter.disable();
        main.pause();
        adapter.enable();
        main.resume();
        assertTrue(waitFor(() -> view(R.id.bt_device_search_connect).isEnabled(), 5000));
    }

    @Test
    public void debugMapDrawsStoresAndExportsPositions() throws Exception {
        Device d = connectedDetail(2);
        tracker.debugLat = 47.5f;
        tracker.debugLon = 8.25f;
        tapPref("pref_device_debug_positions");
        assertTrue(screen() instanceof MapDebugFragment);
        GoogleMap map = ReflectionHelpers.getField(screen(), "map");
        // Waits for the last polyline to hold at least one point, so the position has been drawn.
        assertTrue(waitFor(() -> !map.getPolylines().isEmpty() && !map.getPolylines().get(map.getPolylines().size() - 1).getPoints().isEmpty(), 7000));
        assertEquals(47.5, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-6);
        assertFalse(new DatabaseManager(main.get(), null).getDebugPositions(d).isEmpty());
        // Menu item 3 exports the positions to a CSV file.
        shadowOf(main.get()).clickMenuItem(3);   // "Export CSV"
        File csv = new File(Environment.getExternalStorageDirectory(), "Ridelog/Positions.csv");
        assertTrue(waitFor(() -> csv.exists() && csv.length() > 80, 5000));
        // Values are separated by semicolons and written with five decimals and a comma as the
        // decimal mark.
        assertTrue(new String(Files.readAllBytes(csv.toPath())).contains(";47,50000;8,25000;"));
    }

    @Test
    public void backgroundConnectWhenLeavingTheAppAndLowBatteryStop() {
        Device d = addedTracker(2, "1234");
        AccountManager accounts = new AccountManager(main.get());
        accounts.setBackgroundScanEnabled(true);
        accounts.setBackgroundScanDevice(d.getAddress());
        // Leaving the app starts the service with the startBackgroundScan extra. The test then
        // delivers that intent itself through onStartCommand.
        main.pause().stop();   // the user leaves the app
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent start = started.get(started.size() - 1);
        assertTrue(start.getBooleanExtra("startBackgroundScan", false));
        BluetoothLeService s = service();
        s.onStartCommand(start, 0, 1);
        assertEquals(string(R.string.notify_background_scan_title), shadowOf(shadowOf(s).getLastForegroundNotification()).getContentTitle());
        assertEquals(1, FirebaseJobDispatcher.getScheduledJobs().size());
        // Moving the main looper 35 seconds ahead reaches the window of the one scheduled job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));   // the job's window starts
        assertTrue(waitFor(() -> d.getState() == 5, 5000));
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(string(R.string.notify_background_connected_title), shadowOf(shadowOf(nm).getNotification(101)).getContentTitle());
        BluetoothGatt link = ReflectionHelpers.getField(s, "gattConnected");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));   // the next run, still connected
        pump(100);
        // Moving another 35 seconds ahead runs the job again while the tracker is connected.
        assertSame("a run while connected opens no second link", link, ReflectionHelpers.getField(s, "gattConnected"));
        // With the phone battery at 15, the next run disconnects and notification 101 shows the
        // low-battery title.
        phoneBattery(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(waitFor(() -> d.getState() == 1, 5000));
        assertEquals(string(R.string.notify_background_low_batt_title), shadowOf(shadowOf(nm).getNotification(101)).getContentTitle());
        // Coming back to the app ends the background scan, and no job is left scheduled.
        main.restart().resume();   // back in the app: the background scan ends
        pump(50);
        assertTrue(FirebaseJobDispatcher.getScheduledJobs().isEmpty());
    }

    /** The background connect while the last attempt still waits for a tracker out of reach: the next run closes it. */
    @Test
    public void runWhileConnectingClosesTheWaitingAttempt() {
        Device d = addedTracker(2, "1234");
        // The tracker is out of reach: the connection attempt never completes.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.getAddress())).setGattConnectionInterceptor(g -> { });
        AccountManager accounts = new AccountManager(main.get());
        accounts.setBackgroundScanEnabled(true);
        accounts.setBackgroundScanDevice(d.getAddress());
        service().onStartCommand(new Intent().putExtra("startBackgroundScan", true), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        BluetoothGatt first = ReflectionHelpers.getField(service(), "gattConnected");
        // The next run opens a new link and closes the one still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertNotSame(first, ReflectionHelpers.getField(service(), "gattConnected"));
        assertTrue(shadowOf(first).isClosed());
    }

    /** The background connect's job run where the service set no trigger (a restarted process): its wake lock is released. */
    @Test
    public void jobWithoutTriggerReleasesItsWakeLock() {
        // With no trigger set, the job must still release the wake lock it holds.
        BackgroundConnectService.triggerHandler = null;
        Robolectric.buildService(BackgroundConnectService.class).create().get().onStartJob(null);
        assertFalse(BackgroundConnectService.wakeLock.isHeld());
    }

    @Test
    public void mapAsksForLocationPermissionForOwnLocation() {
        addedTracker(2, "1234");
        // Location is denied before the map opens, so the map asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        row(R.id.lv_device_list, 0).findViewById(R.id.bt_device_list_map).performClick();
        pump(200);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        GoogleMap map = ReflectionHelpers.getField(screen(), "map");
        assertFalse(map.isMyLocationEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand, and only then does the map show the user's
        // own location.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void scanAsksForLocationPermissionFirst() {
        loggedIn();
        installTracker(2, "1234", 80);
        startMain();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        view(R.id.bt_add_device).performClick();
        // Without the permission the scan shows nothing yet, even though a tracker is advertising.
        pump(1000);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(0, ((ListView) view(R.id.lv_device_scan)).getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the scan runs and lists the installed tracker.
        assertTrue(waitFor(() -> ((ListView) view(R.id.lv_device_scan)).getCount() == 1, 5000));
    }
}
