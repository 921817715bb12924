/*
 * Scans Bluetooth LE advertisements for one target device passed in the arguments. While that
 * device is seen, the fragment shows its signal strength and enables a connect button. Scanning
 * starts in onResume when Bluetooth is on and stops in onPause, using the scanner API that matches
 * the SDK level. Each advertisement goes through analizeScanResult, which pulls the manufacturer
 * data out with parseAdvertisingFrame, maps its product bytes to a device type and compares the
 * resulting Device with the target. A ten-second timer clears the found flag, refreshes the view
 * and restarts the scan, so the found state lapses after each period unless a matching
 * advertisement sets it again.
 */
package com.pelmerio.pitrackbike.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSearchFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = DeviceSearchFragment.class.getSimpleName();

	/**
	 * Argument key for the target Device, stored as a Serializable; onCreateView reads it without
	 * a null check, so the fragment must be created with this argument set.
	 */
	public static final String KEY_DEVICE = "key_device";
	
	// Interfaces
	private DeviceSearchListener deviceSearchListener;
	private FragmentListener fragmentListener;
	/**
	 * Both callbacks are kept in fields because the stop calls must be given the same instance
	 * that started the scan.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback;
	private ScanCallback scanCallback21;
	
	// variables
	private Device device;	
	/**
	 * Set by matching scan results and cleared on each timer tick; updateView uses it to enable
	 * the signal text and the connect button.
	 */
	private boolean isDeviceFound = false;
	private boolean isScanning = false;
	/**
	 * Set in onPause so that a timer tick already posted to the UI thread does not refresh the
	 * view or restart scanning after the fragment is paused.
	 */
	private boolean blockScanning = false;
	/**
	 * Holds the last RSSI of the target plus 100, and starts at 0 before any match.
	 */
	private int rssi = 0;
	/**
	 * Non-null exactly while a refresh timer is running; startUpdateTimer and stopUpdateTimer use
	 * null as their guard.
	 */
	Timer updateTimer;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	
	// Views
	TextView tvSignalStrength;
	Button btConnect;
	
	/**
	 * Reflects the flag that scanForDevices toggles; each real change is followed by
	 * invalidateOptionsMenu.
	 */
	public boolean isScanning() {
		return isScanning;
	}
	
	// ==========================================================================
	// Fragment
	// ==========================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// get Arguments
		device = (Device) getArguments().getSerializable(KEY_DEVICE);
				
		// bluetooth
		mBluetoothManager = (BluetoothManager) getActivity()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		
		// create view
		View view = inflater.inflate(R.layout.fragment_device_search, container, false);
			
		// assign views		
		btConnect = (Button)view.findViewById(R.id.bt_device_search_connect);
		btConnect.setOnClickListener(this);
		
		tvSignalStrength = (TextView)view.findViewById(R.id.tv_device_search_signal_v);
		TextView tvHeadline = (TextView)view.findViewById(R.id.tv_device_search_header);
		tvHeadline.setBackgroundColor(Config.getBackgroundColor());
		tvHeadline.setText(getString(R.string.device_search_header, device.getName()));
		
		// At this point no result has arrived, so found is false and rssi is 0, and the connect
		// button starts disabled.
		updateView();
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Throws ClassCastException unless the activity implements both DeviceSearchListener and
		// FragmentListener.
		deviceSearchListener = (DeviceSearchListener)activity;
		fragmentListener = (FragmentListener)activity;
	}
	
	@Override
	public void onResume() {
		blockScanning = false;
		// With Bluetooth off, neither the scan nor the refresh timer is started.
		if (mBluetoothAdapter.isEnabled()) {			
			scanForDevices(true);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Raised before stopping so that any pending tick sees it and skips the restart.
		blockScanning = true;
		
		scanForDevices(false);		
		super.onPause();
	}
	
	// bluetooth


	
	public void scanForDevices(boolean enable) {
		// isScanning makes repeated calls with the same value no-ops, and the refresh timer is
		// started and stopped together with the scan.
		if (enable) {
			if (isScanning) {
				return;
			}
			isScanning = true;
			
			startUpdateTimer();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				startScan21();				
			} else {
				startScan();
			}
		} else {
			if (!isScanning) {
				return;
			}
			isScanning = false;
			
			stopUpdateTimer();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				stopScan21();
			} else {
				stopScan();
			}
		}
		// This is reached only when the scanning state actually changed, because the early returns
		// skip it.
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Start Bluetooth scan
	 */
	private void startScan() {
		scanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				if (device == null || scanRecord == null)
					return;

				analizeScanResult(device, rssi, scanRecord);
			}
		};

		mBluetoothAdapter.startLeScan(scanCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startScan21() {
		scanCallback21 = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, final ScanResult result) {
				if (result == null || result.getScanRecord() == null)
					return;

				BluetoothDevice device = result.getDevice();
				byte[] scanRecord = result.getScanRecord().getBytes();
				int rssi = result.getRssi();
				analizeScanResult(device, rssi, scanRecord);
			}
		};

		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		// With Bluetooth switched off the adapter has no LE scanner.
		if (scanner != null)
			scanner.startScan(scanCallback21);
	}
	
	private void stopScan() {
		// Uses the callback instance created in startScan.
		mBluetoothAdapter.stopLeScan(scanCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopScan21() {
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null)
			scanner.stopScan(scanCallback21);
	}
	
	/**
	 * analyze the found result and update the view if it is the searched device
	 */
	private void analizeScanResult(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		
		// Parse the scanned Data
		// 255 is the identifier of the manufacturers data
		byte[] manufactureData = parseAdvertisingFrame(scanRecord, 255);
		// Needs at least four bytes: two company identifier bytes, a product group and a product
		// identifier.
		if (manufactureData == null
				|| manufactureData.length < 4)
			return;

		// check company id
		int companyIdentifier1 = manufactureData[0] & 0xFF;
		int companyIdentifier2 = manufactureData[1] & 0xFF;
		int productGroup = manufactureData[2] & 0xFF;
		int productIdentifier = manufactureData[3] & 0xFF;
		// Advertisements with any other company identifier are ignored.
		if (companyIdentifier1 == 0xC0 && companyIdentifier2 == 0x01) {
			int deviceTypeID = 0;
			// Only four group/identifier pairs are accepted; for example, group 0x03 with
			// identifier 0x01 yields TYPE_LOCK. Any other pair returns without changing state.
			if (productGroup == 0x02
					&& productIdentifier == 0x01)
				deviceTypeID = Device.TYPE_VELOCATE;
			else if (productGroup == 0x02
					&& productIdentifier == 0x02)
				deviceTypeID = Device.TYPE_UNIVERSAL;
			else if (productGroup == 0x02
					&& productIdentifier == 0x03)
				deviceTypeID = Device.TYPE_PET_TRACKER;
			else if (productGroup == 0x03
					&& productIdentifier == 0x01)
				deviceTypeID = Device.TYPE_LOCK;			
			else
				return;
			
			Device d = new Device(device, deviceTypeID);
			// Device.equals against the argument device decides whether this advertisement is the
			// target.
			if (d.equals(this.device)) {
				// Shifted by 100, so an RSSI of -60 is shown as 40.
				this.rssi = rssi + 100;
				isDeviceFound = true;
				
				// Update view on the ui thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateView();
					}
				});
			}
		}
	}

	/**
	 * Returns the data of the first advertising structure of the given type,
	 * or null if there is none.
	 */
	private byte[] parseAdvertisingFrame(byte[] advertisedData, int searchType) {
		// Each structure is a length byte, then a type byte, then length-1 data bytes. For
		// example, with 02 01 06 05 FF C0 01 02 01, the first structure has type 01, so i jumps to
		// 3. The second has length 5 and type FF, so bytes 5 to 8 (C0 01 02 01) are returned.
		for (int i = 0; i < advertisedData.length - 2;) {
			int length = advertisedData[i++] & 0xFF;
			// length 0 found so no value, break out of the loop
			if (length == 0)
				break;
			// structure runs past the end of the data, stop parsing
			if (length > advertisedData.length - i)
				break;
			int type = advertisedData[i++] & 0xFF;

			if (type == searchType)
				return Arrays.copyOfRange(advertisedData, i, i + length - 1);

			i += length - 1;
		}
		// Reached when no structure matches, when a zero length ends the data, or when a length
		// would run past the array.
		return null;
	}
	
	/**
	 * start the timer to clean and reload results
	 */
	private void startUpdateTimer() {
		// The early return keeps a second call from starting a second timer.
		if (updateTimer != null)
			return;

		updateTimer = new Timer();
		// The first tick comes 10 s after start, then one every 10 s.
		updateTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Cleared on the timer thread, while the view refresh and scan restart run on the
				// UI thread.
				isDeviceFound = false;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!blockScanning) {
							updateView();
							// Stopping cancels and nulls this timer and starting creates a new
							// one, so each restart also restarts the 10 s period.
							scanForDevices(false);
							scanForDevices(true);
						}						
					}
				});			
			}
		}, 10000l, 10000l);
	}

	/**
	 * stops the update timer
	 */
	private void stopUpdateTimer() {
		if (updateTimer == null)
			return;
		// Reset to null so that startUpdateTimer can create a fresh timer.
		updateTimer.cancel();
		updateTimer = null;
	}

	
	/**
	 * Shows the signal strength and enables the connect button if the device was found.
	 */
	private void updateView() {	
		tvSignalStrength.setEnabled(isDeviceFound);
		tvSignalStrength.setText(String.valueOf(rssi));
		btConnect.setEnabled(isDeviceFound);
	}

	// ==========================================================================
	// OnClickListener
	// ==========================================================================
	
	@Override
	public void onClick(View v) {
		if (v.getId() == btConnect.getId()) {
			// Hands over the device from the arguments, not a Device built from a scan result.
			deviceSearchListener.onDeviceSearchConnectToDevice(device);
		}
	}
	
	// ==========================================================================
	// Interfaces
	// ==========================================================================

	public interface DeviceSearchListener {
		public void onDeviceSearchConnectToDevice(Device device);
	}
}
