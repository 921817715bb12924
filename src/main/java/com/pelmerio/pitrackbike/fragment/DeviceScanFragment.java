/*
 * Scans for Bluetooth LE advertisements, keeps only those whose manufacturer-specific data carries
 * the expected company bytes and a known product code, and lists each new device with a generated
 * name and any IMEI found in the frame. Scanning starts in onResume when Bluetooth is on, stops on
 * pause or after a fixed timeout, and uses the LOLLIPOP scanner API where available. Tapping a row
 * stores the device in selectedDevice and asks for a password, which goes to the hosting activity.
 * The later authorization callbacks may register the device with the server, and then save it and
 * switch to the device list.
 */
package com.pelmerio.pitrackbike.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.PermissionManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The hosting activity must implement DeviceScanListener and FragmentListener; it also delivers
 * Bluetooth and server results back through the implemented listener interfaces.
 */
public class DeviceScanFragment extends Fragment implements BluetoothLeService.BluetoothListener,
        ServerManager.AddDeviceListener {
    /**
     * Implemented by the hosting activity, which onAttach casts to this type.
     */
    public interface DeviceScanListener {
        void onDeviceAdded(Device device);
        void onEnteredPassword(Device device, String password);
    }

    private static final String TAG = DeviceScanFragment.class.getSimpleName();
    /**
     * Guards against starting a second scan or stopping one that is not running; it is set before
     * the scan starts and cleared before it stops.
     */
    private boolean isScanning = false;

    /**
     * Scan timeout in milliseconds; mStopScanRunnable is posted with this delay when a scan
     * starts.
     */
    private static final int SCAN_PERIOD = 10000;

    private AccountManager accountManager;
    private DeviceManager deviceManager;
    private ServerManager serverManager;

    private ListView mListView;
    private Handler mHandler;
    private DeviceScanAdapter mDeviceScanAdapter;
    /**
     * Posted on mHandler when a scan starts and removed in onPause, so a stale timer cannot stop a
     * later scan after the fragment is resumed.
     */
    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanForDevices(false);
        }
    };

    private DeviceScanListener deviceScanListener;
    private FragmentListener fragmentListener;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Callback for the pre-LOLLIPOP scan API; the same instance must be passed to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Callback for the LOLLIPOP scanner; stopScan21 needs this same instance to stop the scan.
     */
    private ScanCallback scanCallback21;

    /**
     * Shared between the dialog, the authorization callbacks and onAddDeviceSuccess; it holds the
     * row last tapped.
     */
    private Device selectedDevice;

    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_scan, container, false);
        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_scan_header);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());
        mListView = (ListView) view.findViewById(R.id.lv_device_scan);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //info collected in Device object
                Device device = (Device) mDeviceScanAdapter.getItem(position);
                selectedDevice = device;
                showAuthorizationDialog();
            }
        });

        // Created here on the main thread, so the stop-scan runnable runs on the UI thread.
        mHandler = new Handler();

        accountManager = new AccountManager(getActivity());
        deviceManager = new DeviceManager(getActivity());
        serverManager = new ServerManager(this);

        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when the system offers no Bluetooth service; onResume then skips
        // scanning.
        mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException if the activity does not implement the interface.
        deviceScanListener = (DeviceScanListener)activity;
        fragmentListener = (FragmentListener)activity;
    }

    @Override
    public void onResume()	{
        super.onResume();

        // Routes Bluetooth events to this fragment only while it is visible; onPause unregisters
        // it.
        fragmentListener.setBluetoothListener(this);
        // A fresh adapter on each resume reloads the known device list, so devices saved since the
        // last visit are filtered out.
        mDeviceScanAdapter = new DeviceScanAdapter();
        mListView.setAdapter(mDeviceScanAdapter);

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanForDevices(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        fragmentListener.setBluetoothListener(null);
        // Cancel the pending timeout first, then stop any running scan and drop the listed
        // results.
        mHandler.removeCallbacks(mStopScanRunnable);
        scanForDevices(false);
        mDeviceScanAdapter.clear();
    }

    /**
     * Without fine location permission this only requests it and neither starts nor stops a scan.
     * With permission, enabling posts the timeout, clears the list and starts a scan. If the
     * LOLLIPOP scanner is unavailable, isScanning is reset to false, and the already posted
     * timeout then returns early. Repeated calls in the same state return at once.
     */
    public void scanForDevices(final boolean enable) {
        if (!fragmentListener.isPermissionAvailable(PermissionManager.PERMISSION_GPS_FINE))
            fragmentListener.checkPermission(PermissionManager.PERMISSION_GPS_FINE);
        else {
            if (enable) {
                if (isScanning)	return;

                mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
                mDeviceScanAdapter.clear();
                mDeviceScanAdapter.notifyDataSetChanged();

                isScanning = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!startScan21())
                        isScanning = false;
                }
                else {
                    startScan();
                }
            }
            else {
                if (!isScanning)	return;

                isScanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stopScan21();
                }
                else {
                    stopScan();
                }
            }

            // Rebuilds the options menu so it can reflect the new value returned by isScanning().
            getActivity().invalidateOptionsMenu();
        }
    }

    private void startScan() {
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                if (bluetoothDevice != null && scanRecord != null)
                    analizeScanResult(bluetoothDevice, rssi, scanRecord);
            }
        };
        // Deprecated pre-LOLLIPOP API; results arrive with the raw advertisement bytes.
        mBluetoothAdapter.startLeScan(scanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startScan21() {
        scanCallback21 = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                if (result != null && result.getScanRecord() != null) {
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    int rssi = result.getRssi();
                    analizeScanResult(bluetoothDevice, rssi, scanRecord);
                }
            }
        };

        boolean ok = false;
        // getBluetoothLeScanner returns null when Bluetooth is off, which is reported as failure.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback21);
            ok = true;
        }

        return ok;
    }

    private void stopScan() {
        mBluetoothAdapter.stopLeScan(scanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan21() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback21);
        }
    }

    /**
     * Adapter changes and notifyDataSetChanged must run on the UI thread, so the result is posted
     * there.
     */
    private void analizeScanResult(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceScanAdapter.addBluetoothDevice(bluetoothDevice, scanRecord);
                mDeviceScanAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks the advertisement as length-type-value structures, where the length byte counts the
     * type byte plus the data. It returns a copy of the first structure's data whose type matches,
     * or null. For example, bytes 02 01 06 05 FF C0 01 02 01 skip the first structure (cursor
     * moves to 3), then read length 5 and type FF and copy indexes 5 to 8, giving C0 01 02 01.
     */
    private byte[] parseAdvertisingFrame(byte[] advertisedData, int searchType) {
        byte[] data = null;
        int cursor = 0;

        while (cursor < advertisedData.length - 2) {
            int len = advertisedData[cursor++] & 0xFF;
            // A zero length ends the significant part of the advertisement; the remaining bytes
            // are padding.
            if (len == 0) break; // Length == 0 --> No more elements

            int type = advertisedData[cursor++] & 0xFF;
            // Stops instead of copying past the end of the array when a length runs beyond the
            // buffer.
            if (cursor + len - 1 > advertisedData.length) break;
            if (type == searchType) {
                data = Arrays.copyOfRange(advertisedData, cursor, cursor+len-1);
                break;
            }

            // The type byte is already consumed, so only len-1 data bytes are skipped.
            cursor += len-1;
        }

        return data;
    }

    /**
     * Builds a password field in code and shows it in a dialog for selectedDevice; cancel just
     * closes the dialog.
     */
    private void showAuthorizationDialog() {
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                             RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        // Converts the dimension to whole pixels, rounding to nearest by adding 0.5 before
        // truncation.
        int pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        layout.setPadding(pixel, pixel, pixel, pixel);

        final EditText etPasscode = new EditText(getActivity());
        etPasscode.setHint(R.string.device_scan_password);
        etPasscode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        lParams.setMargins(pixel, pixel, pixel, pixel);
        etPasscode.setLayoutParams(lParams);
        layout.addView(etPasscode);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.device_scan_enter_password))
            .setView(layout)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String password = etPasscode.getText().toString();
                    // The progress dialog stays up until one of the authorization or add-device
                    // callbacks dismisses it.
                    fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                    // The password is stored on the device object, so the same object carries it
                    // into the later server and save steps.
                    selectedDevice.setPassword(password);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceScanListener.onEnteredPassword(selectedDevice, password);
                        }
                    });
                }
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show();
    }

    /**
     * Holds only devices found in the current scan; devices already saved by DeviceManager and
     * repeats are filtered by Device equality.
     */
    private class DeviceScanAdapter extends BaseAdapter {
        private ArrayList<Device> devices;
        private ArrayList<Device> knownDevices;
        private LayoutInflater mLayoutInflater;

        public DeviceScanAdapter() {
            devices = new ArrayList<>();
            knownDevices = deviceManager.getDevices();
            mLayoutInflater = getActivity().getLayoutInflater();
        }

        /**
         * Adds a prebuilt device with the same duplicate filter as scanned devices.
         */
        public void addDummyDevice(Device device) {
            if (knownDevices.contains(device) || devices.contains(device)) return;

            devices.add(device);
            notifyDataSetChanged();
        }

        public void addBluetoothDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord) {
            if (scanRecord == null) return;

            // 0xFF is the manufacturer-specific data type; at least four bytes are needed for the
            // two company bytes, product group and product code.
            byte[] manufactureData = parseAdvertisingFrame(scanRecord, 0xFF);
            if (manufactureData == null || manufactureData.length < 0x04) return;

            int company1 = manufactureData[0] & 0xFF;
            int company2 = manufactureData[1] & 0xFF;
            int productGroup = manufactureData[2] & 0xFF;
            int productCode = manufactureData[3] & 0xFF;
            if (!(company1 == 0xC0 && company2 == 0x01)) return;

            int deviceType;
            // Any group and code pair outside these four cases drops the advertisement.
            if (productGroup == 0x02 && productCode == 0x01)
                deviceType = Device.TYPE_VELOCATE;
            else if (productGroup == 0x02 && productCode == 0x02)
                deviceType = Device.TYPE_UNIVERSAL;
            else if (productGroup == 0x02 && productCode == 0x03)
                deviceType = Device.TYPE_PET_TRACKER;
            else if (productGroup == 0x03 && productCode == 0x01)
                deviceType = Device.TYPE_LOCK;
            else
                return;

            String imei = "";
            // After the four header bytes, sub-elements follow as a command byte, a length byte
            // and data; cursor advances by len+2 to the next command.
            int cursor = 0x04;
            while (cursor < manufactureData.length) {
                if (cursor + 1 >= manufactureData.length) break;
                int len = manufactureData[cursor + 1] & 0xFF;
                if (len == 0) break;

                int subCmd = manufactureData[cursor] & 0xFF;
                if (subCmd == 0x02) {   //imei
                    int start = cursor + 2;
                    // When the length is not 8, eight bytes are read starting at the length byte
                    // itself, and cursor then advances by 10.
                    if (len != 0x08) {
                        len = 0x08;
                        start = cursor + 1;
                    }

                    int end = start + len - 1;
                    if (end >= manufactureData.length) break;

                    // The eight bytes are little-endian: the byte at end becomes the most
                    // significant, and the byte at end-7 the least.
                    long imeiNumber =  0;
                    imeiNumber |= manufactureData[end] & 0xFF;   imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-1] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-2] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-3] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-4] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-5] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-6] & 0xFF; imeiNumber <<= 8;
                    imeiNumber |= manufactureData[end-7] & 0xFF;

                    // Only values from 1 to 15 digits are kept; a value with 14 digits gets one
                    // leading zero, so 12345678901234 becomes "012345678901234".
                    if (imeiNumber > 0 && imeiNumber < 1000000000000000L) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(imeiNumber);
                        if (sb.length() < 15) sb.insert(0, "0");
                        imei = sb.toString();
                    }
                }
                cursor += len+2;
            }

            Device device = new Device(bluetoothDevice, deviceType);
            // The duplicate check happens only after parsing, so repeated advertisements from one
            // device are parsed again but never listed twice.
            if (knownDevices.contains(device) || devices.contains(device)) return;

            String type;
            switch (deviceType) {
                case Device.TYPE_VELOCATE:
                type = "Velocate";
                break;
                case Device.TYPE_UNIVERSAL:
                    type = "Universal";
                    break;
                case Device.TYPE_PET_TRACKER:
                    type = "PetTracker";
                    break;
                case Device.TYPE_LOCK:
                    type = "AXA Schloss";
                    break;
                default:
                    type = "Velocate";
                    break;
            }
            // Numbers continue after the saved devices; with 2 saved and 1 listed, a new universal
            // tracker becomes "Universal #4".
            device.setName(type + " #" + (knownDevices.size() + devices.size() + 1));
            if (imei.length() > 0) {
                device.setGsmIMEI(imei);
            }

            devices.add(device);
            notifyDataSetChanged();
        }

        /**
         * Does not notify the list; callers call notifyDataSetChanged when the view must refresh.
         */
        public void clear() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int index) {
            return devices.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Positions double as ids, since the list is only cleared and appended to.
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            ViewHolder holder;
            // Reuses the recycled row and its ViewHolder so findViewById runs only when a row is
            // first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.list_item_device_scan, null);
                holder.ivLogo = (ImageView) view.findViewById(R.id.iv_device_scan_logo);
                holder.tvName = (TextView) view.findViewById(R.id.tv_device_scan_name);
                holder.tvAddress = (TextView) view.findViewById(R.id.tv_device_scan_address);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            Device device = devices.get(index);
            // A type with no case keeps whatever logo the recycled row showed before.
            switch (device.getType()) {
                case Device.TYPE_VELOCATE:
                holder.ivLogo.setImageResource(R.drawable.ic_velocate);
                break;
                case Device.TYPE_UNIVERSAL:
                    holder.ivLogo.setImageResource(R.drawable.ic_universal_tracker);
                    break;
                case Device.TYPE_PET_TRACKER:
                    holder.ivLogo.setImageResource(R.drawable.ic_pet_tracker);
                    break;
                case Device.TYPE_LOCK:
                    holder.ivLogo.setImageResource(R.drawable.axa2);
                    break;
            }

            holder.tvName.setText(device.getName());

            // The IMEI, when the advertisement supplied one, is appended to the address in
            // parentheses.
            if (device.getGsmIMEI() != null && device.getGsmIMEI().length()>0)
                holder.tvAddress.setText(device.getAddress() + " (" + device.getGsmIMEI() + ")");
            else
                holder.tvAddress.setText(device.getAddress());

            return view;
        }
    }

    /**
     * The empty methods below are listener callbacks that this screen does not act on.
     */
    public void onInit() {}

    public void onNeededDevice(Device device) {}

    public void onGetDevices(ArrayList<Device> devices) {}

    public void onUpdateDevice(Device device) {}

    public void onFindDeviceWithWrongPassword(Device device) {}

    public void onDidChangePassword(boolean success, int messageId) {}

    /**
     * Ends the wait started by the password dialog and reports the server's failure message.
     */
    public void onAddDeviceFailed(int messageId) {
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
    }

    /**
     * Called after the password step succeeds; the account is read before switching to the UI
     * thread.
     */
    public void onAuthorizationSuccess() {
        final Account account = accountManager.getAccount();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Types 2, 3 and 4 have to be registered at the server first
                if ((selectedDevice.getType() == Device.TYPE_VELOCATE) ||
                    (selectedDevice.getType() == Device.TYPE_UNIVERSAL) ||
                    (selectedDevice.getType() == Device.TYPE_PET_TRACKER)) {
                    serverManager.addDevice(account, selectedDevice);
                }
                else {
                    // Types that skip server registration are saved at once under their generated
                    // name.
                    onAddDeviceSuccess(selectedDevice.getName());
                }
            }
        });
    }

    /**
     * Posted to the UI thread, since dismissing and showing dialogs touch views.
     */
    public void onAuthorizationFailed(final int messageId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentListener.dismissProgressDialog();
                fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
            }
        });
    }

    /**
     * The name passed in replaces the generated one before the device is saved, the activity is
     * told and the device list screen is shown.
     */
    public void onAddDeviceSuccess(final String name) {
        fragmentListener.dismissProgressDialog();
        selectedDevice.setName(name);
        deviceManager.saveDevice(selectedDevice);
        deviceScanListener.onDeviceAdded(selectedDevice);
        fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_LIST);
    }

    /**
     * Caches the row's views in the row's tag for reuse by getView.
     */
    private static class ViewHolder {
        public ImageView ivLogo;
        public TextView tvName;
        public TextView tvAddress;
    }
}
