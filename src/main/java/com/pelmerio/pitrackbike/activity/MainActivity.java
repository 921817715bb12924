/*
 * Shows one screen at a time in its content frame, picked by an int id in showFragment, which
 * records the shown fragment and id and rebuilds the options menu from them. The fragments call
 * back through the listener interfaces. Most device requests go unchanged to bluetoothLeService,
 * which is non-null only between onServiceConnected and onServiceDisconnected. Listeners that
 * fragments set before binding are stored and handed over on connect, ahead of init. The service
 * is bound in onCreate and unbound in onDestroy, and it is started for a background scan in onStop
 * when the account allows it.
 */
package com.pelmerio.pitrackbike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.fragment.DeviceDetailFragment;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.fragment.DeviceRemoteFragment;
import com.pelmerio.pitrackbike.fragment.DeviceScanFragment;
import com.pelmerio.pitrackbike.fragment.DeviceSearchFragment;
import com.pelmerio.pitrackbike.fragment.FragmentListener;
import com.pelmerio.pitrackbike.fragment.MapDebugFragment;
import com.pelmerio.pitrackbike.fragment.MapFragment;
import com.pelmerio.pitrackbike.fragment.SettingsFragment;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.LocaleHelper;
import com.pelmerio.pitrackbike.utility.PermissionManager;

import java.util.Date;

/**
 * The launcher. Hosts the main-screen fragments in one content frame, serves as their listener and
 * hands their Bluetooth requests to the bound BluetoothLeService. Opens LoginActivity while nobody
 * is logged in.
 */
