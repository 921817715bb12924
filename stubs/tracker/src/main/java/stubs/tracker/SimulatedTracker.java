/*
 * Stands in for a tracker (Bluetooth LE device) in range of the phone: it advertises and answers
 * the GATT protocol of BtLeDefine through Robolectric's stock Bluetooth shadows, for the start
 * (RunApp) and the tests. Call its methods on the main (test) thread.
 */
package stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedTracker {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[][] GROUP_CODE = {null, {3, 1}, {2, 1}, {2, 2}, {2, 3}};

    public final int type;
    public final String address;
    public final String imei;
    private String pin;

    // status (F002) and other readable state
    public int battery = 80, batteryStatus = 2, gsmStatus = 3, gsmQuality = 20, gprsStatus = 3;
    public int gpsStatus = 3, gpsFix = 3, satellitesInView = 9, satellitesUsed = 7, snrMax = 42;
    public float hdop = 1.2f, snrAvg = 35.5f;
    public boolean alarmTriggered;
    public String iccid = "8949020000123456789", firmware = "13.0.1";
    /**
     * A fixed signal strength, reported for every advertisement and given to the GATT link when it
     * opens; a real radio reports a value that changes from packet to packet.
     */
    public int rssi = -55;
    /** Update-status notifications sent after the firmware-update check is written. */
    public int[] updateScript = {1, 0};
    /** Debug position (F006): latitude, longitude, speed; the time is that of the read. */
    public float debugLat = 48.1374f, debugLon = 11.5755f;
    public int debugSpeed = 12;

    private final byte[] control = new byte[19];
    private byte[] lastControl;
    private final byte[] pet = {10, 0, 30, 0, 30, 0, 0};
    private final byte[] ext = {0, 0, 0};
    private int lockStatus = 1;
    private final List<Link> links = new CopyOnWriteArrayList<>();

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Handler main;

    public SimulatedTracker(int type, String address, String pin, String imei) {
        this.type = type;
        this.address = address;
        this.pin = pin;
        this.imei = imei;
        ByteBuffer b = ByteBuffer.wrap(control).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1, 50);             // motion sensitivity
        b.putShort(12, (short) 60);  // GPS interval
    }

    /** Switches Bluetooth on and lets connectGatt to this address reach the tracker. */
    public SimulatedTracker install(Context context) {
        main = new Handler(Looper.getMainLooper());
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        return this;
    }

    /** One advertisement to every running scan. */
    public void advertise() {
        // Sends one advertisement per call, only to the scans running at that moment; there is no
        // advertising on a timer.
        byte[] record = scanRecord();
        // Every legacy scan callback gets the record, even one started with service UUIDs to
        // match, unlike Android, which reports only matching devices there.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
        if (adapter.getBluetoothLeScanner() == null) return;
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        // Every scan callback gets the result whatever ScanFilter its scan was started with,
        // unlike Android, which passes a result only to scans whose filters match; 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(1, r);
        }
    }

    /** 02 01 06 | 0F FF C0 01 group code 02 08 IMEI (8 bytes, little-endian) */
    private byte[] scanRecord() {
        ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 1, 6, 0x0F, (byte) 0xFF, (byte) 0xC0, 1});
        b.put((byte) GROUP_CODE[type][0]).put((byte) GROUP_CODE[type][1]).put((byte) 2).put((byte) 8);
        b.putLong(Long.parseLong(imei));
        return b.array();
    }

    public String getPin() { return pin; }
    /** The PIN changed on the tracker itself. */
    public void setPin(String pin) { this.pin = pin; }
    public boolean isAlarm() { return (control[0] & 1) != 0; }
    public boolean isFind() { return (control[0] & 2) != 0; }
    public boolean isLight() { return (control[0] & 4) != 0; }
    public boolean isLockOpen() { return lockStatus == 0; }
    /** The control value (F001) as the tracker holds it. */
    public byte[] getControl() { return control.clone(); }
    /** The last control value written by the app, command bits included; null if none. */
    public byte[] getLastControl() { return lastControl; }
    public byte[] getPetTrackerConfig() { return pet.clone(); }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt s = shadowOf(gatt);
        Link l = new Link(gatt, s.getGattCallback());
        s.setGattCallback(l);
        BluetoothGattService svc = new BluetoothGattService(BtLeDefine.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(svc, BtLeDefine.UUID_CHARACT_CONTROL, r | w);
        add(svc, BtLeDefine.UUID_CHARACT_STATUS, r);
        add(svc, BtLeDefine.UUID_CHARACT_AUTHORIZATION, r | w);
        add(svc, BtLeDefine.UUID_CHARACT_NEW_PASSWORD, w);
        add(svc, BtLeDefine.UUID_CHARACT_SIM_ICCID, r);
        add(svc, BtLeDefine.UUID_CHARACT_DEBUG, r);
        add(svc, BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG, r | w);
        add(svc, BtLeDefine.UUID_CHARACT_EXT_SETTINGS, r | w);
        add(svc, BtLeDefine.UUID_CHARACT_LOCK_CONTROL, w);
        add(svc, BtLeDefine.UUID_CHARACT_LOCK_STATUS, r);
        add(svc, BtLeDefine.UUID_CHARACT_UPDATE_CONTROL, w);
        add(svc, BtLeDefine.UUID_CHARACT_UPDATE_STATUS, r | n);
        add(svc, BtLeDefine.UUID_CHARACT_GET_IMEI, r);
        add(svc, BtLeDefine.UUID_CHARACT_DEBUG_RX, n);
        BluetoothGattService info = new BluetoothGattService(BtLeDefine.UUID_SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, BtLeDefine.UUID_CHARACT_FIRMWARE, r);
        s.addDiscoverableService(svc);
        s.addDiscoverableService(info);
        s.allowCharacteristicNotification(svc.getCharacteristic(BtLeDefine.UUID_CHARACT_UPDATE_STATUS));
        s.allowCharacteristicNotification(svc.getCharacteristic(BtLeDefine.UUID_CHARACT_DEBUG_RX));
        s.setRssi(rssi);
        l.svc = svc;
        // The link comes up on the next turn of the main looper, with none of the delay of a radio
        // connection.
        main.post(gatt::connect);
    }

    private static void add(BluetoothGattService svc, UUID uuid, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // the read shadow answers nothing for a null value; the real value is set on each read
        if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) c.setValue(new byte[1]);
        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        svc.addCharacteristic(c);
    }

    private byte[] read(Link l, UUID u) {
        if (u.equals(BtLeDefine.UUID_CHARACT_CONTROL)) return control.clone();
        if (u.equals(BtLeDefine.UUID_CHARACT_STATUS)) {
            ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) battery).put((byte) batteryStatus).put((byte) gsmStatus).put((byte) gsmQuality);
            b.put((byte) gprsStatus).put((byte) gpsStatus).put((byte) gpsFix).put((byte) satellitesInView);
            b.put((byte) satellitesUsed).putFloat(hdop).put((byte) snrMax).putFloat(snrAvg);
            b.put((byte) (alarmTriggered ? 1 : 0));
            return b.array();
        }
        if (u.equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION)) return new byte[]{(byte) (l.authorized ? 1 : 0)};
        if (u.equals(BtLeDefine.UUID_CHARACT_SIM_ICCID)) {
            String hex = iccid.length() % 2 == 0 ? iccid : iccid + "F";
            byte[] v = new byte[6 + hex.length() / 2];
            for (int i = 0; i < hex.length() / 2; i++) {
                v[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return v;
        }
        if (u.equals(BtLeDefine.UUID_CHARACT_DEBUG)) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            ByteBuffer b = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.MONTH) + 1));
            b.putShort((short) c.get(Calendar.YEAR)).put((byte) c.get(Calendar.HOUR_OF_DAY));
            b.put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND));
            b.putShort((short) debugSpeed).putFloat(debugLat).putFloat(debugLon);
            return b.array();
        }
        if (u.equals(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG)) return pet.clone();
        if (u.equals(BtLeDefine.UUID_CHARACT_EXT_SETTINGS)) return ext.clone();
        if (u.equals(BtLeDefine.UUID_CHARACT_LOCK_STATUS)) return new byte[]{(byte) lockStatus};
        if (u.equals(BtLeDefine.UUID_CHARACT_GET_IMEI)) return imei.getBytes(StandardCharsets.US_ASCII);
        if (u.equals(BtLeDefine.UUID_CHARACT_FIRMWARE)) return firmware.getBytes(StandardCharsets.US_ASCII);
        return new byte[1];
    }

    /** Applies a write; returns the GATT status. */
    private int write(Link l, UUID u, byte[] v) {
        if (u.equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION)) {
            l.authorized = Arrays.equals(v, pin.getBytes(StandardCharsets.UTF_8));
        } else if (u.equals(BtLeDefine.UUID_CHARACT_NEW_PASSWORD)) {
            if (!l.authorized) return 3;
            pin = new String(v, StandardCharsets.UTF_8);
        } else if (u.equals(BtLeDefine.UUID_CHARACT_CONTROL)) {
            lastControl = v.clone();
            System.arraycopy(v, 0, control, 0, Math.min(v.length, control.length));
            control[0] &= 0x1F;   // factory reset, turn off and reboot are commands, not state
            if ((v[0] & 0x20) != 0) pin = "0000";   // as the app assumes after a factory reset
            // turn off and reboot end the link 2 s later (the app itself disconnects after 1.5 s)
            if ((v[0] & 0xC0) != 0) main.postDelayed(() -> shadowOf(l.gatt).notifyDisconnection(address), 2000);
        } else if (u.equals(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG)) {
            System.arraycopy(v, 0, pet, 0, Math.min(v.length, pet.length));
        } else if (u.equals(BtLeDefine.UUID_CHARACT_EXT_SETTINGS)) {
            System.arraycopy(v, 0, ext, 0, Math.min(v.length, ext.length));
        } else if (u.equals(BtLeDefine.UUID_CHARACT_LOCK_CONTROL)) {
            lockStatus = (v[0] & 3) == 1 ? 0 : 1;
        } else if (u.equals(BtLeDefine.UUID_CHARACT_UPDATE_CONTROL) && v[0] == 1) {
            for (int i = 0; i < updateScript.length; i++) {
                byte[] s = {(byte) updateScript[i]};
                main.postDelayed(() -> l.notify(BtLeDefine.UUID_CHARACT_UPDATE_STATUS, s), 500L * (i + 1));
            }
        }
        return 0;
    }

    /** One GATT link of the app to this tracker; forwards the shadow's callbacks to the app's. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattService svc;
        boolean authorized;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void notify(UUID uuid, byte[] v) {
            if (!links.contains(this)) return;
            BluetoothGattCharacteristic c = svc.getCharacteristic(uuid);
            c.setValue(v);
            app.onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) links.add(this);
            else links.remove(this);
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(read(this, c.getUuid()));
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, write(this, c.getUuid(), c.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
