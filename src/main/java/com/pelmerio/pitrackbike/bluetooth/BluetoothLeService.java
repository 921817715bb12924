/*
 * Keeps one Bluetooth LE link to a stored device and a second, short-lived link used only to check
 * a device password. The main link goes through scan, direct connect, service discovery, a
 * password write to the authorization characteristic and a read-back of it, and then reaches
 * STATE_READY. After that, 5-second timers and the change* methods send reads and writes through a
 * single request queue, and mGattCallback handles their results. deviceConnected and gattConnected
 * are shared by timer threads, the main looper and Bluetooth callback threads, and the disconnect
 * callback clears them. init must run first, because it loads the device list and the helpers most
 * methods use.
 */
package com.pelmerio.pitrackbike.bluetooth;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothLeService extends Service
{
    // region Members

    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Set only at the end of a successful init. While it is true, a later init skips all setup and
     * only stops a running background scan and re-sends the device list. The early returns in init
     * leave it false, so the next call tries the full setup again.
     */
    private boolean isInit = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Password, device and GATT handle for the separate authorization link opened by authorize;
     * gattCallbackAuthorization uses them, and the main link in gattConnected does not.
     */
    private String passwordToAuthorize;
    private Device deviceToAuthorize;
    private BluetoothGatt gattAuthorize;
    /**
     * True from authorize until the authorization link reports connected. A disconnect while it is
     * still true means the connection itself never came up, and it is reported as a failed
     * authorization.
     */
    private boolean waitForAuthorizeConnect;
    /**
     * One Timer field serves both the main-link connection timeout and the authorization timeout.
     * startAuthorizeTimeoutTimer cancels whatever it holds, startConnectionTimer does nothing
     * while it is non-null, and either stop method cancels either kind.
     */
    private Timer connectionTimer;

    /**
     * Created only on the first successful init; startBackgroundScan and stopBackgroundScan use
     * it, so both depend on init having run.
     */
    private FirebaseJobDispatcher dispatcher;

    /**
     * Created and started in startScan before the legacy scan begins, given each scanned device by
     * the scan callback, and stopped in stopScan.
     */
    private BluetoothCrashResolver bluetoothCrashResolver;

    /**
     * Kept in fields so stopScan and stopScan21 pass the same callback instance that started the
     * scan; doBackgroundScan and doBackgroundScan21 overwrite them with their own callbacks.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private ScanCallback scanCallback21;

    /**
     * A Handler built with no argument binds to the looper of the thread that constructs the
     * service, which for an Android Service is the main thread.
     */
    final Handler backgroundTaskBlockAlarmHandler = new Handler();
    /**
     * Posted 3 s after every addCharacteristicsToQueue call. When the account has background
     * scanning enabled and a main link exists, it queues a control write through blockAlarm that
     * sets the block-alarm bit and the alarm bit. With a polling timer running, this repeats every
     * 5 s.
     */
    final Runnable backgroundTaskBlockAlarmRunnable = new Runnable()
    {
        public void run()
        {
            if(accountManager.isBackgroundScanEnabled())
                if(deviceConnected != null && gattConnected != null)
                    blockAlarm(deviceConnected, true);
        }
    };

    /**
     * True between startBackgroundScan and stopBackgroundScan; while it is set, the connection and
     * authorization-read code refreshes notification 101 so its text follows the link state.
     */
    private boolean backgroundScanRunning = false;
    private int backgroundScanState = 0;
    /**
     * Holds only the most recently created delayed-stop or watchdog handler; each background run
     * makes a new one, and runnables posted earlier are not tracked or cancelled.
     */
    private Handler backgroundScanHandler = null;
    /**
     * Latched by the first matching scan result so later results in the same scan window are
     * ignored; each doBackgroundScan call resets it to false before scanning.
     */
    private boolean backgroundScanFoundDevice = false;
    private int startScanTimer = 0;

    /**
     * Whether the previous background run saw a battery level of 20 or less. The runnable acts
     * only when this changes, so the disconnect and the notification switch happen once per
     * crossing rather than on every run.
     */
    boolean lastIsBatteryLow = false;

    /**
     * startBackgroundScan hands this handler and the runnable below to BackgroundConnectService
     * through its static triggerHandler and triggerRunnable fields.
     */
    Handler backgroundTaskHandler = new Handler();
    Runnable backgroundTaskRunnable = new Runnable()
    {

        public void run()
        {
            // registerReceiver with a null receiver registers nothing and returns the current
            // sticky battery broadcast, read here only for its level.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

            // A missing level extra yields -1, which takes the low-battery branch. Example: level
            // 21 goes on to reconnect, while level 20 or -1 goes to the disconnect branch.
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            if(level > 20)
            {
                // Crossing back above 20 replaces the low-battery notification (id 101, the same
                // id as the foreground notification) and clears the flag, so the next low reading
                // disconnects again.
                if(lastIsBatteryLow)
                {
                    Notification notification = getBackgroundScanNotify();
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(101, notification);
                    lastIsBatteryLow = false;
                }

                try
                {
                    // The connection work is posted to the main looper; any exception from
                    // building or posting it is swallowed by the catch below.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reconnects when there is no link or the device has not reached
                            // STATE_READY, so a link that is still connecting is closed and
                            // replaced. Example: STATE_CONNECTING is below STATE_READY, so the old
                            // gatt is closed and a fresh connectGatt starts.
                            if(gattConnected == null || deviceConnected == null || (deviceConnected != null && deviceConnected.getState() < Device.STATE_READY))
                                for(Device d: devices)
                                {
                                    // Only the stored device whose address equals the account's
                                    // background-scan address is connected; if none matches, this
                                    // run does nothing. getBackgroundScanDevice has to return
                                    // non-null for compareTo to work.
                                    String searchAddress = accountManager.getBackgroundScanDevice();
                                    if(searchAddress.compareTo(d.getAddress()) == 0)
                                    {
                                        deviceConnected = d;
                                        final BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(d.getAddress());
                                        Log.i(TAG, "Send connect request");
                                        if(gattConnected != null)
                                            gattConnected.close();
                                        // Direct connect (autoConnect false) with mGattCallback,
                                        // so the usual discovery and password steps follow.
                                        gattConnected = btDevice.connectGatt(BluetoothLeService.this, false, mGattCallback);

                                        backgroundScanHandler = new Handler(Looper.getMainLooper());
                                        // 30-second watchdog: if the device is still short of
                                        // STATE_READY, the current link is asked to disconnect,
                                        // and the disconnect callback then clears deviceConnected
                                        // and gattConnected.
                                        backgroundScanHandler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(gattConnected != null && d.getState() < Device.STATE_READY)
                                                {
                                                    Log.i(TAG, "Stop connect request");
                                                    gattConnected.disconnect();
                                                }
                                            }
                                        }, 30000);
                                        // Stops after the first match so each run issues only one
                                        // connectGatt.
                                        break;
                                    }
                                }
                        }
                    });
                }
                catch(Exception ex)
                {

                }

            }
            else
            {
                try
                {
                    // Only the first low reading acts. It disconnects the current device (which
                    // also uploads its configuration), switches the notification to the
                    // low-battery text and sets the flag. Later low readings change nothing until
                    // the level rises above 20.
                    if(lastIsBatteryLow)
                    {
                        //no stop allowed
                    }
                    else
                    {
                        if(deviceConnected != null)
                            disconnect(deviceConnected);
                        Notification notification = getBackgroundScanNotify();
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(101, notification);
                        lastIsBatteryLow = true;
                    }                }
                catch (Exception ex)
                {

                }

            }

            // Releases the static wake lock on BackgroundConnectService, if one is set, after both
            // branches. Work posted to the main looper above may still be pending at this point.
            if(BackgroundConnectService.wakeLock != null)
                BackgroundConnectService.wakeLock.release();
        }
    };


    private AccountManager accountManager;
    private ServerManager serverManager;

    /**
     * Stored devices, loaded by DeviceManager in init. Listeners receive this same list object
     * through onGetDevices, so they see additions and removals made here later.
     */
    private ArrayList<Device> devices;

    /**
     * Device to connect once the current link is gone. scanAndConnect and connect set it when
     * another device is connected, the disconnect callback posts scanAndConnect for it, and
     * scanAndConnect clears it when it starts that device.
     */
    private Device deviceNextToConnect;
    /**
     * Device the main link belongs to. It is set when its scan or connect starts and cleared by
     * the disconnect callback or the connection timeout. Several callbacks disconnect when it is
     * null. The timers read its state whenever gattConnected is non-null, so the two are expected
     * to be set together.
     */
    private Device deviceConnected;

    /**
     * Main GATT link. Each new connect replaces it, and the disconnect callback and the connection
     * timeout close it and set it to null.
     */
    private BluetoothGatt gattConnected;

    private BluetoothListener bluetoothListener;
    private BluetoothDebugListener bluetoothDebugListener;
    private BluetoothUpdateListener bluetoothUpdateListener;

    /**
     * Polling timers, one per kind of listener. Each reads every 5 s from the moment its listener
     * is set until the listener is cleared.
     */
    private Timer deviceListTimer;
    private Timer deviceDetailTimer;
    private Timer deviceMapDebugTimer;

    /**
     * False for the direct connect made right after a scan, true for autoConnect links. When a
     * direct attempt drops or times out in STATE_CONNECTING while this is false, the code retries
     * once with autoConnect and sets it to true, so a second failure is not retried.
     */
    private boolean connectingWithAutoConnect;

    /**
     * Pending GATT requests, and a flag that is true from the moment a request is issued until its
     * callback arrives; addToQueue and checkCharacteristicsQueue keep both consistent.
     */
    private ArrayList<QueueItem> characteristicsQueue = new ArrayList<>();
    private boolean inCharacteristicRequest = false;

    /**
     * Returned from onBind; clients in the same process get this service instance through
     * LocalBinder.getService and call it directly.
     */
    private final IBinder mBinder = new LocalBinder();

    // endregion

    // region Listener

    public void setBluetoothListener(BluetoothListener listener)
    {
        // Timers change only when the listener goes from null to non-null or back, and the timer
        // is chosen by the listener's simple class name. Replacing one non-null listener with
        // another changes no timer: a DeviceListFragment replaced directly by a
        // DeviceDetailFragment leaves the list timer running and starts no detail timer.
        if(bluetoothListener != null && listener == null)
        {
            if(bluetoothListener.getClass().getSimpleName().equals("DeviceDetailFragment"))
            {
                stopDeviceDetailTimer();
            }
            else if(bluetoothListener.getClass().getSimpleName().equals("DeviceListFragment"))
            {
                stopDeviceListTimer();
            }
        }
        else if(bluetoothListener == null && listener != null)
        {
            if(listener.getClass().getSimpleName().equals("DeviceDetailFragment"))
            {
                startDeviceDetailTimer();
            }
            else if(listener.getClass().getSimpleName().equals("DeviceListFragment"))
            {
                startDeviceListTimer();
            }
        }
        bluetoothListener = listener;
    }

    public void setBluetoothDebugListener(BluetoothDebugListener bluetoothDebugListener)
    {
        // A non-null debug listener starts the map debug timer, which also reads the debug
        // characteristic. startDeviceMapDebugTimer returns early when a timer already exists, so
        // repeated calls do not stack timers.
        if(bluetoothDebugListener != null)
        {
            startDeviceMapDebugTimer();
        }
        else
        {
            stopMapDebugTimer();
        }
        this.bluetoothDebugListener = bluetoothDebugListener;
    }

    public void setBluetoothUpdateListener(BluetoothUpdateListener bluetoothUpdateListener)
    {
        this.bluetoothUpdateListener = bluetoothUpdateListener;
    }

    /**
     * Only an intent with the boolean extra startBackgroundScan set does anything: it runs init
     * and then starts background scanning if at least one device is stored. START_STICKY lets the
     * system restart the service with a null intent, which the null check covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            boolean doStartBackgroundScan = intent.getBooleanExtra("startBackgroundScan", false);
            if(doStartBackgroundScan)
            {
                init();
                if(getDeviceCount()>0)
                    startBackgroundScan();
            }
        }
        return Service.START_STICKY;
    }

    // endregion

    // region init

    public boolean init()
    {
        // Repeat call: setup is skipped, a running background scan is stopped and the device list
        // is re-sent. onStartCommand calls startBackgroundScan right afterwards, so a background
        // start reschedules from a stopped state.
        if(isInit)
        {
            if(backgroundScanRunning)
                stopBackgroundScan();
            listenerGetDevices();
            return true;
        }

        // Reached only on the first init, or after an earlier init returned false;
        // GooglePlayDriver backs the recurring background job.
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

        if(mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Without a BluetoothManager or an adapter, init returns false and leaves isInit
            // false.
            if(mBluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if(mBluetoothAdapter != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {

            }
        }
        else
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Init
        accountManager = new AccountManager(this);
        serverManager = new ServerManager();

        // Get devices
        DeviceManager deviceManager = new DeviceManager(this);
        // Loaded only here, so every method that uses devices depends on init having got this far.
        devices = deviceManager.getDevices();

        // Listener
        listenerGetDevices();

        // Only the first device with auto-connect set is started, and scanAndConnect is posted to
        // the main looper. The break keeps it to a single main link, matching the single
        // gattConnected.
        for(final Device d: devices)
        {
            if(d.isAutoConnectActive())
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scanAndConnect(d);
                    }
                });

                break;
            }
        }

        isInit = true;
        return true;
    }

    /**
     * Copies URL id, name, icon URL and profile URL from the argument onto every stored device
     * that equals it, then re-sends the whole list; connection state on the stored objects is left
     * unchanged.
     */
    public void refreshDevice(Device device)
    {
        for(Device d: devices)
        {
            if(d.equals(device))
            {
                d.setUrlId(device.getUrlId());
                d.setName(device.getName());
                d.setIconURL(device.getIconURL());
                d.setProfileUrl(device.getProfileUrl());
            }
        }

        listenerGetDevices();
    }

    /**
     * Checks a password over a separate link. gattCallbackAuthorization runs the sequence:
     * connect, discover services, write the password to the authorization characteristic, read it
     * back and require 1, read SIM ICCID and, if present, IMEI into deviceToAuthorize, then report
     * success. A 12.5-second timer reports failure if the sequence stalls.
     */
    public void authorize(Device device, String password)
    {
        if(mBluetoothAdapter == null || device == null || password == null)
        {
            Log.e(TAG, "No BluetoothAdapter or Bluetooth Device is null");
            return;
        }

        deviceToAuthorize = device;
        passwordToAuthorize = password;

        // Cancel any active discovery
        mBluetoothAdapter.cancelDiscovery();

        waitForAuthorizeConnect = true;
        // Starting this timer cancels any pending main-link connection timeout, because both use
        // connectionTimer.
        startAuthorizeTimeoutTimer();

        BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
        gattAuthorize = btDevice.connectGatt(this, false, gattCallbackAuthorization);

        // Calls BluetoothGatt's hidden refresh method through reflection, so the link drops its
        // cached service table.
        refreshDeviceCache(gattAuthorize);
    }

    public void getDevices()
    {
        if(bluetoothListener != null)
            bluetoothListener.onGetDevices(devices);
    }

    public int getDeviceCount()
    {
        return devices.size();
    }

    /**
     * Looks the device up by address so the listener gets the stored instance with its live state
     * instead of the caller's object; onNeededDevice receives null when the address is not stored.
     */
    public void sendDevice(Device device)
    {
        if(bluetoothListener != null)
        {
            Device d = deviceForAddress(device.getAddress());
            listenerSendDevice(d);
        }
    }

    public void addDevice(Device device)
    {
        if(device != null)
        {
            // Duplicates are detected by Bluetooth address, not by equals. The listener is
            // notified even when nothing was added or the argument was null.
            if(device.findBtAddressInArray(devices) == null)
                devices.add(device);
        }
        listenerUpdateDevice(device);
    }

    /**
     * For the connected device with a live link, only a disconnect is requested, and the
     * disconnect callback clears deviceConnected and gattConnected later. The device leaves the
     * list at once, so a later disconnect(device) returns false for it.
     */
    public void removeDevice(Device device)
    {
        if(deviceConnected != null)
        {
            if(deviceConnected.equals(device))
            {
                if(gattConnected != null)
                {
                    gattConnected.disconnect();

                }
                else
                    deviceConnected = null;
            }
        }

        devices.remove(device);
        listenerUpdateDevice(device);
    }

    public void removeAllDevices()
    {
        // clear runs before the list is emptied because disconnect refuses devices that are no
        // longer in the list.
        clear();
        devices.clear();
        listenerUpdateDevice(null);
    }

    public void rebootDevice(final Device device)
    {
        if(gattConnected != null)
        {
            // The change* methods share this pattern: fetch the main service, edit bytes in the
            // characteristic's locally held value, and queue a write. Nothing happens without a
            // link or when the service is missing.
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                // Starts from the locally held control value, normally filled by the periodic
                // control read, so getValue() must not be null here. Bit 7 (value 128) is ORed
                // into the control byte, and every other bit keeps its last known value.
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
                controlByte |= 128;
                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);
                writeAddToQueue(control);

                Handler handler = new Handler(Looper.getMainLooper());
                // The disconnect runs 1.5 s later, leaving time for the queued write to be sent
                // before the link is dropped.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disconnect(device);
                    }
                }, 1500);
            }
        }
    }

    public void turnOffDevice(final Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
                // Same steps as rebootDevice, with bit 6 (value 64), also followed by a disconnect
                // after 1.5 s.
                controlByte |= 64;
                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);
                writeAddToQueue(control);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disconnect(device);
                    }
                }, 1500);
            }
        }
    }

    public void factoryReset(final Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
                // Sets the factory-reset bit; unlike reboot and turn-off, no disconnect is
                // scheduled afterwards.
                controlByte |= (1 << BtLeDefine.SHIFT_FACTORY_RESET);
                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);
                writeAddToQueue(control);
            }
        }
    }

    public void changeAlarm(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);

                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];

                // Sets or clears one bit from the model flag and leaves the others alone. Example
                // with a shift of 2: byte 0b0000_0101 cleared becomes 0b0000_0001, and setting it
                // leaves 0b0000_0101.
                if(device.isAlarmActive())
                    controlByte |= (1 << BtLeDefine.SHIFT_ALARM);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_ALARM);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);

                // Current Unix time in seconds, written as uint32 at INDEX_TIMESTAMP, as most
                // control writes here do. Example: 5,000,123 ms gives 5,000 s. The int cast keeps
                // the value correct for as long as the seconds fit in a signed int.
                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    /**
     * Builds the same write as changeAlarm, but the alarm bit comes from the enable argument
     * instead of the device model.
     */
    public void setAlarm(Device device, boolean enable)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);

                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];

                if(enable)
                    controlByte |= (1 << BtLeDefine.SHIFT_ALARM);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_ALARM);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    /**
     * Sets or clears the block-alarm bit in the second control byte. Blocking also sets the alarm
     * bit in the first byte, while unblocking leaves that bit as it was. Any exception, such as a
     * missing control value, is printed and nothing is queued.
     */
    public void blockAlarm(Device device, boolean block)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                try
                {
                    BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                    byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];
                    if(block)
                        controlByte |= (1 << BtLeDefine.SHIFT_CB2_BLOCK_ALARM);
                    else
                        controlByte &= ~(1 << BtLeDefine.SHIFT_CB2_BLOCK_ALARM);

                    control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE2);

                    if(block)
                    {
                        controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
                        controlByte |= (1 << BtLeDefine.SHIFT_ALARM);

                        control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);
                    }

                    int date = (int) (System.currentTimeMillis() / 1000);
                    control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                    writeAddToQueue(control);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void changeChargeMode(Device device, int chargeMode)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];
                // Two-bit field: both bits are cleared, then chargeMode masked to 0..3 is ORed in.
                // Example with a shift of 2: 0b1111_1111 becomes 0b1111_0011, then chargeMode 6
                // masks to 2, and 2<<2 = 8 gives 0b1111_1011.
                controlByte &= ~(3 << BtLeDefine.SHIFT_CHARGE_MODE);
                controlByte |= (chargeMode & 3) << BtLeDefine.SHIFT_CHARGE_MODE;

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeDeepSleepCheck(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];

                // Math.pow(2, shift) cast to int gives the same mask as 1 << shift for these small
                // shifts, and the compound assignment narrows the result back to a byte.
                if(device.isDeepSleepCheck())
                    controlByte |= (int) Math.pow(2, BtLeDefine.SHIFT_CB2_DEEP_SLEEP_CHECK);
                else
                    controlByte &= ~(int) Math.pow(2, BtLeDefine.SHIFT_CB2_DEEP_SLEEP_CHECK);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE2);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeFind(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];

                if(device.isFindActive())
                    controlByte |= (1 << BtLeDefine.SHIFT_FIND);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_FIND);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);


                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeLight(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE];

                if(device.isLightActive())
                    controlByte |= (1 << BtLeDefine.SHIFT_LIGHT);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_LIGHT);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeLock(Device device, int lockMode)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic lockControl = service.getCharacteristic(BtLeDefine.UUID_CHARACT_LOCK_CONTROL);
                if(lockControl != null)
                {
                    // Built from zero rather than from a read value, so the byte holds only
                    // (lockMode & 3) shifted into place. Example: lockMode 5 gives 1 <<
                    // SHIFT_LOCK_MODE.
                    int lockControlByte = 0;
                    lockControlByte &= ~ (3 << BtLeDefine.SHIFT_LOCK_MODE);
                    lockControlByte |= (lockMode & 3) << BtLeDefine.SHIFT_LOCK_MODE;

                    // Mode byte and timestamp; the client has no value to extend, as it never reads this.
                    lockControl.setValue(new byte[5]);
                    lockControl.setValue(lockControlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_LOCK_CONTROL);


                    int date = (int) (System.currentTimeMillis() / 1000);
                    lockControl.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_LOCK_TIMESTAMP);

                    writeAddToQueue(lockControl);
                }
            }
        }
    }

    public void changeLightOffLowEnergy(Device device, int lighOffLowEnergy)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);

                // The argument goes in as one unsigned byte at INDEX_LIGHT_OFF over the last known
                // control bytes, followed by the timestamp.
                control.setValue(lighOffLowEnergy, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_LIGHT_OFF);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeEBikeMode(Device device, boolean mode)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];

                if(mode)
                    controlByte |= (1 << BtLeDefine.SHIFT_CB2_EBIKE_MODE);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_CB2_EBIKE_MODE);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE2);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeAlarmSignaling(Device device, boolean alarmSignaling)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];

                if(alarmSignaling)
                    controlByte |= (1 << BtLeDefine.SHIFT_CB2_ALARM_SIGNALING);
                else
                    controlByte &= ~(1 << BtLeDefine.SHIFT_CB2_ALARM_SIGNALING);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE2);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeGpsInterval(Device device, int gpsInterval)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);

                // The interval is written as an unsigned 16-bit value at a fixed offset of 12,
                // over the last known control bytes.
                control.setValue(gpsInterval, BluetoothGattCharacteristic.FORMAT_UINT16, 12);


                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeMotionSensitivity(Device device, int sensitivity)
    {
        if(gattConnected != null)
        {

            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                // Sensitivity takes four bytes, written as uint32 at INDEX_MOTION_SENS.
                control.setValue(sensitivity, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_MOTION_SENS);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changePetTrackerEnergySaving(Device device, int value)
    {
        if(gattConnected != null)
        {
            // The device model converts the chosen energy-saving level into three minute
            // intervals. They are written as uint16 values into a fresh 6-byte buffer, so no
            // earlier bytes of this characteristic are sent.
            if (device != null)
            {
                int minUntilGetGps = device.getMinutesUntilGetGPS(value);
                int minUntilSendGps = device.getMinutesUntilSendGPS(value);
                int minUntilUpdateConfig = device.getMinutesUntilUpdateConfig(value);

                BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
                if (service != null)
                {
                    BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG);

                    control.setValue(new byte[6]);
                    control.setValue(minUntilGetGps, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_GET_GPS);
                    control.setValue(minUntilSendGps, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_SEND_GPS);
                    control.setValue(minUntilUpdateConfig, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_UPDATE_CONFIG);

                    writeAddToQueue(control);
                }
            }
        }
    }

    public void changeSleepCheck(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
                byte controlByte = control.getValue()[BtLeDefine.INDEX_CONTROL_BYTE2];

                if(device.isSleepCheck())
                    controlByte |= (int) Math.pow(2, BtLeDefine.SHIFT_CB2_SLEEP_CHECK);
                else
                    controlByte &= ~(int) Math.pow(2, BtLeDefine.SHIFT_CB2_SLEEP_CHECK);

                control.setValue(controlByte, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_CONTROL_BYTE2);

                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changeStopPosition(Device device, int time)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                // The extended-settings characteristic is optional, and without it nothing is
                // written. The stop-position time goes in as uint16 over its last known value,
                // with no timestamp.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BtLeDefine.UUID_CHARACT_EXT_SETTINGS);
                if(characteristic != null)
                {
                    characteristic.setValue(time, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_EXT_SETTINGS_STOP_POSITION);

                    writeAddToQueue(characteristic);
                }
            }
        }
    }

    public void changePassword(Device device, String password)
    {
        // Same guard as authorize. The password is written as a string, and checkWriteResult
        // reports success or failure to the listener through onDidChangePassword.
        if(mBluetoothAdapter == null || device == null || password == null)
        {
            Log.e(TAG, "No BluetoothAdapter or Bluetooth Device is null");
            return;
        }

        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic newPassword = service.getCharacteristic(BtLeDefine.UUID_CHARACT_NEW_PASSWORD);
                newPassword.setValue(password);

                writeAddToQueue(newPassword);
            }
        }
    }

    /**
     * checkReadResult also calls this with 0 whenever a control read shows a non-zero turn-off
     * timer, so any timer set on the device is reset by the next periodic read.
     */
    public void changeTurnOffTimer(Device device, int turnOffTimer)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);

                control.setValue(turnOffTimer, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_TURN_OFF);


                int date = (int) (System.currentTimeMillis() / 1000);
                control.setValue(date, BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_TIMESTAMP);

                writeAddToQueue(control);
            }
        }
    }

    public void changePowerMode(Device device, int powerMode)
    {
        if(gattConnected != null)
        {
            if (device != null)
            {
                // Recomputes the three intervals from the device's stored energy-saving level and
                // writes them, together with the power mode, into a 7-byte buffer.
                // changePetTrackerEnergySaving writes the same characteristic with 6 bytes and no
                // power mode.
                int minUntilGetGps = device.getMinutesUntilGetGPS(device.getPetTrackerEnergySaving());
                int minUntilSendGps = device.getMinutesUntilSendGPS(device.getPetTrackerEnergySaving());
                int minUntilUpdateConfig = device.getMinutesUntilUpdateConfig(device.getPetTrackerEnergySaving());

                BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
                if (service != null)
                {
                    BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG);

                    control.setValue(new byte[7]);
                    control.setValue(minUntilGetGps, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_GET_GPS);
                    control.setValue(minUntilSendGps, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_SEND_GPS);
                    control.setValue(minUntilUpdateConfig, BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_ENERGY_SAVING_UPDATE_CONFIG);
                    control.setValue(powerMode, BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_ENERGY_SAVING_POWER_MODE);

                    writeAddToQueue(control);
                }
            }
        }
    }

    /**
     * Queues three items in order: enable local notifications on update status, write its notify
     * descriptor, then write 1 to byte 0 of update control. The status notifications that follow
     * arrive in onCharacteristicChanged and go to the update listener.
     */
    public void checkForUpdate(Device device)
    {
        if(gattConnected != null)
        {
            BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
            if(service != null)
            {
                BluetoothGattCharacteristic status = service.getCharacteristic(BtLeDefine.UUID_CHARACT_UPDATE_STATUS);

                notifySetToQueue(status, true);

                BluetoothGattDescriptor descriptor = status.getDescriptor(BluetoothLeService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                if(descriptor != null)
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeAddToQueue(descriptor);
                }

                BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_UPDATE_CONTROL);
                control.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                writeAddToQueue(control);
            }
        }
    }

    // endregion

    // region Timer

    private void startDeviceDetailTimer()
    {
        // Only one detail timer exists at a time; a second start is ignored.
        if(deviceDetailTimer != null)
            return;
        deviceDetailTimer = new Timer();
        deviceDetailTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer thread under the service lock, the same lock the queue methods
                // use. deviceConnected is read whenever gattConnected is non-null, relying on the
                // two being set together.
                synchronized(BluetoothLeService.this)
                {
                    if(gattConnected != null && deviceConnected.getState() == Device.STATE_READY)
                    {
                        BluetoothGatt gatt = gattConnected;
                        if(gatt != null)
                        {
                            // Each tick appends a full set of reads, even when reads from the
                            // previous tick are still waiting in the queue.
                            addCharacteristicsToQueue();
                            readNextCharacteristic();
                        }
                    }
                }
            }
        }, 0, 5000);
    }

    private void stopDeviceDetailTimer()
    {
        if(deviceDetailTimer != null)
        {
            deviceDetailTimer.cancel();
            deviceDetailTimer = null;
        }
    }

    private void startDeviceMapDebugTimer()
    {
        if(deviceMapDebugTimer != null)
            return;
        deviceMapDebugTimer = new Timer();
        deviceMapDebugTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized(BluetoothLeService.this)
                {
                    if(gattConnected != null && deviceConnected.getState() == Device.STATE_READY)
                    {
                        BluetoothGatt gatt = gattConnected;
                        if(gatt != null)
                        {
                            addCharacteristicsToQueue();
                            // The debug characteristic read is queued after the normal set, and
                            // checkReadResult passes its result to bluetoothDebugListener.
                            BluetoothGattCharacteristic debug = gatt.getService(BtLeDefine.UUID_SERVICE).getCharacteristic(BtLeDefine.UUID_CHARACT_DEBUG);
                            if(debug != null)
                                readAddToQueue(debug);
                            readNextCharacteristic();
                        }
                    }
                }
            }
        }, 0, 5000);
    }

    private void stopMapDebugTimer()
    {
        if(deviceMapDebugTimer != null)
        {
            deviceMapDebugTimer.cancel();
            deviceMapDebugTimer = null;
        }
    }

    public void startDeviceListTimer()
    {
        if(deviceListTimer == null)
        {
            Log.i(TAG, "Device List Timer started");
            deviceListTimer = new Timer();
            deviceListTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        synchronized(BluetoothLeService.this)
                        {
                            if(gattConnected != null && deviceConnected.getState() == Device.STATE_READY)
                            {
                                BluetoothGatt gatt = gattConnected;
                                if(gatt != null)
                                {
                                    // RSSI is requested directly from the GATT object, outside the
                                    // queue, and the result arrives in onReadRemoteRssi.
                                    gatt.readRemoteRssi();

                                    addCharacteristicsToQueue();
                                    readNextCharacteristic();
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, 0, 5000);
        }
    }

    public void stopDeviceListTimer()
    {
        Log.i(TAG, "Device List Timer stopped");

        if(deviceListTimer != null)
        {
            deviceListTimer.cancel();
            deviceListTimer = null;
        }
    }

    /**
     * Main-link timeout: the task first fires after 30 s, posts its check to the main looper and
     * then cancels its own timer, so each start gives one check. It does nothing when
     * connectionTimer is already set, including when the authorization timeout holds it.
     */
    public void startConnectionTimer()
    {
        if(connectionTimer == null)
        {
            Log.i(TAG, "Connection Timer started");
            connectionTimer = new Timer();
            connectionTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The check runs on the main looper, where the scan and connect code also
                    // runs.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(deviceConnected == null)
                            {
                                stopConnectionTimer();
                                return;
                            }

                            // In STATE_READY nothing is done. Otherwise a running scan is stopped,
                            // a direct connect still CONNECTING is retried once with autoConnect
                            // and a fresh timeout, and a CONNECTED link that never became ready
                            // has its cache refreshed. Every case except the retry then closes the
                            // link, marks the device DISCONNECTED and shows a failure toast.
                            if(deviceConnected.getState() != Device.STATE_READY)
                            {
                                Log.d(TAG, "Connection timeout!");
                                if(deviceConnected.getState() == Device.STATE_SCANNING)
                                {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        stopScan21();
                                    }
                                    else
                                    {
                                        stopScan();
                                    }
                                }
                                else if(deviceConnected.getState() == Device.STATE_CONNECTING && !connectingWithAutoConnect) //auto connect
                                {
                                    stopConnectionTimer();
                                    startConnectionTimer();

                                    if(gattConnected != null)
                                        gattConnected.close();
                                    Log.d(TAG, "Reconnect with auto connect");
                                    BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceConnected.getAddress());
                                    connectingWithAutoConnect = true;
                                    // Example: the scan found the device at 10 s but the direct
                                    // connect hangs. At 30 s the state is CONNECTING and the flag
                                    // is false, so this autoConnect attempt starts with a new 30 s
                                    // timeout. If that one also expires, the flag is true and the
                                    // code falls through to the failure path.
                                    gattConnected = btDevice.connectGatt(BluetoothLeService.this, true, mGattCallback);

                                    return;
                                }
                                else if(deviceConnected.getState() == Device.STATE_CONNECTED && gattConnected != null)
                                {
                                    refreshDeviceCache(gattConnected);
                                }

                                // The link is closed and both fields are cleared here directly,
                                // under the same lock the queue code uses.
                                synchronized(BluetoothLeService.this)
                                {
                                    if(gattConnected != null)
                                    {
                                        gattConnected.close();
                                        gattConnected = null;

                                    }
                                    deviceConnected.setState(Device.STATE_DISCONNECTED);
                                    listenerUpdateDevice(deviceConnected);
                                    deviceConnected = null;
                                }
                                Toast.makeText(BluetoothLeService.this, R.string.bluetooth_connection_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    stopConnectionTimer();
                }
            }, 30000, 30000);
        }
    }

    public void stopConnectionTimer()
    {
        Log.i(TAG, "Connection Timer stopped");

        if(connectionTimer != null)
        {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    /**
     * Authorization timeout: first fires after 12.5 s, reports failure and closes gattAuthorize on
     * the main looper, then stops itself. It always replaces what connectionTimer holds, so a
     * pending main-link timeout is cancelled. An earlier success or failure stops it through the
     * listener methods.
     */
    public void startAuthorizeTimeoutTimer()
    {
        if(connectionTimer != null)
        {
            connectionTimer.cancel();
            connectionTimer = null;
        }

        Log.i(TAG, "Connection Timer started");
        connectionTimer = new Timer();
        connectionTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "Connection Timer timeout!");
                        listenerAuthorizationFailed(R.string.bluetooth_connection_failed);

                        gattAuthorize.close();
                    }
                });

                // The task cancels its own timer after posting, so the authorization timeout fires
                // only once.
                stopAuthorizeTimeoutTimer();
            }
        }, 12500, 12500);
    }

    public void stopAuthorizeTimeoutTimer()
    {
        Log.i(TAG, "Connection Timer stopped");

        if(connectionTimer != null)
        {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    // endregion

    // region Device Operations

    private Device deviceForAddress(String address)
    {
        // Linear search on the exact address string that returns the first match, or null; address
        // must not be null.
        Device deviceToReturn = null;
        for(int i = 0; i < devices.size(); i++)
        {
            Device d = devices.get(i);
            if(address.equals(d.getAddress()))
            {
                deviceToReturn = d;
                break;
            }
        }
        return deviceToReturn;
    }

    // endregion

    // region Listener Operations

    private void listenerInit()
    {
        if(bluetoothListener != null)
            bluetoothListener.onInit();
    }

    private void listenerDidChangePassword(boolean success, int errorId)
    {
        if(bluetoothListener != null)
            bluetoothListener.onDidChangePassword(success, errorId);
    }

    private void listenerGetDevices()
    {
        if(bluetoothListener != null)
            bluetoothListener.onGetDevices(devices);
    }

    private void listenerSendDevice(Device device)
    {
        if(bluetoothListener != null)
            bluetoothListener.onNeededDevice(device);
    }

    private void listenerUpdateDevice(Device device)
    {
        if(bluetoothListener != null)
            bluetoothListener.onUpdateDevice(device);
    }

    private void listenerAuthorizationFailed(int errorId)
    {
        // Both authorization outcomes clear deviceToAuthorize and stop connectionTimer before
        // telling the listener, which also ends a main-link timeout if one is in that field.
        deviceToAuthorize = null;
        stopAuthorizeTimeoutTimer();

        if(bluetoothListener != null)
            bluetoothListener.onAuthorizationFailed(errorId);
    }

    private void listenerAuthorizationSuccess()
    {
        deviceToAuthorize = null;
        stopAuthorizeTimeoutTimer();

        if(bluetoothListener != null)
            bluetoothListener.onAuthorizationSuccess();
    }

    /**
     * With no listener set, the wrong-password event is only logged.
     */
    private void listenerFindDeviceWithWrongPassword(Device device)
    {
        if(bluetoothListener != null)
            bluetoothListener.onFindDeviceWithWrongPassword(device);
        else
        {
            Log.d(TAG, "NO LISTENER");
        }
    }

    private void listenerBluetoothUpdateProgressChanged(int status)
    {
        if(bluetoothUpdateListener != null)
            bluetoothUpdateListener.onUpdateProgressChanged(status);
    }

    /**
     * Queues reads of control, status, SIM ICCID, IMEI, energy-saving config and extended settings
     * in that order, skipping any the device lacks. It needs gattConnected with the main service
     * present. The three timers call it, and so does checkReadResult once after an accepted
     * password.
     */
    private void addCharacteristicsToQueue()
    {
        BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
        // device control
        BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_CONTROL);
        if(control != null)
            readAddToQueue(control);

        // device status
        BluetoothGattCharacteristic status = service.getCharacteristic(BtLeDefine.UUID_CHARACT_STATUS);
        if(status != null)
            readAddToQueue(status);

        // first sim card iccid
        BluetoothGattCharacteristic simiccid = service.getCharacteristic(BtLeDefine.UUID_CHARACT_SIM_ICCID);
        if(simiccid != null)
            readAddToQueue(simiccid);

        // imei
        BluetoothGattCharacteristic gsmimei = service.getCharacteristic(BtLeDefine.UUID_CHARACT_GET_IMEI);
        if(gsmimei != null)
            readAddToQueue(gsmimei);

        // Energy Saving Config
        BluetoothGattCharacteristic energySaving = service.getCharacteristic(BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG);
        if(energySaving != null)
            readAddToQueue(energySaving);

        // extended settings
        BluetoothGattCharacteristic extSettings = service.getCharacteristic(BtLeDefine.UUID_CHARACT_EXT_SETTINGS);
        if(extSettings != null)
            readAddToQueue(extSettings);

        // Schedules the block-alarm check 3 s later on every call, so it repeats with each timer
        // tick.
        backgroundTaskBlockAlarmHandler.postDelayed(backgroundTaskBlockAlarmRunnable, 3000);
    }

    /**
     * Returns true and issues no request. Queued reads start in addToQueue when they land in an
     * empty queue, and the GATT callbacks carry the queue on from there.
     */
    private boolean readNextCharacteristic()
    {
        return true;
    }

    // endregion

    // region Service Operations

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    // endregion

    // region Device Scan

    public boolean scanAndConnect(Device device)
    {
        // Scans for the device and, on an address match, connects directly with autoConnect false.
        // If another device is CONNECTED or further, the argument becomes deviceNextToConnect and
        // the current link is disconnected. If the current device is still scanning or connecting,
        // the request is dropped. Returns true only when a scan was started.
        if(mBluetoothAdapter == null || device == null)
        {
            Log.e(TAG, "No BluetoothAdapter or Bluetooth Device is null");
            return false;
        }

        if(devices.contains(device) == false)
            return false;

        if(deviceConnected != null)
        {
            // Example: device A is READY and scanAndConnect(B) is called. B is remembered and A's
            // link is disconnected, and later the disconnect callback runs scanAndConnect(B) with
            // deviceConnected already null. If A has no link, connect(B) runs at once instead and
            // skips scanning.
            if(deviceConnected.getState() >= Device.STATE_CONNECTED)
            {
                deviceNextToConnect = device;

                if(gattConnected != null)
                    gattConnected.disconnect();
                else
                {
                    deviceConnected = null;
                    // deviceConnected is cleared first, so this nested call passes the busy check.
                    connect(deviceNextToConnect);
                }
            }

            return false;
        }

        // The timeout starts before the adapter check. If the adapter is off, deviceConnected is
        // never set, so the timer's check finds null and stops.
        stopConnectionTimer();
        startConnectionTimer();

        // Clearing the pending request for this same device keeps the disconnect callback from
        // starting it a second time.
        if(deviceNextToConnect != null)
            if(deviceNextToConnect.equals(device))
                deviceNextToConnect = null;

        // BT adapter enabled?
        if(mBluetoothAdapter.isEnabled() == false)
        {
            device.setState(Device.STATE_DISCONNECTED);
            listenerUpdateDevice(device);
            return false;
        }

        device.setState(Device.STATE_SCANNING);
        listenerUpdateDevice(device);

        // Set before scanning so the scan callbacks have an address to match and the timeout can
        // see the SCANNING state.
        deviceConnected = device;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            startScan21();
        }
        else
        {
            startScan();
        }

        return true;
    }

    private void startScan()
    {
        // Legacy scan callback: ignores empty results, reports every device to the crash resolver,
        // and stops when deviceConnected has been cleared. On an address match it stops the scan
        // and posts a direct connect to the main looper.
        scanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
            {
                if(bluetoothDevice == null)
                    return;
                if(scanRecord == null)
                    return;
                bluetoothCrashResolver.notifyScannedDevice(bluetoothDevice, scanCallback);

                if(deviceConnected == null)
                {
                    stopScan();
                    return;
                }

                final String address = bluetoothDevice.getAddress();
                if(deviceConnected.getAddress().equals(address) == false)
                    return;

                stopScan();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // deviceConnected is checked again because a timeout or disconnect may
                        // have cleared it between the scan result and this post.
                        if(deviceConnected == null)
                            return;

                        deviceConnected.setState(Device.STATE_CONNECTING);
                        listenerUpdateDevice(deviceConnected);

                        connectingWithAutoConnect = false;
                        mBluetoothAdapter.cancelDiscovery();
                        gattConnected = bluetoothDevice.connectGatt(BluetoothLeService.this, false, mGattCallback);

                        refreshDeviceCache(gattConnected);
                    }
                });
            }
        };

        // The resolver is created and started before the scan so the callback can use it from the
        // first result.
        bluetoothCrashResolver = new BluetoothCrashResolver(getApplicationContext());
        bluetoothCrashResolver.start();
        mBluetoothAdapter.startLeScan(scanCallback);
    }

    @TargetApi(21)
    private void startScan21()
    {
        // API 21+ version of the same matching. No filters or settings are passed, so every
        // advertiser is delivered and compared by address in the callback.
        scanCallback21 = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                if(result == null)
                    return;

                if(deviceConnected == null)
                {
                    stopScan21();
                    return;
                }

                final BluetoothDevice bluetoothDevice = result.getDevice();

                final String address = bluetoothDevice.getAddress();
                if(deviceConnected.getAddress().equals(address) == false)
                    return;

                stopScan21();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(deviceConnected == null)
                            return;

                        deviceConnected.setState(Device.STATE_CONNECTING);
                        listenerUpdateDevice(deviceConnected);

                        connectingWithAutoConnect = false;
                        mBluetoothAdapter.cancelDiscovery();
                        gattConnected = bluetoothDevice.connectGatt(BluetoothLeService.this, false, mGattCallback);
                    }
                });
            }
        };

        final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // When no scanner is returned, no scan starts, and only the connection timeout ends the
        // SCANNING state.
        if(scanner != null)
            scanner.startScan(scanCallback21);
    }

    private void stopScan()
    {
        mBluetoothAdapter.stopLeScan(scanCallback);
        bluetoothCrashResolver.stop();
    }

    @TargetApi(21)
    private void stopScan21()
    {
        final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if(scanner != null)
            scanner.stopScan(scanCallback21);
    }

    // region Background Scan

    private Notification getBackgroundScanNotify()
    {
        // Builds notification 101 from the current state: a connected title with the device name
        // when a main link exists, otherwise the scanning text above level 20, or the low-battery
        // text at 20 or below (including -1 from a missing extra). Tapping it opens MainActivity.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        Notification.Builder notification = new Notification.Builder(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        if(gattConnected != null && deviceConnected != null)
        {
            notification.setContentTitle(getString(R.string.notify_background_connected_title));
            notification.setContentText(deviceConnected.getName());
            notification.setTicker(getString(R.string.notify_background_connected_ticker));
        }
        else
        {
            if(level>20)
            {
                notification.setContentTitle(getString(R.string.notify_background_scan_title));
                notification.setContentText(getString(R.string.notify_background_scan_text));
                notification.setTicker(getString(R.string.notify_background_scan_ticker));
            }
            else
            {
                notification.setContentTitle(getString(R.string.notify_background_low_batt_title));
                notification.setContentText(getString(R.string.notify_background_low_batt_text));
            }
        }

        notification.setSmallIcon(R.drawable.ic_app_4);
        notification.setContentIntent(pendingIntent);

        return notification.build();
    }

    public void startBackgroundScan()
    {
        // Enters the foreground with notification 101 and gives BackgroundConnectService the
        // handler and runnable before scheduling. The recurring job has an execution window of 35
        // to 45 s. setReplaceCurrent makes a repeat call replace the job with the same tag instead
        // of adding another. Needs init for dispatcher.
        backgroundScanRunning = true;

        Notification notification = getBackgroundScanNotify();
        startForeground(101, notification);

        BackgroundConnectService.triggerHandler = backgroundTaskHandler;
        BackgroundConnectService.triggerRunnable = backgroundTaskRunnable;

        Job myJob = dispatcher.newJobBuilder()
                .setService(BackgroundConnectService.class)
                .setTag("velocate_bt_background_job")
                .setTrigger(Trigger.executionWindow(35,45))
                .setLifetime(1)
                .setReplaceCurrent(true)
                .setRecurring(true)
                .build();
        dispatcher.mustSchedule(myJob);
    }

    public void doBackgroundScan()
    {
        // Three-second legacy scan window that connects to the first stored device seen, matching
        // any stored address rather than only the account's background device. Results are ignored
        // while a main link exists or after the first match.
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
            {
                if(bluetoothDevice == null)
                    return;
                if(scanRecord == null)
                    return;

                if(gattConnected != null)
                {
                    return;
                }

                if(backgroundScanFoundDevice)
                {
                    return;
                }

                Log.d(TAG, "Address:" + bluetoothDevice.getAddress());

                for(final Device d: devices)
                {
                    if (d.getAddress().compareTo(bluetoothDevice.getAddress()) == 0)
                    {
                        // Latched before the post, so results arriving before connectGatt runs are
                        // ignored.
                        backgroundScanFoundDevice = true;
                        deviceConnected = d;
                        final BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mBluetoothAdapter.cancelDiscovery();

                                // Restarting the timeout gives this connect its own 30 s window
                                // before the failure path closes it.
                                stopConnectionTimer();
                                startConnectionTimer();
                                deviceConnected.setState(Device.STATE_CONNECTING);
                                listenerUpdateDevice(deviceConnected);

                                gattConnected = btDevice.connectGatt(BluetoothLeService.this, false, mGattCallback);
                            }
                        });
                    }
                }
            }
        };

        // Also stored in the shared field, replacing any foreground scan callback held there.
        this.scanCallback = callback;

        backgroundScanFoundDevice = false;
        try
        {
            mBluetoothAdapter.startLeScan(callback);

            backgroundScanHandler = new Handler(Looper.getMainLooper());
            // Stops this window's scan after 3 s using the local callback; errors from stopping
            // are ignored.
            backgroundScanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mBluetoothAdapter.stopLeScan(callback);
                    }
                    catch(Exception ex) {}
                    Log.d(TAG, "Scan pause");
                }
            }, 3000);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @TargetApi(21)
    public void doBackgroundScan21()
    {
        // Low-power API 21+ scan for 5 s with an empty filter list. Unlike the legacy version, it
        // connects only to the stored device whose address matches the account's background-scan
        // address, and it does nothing while the adapter is off.
        ScanCallback callback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                if(result == null)
                    return;
                BluetoothDevice bluetoothDevice = result.getDevice();
                if(bluetoothDevice == null)
                    return;

                if(gattConnected != null)
                {
                    return;
                }

                if(backgroundScanFoundDevice)
                {
                    return;
                }

                Log.d(TAG, "Address:" + bluetoothDevice.getAddress());
                for(final Device d: devices)
                {
                    if (d.getAddress().compareTo(bluetoothDevice.getAddress()) == 0)
                    {
                        String searchAddress = accountManager.getBackgroundScanDevice();
                        if (searchAddress.compareTo(bluetoothDevice.getAddress()) == 0) {
                            backgroundScanFoundDevice = true;
                            deviceConnected = d;
                            final BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mBluetoothAdapter.cancelDiscovery();

                                    stopConnectionTimer();
                                    startConnectionTimer();
                                    deviceConnected.setState(Device.STATE_CONNECTING);
                                    listenerUpdateDevice(deviceConnected);

                                    gattConnected = btDevice.connectGatt(BluetoothLeService.this, false, mGattCallback);
                                }
                            });
                        }
                    }
                }
            }
        };

        this.scanCallback21 = callback;
        backgroundScanFoundDevice = false;

        if(mBluetoothAdapter.isEnabled()) {
            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();

            List<ScanFilter> filters = new ArrayList<>();

            scanner.startScan(filters, settings, callback);

            backgroundScanHandler = new Handler(Looper.getMainLooper());
            backgroundScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBluetoothAdapter.isEnabled()) {
                            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                            // Stops with the callback currently in scanCallback21, which is this
                            // scan's callback unless another scan replaced it within the 5 s.
                            scanner.stopScan(scanCallback21);
                        }
                    } catch (Exception ex) {
                    }
                    Log.d(TAG, "Scan pause");
                }
            }, 5000);
        }
    }

    public void stopBackgroundScan()
    {
        // startForeground is called again just before stopForeground(true), which leaves the
        // foreground state and removes notification 101. The recurring job is cancelled by tag.
        // The running flag is cleared even when it was already false.
        if(backgroundScanRunning)
        {
            if(deviceConnected != null && gattConnected != null)
            {
            }

            Notification notification = getBackgroundScanNotify();
            startForeground(101, notification);
            stopForeground(true);

            dispatcher.cancel("velocate_bt_background_job");
        }

        backgroundScanRunning = false;
    }

    // endregion

    // endregion

    // region Connect

    public boolean connect(Device device)
    {
        // Direct connect with autoConnect true and no scan. The busy rules match scanAndConnect: a
        // device that is CONNECTED or further is swapped through deviceNextToConnect, and a device
        // still scanning or connecting blocks the call.
        if(mBluetoothAdapter == null || device == null)
        {
            Log.e(TAG, "No BluetoothAdapter or Bluetooth Device is null");
            return false;
        }

        if(devices.contains(device) == false)
            return false;

        if(deviceConnected != null)
        {
            if(deviceConnected.getState() >= Device.STATE_CONNECTED)
            {
                deviceNextToConnect = device;

                if(gattConnected != null)
                    gattConnected.disconnect();
                else
                {
                    deviceConnected = null;
                    // deviceConnected is cleared first, so this nested call passes the busy check.
                    connect(deviceNextToConnect);
                }
            }

            return false;
        }

        stopConnectionTimer();
        startConnectionTimer();

        if(deviceNextToConnect != null)
            if(deviceNextToConnect.equals(device))
                deviceNextToConnect = null;

        device.setState(Device.STATE_CONNECTING);
        listenerUpdateDevice(device);
        deviceConnected = device;

        final BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());

        connectingWithAutoConnect = true;
        gattConnected = btDevice.connectGatt(BluetoothLeService.this, true, mGattCallback);

        refreshDeviceCache(gattConnected);

        return true;
    }

    // endregion

    // region Disconnect

    public boolean disconnect(Device device)
    {
        // Marks the device DISCONNECTING, asks the main link to disconnect and uploads the
        // device's configuration with the account. onConnectionStateChange sets DISCONNECTED and
        // does the cleanup. Returns false only for a missing adapter or device, or a device not in
        // the list.
        if(mBluetoothAdapter == null || device == null)
        {
            Log.e(TAG, "No BluetoothAdapter or Bluetooth Device is null");
            return false;
        }

        if(devices.contains(device) == false)
            return false;

        // A READY device of one of the three listed types also triggers an upload for
        // deviceConnected before the state changes, so that device is sent twice when it is the
        // one being disconnected.
        if(device.getState() == Device.STATE_READY && (device.getType() == Device.TYPE_VELOCATE || device.getType() == Device.TYPE_UNIVERSAL || device.getType() == Device.TYPE_PET_TRACKER))
        {
            Account account = accountManager.getAccount();
            serverManager.updateDeviceConfiguration(account, deviceConnected);
        }

        device.setState(Device.STATE_DISCONNECTING);
        listenerUpdateDevice(device);

        if(gattConnected != null)
        {
            gattConnected.disconnect();
        }

        // send device to server
        Account account = accountManager.getAccount();
        serverManager.updateDeviceConfiguration(account, device);

        return true;
    }

    /**
     * The disconnect is posted to the main looper; GATT callbacks call this from their own
     * threads.
     */
    private void disconnectGatt(final BluetoothGatt gatt)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                gatt.disconnect();
            }
        });
    }

    // endregion

    //region Clear

    public void clear()
    {
        // Disconnects the current device when a link exists and otherwise just forgets it, then
        // drops any pending next device so nothing reconnects afterwards.
        if(deviceConnected != null)
        {
            if(gattConnected != null)
            {
                disconnect(deviceConnected);
            }
            else
            {
                deviceConnected = null;
            }
        }

        deviceNextToConnect = null;
    }

    //endregion

    //region Workaround

    private void refreshDeviceCache(BluetoothGatt gatt)
    {
        // BluetoothGatt exposes no public refresh, so the method is looked up by name; any
        // failure, including a missing method, is logged and ignored.
        try
        {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null)
            {
                refresh.invoke(gatt);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "An exception occured while refreshing device");
        }
    }

    //endregion

    //region Debug

    public void enableDebugging(final BluetoothGatt gatt)
    {
        // Turns on debug-output notifications directly, outside the queue, on the main looper. The
        // 2 s and 1 s sleeps run on that looper and hold the main thread for those pauses. The
        // output lines then arrive in onCharacteristicChanged.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                BluetoothGattService service = gatt.getService(BtLeDefine.UUID_SERVICE);

                BluetoothGattCharacteristic c = service.getCharacteristic(BtLeDefine.UUID_CHARACT_DEBUG_RX);
                if(c != null)
                {
                    boolean success = gatt.setCharacteristicNotification(c, true);
                    if (success == false)
                        Log.d(TAG, "ERROR NOTIFICATION");

                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    BluetoothGattDescriptor descriptor = c.getDescriptor(BluetoothLeService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                    if(descriptor != null)
                    {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean written = gatt.writeDescriptor(descriptor);
                        if (written == false)
                            Log.d(TAG, "ERROR writeDescriptor");

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    //endregion

    //region Characteristic Queue

    private class QueueItem
    {
        /**
         * read selects readCharacteristic; otherwise the item is a characteristic write or a
         * descriptor write, or, with setNotify, a local notification switch. tag is passed back to
         * checkReadResult and checkWriteResult when the item completes.
         */
        boolean read;
        BluetoothGattCharacteristic characteristic  =   null;
        BluetoothGattDescriptor descriptor          =   null;

        boolean setNotify           =   false;
        boolean setNotifyValue;

        Object tag;
        /**
         * Bytes taken from getValue() when the item was queued and set back on the target just
         * before writing.
         */
        byte[] writeValue;
    }

    /**
     * Request queue for the main link. The Android GATT client takes only one outstanding read,
     * write or descriptor write at a time, so every request goes through this list. Only an item
     * added to an empty list starts processing here. Later items wait until onCharacteristicRead,
     * onCharacteristicWrite or onDescriptorWrite pops the head and calls checkCharacteristicsQueue
     * again. The timers, the GATT callbacks and the main looper change the list and its flag, always
     * under this service's lock.
     */
    private synchronized void addToQueue(BluetoothGattCharacteristic characteristic, boolean read, Object tag)
    {
        QueueItem i = new QueueItem();
        i.characteristic = characteristic;
        i.read = read;
        i.tag = tag;

        // Writes keep the array returned now, because the change* methods keep calling setValue on
        // the same characteristic objects before this item is sent.
        if(!read)
            i.writeValue = characteristic.getValue();

        characteristicsQueue.add(i);

        if(characteristicsQueue.size() == 1)
        {
            checkCharacteristicsQueue();
        }
    }

    private void readAddToQueue(BluetoothGattCharacteristic characteristic)
    {
        addToQueue(characteristic, true, null);
    }

    private void readAddToQueue(BluetoothGattCharacteristic characteristic, Object tag)
    {
        addToQueue(characteristic, true, tag);
    }

    private void writeAddToQueue(BluetoothGattCharacteristic characteristic)
    {
        addToQueue(characteristic, false, null);
    }

    private void writeAddToQueue(BluetoothGattCharacteristic characteristic, Object tag)
    {
        addToQueue(characteristic, false, tag);
    }

    /**
     * Descriptor writes share the queue; they complete in onDescriptorWrite, which pops the head
     * and moves on.
     */
    private synchronized void writeAddToQueue(BluetoothGattDescriptor descriptor)
    {
        QueueItem i = new QueueItem();
        i.characteristic = null;
        i.descriptor = descriptor;
        i.read = false;
        i.tag = null;

        if(!i.read)
            i.writeValue = descriptor.getValue();

        characteristicsQueue.add(i);

        if(characteristicsQueue.size() == 1)
        {
            checkCharacteristicsQueue();
        }
    }

    /**
     * Queues a local notification switch. It has no GATT callback, so checkCharacteristicsQueue
     * completes it at once and moves on.
     */
    private synchronized void notifySetToQueue(BluetoothGattCharacteristic characteristic, boolean enable)
    {
        QueueItem i = new QueueItem();
        i.characteristic = characteristic;
        i.descriptor = null;
        i.read = false;
        i.tag = null;

        i.setNotify = true;
        i.setNotifyValue = enable;

        characteristicsQueue.add(i);

        if(characteristicsQueue.size() == 1)
        {
            checkCharacteristicsQueue();
        }
    }

    private synchronized void checkCharacteristicsQueue()
    {
        // Does nothing while a request is outstanding or the queue is empty. The flag is set
        // before posting, so a second call cannot post another request.
        if ((inCharacteristicRequest == false) && (characteristicsQueue.size() > 0))
        {
            inCharacteristicRequest = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(BluetoothLeService.this)
                    {
                        // Checked again on the main looper because a disconnect may have emptied
                        // the queue or cleared gattConnected since posting. If the link is gone,
                        // the flag stays true until the next connection state change resets it.
                        if((characteristicsQueue.size() > 0) && (gattConnected != null))
                        {
                            QueueItem item = characteristicsQueue.get(0);

                            if (item.setNotify)
                            {
                                boolean success = gattConnected.setCharacteristicNotification(item.characteristic, item.setNotifyValue);
                                if (success == false)
                                    Log.d(TAG, "ERROR NOTIFICATION");
                                characteristicsQueue.remove(0);
                                inCharacteristicRequest = false;
                                // The nested call runs under the same reentrant lock and starts
                                // the next item straight away.
                                checkCharacteristicsQueue();
                            }
                            else if (item.read)
                            {
                                // Completes in onCharacteristicRead, which pops this item.
                                gattConnected.readCharacteristic(item.characteristic);
                            } else {
                                if (item.characteristic != null)
                                {
                                    // Puts the captured bytes back on the shared characteristic
                                    // before the write.
                                    item.characteristic.setValue(item.writeValue);
                                    gattConnected.writeCharacteristic(item.characteristic);
                                }
                                else if (item.descriptor != null)
                                {
                                    item.descriptor.setValue(item.writeValue);
                                    gattConnected.writeDescriptor(item.descriptor);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    //endregion

    //region GATT Callback

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Runs on a Bluetooth callback thread. On connect it marks the device CONNECTED, empties
        // any queue left from an earlier link, adopts the gatt if the field is still null, and
        // starts discovery, which continues in onServicesDiscovered.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
            Log.d(TAG, "Connection state: " + newState + " status: " + status);
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(TAG, "Device STATE=CONNECTED");

                // A link with no owning device, for example after the connection timeout cleared
                // deviceConnected, is dropped.
                if(deviceConnected == null)
                {
                    gatt.disconnect();
                    return;
                }

                deviceConnected.setState(Device.STATE_CONNECTED);
                listenerUpdateDevice(deviceConnected);

                synchronized(BluetoothLeService.this)
                {
                    characteristicsQueue.clear();
                    inCharacteristicRequest = false;
                }

                if(gattConnected == null)
                {
                    Log.d(TAG, "Connection: gatt is null");
                    gattConnected = gatt;
                }
                gatt.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // A direct connect that drops while still CONNECTING is retried once: the flag is
                // set, the timeout restarted, this gatt closed and a new autoConnect link opened
                // on the main looper. A second drop, or a drop after a connect, falls through to
                // the cleanup below.
                if(deviceConnected != null && deviceConnected.getState() == Device.STATE_CONNECTING && !connectingWithAutoConnect) //retry with auto connect
                {
                    Log.d(TAG, "try again!");

                    connectingWithAutoConnect = true;

                    stopConnectionTimer();
                    startConnectionTimer();

                    gatt.close();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceConnected.getAddress());
                            gattConnected = btDevice.connectGatt(BluetoothLeService.this, true, mGattCallback);

                            refreshDeviceCache(gattConnected);
                        }
                    });

                    return;
                }

                // Any other disconnect shows a toast on a non-success status, marks the device
                // DISCONNECTED, empties the queue, closes this gatt and clears both fields. It
                // then starts a pending next device and refreshes the background notification.
                if(status != BluetoothGatt.GATT_SUCCESS)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Toast.makeText(BluetoothLeService.this, R.string.bluetooth_connection_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                if(deviceConnected != null)
                {
                    deviceConnected.setState(Device.STATE_DISCONNECTED);
                    listenerUpdateDevice(deviceConnected);
                }
                else
                    listenerUpdateDevice(null);

                synchronized(BluetoothLeService.this)
                {
                    characteristicsQueue.clear();
                    inCharacteristicRequest = false;

                    if(gatt != null)
                        gatt.close();
                    gattConnected = null;
                    deviceConnected = null;
                }

                // Runs after deviceConnected is cleared, so scanAndConnect for the pending device
                // passes its busy check.
                if(deviceNextToConnect != null)
                {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scanAndConnect(deviceNextToConnect);
                        }
                    });
                }

                if(backgroundScanRunning)
                {
                    Notification notification = getBackgroundScanNotify();
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(101, notification);
                }
            }
        }

        // The main service and its authorization characteristic must both exist and a device must
        // own the link, or the link is dropped. The stored password is then written through the
        // queue. checkWriteResult queues a read of the same characteristic, and checkReadResult
        // accepts the value 1. A failed discovery is only logged, and the connection timeout ends
        // the attempt.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                return;
            }

            BluetoothGattService service = gatt.getService(BtLeDefine.UUID_SERVICE);
            if(service == null)
            {
                disconnectGatt(gatt);
                return;
            }

            BluetoothGattCharacteristic authorization = service.getCharacteristic(BtLeDefine.UUID_CHARACT_AUTHORIZATION);
            if(authorization == null)
            {
                disconnectGatt(gatt);
                return;
            }

            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return;
            }

            if(gattConnected == null)
            {
                Log.d(TAG, "Connection: gatt is null");
                gattConnected = gatt;
            }

            authorization.setValue(deviceConnected.getPassword());
            writeAddToQueue(authorization);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Pops the head item, taken to be this read, and clears the request flag before
            // looking at the result. A failed read drops the link without restarting the queue,
            // and the disconnect callback then empties it.
            Object tag = null;
            synchronized(BluetoothLeService.this)
            {
                inCharacteristicRequest = false;

                if(characteristicsQueue.size() > 0)
                {
                    tag = characteristicsQueue.get(0).tag;
                    characteristicsQueue.remove(0);
                }
            }

            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e(TAG, "Gatt not successful " + status);
                disconnectGatt(gatt);
                return;
            }

            boolean doCheckCharacteristicsQueueAgain = checkReadResult(gatt, characteristic, status, tag);

            // checkReadResult returns false when it has dropped the link, and the queue then stays
            // idle.
            if(doCheckCharacteristicsQueueAgain)
                checkCharacteristicsQueue();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Same pop and flag reset as for reads. On failure the link is dropped, and only the
            // authorization and new-password writes report to the listener; other failed writes
            // are only logged.
            Object tag = null;
            synchronized(BluetoothLeService.this)
            {
                inCharacteristicRequest = false;

                if(characteristicsQueue.size() > 0)
                {
                    tag = characteristicsQueue.get(0).tag;
                    characteristicsQueue.remove(0);
                }
            }

            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e(TAG, "Gatt not successful " + status);
                disconnectGatt(gatt);

                UUID uuid = characteristic.getUuid();
                // A refused write to the authorization characteristic is reported as a wrong
                // stored password for the current device, a refused new password as a failed change.
                if(uuid.equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION))
                {
                    listenerFindDeviceWithWrongPassword(deviceConnected);
                }
                else if(uuid.equals(BtLeDefine.UUID_CHARACT_NEW_PASSWORD))
                {
                    checkWriteResult(gatt, characteristic, status, tag);
                }
                return;
            }

            boolean doCheckCharacteristicsQueueAgain = checkWriteResult(gatt, characteristic, status, tag);

            if(doCheckCharacteristicsQueueAgain)
                checkCharacteristicsQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Debug output is cut at the first NUL, carriage return or line feed. Example: "OK"
            // followed by CR, LF and "xx" is logged as "OK".
            if(characteristic.getUuid().equals(BtLeDefine.UUID_CHARACT_DEBUG_RX))
            {
                String rxValue = characteristic.getStringValue(0);
                StringBuilder builder = new StringBuilder();
                // cut the debug output at the first terminator character
                int cutAt = rxValue.length();
                for (int i = 0; i < rxValue.length(); i++)
                {
                    if ((rxValue.charAt(i) == 0) || (rxValue.charAt(i) == 13) || (rxValue.charAt(i) == 10))
                    {
                        cutAt = i;
                        break;
                    }
                }
                rxValue = rxValue.substring(0, cutAt);
                Log.i(TAG, "Rx: " + rxValue);
            }
            else
            {
                // Any other notification is treated as update progress: byte 0, read as an
                // unsigned byte, goes to the update listener. In this code only the update-status
                // and debug characteristics have notifications enabled.
                int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();
                listenerBluetoothUpdateProgressChanged(status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Pops the head and continues whatever the status; a failed descriptor write is not
            // reported.
            synchronized(BluetoothLeService.this)
            {
                if(characteristicsQueue.size() > 0)
                {
                    characteristicsQueue.remove(0);
                }

                inCharacteristicRequest = false;
            }

            checkCharacteristicsQueue();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // No listener is called here; the new value appears with the next onUpdateDevice.
            Log.i(TAG, "rssi: " + rssi);
            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return;
            }
            deviceConnected.updateWithRssi(rssi);
        }

    };

    //endregion

    //region Check read/write result

    public boolean checkReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, Object tag)
    {
        // Handles a completed read on the main link and returns whether the queue should continue;
        // false means the link was dropped.
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION))
        {
            // The value 1 means the password was accepted; any other value drops the link and
            // reports a wrong password. Example: reading 0 leads to onFindDeviceWithWrongPassword,
            // and reading 1 leads to STATE_READY.
            int authorizationStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue();

            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return false;
            }

            if (authorizationStatus != 1)
            {
                disconnectGatt(gatt);
                listenerFindDeviceWithWrongPassword(deviceConnected);
                return false;
            }
            else
            {
                // get device information service
                BluetoothGattService s = gatt.getService(BtLeDefine.UUID_SERVICE_DEVICE_INFO);
                // Firmware and lock status are queued only when the device information service
                // exists; lock status itself is read from the main service.
                if(s != null)
                {
                    // firmware string
                    BluetoothGattCharacteristic c = s.getCharacteristic(BtLeDefine.UUID_CHARACT_FIRMWARE);
                    if(c != null)
                        readAddToQueue(c);
                    // lock characteristic
                    BluetoothGattService service = gattConnected.getService(BtLeDefine.UUID_SERVICE);
                    BluetoothGattCharacteristic lockStatus = service.getCharacteristic(BtLeDefine.UUID_CHARACT_LOCK_STATUS);
                    if (lockStatus != null)
                        readAddToQueue(lockStatus);
                }

                deviceConnected.setState(Device.STATE_READY);
                listenerUpdateDevice(deviceConnected);

                if(backgroundScanRunning)
                {
                    Notification notification = getBackgroundScanNotify();
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(101, notification);
                }
            }

            // After acceptance, the regular read set is queued behind the firmware and lock reads.
            addCharacteristicsToQueue();
        }
        else if (uuid.equals(BtLeDefine.UUID_CHARACT_CONTROL))
        {
            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return false;
            }
            deviceConnected.updateWithCharacteristic(characteristic);
            listenerUpdateDevice(deviceConnected);

            // A non-zero turn-off timer read from the device is written back as 0 at once.
            if(deviceConnected.getTurnOffTimer() > 0)
            {
                changeTurnOffTimer(deviceConnected, 0);
            }
        }
        else
        {
            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return false;
            }
            deviceConnected.updateWithCharacteristic(characteristic);
            listenerUpdateDevice(deviceConnected);
            // Debug reads also go to the map debug listener, together with the updated device.
            if(uuid.equals(BtLeDefine.UUID_CHARACT_DEBUG) && bluetoothDebugListener != null)
                bluetoothDebugListener.bluetoothLeServiceDidGetDebugPositions(deviceConnected);
        }

        return true;
    }

    /**
     * Handles a completed write and returns whether the queue should continue. On the new-password
     * write, status 13 and any other failure report the same failed change.
     */
    public boolean checkWriteResult(BluetoothGatt gatt , BluetoothGattCharacteristic characteristic, int status, Object tag)
    {
        UUID uuid = characteristic.getUuid();
        if(uuid.equals(BtLeDefine.UUID_CHARACT_NEW_PASSWORD))
        {
            if(status == 13)
            {
                listenerDidChangePassword(false, R.string.bluetooth_connection_failed);
            }
            else if(status == BluetoothGatt.GATT_SUCCESS)
            {
                listenerDidChangePassword(true, 0);
            }
            else
            {
                listenerDidChangePassword(false, R.string.bluetooth_connection_failed);
            }
        }
        else if(uuid.equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION))
        {
            BluetoothGattService service = gatt.getService(BtLeDefine.UUID_SERVICE);
            if(service == null)
            {
                disconnectGatt(gatt);
                return false;
            }

            BluetoothGattCharacteristic authorization = service.getCharacteristic(BtLeDefine.UUID_CHARACT_AUTHORIZATION);
            if(authorization == null)
            {
                disconnectGatt(gatt);
                return false;
            }
            // The password write is followed by a read of the same characteristic, and
            // checkReadResult decides acceptance from its value.
            readAddToQueue(authorization);
        }
        else if(uuid.equals(BtLeDefine.UUID_CHARACT_UPDATE_STATUS))
        {
            // The notify descriptor is written directly, outside the queue, followed by a 1 s
            // sleep on this callback thread. Then the update control write is queued with its
            // current value.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothLeService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            if(descriptor != null)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean success = gatt.writeDescriptor(descriptor);
                if (success == false)
                    Log.d(TAG, "ERROR writeDescriptor");

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }

            BluetoothGattService service = gatt.getService(BtLeDefine.UUID_SERVICE);
            BluetoothGattCharacteristic control = service.getCharacteristic(BtLeDefine.UUID_CHARACT_UPDATE_CONTROL);
            writeAddToQueue(control);
        }
        else
        {
            // Other writes: a failure drops the link, and a success copies the written value into
            // the device model and notifies the listener.
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e(TAG, "on characteristic write gatt error");
                disconnectGatt(gatt);
                return false;
            }

            if(deviceConnected == null)
            {
                disconnectGatt(gatt);
                return false;
            }
            deviceConnected.updateWithCharacteristic(characteristic);
            listenerUpdateDevice(deviceConnected);
        }

        return true;
    }

    //endregion

    //region Authorization Callback

    private BluetoothGattCallback gattCallbackAuthorization = new BluetoothGattCallback()
    {
        // Connected: adopt the gatt if authorize has not stored it yet, clear the waiting flag and
        // discover services. Disconnected: a link that never connected is reported as a failed
        // authorization; in either case deviceToAuthorize is cleared and the gatt closed.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                if(gattAuthorize == null)
                    gattAuthorize = gatt;

                waitForAuthorizeConnect = false;

                Log.d(TAG, "Start discover services");
                gattAuthorize.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.d(TAG, "Disconnected");

                if(waitForAuthorizeConnect)
                {
                    listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                }

                deviceToAuthorize = null;
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            // Each request on this link is issued from the previous callback, one at a time, so no
            // queue is used. The password write is posted to the main looper.
            if(gattAuthorize == null)
                gattAuthorize = gatt;

            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                disconnectGatt(gatt);
                return;
            }

            Log.d(TAG, "Send PW");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    BluetoothGattService service = gattAuthorize.getService(BtLeDefine.UUID_SERVICE);
                    if(service == null)
                    {
                        listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                        disconnectGatt(gattAuthorize);
                        return;
                    }

                    BluetoothGattCharacteristic authorization = service.getCharacteristic(BtLeDefine.UUID_CHARACT_AUTHORIZATION);
                    if(authorization == null)
                    {
                        listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                        disconnectGatt(gattAuthorize);
                        return;
                    }

                    authorization.setValue(passwordToAuthorize);
                    gattAuthorize.writeCharacteristic(authorization);
                }
            });
        }

        // Status 13 or 3 from the password write is reported as a wrong password, and any other
        // failure as a connection error. On success the authorization value is read back on the
        // main looper.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // WRONG_PASSWORD
            if(status == 13 || status == 3)
            {
                listenerAuthorizationFailed(R.string.device_scan_wrong_password);
                disconnectGatt(gatt);
                return;
            }

            // ERROR
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                disconnectGatt(gatt);
                return;
            }

            // Read result
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    BluetoothGattService service = gattAuthorize.getService(BtLeDefine.UUID_SERVICE);
                    if(service == null)
                    {
                        listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                        disconnectGatt(gattAuthorize);
                        return;
                    }

                    BluetoothGattCharacteristic authorization = service.getCharacteristic(BtLeDefine.UUID_CHARACT_AUTHORIZATION);
                    if(authorization == null)
                    {
                        listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                        disconnectGatt(gattAuthorize);
                        return;
                    }

                    Log.d(TAG, "Read auth");
                    gattAuthorize.readCharacteristic(authorization);
                }
            });
        }

        // Read chain: the authorization value must be 1, then SIM ICCID is read (required), then
        // IMEI if present. ICCID and IMEI are stored on deviceToAuthorize, and success is reported
        // after the last read. A value other than 1 reports a wrong password.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                disconnectGatt(gatt);
                return;
            }

            if(characteristic.getUuid().equals(BtLeDefine.UUID_CHARACT_AUTHORIZATION))
            {
                if(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1)
                {
                    Log.d(TAG, "Auth ok");

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BluetoothGattService service = gattAuthorize.getService(BtLeDefine.UUID_SERVICE);
                            if(service == null)
                            {
                                listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                                disconnectGatt(gattAuthorize);
                                return;
                            }

                            BluetoothGattCharacteristic simIccid = service.getCharacteristic(BtLeDefine.UUID_CHARACT_SIM_ICCID);
                            if(simIccid == null) {
                                listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                                disconnectGatt(gattAuthorize);
                                return;
                            }

                            service.getCharacteristic(BtLeDefine.UUID_CHARACT_GET_IMEI);
                            gattAuthorize.readCharacteristic(simIccid);
                        }
                    });
                }
                else
                {
                    Log.d(TAG, "Auth error");
                    listenerAuthorizationFailed(R.string.device_scan_wrong_password);
                    disconnectGatt(gatt);
                }
            }
            else if(characteristic.getUuid().equals(BtLeDefine.UUID_CHARACT_SIM_ICCID))
            {
                BluetoothGattService service = gattAuthorize.getService(BtLeDefine.UUID_SERVICE);
                if(service == null)
                {
                    listenerAuthorizationFailed(R.string.bluetooth_connection_failed);
                    disconnectGatt(gattAuthorize);
                    return;
                }

                // deviceToAuthorize must still be set here; a timeout or disconnect in between
                // clears it.
                deviceToAuthorize.updateWithCharacteristic(characteristic);
                BluetoothGattCharacteristic gsmimei = service.getCharacteristic(BtLeDefine.UUID_CHARACT_GET_IMEI);

                if(gsmimei != null)
                {
                    gattAuthorize.readCharacteristic(gsmimei); // ending when read GSMImei
                }
                else
                {
                    Log.d(TAG, "Auth ended");
                    // finished
                    listenerAuthorizationSuccess();
                    disconnectGatt(gattAuthorize);
                }
            }
            else if(characteristic.getUuid().equals(BtLeDefine.UUID_CHARACT_GET_IMEI))
            {
                Log.d(TAG, "Auth ended");                // finished
                deviceToAuthorize.updateWithCharacteristic(characteristic);
                listenerAuthorizationSuccess();
                disconnectGatt(gattAuthorize);
            }
        }
    };

    //endregion

    // region Listener

    public interface BluetoothListener
    {
        /**
         * Listener methods run on the thread that raised the event, either the main looper or a
         * Bluetooth callback thread; onConnectionStateChange, for example, calls
         * listenerUpdateDevice directly.
         */
        public void onInit();
        public void onDidChangePassword(boolean success, int errorId);
        /**
         * Receives the service's own list object, not a copy.
         */
        public void onGetDevices(ArrayList<Device> devices);
        public void onNeededDevice(Device device);
        /**
         * Called with null after a disconnect that had no device, and after removeAllDevices.
         */
        public void onUpdateDevice(Device device);
        public void onAuthorizationFailed(int errorId);
        public void onAuthorizationSuccess();
        public void onFindDeviceWithWrongPassword(Device device);
    }

    public interface BluetoothDebugListener
    {
        /**
         * Called from checkReadResult on the Bluetooth callback thread after each debug read.
         */
        public void bluetoothLeServiceDidGetDebugPositions(Device device);
    }

    public interface BluetoothUpdateListener
    {
        /**
         * status is byte 0 of an update-status notification, read as an unsigned byte.
         */
        public void onUpdateProgressChanged(int status);
    }

    // endregion

}
