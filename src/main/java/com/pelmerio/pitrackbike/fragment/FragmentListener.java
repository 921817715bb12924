/*
 * Callbacks the hosting activity offers to fragments: alerts, progress dialogs, fragment switching
 * and reload, Bluetooth listener registration, clearing devices and permission checks. Fragments
 * obtain it by casting the activity in onAttach.
 */
package com.pelmerio.pitrackbike.fragment;

import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;

public interface FragmentListener {
	public void showAlert(String title, String message);
	public void showAlert(int title, int message);
	public void setProgressMessage(String message);
	public void setProgressMessage(int message);
	public void showProgressDialog(int title, int message);
	public void dismissProgressDialog();
	
	public void showFragment(int fragmentType);
	public void reloadActivity(boolean showSettings);
	
	public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener listener);
	public void setBluetoothListener(BluetoothLeService.BluetoothListener listener);
	
	public void clearDevices();
	
	public void checkPermission(int type);
	public boolean isPermissionAvailable(int type);
}
