/*
 * Robolectric tests that feed hand-built advertisements and characteristic values into the app,
 * then check what the scan and search screens list and what Device and DeviceManager keep. The
 * record and withImei helpers build raw advertisement bytes. The advertise helper hands them as a
 * ScanResult to every registered LE scan callback. The value helper wraps bytes in a
 * characteristic for Device.updateWithCharacteristic. Screen helpers and shared fields such as
 * tracker come in by static import from BluetoothJobsTest and TestSupport. The last test sends
 * every energy-saving level through a connected tracker and reads it back.
 */
package com.pelmerio.pitrackbike;

import static com.pelmerio.pitrackbike.BluetoothJobsTest.*;
import static com.pelmerio.pitrackbike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** The rules the Bluetooth jobs rest on: advertisements, characteristic values, the device store, energy-saving levels. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @After
    public void after() {
        // Runs the shared tearDown from TestSupport after every test in this class.
        tearDown();
    }

    /** 02 01 06 | len FF manufacturer data */
    static byte[] record(int... md) {
        // The array is the three-byte flags structure, a length byte, the 0xFF type byte, then the
        // data. The length byte counts the type byte too, so four data bytes give r[3] = 5 and a
        // 9-byte record.
        byte[] r = new byte[5 + md.length];
        r[0] = 2; r[1] = 1; r[2] = 6; r[3] = (byte) (md.length + 1); r[4] = (byte) 0xFF;
        // Narrowing to byte lets callers write values such as 0xC0 without casts; anything above
        // 127 is stored as a negative byte.
        for (int i = 0; i < md.length; i++) r[5 + i] = (byte) md[i];
        return r;
    }

    /** Header C0 01 group code, then the IMEI sub-record 02 08 (8 bytes, little-endian). */
    static int[] withImei(int group, int code, long imei) {
        // The array holds 14 bytes: the 4 header bytes, the sub-record type 0x02 and length 0x08,
        // then 8 zero bytes that the loop below fills in.
        int[] md = {0xC0, 0x01, group, code, 0x02, 0x08, 0, 0, 0, 0, 0, 0, 0, 0};
        // The value is written least significant byte first: for 0x0102, md[6] = 0x02 and md[7] =
        // 0x01. The unsigned shift keeps the upper bytes free of sign bits.
        for (int i = 0; i < 8; i++) md[6 + i] = (int) (imei >>> (8 * i)) & 0xFF;
        return md;
    }

    static void advertise(BluetoothAdapter adapter, String address, int rssi, byte[] record) {
        // The RSSI given here is the signal that the screens show; the timestamp is 0.
        ScanResult r = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        // Every callback the app has registered on the scanner gets the result, with callback type
        // 1 (all matches).
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, r);
        pump(20);
    }

    static BluetoothAdapter adapter() {
        BluetoothAdapter a = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is marked enabled on its Robolectric shadow, and advertisements then reach
        // the app through this adapter's LE scanner.
        shadowOf(a).setEnabled(true);
        return a;
    }

    @Test
    public void scanScreenListsOnlyValidUnknownTrackersWithTypeAndImei() {
        loggedIn();
        BluetoothAdapter a = adapter();
        // A stored tracker at address ...:99, so that the advertisement from that address further
        // down checks that stored trackers stay off the scan list.
        new DeviceManager(RuntimeEnvironment.getApplication()).saveDevice(
                new Device("Known", "AA:00:00:00:00:99", "1234", "", false, 2, "", null));
        startMain();
        view(R.id.bt_add_device).performClick();
        pump(100);
        // Each record's index becomes the last byte of its address, so the expected entries below
        // name records by that hex byte.
        int[][] records = {
                {0xC0, 0x02, 0x02, 0x01},                       // other company: dropped
                {0xC0, 0x01, 0x02},                             // shorter than the header: dropped
                {0xC0, 0x01, 0x02, 0x04},                       // unknown group/code: dropped
                {0xC0, 0x01, 0x03, 0x01},                       // lock, no IMEI
                withImei(2, 1, 356938035643809L),               // 15 digits
                withImei(2, 2, 12345678901234L),                // 14 digits: one leading 0
                withImei(2, 3, 1234567890123L),                 // 13 digits: still only one leading 0
                withImei(2, 1, 0),                              // 0: no IMEI
                withImei(2, 1, 1000000000000000L),              // 16 digits: no IMEI
                {0xC0, 0x01, 0x02, 0x01, 0x02, 0x07, 0x01, 0, 0, 0, 0, 0, 0},   // len 7: read from the length byte
                {0xC0, 0x01, 0x02, 0x01, 0x05, 0x02, 0xAA, 0xBB, 0x02, 0x08, 0x09, 0, 0, 0, 0, 0, 0, 0},   // other sub-record first
                {0xC0, 0x01, 0x02, 0x01, 0x02, 0x08, 0x09, 0, 0, 0},            // IMEI cut short
        };
        for (int i = 0; i < records.length; i++) {
            // %02X keeps the address well formed past index 9: i = 10 gives "AA:00:00:00:00:0A".
            advertise(a, String.format("AA:00:00:00:00:%02X", i), -60, record(records[i]));
        }
        // A second advertisement from an address already listed must not add a second row.
        advertise(a, "AA:00:00:00:00:04", -60, record(records[4]));   // seen again
        advertise(a, "AA:00:00:00:00:99", -60, record(records[4]));   // stored already
        ListView list = (ListView) view(R.id.lv_device_scan);
        // Records 0 to 2 are missing. Group 3 code 1 gives type 1, and group 2 with codes 1, 2, 3
        // gives types 2, 3, 4. An IMEI shorter than 15 digits gets one leading zero, so
        // 12345678901234 becomes "012345678901234". The entries at 07, 08 and 0B keep no IMEI.
        String[] expected = {"03 1 null", "04 2 356938035643809", "05 3 012345678901234", "06 4 01234567890123",
                "07 2 null", "08 2 null", "09 2 0263", "0A 2 09", "0B 2 null"};
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Device d = (Device) list.getItemAtPosition(i);
            // substring(15) keeps only the last two hex digits of the address, for example "0A".
            found.add(d.getAddress().substring(15) + " " + d.getType() + " " + d.getGsmIMEI());
        }
        assertEquals(Arrays.asList(expected), found);
        // Row 0 is the lock from record 3, and row 1 is record 4, whose address text carries the
        // IMEI in parentheses.
        assertEquals("AXA Schloss #2", text(row(R.id.lv_device_scan, 0), R.id.tv_device_scan_name));
        assertEquals("AA:00:00:00:00:04 (356938035643809)", text(row(R.id.lv_device_scan, 1), R.id.tv_device_scan_address));
    }

    @Test
    public void searchScreenShowsSignalOnlyForItsTrackerWithValidHeader() {
        Device d = addedTracker(2, "1234");
        tracker = null;   // no advertisements but ours
        BluetoothAdapter a = adapter();
        openDetail();
        tapPref("pref_device_search");
        // Three bad advertisements from the right address (another company, an unknown group/code,
        // a header cut short), then a valid one from another address. None of them may enable the
        // connect button.
        advertise(a, d.getAddress(), -70, record(0xC0, 0x02, 0x02, 0x01));
        advertise(a, d.getAddress(), -70, record(0xC0, 0x01, 0x02, 0x09));
        advertise(a, d.getAddress(), -70, record(0xC0, 0x01));
        advertise(a, "AA:00:00:00:00:01", -70, record(withImei(2, 1, 1)));
        assertFalse(view(R.id.bt_device_search_connect).isEnabled());
        // The lock header differs from the stored type 2 and still enables the button, so here
        // only the header's validity counts, not the type.
        advertise(a, d.getAddress(), -70, record(0xC0, 0x01, 0x03, 0x01));
        assertTrue(view(R.id.bt_device_search_connect).isEnabled());
        // The signal shown is RSSI + 100: -70 gives 30.
        assertEquals("30", ((TextView) view(R.id.tv_device_search_signal_v)).getText().toString());
    }

    static BluetoothGattCharacteristic value(UUID uuid, byte[] v) {
        // Properties and permissions are 0, because only the UUID and the value matter to
        // updateWithCharacteristic.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
        c.setValue(v);
        return c;
    }

    static ByteBuffer le(int size) {
        // array() returns the whole backing array, so bytes that were never put stay zero and
        // still count toward the length.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void controlAndStatusValuesUpdateDeviceShortOnesIgnored() {
        Device d = new Device("T", "AA:00:00:00:00:01", "1234", "", false, 2, "", null);
        // Offsets: flags 0x17 at 0, int 60 at 1..4, zeros at 5..8, 5 at 9, 1440 at 10..11, 300 at
        // 12..13, flags 0x2B at 14, and four trailing zeros up to 19 bytes. The detail test reads
        // the GPS interval at offset 12 and alarm signaling as bit 8 of offset 14.
        ByteBuffer c = le(19).put((byte) 0x17).putInt(60).put(new byte[4]).put((byte) 5).putShort((short) 1440).putShort((short) 300).put((byte) 0x2B);
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_CONTROL, c.array()));
        assertTrue(d.isAlarmActive() && d.isFindActive() && d.isLightActive());
        assertEquals(2, d.getChargeMode());
        assertEquals(60, d.getMotionSensivity());
        assertEquals(5, d.getLightOffLowEnergy());
        assertEquals(1440, d.getTurnOffTimer());
        assertEquals(300, d.getGpsInterval());
        assertTrue(d.isSleepCheck() && d.isDeepSleepCheck() && d.getAlarmSignaling() && d.getEbikeMode());
        // Fourteen bytes are still applied: byte 0 is now zero, so alarm goes off. The flags from
        // offset 14 are untouched because that byte is absent.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_CONTROL, new byte[14]));   // no second control byte
        assertFalse(d.isAlarmActive());
        assertTrue(d.isSleepCheck() && d.isDeepSleepCheck() && d.getAlarmSignaling() && d.getEbikeMode());
        // The test name says short values are ignored: 13 bytes leave alarm off even though byte 0
        // is no longer zero.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_CONTROL, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertFalse(d.isAlarmActive());

        // Offsets: battery 75 at 0, GSM quality 40 at 3, satellites 7 at 8, HDOP float at 9..12,
        // SNR max 42 at 13, SNR average float at 14..17, alarm-triggered byte at 18.
        ByteBuffer s = le(19).put(new byte[]{75, 2, 3, 40, 3, 3, 3, 9, 7}).putFloat(1.5f).put((byte) 42).putFloat(35.5f).put((byte) 1);
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_STATUS, s.array()));
        assertEquals(75, d.getBatteryLevel());
        assertEquals(40, d.getGsmQuality());
        assertEquals(7, d.getGpsSatellitesUsed());
        assertEquals(1.5f, d.getGpsHDOP(), 0);
        assertEquals(42, d.getGpsSnrMax());
        assertEquals(35.5f, d.getGpsSnrAvg(), 0);
        assertTrue(d.isAlarmTriggered());
        byte[] shorter = Arrays.copyOf(s.array(), 18);
        shorter[0] = 60;
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_STATUS, shorter));   // no alarm byte: kept
        assertEquals(60, d.getBatteryLevel());
        assertTrue(d.isAlarmTriggered());
        // Seventeen bytes are below the accepted length, so the battery value from the previous
        // update (60) stays.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_STATUS, new byte[17]));
        assertEquals(60, d.getBatteryLevel());
    }

    @Test
    public void iccidImeiLockPetExtAndDebugValues() {
        Device d = new Device("T", "AA:00:00:00:00:01", "1234", "", false, 4, "", null);
        // The expected digits are the hex digits of bytes 6 to 15, with the final F nibble left
        // off.
        byte[] iccid = {0, 0, 0, 0, 0, 0, (byte) 0x89, 0x49, 0x02, 0, 0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9F};
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_SIM_ICCID, iccid));
        assertEquals("8949020000123456789", d.getSimICCID());
        // Five bytes are ignored and the ICCID is kept. Six zero bytes are accepted and clear it
        // to null.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_SIM_ICCID, new byte[5]));
        assertEquals("8949020000123456789", d.getSimICCID());
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_SIM_ICCID, new byte[6]));
        assertNull(d.getSimICCID());
        // The IMEI characteristic carries the number as text bytes, not as a binary value.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_GET_IMEI, "356938035643809".getBytes()));
        assertEquals("356938035643809", d.getGsmIMEI());

        // Lock status 0 means open and 1 closed, while lock control uses 1 for open and 3 for
        // closed.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_LOCK_STATUS, new byte[]{0}));
        assertTrue(d.isLockOpen());
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_LOCK_STATUS, new byte[]{1}));
        assertFalse(d.isLockOpen());
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_LOCK_CONTROL, new byte[]{1}));
        assertTrue(d.isLockOpen());
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_LOCK_CONTROL, new byte[]{3}));
        assertFalse(d.isLockOpen());

        // The GPS interval 60 and send interval 240 match the table in
        // petTrackerEnergySavingLevelsRoundTrip at index 6, so the level is 6. The seventh byte
        // sets power mode 2.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG, le(7).putShort((short) 60).putShort((short) 240).putShort((short) 240).put((byte) 2).array()));
        assertEquals(6, d.getPetTrackerEnergySaving());
        assertEquals(2, d.getPowerMode());
        // Intervals 5 and 15 match index 1 of that table, so the level is 1.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG, le(6).putShort((short) 5).putShort((short) 15).putShort((short) 15).array()));
        assertEquals(1, d.getPetTrackerEnergySaving());
        assertEquals(2, d.getPowerMode());   // no power-mode byte: kept
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG, new byte[5]));
        assertEquals(1, d.getPetTrackerEnergySaving());

        // The stop-position time is read from byte 1. A two-byte value is ignored, so 120 stays.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_EXT_SETTINGS, new byte[]{0, 120, 0}));
        assertEquals(120, d.getStopPositionTime());
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_EXT_SETTINGS, new byte[]{0, 1}));
        assertEquals(120, d.getStopPositionTime());

        // Speed 12 is at offsets 7..8, latitude at 9..12 and longitude at 13..16, 17 bytes in all.
        // The first seven bytes are not checked here.
        ByteBuffer debug = le(17).put((byte) 14).put((byte) 3).putShort((short) 2015).put(new byte[]{10, 20, 30}).putShort((short) 12).putFloat(47.5f).putFloat(8.25f);
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_DEBUG, debug.array()));
        assertEquals(47.5, d.getDebugPosition().getLatitude(), 1e-6);
        assertEquals(8.25, d.getDebugPosition().getLongitude(), 1e-6);
        assertEquals(12, d.getSpeed());
        // Sixteen bytes lack the end of the longitude and are ignored, so the earlier position
        // stays.
        d.updateWithCharacteristic(value(BtLeDefine.UUID_CHARACT_DEBUG, Arrays.copyOf(debug.array(), 16)));
        assertEquals(47.5, d.getDebugPosition().getLatitude(), 1e-6);
    }

    @Test
    public void deviceStoreKeepsOrderOneAutoConnectAndNoDuplicates() {
        DeviceManager m = new DeviceManager(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) {
            // Only T1 is saved with auto-connect on, and each save of a new address returns true.
            assertTrue(m.saveDevice(new Device("T" + i, "AA:00:00:00:00:0" + i, "000" + i, "", i == 1, i, "", "35" + i)));
        }
        // A second device with an address already stored is refused.
        assertFalse(m.saveDevice(new Device("Again", "AA:00:00:00:00:02", "9999", "", false, 2, "", null)));
        Device third = m.getDevices().get(2);
        // Turning auto-connect on for T3 turns it off for T1, which the expected lines below show
        // as false.
        third.setAutoConnectActive(true);
        third.setName("Renamed");
        m.updateDevice(third);
        m.removeDevice(m.getDevices().get(1));
        // A new device goes to the end, after the removed middle entry has closed the gap.
        assertTrue(m.saveDevice(new Device("T4", "AA:00:00:00:00:04", "0004", "", false, 4, "", null)));
        ArrayList<Device> devices = m.getDevices();
        assertEquals(3, devices.size());
        assertEquals("T1 AA:00:00:00:00:01 0001 1 351 false", line(devices.get(0)));
        assertEquals("Renamed AA:00:00:00:00:03 0003 3 353 true", line(devices.get(1)));
        assertEquals("T4 AA:00:00:00:00:04 0004 4 null false", line(devices.get(2)));
    }

    static String line(Device d) {
        // Name, address, PIN, type, IMEI and auto-connect flag, separated by spaces.
        return d.getName() + " " + d.getAddress() + " " + d.getPassword() + " " + d.getType() + " " + d.getGsmIMEI() + " " + d.isAutoConnectActive();
    }

    /** Each pet-tracker energy-saving level 0..7, written to the tracker, comes back as itself. */
    @Test
    public void petTrackerEnergySavingLevelsRoundTrip() {
        Device d = addedTracker(4, "1234");
        connectFromList(d);
        // For each level: the GPS interval is at index level, and the send interval, written
        // twice, is at the same index. Levels 6 and 7 share GPS 60 and differ only in the send
        // interval, 240 against 300.
        int[] gps = {2, 5, 10, 15, 30, 45, 60, 60}, send = {6, 15, 30, 60, 120, 180, 240, 300};
        for (int level = 0; level <= 7; level++) {
            service().changePetTrackerEnergySaving(d, level);
            // The lambdas need an effectively final copy of the loop variable.
            int l = level;
            assertTrue("level " + level, waitFor(() -> {
                // The config the tracker received holds three little-endian shorts, at offsets 0,
                // 2 and 4.
                ByteBuffer c = ByteBuffer.wrap(tracker.getPetTrackerConfig()).order(ByteOrder.LITTLE_ENDIAN);
                return c.getShort(0) == gps[l] && c.getShort(2) == send[l] && c.getShort(4) == send[l];
            }, 2000));
            // The second wait checks that the level the app reads back from the tracker equals the
            // level it wrote.
            assertTrue("level " + level, waitFor(() -> d.getPetTrackerEnergySaving() == l, 5000));
        }
    }
}