public class MainActivity extends Activity
        implements FragmentListener, DeviceListFragment.DeviceListListener, DeviceDetailFragment.DeviceDetailListener,
        DeviceScanFragment.DeviceScanListener, DeviceSearchFragment.DeviceSearchListener {

    /**
     * Ids for showFragment. Id 6 has no constant. Any id without a case, such as 0 or 6, takes the
     * default branch, which shows the device list and stores FRAGMENT_ID_DEVICE_LIST.
     * FRAGMENT_ID_CERTIFICATES opens an activity and leaves the current fragment as it is.
     */
    public static final int FRAGMENT_ID_DEVICE_LIST    = 0;
    public static final int FRAGMENT_ID_DEVICE_SCAN    = 1;
    public static final int FRAGMENT_ID_DEVICE_DETAIL  = 2;
    public static final int FRAGMENT_ID_MAP            = 3;
    public static final int FRAGMENT_ID_DEVICE_REMOTE  = 4;
    public static final int FRAGMENT_ID_SETTINGS       = 5;
    public static final int FRAGMENT_ID_DEVICE_SEARCH  = 7;
    public static final int FRAGMENT_ID_MAP_DEBUG      = 8;
    public static final int FRAGMENT_ID_CERTIFICATES   = 9;

    /**
     * Item ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected. The
     * menu is built anew from the current fragment on each invalidateOptionsMenu.
     */
    private static final int MENU_SCAN      = 1;
    private static final int MENU_CALENDAR  = 2;
    private static final int MENU_EXPORT    = 3;
    private static final int MENU_SETTINGS  = 4;

    /**
     * Set by the login; the next onResume offers the tutorial once.
     */
    private static boolean showTutorial = false;

    /**
     * The field is static, so a value set before this activity exists is still seen by its next
     * onResume, which clears it after reading.
     */
    public static void setShowTutorial(boolean show) {
        showTutorial = show;
    }

    /**
     * The last fragment and id that showFragment committed. onBackPressed, the menu and the
     * permission result read them to decide what to do.
     */
    private Fragment mCurrentFragment;
    private int      mCurrentFragmentId;

    /**
     * The device of the detail, map, remote, search and debug map screens.
     */
    private Device selectedDevice;

    /**
     * Non-null from showProgressDialog until dismissProgressDialog. setProgressMessage and
     * dismissProgressDialog do nothing while it is null.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate, before onResume checks the login and before onStop reads the
     * background-scan setting.
     */
    private AccountManager accountManager;

    /**
     * The RSSI-timer and device-request methods check this for null because fragments call them
     * from onResume and onPause. The other pass-through methods call it directly.
     */
    private BluetoothLeService bluetoothLeService;

    /**
     * Kept here as well, because fragments set them in onResume, before the service is bound.
     */
    private BluetoothLeService.BluetoothListener bluetoothListener;
    private BluetoothLeService.BluetoothDebugListener bluetoothDebugListener;

    /**
     * Bound in onCreate with BIND_AUTO_CREATE, so binding creates the service if it is not
     * running. It is released in onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, and getService returns the service object
            // itself for direct method calls.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The listener comes first, so the device list that init sends reaches the shown fragment.
            bluetoothLeService.setBluetoothListener(bluetoothListener);
            // The debug listener is also handed over before init, for the same reason as the main
            // listener.
            bluetoothLeService.setBluetoothDebugListener(bluetoothDebugListener);
            bluetoothLeService.init();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, the null-checked calls skip the service until it
            // connects again. The stored listeners are set again on that reconnect.
            bluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold main_content_frame, the container that showFragment replaces.
        setContentView(R.layout.activity_main);

        // Created before showFragment and before onResume, onStop and onShowCertificates use it.
        accountManager = new AccountManager(this);

        // Binding completes later, so the service is still null while the first fragment below is
        // created and resumed. For that reason the listener setters keep their listener here.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // reloadActivity sets the extra to come back to the settings.
        showFragment(getIntent().getBooleanExtra("ShowSettings", false) ? FRAGMENT_ID_SETTINGS : FRAGMENT_ID_DEVICE_LIST);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources of this activity resolve in the app language from LocaleHelper. A language
        // change shows only in a new instance, which reloadActivity creates.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in the app: init stops a background scan that onStop started.
        if (bluetoothLeService != null) {
            // This does nothing on the first start, while binding is still pending;
            // onServiceConnected calls init then.
            bluetoothLeService.init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // LoginActivity finishes itself after a login, which brings the user back here.
        if (!accountManager.isLoggedIn()) {
            // The return leaves showTutorial set, so the tutorial question waits until the user
            // comes back logged in.
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        if (showTutorial) {
            // Cleared first, so each setShowTutorial(true) leads to at most one check. The stored
            // tutorial flag then keeps the dialog from showing again once it has been offered.
            showTutorial = false;
            if (!accountManager.isTutorial()) {
                accountManager.setTutorial(true);
                showTutorialDialog();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app: the started service keeps connecting in the background.
        if (accountManager.isBackgroundScanEnabled()) {
            Intent intent = new Intent(this, BluetoothLeService.class);
            intent.putExtra("startBackgroundScan", true);
            // A started service keeps running after onDestroy unbinds, which lets the scan go on
            // without the activity.
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bind in onCreate. The service outlives this only if onStop started it.
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // Back leads to the device list, and from there out of the app.
        if (mCurrentFragmentId != FRAGMENT_ID_DEVICE_LIST) {
            // Any other screen, including settings opened through the ShowSettings extra, goes
            // back to the list rather than out of the app.
            showFragment(FRAGMENT_ID_DEVICE_LIST);
        } else {
            // On the device list the default Back handling finishes the activity.
            super.onBackPressed();
        }
    }

    /**
     * Yes opens WebActivity without a URL extra, so it loads the tutorial page. No only closes the
     * dialog.
     */
    private void showTutorialDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_t_info)
            .setMessage(R.string.main_tutorial_q)
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainActivity.this, WebActivity.class));
                }
            })
            .setNegativeButton(R.string.dialog_no, null)
            .show();
    }

    // ==========================================================================
    // Options menu
    // ==========================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scan item appears only on the scan and search screens. Its label names what a tap
        // will do, so it reads stop while scanning and start otherwise.
        if (mCurrentFragment instanceof DeviceScanFragment || mCurrentFragment instanceof DeviceSearchFragment) {
            boolean isScanning = mCurrentFragment instanceof DeviceScanFragment
                    ? ((DeviceScanFragment) mCurrentFragment).isScanning()
                    : ((DeviceSearchFragment) mCurrentFragment).isScanning();
            menu.add(Menu.NONE, MENU_SCAN, Menu.NONE, isScanning ? R.string.main_menu_scan_stop : R.string.main_menu_scan_start)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (mCurrentFragment instanceof MapFragment || mCurrentFragment instanceof MapDebugFragment) {
            Date date;
            boolean isCalendarVisible;
            if (mCurrentFragment instanceof MapFragment) {
                date = ((MapFragment) mCurrentFragment).getCurrentDate();
                isCalendarVisible = ((MapFragment) mCurrentFragment).isCalendarVisible();
            } else {
                date = ((MapDebugFragment) mCurrentFragment).getCurrentDate();
                isCalendarVisible = ((MapDebugFragment) mCurrentFragment).isCalendarVisible();
            }
            // The calendar is offered once a day is shown, that is once positions have loaded.
            if (isCalendarVisible || date != null) {
                // The title is either the close label or the shown day in the user's date format.
                // A null date with a closed calendar never gets here.
                String title = isCalendarVisible ? getString(R.string.main_menu_calendar_close)
                        : DateFormat.getDateFormat(this).format(date);
                menu.add(Menu.NONE, MENU_CALENDAR, Menu.NONE, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // Export appears only on the debug map, which is why MENU_EXPORT can cast without a check.
        if (mCurrentFragment instanceof MapDebugFragment) {
            menu.add(Menu.NONE, MENU_EXPORT, Menu.NONE, R.string.main_menu_export);
        }

        // Settings is offered everywhere except on the settings screen itself.
        if (mCurrentFragmentId != FRAGMENT_ID_SETTINGS) {
            menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.main_menu_settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SCAN:
            // The fragments rebuild the menu themselves after the scan state changed.
            if (mCurrentFragment instanceof DeviceScanFragment) {
                DeviceScanFragment fragment = (DeviceScanFragment) mCurrentFragment;
                // Passes the opposite of the current state, so one item both starts and stops. The
                // else branch is always a search fragment, because the item exists only on these
                // two screens.
                fragment.scanForDevices(!fragment.isScanning());
            } else {
                DeviceSearchFragment fragment = (DeviceSearchFragment) mCurrentFragment;
                fragment.scanForDevices(!fragment.isScanning());
            }
            return true;
        case MENU_CALENDAR:
            if (mCurrentFragment instanceof MapFragment) {
                ((MapFragment) mCurrentFragment).toggleCalendar();
            } else {
                ((MapDebugFragment) mCurrentFragment).toggleCalendar();
            }
            // Rebuilt here because toggling swaps the item title between the date and the close
            // label.
            invalidateOptionsMenu();
            return true;
        case MENU_EXPORT:
            ((MapDebugFragment) mCurrentFragment).exportData();
            return true;
        case MENU_SETTINGS:
            // showFragment also rebuilds the menu, which removes the settings item on that screen.
            showFragment(FRAGMENT_ID_SETTINGS);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted location permission lets the scan or the map's own location go on.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is read. The current screen decides what goes on, and other
            // screens ignore the grant.
            if (mCurrentFragment instanceof DeviceScanFragment) {
                ((DeviceScanFragment) mCurrentFragment).scanForDevices(true);
            } else if (mCurrentFragment instanceof MapFragment) {
                ((MapFragment) mCurrentFragment).enableGpsFeatures();
            }
        }
    }

    // ==========================================================================
    // FragmentListener
    // ==========================================================================

    @Override
    public void showAlert(int titleId, int messageId) {
        // Not cancelable, so only OK closes it. The String overload below behaves the same way
        // with literal texts.
        new AlertDialog.Builder(this)
            .setTitle(titleId)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, null)
            .create()
            .show();
    }

    @Override
    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, null)
            .create()
            .show();
    }

    @Override
    public void showFragment(int fragmentId) {
        // A new fragment is built on every call; no instance is reused, even for the id already
        // shown.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment        fragment;
        Bundle          args            = new Bundle();

        // The detail, map, remote, search and debug map cases read selectedDevice for the title
        // and the arguments, so it must be set before they are shown, as onDeviceSelected,
        // onShowMap and onShowRemoteView do.
        switch (fragmentId) {
        case FRAGMENT_ID_DEVICE_SCAN:
            setTitle(R.string.main_title_add_device);
            fragment = new DeviceScanFragment();
            break;
        case FRAGMENT_ID_DEVICE_DETAIL:
            setTitle(selectedDevice.getName());
            fragment = new DeviceDetailFragment();
            args.putSerializable(DeviceDetailFragment.KEY_SELECTED_DEVICE, selectedDevice);
            break;
        case FRAGMENT_ID_MAP:
            setTitle(selectedDevice.getName());
            fragment = new MapFragment();
            args.putSerializable(MapFragment.KEY_DEVICE, selectedDevice);
            break;
        case FRAGMENT_ID_DEVICE_REMOTE:
            setTitle(selectedDevice.getName());
            fragment = new DeviceRemoteFragment();
            args.putSerializable(DeviceRemoteFragment.KEY_DEVICE, selectedDevice);
            break;
        case FRAGMENT_ID_SETTINGS:
            setTitle(R.string.main_menu_settings);
            fragment = new SettingsFragment();
            break;
        case FRAGMENT_ID_DEVICE_SEARCH:
            setTitle(selectedDevice.getName());
            fragment = new DeviceSearchFragment();
            args.putSerializable(DeviceSearchFragment.KEY_DEVICE, selectedDevice);
            break;
        case FRAGMENT_ID_MAP_DEBUG:
            setTitle(selectedDevice.getName());
            fragment = new MapDebugFragment();
            args.putSerializable(MapDebugFragment.KEY_DEVICE, selectedDevice);
            break;
        // Returns before the transaction, so the current fragment, its id and the menu stay as
        // they were.
        case FRAGMENT_ID_CERTIFICATES:
            // Not a fragment: the profile page opens in its own activity.
            onShowCertificates();
            return;
        default:
            setTitle(R.string.app_name);
            // The id is normalised, so an unknown id is stored as the device list and Back from it
            // leaves the app.
            fragmentId = FRAGMENT_ID_DEVICE_LIST;
            fragment = new DeviceListFragment();
            break;
        }
        // The list, scan and settings screens get an empty Bundle.
        fragment.setArguments(args);

        // replace removes the previous fragment. Nothing goes to the back stack, so Back is
        // handled only in onBackPressed.
        fragmentManager.beginTransaction()
                       .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                       .replace(R.id.main_content_frame, fragment)
                       .commit();

        // Set right after commit, which runs the transaction later. The menu and Back read these
        // fields, not the fragment manager.
        mCurrentFragment = fragment;
        mCurrentFragmentId = fragmentId;
        invalidateOptionsMenu();
    }

    @Override
    public void showProgressDialog(int titleId, int messageId) {
        // The true flag makes the dialog indeterminate, a spinner without progress.
        progressDialog = ProgressDialog.show(this, getString(titleId), getString(messageId), true);
        // Not cancelable, so the dialog stays until dismissProgressDialog is called.
        progressDialog.setCancelable(false);
    }

    @Override
    public void setProgressMessage(int messageId) {
        // Resolves the resource and goes through the String overload, which ignores the call when
        // no dialog is shown.
        setProgressMessage(getString(messageId));
    }

    @Override
    public void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that later setProgressMessage and dismiss calls do nothing.
            progressDialog = null;
        }
    }

    @Override
    public void reloadActivity(boolean showSettings) {
        // Reuses the launch intent, so its existing extras go along with the new ShowSettings flag
        // that onCreate reads.
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("ShowSettings", showSettings);
        // Finishes and restarts the activity with no animation both ways, so the new locale from
        // attachBaseContext appears in place.
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener listener) {
        // Kept for onServiceConnected, and forwarded at once when already bound.
        bluetoothDebugListener = listener;
        if (bluetoothLeService != null) {
            bluetoothLeService.setBluetoothDebugListener(listener);
        }
    }

    @Override
    public void setBluetoothListener(BluetoothLeService.BluetoothListener listener) {
        // Kept and forwarded like the debug listener. Each screen's listener replaces the previous
        // one.
        bluetoothListener = listener;
        if (bluetoothLeService != null) {
            bluetoothLeService.setBluetoothListener(listener);
        }
    }

    @Override
    public void clearDevices() {
        bluetoothLeService.removeAllDevices();
    }

    @Override
    public void checkPermission(int type) {
        // A PermissionManager is built per call. A granted request comes back in
        // onRequestPermissionsResult.
        new PermissionManager(this).checkPermission(type);
    }

    @Override
    public boolean isPermissionAvailable(int type) {
        return new PermissionManager(this).isPermissionAvailable(type);
    }

    // ==========================================================================
    // DeviceListListener, DeviceDetailListener, DeviceScanListener, DeviceSearchListener
    // ==========================================================================

    @Override
    public void onAlarmChanged(Device device) {
        // From here on, most handlers pass the device and values to the matching service method
        // unchanged.
        bluetoothLeService.changeAlarm(device);
    }

    @Override
    public void onFindChanged(Device device) {
        bluetoothLeService.changeFind(device);
    }

    @Override
    public void onLightChanged(Device device) {
        bluetoothLeService.changeLight(device);
    }

    @Override
    public void onChangeLock(Device device, int lockState) {
        bluetoothLeService.changeLock(device, lockState);
    }

    @Override
    public void onConnectToDevice(Device device) {
        // The same service call serves onDeviceSearchConnectToDevice below.
        bluetoothLeService.scanAndConnect(device);
    }

    @Override
    public void onDisconnectToDevice(Device device) {
        bluetoothLeService.disconnect(device);
    }

    @Override
    public void onDeviceSelected(Device device) {
        // Set before showFragment, which reads it for the title and the fragment arguments.
        selectedDevice = device;
        showFragment(FRAGMENT_ID_DEVICE_DETAIL);
    }

    // The RSSI timer calls come from onResume and onPause, which can run before the service is
    // bound; binding sets the listener, which starts the timer for the device list.
    @Override
    public void onCancelRssiTimer() {
        if (bluetoothLeService != null) {
            bluetoothLeService.stopDeviceListTimer();
        }
    }

    @Override
    public void onStartRssiTimer() {
        if (bluetoothLeService != null) {
            bluetoothLeService.startDeviceListTimer();
        }
    }

    @Override
    public void onAuthorize(Device device, String password) {
        // Same service call as onEnteredPassword from the scan screen.
        bluetoothLeService.authorize(device, password);
    }

    @Override
    public void onShowCertificates() {
        // Opens the account's profile URL in WebActivity. showFragment with
        // FRAGMENT_ID_CERTIFICATES lands here as well.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.KEY_URL, accountManager.getProfileUrl());
        startActivity(intent);
    }

    @Override
    public void onShowMap(Device device) {
        // Must come before showFragment, which passes this device to the map.
        selectedDevice = device;
        showFragment(FRAGMENT_ID_MAP);
    }

    @Override
    public void onShowRemoteView(Device device) {
        // Must come before showFragment, which passes this device to the remote screen.
        selectedDevice = device;
        showFragment(FRAGMENT_ID_DEVICE_REMOTE);
    }

    // Called from onResume; before binding, init sends the devices.
    @Override
    public void onNeedDevices() {
        if (bluetoothLeService != null) {
            bluetoothLeService.getDevices();
        }
    }

    // Called from onResume; before binding, the fragment keeps the device of its arguments.
    @Override
    public void onNeedDevice(Device device) {
        if (bluetoothLeService != null) {
            bluetoothLeService.sendDevice(device);
        }
    }

    @Override
    public void onChangeAlarmSignaling(Device device, boolean isActive) {
        bluetoothLeService.changeAlarmSignaling(device, isActive);
    }

    @Override
    public void onChangeEBikeMode(Device device, boolean isEbikeMode) {
        bluetoothLeService.changeEBikeMode(device, isEbikeMode);
    }

    @Override
    public void onChangeMotionSensitivity(Device device, int sens) {
        bluetoothLeService.changeMotionSensitivity(device, sens);
    }

    @Override
    public void onChangePetTrackerEnergySaving(Device device, int energySaving) {
        bluetoothLeService.changePetTrackerEnergySaving(device, energySaving);
    }

    @Override
    public void onChangeChargeMode(Device device, int mode) {
        bluetoothLeService.changeChargeMode(device, mode);
    }

    @Override
    public void onChangeGpsInterval(Device device, int interval) {
        bluetoothLeService.changeGpsInterval(device, interval);
    }

    @Override
    public void onChangeLightOffLowEnergy(Device device, int timer) {
        bluetoothLeService.changeLightOffLowEnergy(device, timer);
    }

    @Override
    public void onFactoryReset(Device device) {
        bluetoothLeService.factoryReset(device);
    }

    @Override
    public void onChangePowerMode(Device device, int mode) {
        bluetoothLeService.changePowerMode(device, mode);
    }

    @Override
    public void onChangePassword(Device device, String newPassword) {
        bluetoothLeService.changePassword(device, newPassword);
    }

    @Override
    public void onChangeSleepCheck(Device device) {
        bluetoothLeService.changeSleepCheck(device);
    }

    @Override
    public void onChangeDeepSleepCheck(Device device) {
        bluetoothLeService.changeDeepSleepCheck(device);
    }

    @Override
    public void onChangeStopPositionCheck(Device device) {
        // The stop-position time comes from the device object, not from a parameter, so the caller
        // stores it on the device first.
        bluetoothLeService.changeStopPosition(device, device.getStopPositionTime());
    }

    @Override
    public void onChangeTurnOffTimer(Device device, int minutes) {
        bluetoothLeService.changeTurnOffTimer(device, minutes);
    }

    @Override
    public void onDeviceRemoved(Device device) {
        bluetoothLeService.removeDevice(device);
    }

    @Override
    public void onRebootDevice(Device device) {
        bluetoothLeService.rebootDevice(device);
    }

    @Override
    public void onTurnOffDevice(Device device) {
        bluetoothLeService.turnOffDevice(device);
    }

    @Override
    public void onSetBluetoothUpdateListener(BluetoothLeService.BluetoothUpdateListener listener) {
        bluetoothLeService.setBluetoothUpdateListener(listener);
    }

    @Override
    public void onCheckForUpdate(Device device) {
        bluetoothLeService.checkForUpdate(device);
    }

    @Override
    public void onDeviceAdded(Device device) {
        // The device found on the scan screen is handed to the service as it is.
        bluetoothLeService.addDevice(device);
    }

    @Override
    public void onEnteredPassword(Device device, String password) {
        bluetoothLeService.authorize(device, password);
    }

    @Override
    public void onDeviceSearchConnectToDevice(Device device) {
        // The same service call as onConnectToDevice.
        bluetoothLeService.scanAndConnect(device);
    }
}
