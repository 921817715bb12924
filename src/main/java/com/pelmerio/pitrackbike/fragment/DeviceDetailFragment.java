/*
 * Shows and edits the settings of one tracking device as an Android preference screen. onCreate
 * reads the Device from the fragment arguments and loads a preference layout chosen by its type,
 * and updateView then renders the device's fields and connection state into whichever preferences
 * that layout contains. Clicks either flip a field on the Device and pass it to the host activity
 * through DeviceDetailListener, open a confirmation dialog, or start a ServerManager request
 * behind a progress dialog. Results come back through the Bluetooth and server callbacks, which
 * update device, deviceState or the pending fields and refresh the screen. The host activity must
 * implement both DeviceDetailListener and FragmentListener, because onAttach casts it to each.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;
import com.pelmerio.pitrackbike.views.PetTrackerGpsTiming;
import com.pelmerio.pitrackbike.views.SliderPreference;

import java.util.ArrayList;

/**
 * Registers itself with the host's Bluetooth service and with its own ServerManager, so the
 * outcome of every request started on this screen arrives back in one of the callback methods
 * below.
 */
public class DeviceDetailFragment extends PreferenceFragment implements
        BluetoothLeService.BluetoothDebugListener,
        BluetoothLeService.BluetoothListener,
        BluetoothLeService.BluetoothUpdateListener,
        ServerManager.ActivateSimListener,
        ServerManager.RemoveDeviceListener,
        ServerManager.SendDiagnoseListener,
        ServerManager.UpdateDeviceListener {

	// key for a selected device (argument)
	public static final String KEY_SELECTED_DEVICE = "key_selected_device";

	/**
	 * Each key must match a key in the loaded preference XML, because findPreference returns null
	 * for an unknown key and updateView then skips that preference.
	 */
	private static final String PREF_KEY_CONNECTION = "pref_device_connection";
	private static final String PREF_KEY_AUTO_CONNECT = "pref_device_auto_connect";
	private static final String PREF_KEY_SEARCH = "pref_device_search";
	private static final String PREF_KEY_CHANGE_PW = "pref_device_change_password";
	private static final String PREF_KEY_TURN_OFF = "pref_device_turn_off";
	private static final String PREF_KEY_REBOOT = "pref_device_reboot";
	private static final String PREF_KEY_FACTORY_RESET = "pref_device_factory_reset";
	private static final String PREF_KEY_SEND_DIAGNOSE = "pref_device_send_diagnose";
	private static final String PREF_KEY_DEBUG_POSITIONS = "pref_device_debug_positions";
	private static final String PREF_KEY_SHOWPASS = "pref_device_showpass";
	private static final String PREF_KEY_CHECK_UPDATE = "pref_device_check_update";
	private static final String PREF_KEY_RENAME = "pref_device_rename";
	private static final String PREF_KEY_REMOVE = "pref_device_remove";

	// Preferences for sim card pref-category
	private static final String PREF_KEY_CAT_SIM = "pref_device_cat_sim";
	/**
	 * This key only exists once preferences_sim has been added to the screen by the SIM check in
	 * updateView, so it can be absent or present depending on the device's GSM state.
	 */
	private static final String PREF_KEY_ACTIVATE_SIM = "pref_device_activate_sim";

	// preferences for basic settings
	private static final String PREF_KEY_GPS_INTERVAL = "pref_device_gps_interval";
	private static final String PREF_KEY_POWER_MODE = "pref_device_power_mode";
	private static final String PREF_KEY_MOTION_SENSIVITY = "pref_motion_sensivity";
	private static final String PREF_KEY_PET_TRACKER_ENERGY_SAVING = "pref_pet_tracker_energy_saving";
	private static final String PREF_KEY_EBIKE_MODE = "pref_device_ebike_mode";
	private static final String PREF_KEY_POWER_CHARGE_MODE = "pref_device_power_charge_mode";
	private static final String PREF_KEY_LIGHT_LOW_ENERGY = "pref_device_light_off_low_energy";
	private static final String PREF_KEY_ALARM_SIGNALING = "pref_device_alarm_signaling";
	private static final String PREF_KEY_TURN_OFF_TIMER = "pref_device_turn_off_timer";
	private static final String PREF_KEY_SLEEP_CONFIG = "pref_device_sleep_config";
	private static final String PREF_KEY_DEEP_SLEEP_CONFIG = "pref_device_deep_sleep_config";
	private static final String PREF_KEY_STOP_POSITION = "pref_device_stop_position";

	// preferences for device infos
	private static final String PREF_KEY_BATTERY_LEVEL = "pref_device_battery_level";
	private static final String PREF_KEY_BATTERY_STATUS = "pref_device_battery_status";
	private static final String PREF_KEY_GPRS_STATUS = "pref_device_gprs_status";
	private static final String PREF_KEY_GSM_STATUS = "pref_device_gsm_status";
	private static final String PREF_KEY_GSM_SIGNAL = "pref_device_gsm_signal";
	private static final String PREF_KEY_SIM_ICCID = "pref_device_sim_iccid";
	private static final String PREF_KEY_FIRMWARE_VERSION = "pref_device_firmware_version";

	// preferences for gps status
	private static final String PREF_KEY_GPS_FIX = "pref_device_gps_fix_status";
	private static final String PREF_KEY_GPS_STATUS = "pref_device_gps_status";
	private static final String PREF_KEY_GPS_SATELLITES_USED = "pref_device_gps_satellites_used";
	private static final String PREF_KEY_GPS_TIMING = "pref_device_gps_timing";
	private static final String PREF_KEY_GPS_HDOP = "pref_device_gps_hdop";
	private static final String PREF_KEY_GPS_SATELLITES = "pref_device_gps_satellites";
	private static final String PREF_KEY_GPS_SNR_MAX = "pref_device_gps_snr_max";
	private static final String PREF_KEY_GPS_SNR_AVG = "pref_device_gps_snr_avg";

	// preferences for extra settings
	private static final String PREF_KEY_LOCK = "pref_device_lock";
	private static final String PREF_KEY_BLUETOOTH_ADDRESS = "pref_device_bluetooth_address";

	// Variables
	private Device device;
	/**
	 * Created fresh in onCreate, with this fragment registered as its SIM, removal, diagnose and
	 * update listener before any request is sent.
	 */
	private ServerManager serverManager;
	private AccountManager accountManager;
	private DeviceManager deviceManager;
	private DeviceDetailListener deviceDetailListener;
	private FragmentListener fragmentListener;

	/**
	 * Device waiting for password entry after a wrong-password report, or null. While it is set,
	 * no second authorization dialog opens, and every way the flow ends (cancel, failure, success)
	 * resets it to null.
	 */
	private Device deviceForNewPassword;
	/**
	 * Holds the requested password between the onChangePassword call and the onDidChangePassword
	 * callback, which is the only place that writes it into the device.
	 */
	private String newPassword;
	/**
	 * Local copy of the connection state that updateView renders. onCreate and the device
	 * callbacks read it from the device, and connection clicks advance it at once, before the
	 * service reports anything.
	 */
	private int deviceState;

	/**
	 * newName and newDevice hold a pending rename: the server gets the copy in newDevice, and the
	 * visible device keeps its old name until onUpdateDeviceSuccess copies newName into it.
	 */
	private String newName;
	private Device newDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the device and its state must be read before updateView runs, and
		// the layout must be loaded first so that findPreference can find anything.
		super.onCreate(savedInstanceState);

		accountManager = new AccountManager(getActivity());
		// The arguments must carry a serialized Device under KEY_SELECTED_DEVICE, otherwise the
		// getState call on the next line throws a NullPointerException.
		device = (Device) getArguments().getSerializable(KEY_SELECTED_DEVICE);
		deviceState = device.getState();
		deviceManager = new DeviceManager(getActivity());
		serverManager = new ServerManager();
		serverManager.setContext(getActivity());
		serverManager.setActivateSimListener(this);
		serverManager.setRemoveDeviceListener(this);
		serverManager.setListenerSendDiagnose(this);
		serverManager.setUpdateDeviceListener(this);

		// Picks the layout by device type, with expert accounts getting their own layout for the
		// main type. For a type outside these four, no preferences are added, so updateView finds
		// no connection preference and leaves the screen empty.
		if (device.getType() == Device.TYPE_VELOCATE) {
			if (accountManager.isExpert()) {
				addPreferencesFromResource(R.xml.preferences_device_expert);
			}
			else {
				addPreferencesFromResource(R.xml.preferences_device);
			}
		}
		else if (device.getType() == Device.TYPE_UNIVERSAL) {
			addPreferencesFromResource(R.xml.preferences_device_universal);
		}
		else if (device.getType() == Device.TYPE_LOCK) {
			addPreferencesFromResource(R.xml.preferences_lock);
		}
		else if (device.getType() == Device.TYPE_PET_TRACKER) {
			addPreferencesFromResource(R.xml.preferences_device_pet_tracker);
		}

		updateView();
	}

	/**
	 * Interface for sending new data to the activity
	 */
	public interface DeviceDetailListener {
		/**
		 * Every callback is passed the fragment's current Device, which the toggle handlers have
		 * already changed before calling in.
		 */
		public void onConnectToDevice(Device device);

		public void onDisconnectToDevice(Device device);

		public void onChangeAlarmSignaling(Device device, boolean isActive);

		public void onChangeEBikeMode(Device device, boolean isEbikeMode);

		public void onChangeMotionSensitivity(Device device, int sens);

		public void onChangePetTrackerEnergySaving(Device device, int energySaving);

		public void onChangeChargeMode(Device device, int mode);

		public void onChangeGpsInterval(Device device, int interval);

		public void onChangeLock(Device device, int lockState);

		public void onChangeLightOffLowEnergy(Device device, int timer);

		public void onFactoryReset(Device device);

		public void onChangePowerMode(Device device, int mode);

		public void onChangePassword(Device device, String newPassword);

		public void onChangeSleepCheck(Device device);

		public void onChangeDeepSleepCheck(Device device);

		public void onChangeStopPositionCheck(Device device);

		public void onChangeTurnOffTimer(Device device, int minutes);

		public void onDeviceRemoved(Device device);

		public void onNeedDevice(Device device);

		public void onRebootDevice(Device device);

		public void onTurnOffDevice(Device device);

		public void onSetBluetoothUpdateListener(BluetoothLeService.BluetoothUpdateListener listener);

		public void onCheckForUpdate(Device device);

		public void onAuthorize(Device device, String password);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the activity lacks either interface, so the
		// fragment can only be hosted by an activity that implements both.
		deviceDetailListener = (DeviceDetailListener) activity;
		fragmentListener = ((FragmentListener) activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for Bluetooth callbacks while visible and asks the activity for the current
		// device; the answer arrives in onNeededDevice, which refreshes the screen.
		fragmentListener.setBluetoothListener(this);
		deviceDetailListener.onNeedDevice(device);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses any progress dialog still open from a pending request and clears the Bluetooth
		// registration made in onResume.
		fragmentListener.dismissProgressDialog();
		fragmentListener.setBluetoothListener(null);
	}


	/** button click in view */

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		switch (preference.getKey()) {
			case PREF_KEY_CONNECTION:
				Preference prefConnection = findPreference(PREF_KEY_CONNECTION);

				// What a connection click does depends on deviceState. From DISCONNECTED it sets
				// CONNECTING and asks the activity to connect, so the updateView call below
				// disables the button at once. From CONNECTED or READY it sets DISCONNECTING and
				// asks for a disconnect. Example: READY becomes DISCONNECTING, and the button then
				// shows the disconnecting title and is disabled.
				switch (deviceState) {
					case Device.STATE_DISCONNECTING:
						// In transitional states the click only disables the preference;
						// updateView then applies the same disabled state for that deviceState
						// anyway.
						prefConnection.setEnabled(false);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_DISCONNECTED:
						deviceState = Device.STATE_CONNECTING;
						deviceDetailListener.onConnectToDevice(device);
						break;
					case Device.STATE_SCANNING:
					case Device.STATE_CONNECTING:
						prefConnection.setEnabled(false);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_CONNECTED:
					case Device.STATE_READY:
						deviceState = Device.STATE_DISCONNECTING;
						deviceDetailListener.onDisconnectToDevice(device);
						break;
				}

				updateView();
				break;
			case PREF_KEY_AUTO_CONNECT:
				// Flips the flag and saves it with DeviceManager. When the flag has just been
				// switched on and the device itself reports DISCONNECTED, the connection starts
				// immediately; this test reads device.getState(), not deviceState.
				device.setAutoConnectActive(!device.isAutoConnectActive());
				deviceManager.updateDevice(device);
				if (device.isAutoConnectActive() && device.getState() == Device.STATE_DISCONNECTED) {
					deviceDetailListener.onConnectToDevice(device);
				}
				break;
			case PREF_KEY_SEARCH:
				fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_SEARCH);
				break;
			case PREF_KEY_CHANGE_PW:
				showChangePasswordDialog();
				break;
			case PREF_KEY_TURN_OFF:
				showTurnOffDialog();
				break;
			case PREF_KEY_REBOOT:
				showRebootDialog();
				break;
			case PREF_KEY_FACTORY_RESET:
				showFactoryResetDialog();
				break;
			case PREF_KEY_DEBUG_POSITIONS:
				fragmentListener.showFragment(MainActivity.FRAGMENT_ID_MAP_DEBUG);
				break;
			case PREF_KEY_EBIKE_MODE:
				// Each toggle below follows the same pattern: change the field on the local Device
				// first, then hand the whole device to the activity with the new value.
				device.setEBikeMode(!device.getEbikeMode());
				deviceDetailListener.onChangeEBikeMode(device, device.getEbikeMode());
				break;
			case PREF_KEY_POWER_CHARGE_MODE:
				// A two-way toggle between power and standard charge mode: POWER becomes STANDARD,
				// and every other value, including STANDARD, becomes POWER.
				boolean isPowerChargeModeActive = device.getChargeMode() == Device.CHARGE_MODE_POWER;
				int powerChargeMode = isPowerChargeModeActive ? Device.CHARGE_MODE_STANDARD : Device.CHARGE_MODE_POWER;
				device.setChargeMode(powerChargeMode);
				deviceDetailListener.onChangeChargeMode(device, powerChargeMode);
				break;
			case PREF_KEY_LIGHT_LOW_ENERGY:
				// Any nonzero value turns the option off (0), and 0 turns it on as 1. Example: 5
				// becomes 0, and 0 becomes 1.
				boolean isLightOffTimerActive = device.getLightOffLowEnergy() != 0;
				int lightOffTimer = isLightOffTimerActive ? 0 : 1;
				device.setLightOffLowEnergy(lightOffTimer);
				deviceDetailListener.onChangeLightOffLowEnergy(device, lightOffTimer);
				break;
			case PREF_KEY_ALARM_SIGNALING:
				device.setAlarmSignaling(!device.getAlarmSignaling());
				deviceDetailListener.onChangeAlarmSignaling(device, device.getAlarmSignaling());
				break;
			case PREF_KEY_TURN_OFF_TIMER:
				boolean isTurnOffTimerActive = device.getTurnOffTimer() != 0;
				// Any nonzero timer is cleared to 0, and 0 becomes 1440, which is passed as the
				// minutes argument.
				int turnOffTimer = isTurnOffTimerActive ? 0 : 1440;
				device.setTurnOffTimer(turnOffTimer);
				deviceDetailListener.onChangeTurnOffTimer(device, turnOffTimer);
				break;

			case PREF_KEY_CHECK_UPDATE:
				showCheckUpdateDialog();
				break;
			// Nothing happens here because the EditTextPreference opens its own input dialog; the
			// rename is sent by the change listener that updateView attaches.
			case PREF_KEY_RENAME:

				break;
			case PREF_KEY_REMOVE:
				showRemoveDeviceDialog();
				break;

			case PREF_KEY_LOCK:
				// Sends 2 while the lock reports open and 1 otherwise. The title that updateView
				// sets shows which action applies.
				if (device.isLockOpen()) {
					deviceDetailListener.onChangeLock(device, 2);
				}
				else {
					deviceDetailListener.onChangeLock(device, 1);
				}
				break;
			case PREF_KEY_SHOWPASS:
				fragmentListener.showFragment(MainActivity.FRAGMENT_ID_CERTIFICATES);
				break;
			case PREF_KEY_SLEEP_CONFIG:
				device.setSleepCheck(!device.isSleepCheck());
				deviceDetailListener.onChangeSleepCheck(device);
				break;
			case PREF_KEY_DEEP_SLEEP_CONFIG:
				device.setDeepSleepCheck(!device.isDeepSleepCheck());
				deviceDetailListener.onChangeDeepSleepCheck(device);
				break;
			case PREF_KEY_STOP_POSITION:
				// Unlike the other toggles, this reads the checkbox's own checked state instead of
				// flipping a Device field. Checked stores 120 and unchecked stores 0, and
				// updateView shows the box checked for any value above 0.
				boolean isChecked = ((CheckBoxPreference) preference).isChecked();
				device.setStopPositionTime(isChecked ? 120 : 0);
				deviceDetailListener.onChangeStopPositionCheck(device);
				break;
			case PREF_KEY_ACTIVATE_SIM:
				showActivateSimDialog();
				break;
			case PREF_KEY_SEND_DIAGNOSE:
				showSendDiagnoseDialog();
				break;
			case PREF_KEY_MOTION_SENSIVITY:
				// Clicking the slider drops the Bluetooth registration; the slider's change
				// listener in updateView registers it again when a value is picked.
				fragmentListener.setBluetoothListener(null);
				break;
		}

		// Every click, handled above or not, is also passed to the superclass, and its result is
		// returned.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	/** show dialog */

	// show dialog to activate sim
	private void showActivateSimDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_info);
		alertBuilder.setMessage(R.string.device_detail_activate_sim_q)
				.setPositiveButton(R.string.device_detail_activate_sim_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog shown here is dismissed in onActivateSim once the
						// server answers.
						fragmentListener.showProgressDialog(
								R.string.dialog_t_please_wait, R.string.server_loading);
						serverManager.activateSim(accountManager.getAccount(), device);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/* Device Password Change dialogue */
	private void showChangePasswordDialog() {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.device_detail_change_pw, null);

		final EditText etOldPw = (EditText) dialogView.findViewById(R.id.et_settings_old_pw);
		final EditText etNewPw1 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw1);
		final EditText etNewPw2 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw2);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(getString(R.string.device_detail_change_pw))
				.setMessage(R.string.device_detail_change_pw_length_m)
				.setView(dialogView)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String oldPw = etOldPw.getText().toString();
						String newPw1 = etNewPw1.getText().toString();
						String newPw2 = etNewPw2.getText().toString();

						// The checks run in order, and each failure shows its own alert: the old
						// password must equal the stored one, then both new entries must pass
						// arePasswordsValid, then the length must be exactly 4, then there must be
						// no special characters. Example: "12345" entered twice fails the length
						// check. On success only the request is sent; the stored password changes
						// in onDidChangePassword.
						if (device.getPassword().equals(oldPw)) {
							if (StringManager.arePasswordsValid(newPw1, newPw2)) {
								if (newPw1.length() == 4) {
									if (!StringManager.doesContainSpecialCharacters(newPw1)) {
										newPassword = newPw1;
										deviceDetailListener.onChangePassword(device, newPassword);
									}
									else {
										fragmentListener.showAlert(R.string.dialog_t_fail,
												R.string.device_detail_change_pw_length_e_c);
									}
								}
								else {
									fragmentListener.showAlert(R.string.dialog_t_fail,
											R.string.device_detail_change_pw_length_e_l);
								}
							}
							else {
								fragmentListener.showAlert(R.string.dialog_t_attention,
										R.string.device_detail_change_pw_length_e_m);
							}
						}
						else {
							fragmentListener.showAlert(R.string.dialog_t_attention,
									R.string.device_detail_change_pw_length_e_o);
						}
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null).show();
	}

	private void showRemoveDeviceDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_remove_question)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On success, onRemoveDeviceSuccess deletes the local record and leaves
						// this screen; on failure, onRemoveDeviceFailed shows the error.
						Account acc = accountManager.getAccount();
						fragmentListener.showProgressDialog(
								R.string.dialog_t_please_wait, R.string.server_loading);
						serverManager.removeDevice(acc, device);
					}
				})
				.setNegativeButton(R.string.dialog_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void showFactoryResetDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_factory_reset_q)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the reset request, the stored password is overwritten with a fixed
						// value and saved right away, without waiting for any reply from the
						// device.
						deviceDetailListener.onFactoryReset(device);
						device.setPassword("0000");
						DeviceManager dm = new DeviceManager(getActivity());
						dm.updateDevice(device);
					}
				})
				.setNegativeButton(R.string.dialog_no, null);

		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void showRebootDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_reboot_q)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deviceDetailListener.onRebootDevice(device);
					}
				})
				.setNegativeButton(R.string.dialog_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void showSendDiagnoseDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_send_diagnose_q)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragmentListener.showProgressDialog(
								R.string.dialog_t_please_wait, R.string.server_loading);
						serverManager.sendDiagnose(accountManager.getAccount(), device);
					}
				})
				.setNegativeButton(R.string.dialog_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void showTurnOffDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_turn_off_q)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deviceDetailListener.onTurnOffDevice(device);
					}
				})
				.setNegativeButton(R.string.dialog_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void showCheckUpdateDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.dialog_t_attention);
		alertBuilder.setMessage(R.string.device_detail_check_update_q)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The update only starts if the battery level is at least 40 and no alarm
						// is triggered. Example: level 39 shows the low-battery alert, while level
						// 40 with no alarm goes on.
						if (device.getBatteryLevel() < 40) {
							fragmentListener.showAlert(R.string.dialog_t_fail,
									R.string.device_detail_update_batt_low);
						}
						else  if(device.isAlarmTriggered()){
							fragmentListener.showAlert(R.string.dialog_t_fail,
									R.string.device_detail_update_alarm_triggered);
						}
						else{
							// Keeps the screen on during the update and registers for progress
							// reports before the check starts, so no status is missed.
							// onUpdateProgressChanged clears the flag again on install, on
							// failure, or when no update is found.
							getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							fragmentListener.showProgressDialog(
									R.string.dialog_t_please_wait, R.string.device_detail_update_connecting);
							deviceDetailListener.onSetBluetoothUpdateListener(DeviceDetailFragment.this);
							deviceDetailListener.onCheckForUpdate(device);
						}
					}
				})
				.setNegativeButton(R.string.dialog_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}


	/** update view */

	@SuppressWarnings("deprecation")
	private void updateView() {
		// Rebuilds the whole screen from device and deviceState. Every preference found is updated
		// and every missing one is skipped, and change listeners are attached again on each call.
		if (device != null) {
			// All updates below are nested inside this null check, so a layout without a
			// connection preference gets no updates at all.
			Preference prefConnection = findPreference(PREF_KEY_CONNECTION);
			if (prefConnection != null) {
				boolean isConnected = false;

				// Only READY counts as connected. CONNECTED still shows the loading-data title,
				// and every setting stays disabled until the state becomes READY.
				if (deviceState == Device.STATE_READY) {
					isConnected = true;
				}

				switch (deviceState) {
					case Device.STATE_DISCONNECTING:
						prefConnection.setEnabled(false);
						prefConnection.setTitle(R.string.device_detail_disconnecting);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_DISCONNECTED:
						prefConnection.setEnabled(true);
						prefConnection.setTitle(R.string.device_detail_connect);
						prefConnection.setSummary(R.string.device_detail_connect_s);
						break;
					case Device.STATE_SCANNING:
						prefConnection.setEnabled(false);
						prefConnection.setTitle(R.string.device_detail_searching);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_CONNECTING:
						prefConnection.setEnabled(false);
						prefConnection.setTitle(R.string.device_detail_connecting);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_CONNECTED:
						prefConnection.setEnabled(false);
						prefConnection.setTitle(R.string.device_detail_loading_data);
						prefConnection.setSummary(null);
						break;
					case Device.STATE_READY:
						prefConnection.setEnabled(true);
						prefConnection.setTitle(R.string.device_detail_disconnect);
						prefConnection.setSummary(R.string.device_detail_disconnect_s);
						break;
				}

				CheckBoxPreference prefAutoConnect = ((CheckBoxPreference) findPreference(PREF_KEY_AUTO_CONNECT));
				if (prefAutoConnect != null) {
					prefAutoConnect.setChecked(device.isAutoConnectActive());
				}

				Preference prefSearchDevice = findPreference(PREF_KEY_SEARCH);
				if (prefSearchDevice != null) {
					// Searching is allowed only in states whose constant is numerically below
					// STATE_CONNECTED, so this depends on the order of the state values.
					prefSearchDevice.setEnabled(deviceState < Device.STATE_CONNECTED);
				}

				final SliderPreference prefMotionSens = (SliderPreference) findPreference(PREF_KEY_MOTION_SENSIVITY);
				if (prefMotionSens != null) {
					prefMotionSens.setEnabled(isConnected);
					prefMotionSens.setProgress(device.getMotionSensivity());
					if (isConnected) {
						prefMotionSens.setSummary(device.getMotionSensitivityId());
					}
					else {
						prefMotionSens.setSummary(null);
					}
					// The listener registers for Bluetooth again, since the click cleared it. A
					// value of -1 is ignored; any other value sends the slider's progress, not
					// newValue. Returning false tells the framework not to keep the new value, so
					// the display changes only when a later refresh reads it from the device.
					prefMotionSens
							.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

								@Override
								public boolean onPreferenceChange(Preference preference, Object newValue) {
									fragmentListener.setBluetoothListener(DeviceDetailFragment.this);

									if (((Integer) newValue) != -1) {
										deviceDetailListener.onChangeMotionSensitivity(
												device, prefMotionSens.getProgress());
									}
									return false;
								}
							});
				}

				final PetTrackerGpsTiming prefEnergySaving =
						(PetTrackerGpsTiming) findPreference(PREF_KEY_PET_TRACKER_ENERGY_SAVING);
				if (prefEnergySaving != null) {
					prefEnergySaving.setEnabled(isConnected);
					prefEnergySaving.setProgress(device.getPetTrackerEnergySaving());
					if (isConnected) {
						prefEnergySaving.setSummary(device.getEnergySavingId());
					}
					else {
						prefEnergySaving.setSummary(null);
					}
					// Works like the motion slider: registers for Bluetooth again, ignores -1,
					// sends the slider's progress, and returns false so the value comes back from
					// the device.
					prefEnergySaving
							.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(Preference preference, Object newValue) {
									fragmentListener.setBluetoothListener(DeviceDetailFragment.this);

									if (((Integer) newValue) != -1) {
										deviceDetailListener.onChangePetTrackerEnergySaving(
												device, prefEnergySaving.getProgress());
									}
									return false;
								}
							});
				}

				ListPreference prefGpsInterval = (ListPreference) findPreference(PREF_KEY_GPS_INTERVAL);
				if (prefGpsInterval != null) {
					prefGpsInterval.setEnabled(isConnected);
					// The list stores string values, so the int is appended to an empty string.
					// Example: interval 60 selects the entry whose value is "60", and while
					// connected the summary shows that entry's label.
					prefGpsInterval.setValue(device.getGpsInterval() + "");
					prefGpsInterval.setSummary(isConnected ? prefGpsInterval.getEntry() : null);

					prefGpsInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// The selection is parsed back to an int and sent only if it differs
							// from the device's value. Returning false leaves the list unchanged
							// until the device reports the new value.
							int gpsInterval = Integer.parseInt(newValue.toString());
							if (device.getGpsInterval() != gpsInterval) {
								deviceDetailListener.onChangeGpsInterval(device, gpsInterval);
							}
							return false;
						}
					});
				}

				ListPreference prefMode = (ListPreference) findPreference(PREF_KEY_POWER_MODE);
				if (prefMode != null) {
					prefMode.setEnabled(isConnected);
					prefMode.setValue(device.getPowerMode() + "");
					prefMode.setSummary(isConnected ? prefMode.getEntry() : null);

					prefMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Same pattern as the GPS interval: parse the selection, send it only
							// if it differs from the device's mode, and wait for the device to
							// report the change.
							int powerMode = Integer.parseInt(newValue.toString());
							if (device.getPowerMode() != powerMode) {
								deviceDetailListener.onChangePowerMode(device, powerMode);
							}
							return false;
						}
					});
				}

				CheckBoxPreference prefPowerChargeMode = (CheckBoxPreference) findPreference(PREF_KEY_POWER_CHARGE_MODE);
				if (prefPowerChargeMode != null) {
					// The checkboxes below mirror the same Device fields that the click handlers
					// flip, so each refresh shows the value last set or reported.
					prefPowerChargeMode.setChecked(device.getChargeMode() == Device.CHARGE_MODE_POWER);
					prefPowerChargeMode.setEnabled(isConnected);
				}

				CheckBoxPreference prefLightOffLowEnergy = (CheckBoxPreference) findPreference(PREF_KEY_LIGHT_LOW_ENERGY);
				if (prefLightOffLowEnergy != null) {
					prefLightOffLowEnergy.setChecked(device.getLightOffLowEnergy() != 0);
					prefLightOffLowEnergy.setEnabled(isConnected);
				}

				CheckBoxPreference prefAlarmSignaling = (CheckBoxPreference) findPreference(PREF_KEY_ALARM_SIGNALING);
				if (prefAlarmSignaling != null) {
					prefAlarmSignaling.setChecked(device.getAlarmSignaling());
					prefAlarmSignaling.setEnabled(isConnected);
				}

				CheckBoxPreference prefEBikeMode = (CheckBoxPreference) findPreference(PREF_KEY_EBIKE_MODE);
				if (prefEBikeMode != null) {
					prefEBikeMode.setChecked(device.getEbikeMode());
					prefEBikeMode.setEnabled(isConnected);
				}

				CheckBoxPreference prefTurnOffTimer = (CheckBoxPreference) findPreference(PREF_KEY_TURN_OFF_TIMER);
				if (prefTurnOffTimer != null) {
					prefTurnOffTimer.setChecked(device.getTurnOffTimer() != 0);
					prefTurnOffTimer.setEnabled(isConnected);
				}

				CheckBoxPreference prefSleepCheck = (CheckBoxPreference) findPreference(PREF_KEY_SLEEP_CONFIG);
				if (prefSleepCheck != null) {
					prefSleepCheck.setChecked(device.isSleepCheck());
					prefSleepCheck.setEnabled(isConnected);
				}

				CheckBoxPreference prefDeepSleepCheck = (CheckBoxPreference) findPreference(PREF_KEY_DEEP_SLEEP_CONFIG);
				if (prefDeepSleepCheck != null) {
					prefDeepSleepCheck.setChecked(device.isDeepSleepCheck());
					prefDeepSleepCheck.setEnabled(isConnected);
				}

				CheckBoxPreference prefStopPosition = (CheckBoxPreference) findPreference(PREF_KEY_STOP_POSITION);
				if (prefStopPosition != null) {
					prefStopPosition.setChecked(device.getStopPositionTime() > 0);
					prefStopPosition.setEnabled(isConnected);
				}

				Preference prefChangePw = findPreference(PREF_KEY_CHANGE_PW);
				if (prefChangePw != null) {
					prefChangePw.setEnabled(isConnected);
				}

				Preference prefTurnOff = findPreference(PREF_KEY_TURN_OFF);
				if (prefTurnOff != null) {
					prefTurnOff.setEnabled(isConnected);
				}

				Preference prefReboot = findPreference(PREF_KEY_REBOOT);
				if (prefReboot != null) {
					// Uses the same READY test as isConnected.
					prefReboot.setEnabled(deviceState == Device.STATE_READY);
				}

				Preference prefFactoryReset = findPreference(PREF_KEY_FACTORY_RESET);
				if (prefFactoryReset != null) {
					prefFactoryReset.setEnabled(isConnected);
				}

				Preference prefCheckUpdate = findPreference(PREF_KEY_CHECK_UPDATE);
				if (prefCheckUpdate != null) {
					prefCheckUpdate.setEnabled(isConnected);
				}

				final EditTextPreference prefRename = (EditTextPreference) findPreference(PREF_KEY_RENAME);
				if (prefRename != null) {
					prefRename.setSummary(device.getName());
					prefRename.setText(device.getName());

					// The rename request sends a copy of the device with the text typed into the
					// dialog's EditText. Returning false keeps the old text and summary until
					// onUpdateDeviceSuccess commits newName and refreshes the screen.
					prefRename.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							Account acc = accountManager.getAccount();
							newName = prefRename.getEditText().getText().toString();
							newDevice = new Device(device);
							newDevice.setName(newName);
							fragmentListener.showProgressDialog(
									R.string.dialog_t_please_wait, R.string.server_loading);
							serverManager.updateDevice(acc, newDevice);
							return false;
						}
					});
				}



				/** device info */

				Preference prefBatteryLevel = findPreference(PREF_KEY_BATTERY_LEVEL);
				if (prefBatteryLevel != null) {
					prefBatteryLevel.setEnabled(isConnected);
					// Example: while connected, battery level 75 shows the summary "75 %"; while
					// disconnected the summary is cleared.
					prefBatteryLevel
							.setSummary(isConnected ? device.getBatteryLevel() + " %" : null);
				}

				Preference prefBatteryStatus = findPreference(PREF_KEY_BATTERY_STATUS);
				if (prefBatteryStatus != null) {
					prefBatteryStatus.setEnabled(isConnected);
					if (isConnected) {
						prefBatteryStatus.setSummary(device.getBatteryStatusId());
					}
					else {
						prefBatteryStatus.setSummary(null);
					}
				}

				Preference prefGprsStatus = findPreference(PREF_KEY_GPRS_STATUS);
				if (prefGprsStatus != null) {
					prefGprsStatus.setEnabled(isConnected);
					if (isConnected) {
						prefGprsStatus.setSummary(device.getGprsStatusId());
					}
					else {
						prefGprsStatus.setSummary(null);
					}
				}

				Preference prefGsmStatus = findPreference(PREF_KEY_GSM_STATUS);
				if (prefGsmStatus != null) {
					prefGsmStatus.setEnabled(isConnected);
					if (isConnected) {
						prefGsmStatus.setSummary(device.getGsmStatusId());
					}
					else {
						prefGsmStatus.setSummary(null);
					}
				}

				Preference prefGsmSignal = findPreference(PREF_KEY_GSM_SIGNAL);
				if (prefGsmSignal != null) {
					prefGsmSignal.setEnabled(isConnected);
					prefGsmSignal
							.setSummary(isConnected ? device.getGsmQuality() + " %" : null);
				}

				Preference prefSimICCID = findPreference(PREF_KEY_SIM_ICCID);
				if (prefSimICCID != null) {
					prefSimICCID.setEnabled(isConnected);
					prefSimICCID.setSummary(isConnected ? device.getSimICCID() : null);
				}

				Preference prefFirmwareVersion = findPreference(PREF_KEY_FIRMWARE_VERSION);
				if (prefFirmwareVersion != null) {
					prefFirmwareVersion.setEnabled(isConnected);
					prefFirmwareVersion.setSummary(isConnected ? device.getFirmware() : null);
				}

				Preference prefBluetoothAddress = findPreference(PREF_KEY_BLUETOOTH_ADDRESS);
				if (prefBluetoothAddress != null) {
					prefBluetoothAddress.setSummary(device.getAddress());
				}

				// check simcard
				if (device.getType() == Device.TYPE_VELOCATE ||
						device.getType() == Device.TYPE_UNIVERSAL ||
						device.getType() == Device.TYPE_PET_TRACKER) {
					PreferenceCategory prefCatSim = (PreferenceCategory) findPreference(PREF_KEY_CAT_SIM);

					if (isConnected && device.getSimICCID() != null) {
						if (prefCatSim == null && device.getGsmQuality() == 0) {
							if (device.getGsmQuality() == 0) {
								addPreferencesFromResource(R.xml.preferences_sim);
							}
						}
						else if (prefCatSim != null && device.getGsmQuality() > 0) {
							PreferenceScreen screen = this.getPreferenceScreen();
							screen.removePreference(prefCatSim);
						}
					}
					else if (prefCatSim != null) {
						PreferenceScreen screen = this.getPreferenceScreen();
						screen.removePreference(prefCatSim);
					}
				}

				Preference prefLock = findPreference(PREF_KEY_LOCK);
				if (prefLock != null) {
					// While connected, the title offers the opposite of the current lock state;
					// otherwise it shows both actions joined with " / ".
					prefLock.setEnabled(isConnected);
					if (isConnected) {
						if (device.isLockOpen()) {
							prefLock.setTitle(R.string.device_lock_close);
						}
						else {
							prefLock.setTitle(R.string.device_lock_open);
						}
					}
					else {
						String title = getResources().getString(R.string.device_lock_open) + " / "
								+ getResources().getString(R.string.device_lock_close);
						prefLock.setTitle(title);
					}
				}

				// gps info is only shown while gps or the alarm is active
				isConnected = isConnected && (device.getGpsStatus() != Device.GPS_STATUS_OFF || device.isAlarmActive());

				Preference prefGpsStatus = findPreference(PREF_KEY_GPS_STATUS);
				if (prefGpsStatus != null) {
					prefGpsStatus.setEnabled(isConnected);
					if (isConnected) {
						prefGpsStatus.setSummary(device.getGpsStatusId());
					}
					else {
						prefGpsStatus.setSummary(null);
					}
				}

				Preference prefGpsFix = findPreference(PREF_KEY_GPS_FIX);
				if (prefGpsFix != null) {
					prefGpsFix.setEnabled(isConnected);
					if (isConnected) {
						prefGpsFix.setSummary(device.getGpsFixStatusId());
					}
					else {
						prefGpsFix.setSummary(null);
					}
				}

				Preference prefGpsSatellites = findPreference(PREF_KEY_GPS_SATELLITES);
				if (prefGpsSatellites != null) {
					prefGpsSatellites.setEnabled(isConnected);
					if (isConnected) {
						prefGpsSatellites.setSummary(String.valueOf(device.getGpsSatellitesInView()));
					}
					else {
						prefGpsSatellites.setSummary(null);
					}
				}

				Preference prefGpsSatellitesUsed = findPreference(PREF_KEY_GPS_SATELLITES_USED);
				if (prefGpsSatellitesUsed != null) {
					prefGpsSatellitesUsed.setEnabled(isConnected);
					if (isConnected) {
						prefGpsSatellitesUsed.setSummary(String.valueOf(device.getGpsSatellitesUsed()));
					}
					else {
						prefGpsSatellitesUsed.setSummary(null);
					}
				}

				Preference prefGpsHDOP = findPreference(PREF_KEY_GPS_HDOP);
				if (prefGpsHDOP != null) {
					prefGpsHDOP.setEnabled(isConnected);
					if (isConnected) {
						prefGpsHDOP.setSummary(String.valueOf(device.getGpsHDOP()));
					}
					else {
						prefGpsHDOP.setSummary(null);
					}
				}

				Preference prefGpsSnrMax = findPreference(PREF_KEY_GPS_SNR_MAX);
				if (prefGpsSnrMax != null) {
					prefGpsSnrMax.setEnabled(isConnected);
					if (isConnected) {
						// Example: a maximum SNR of 42 shows as "42 dBHz".
						prefGpsSnrMax.setSummary(String.valueOf(device.getGpsSnrMax()) + " dBHz");
					}
					else {
						prefGpsSnrMax.setSummary(null);
					}
				}

				Preference prefGpsSnrAvg = findPreference(PREF_KEY_GPS_SNR_AVG);
				if (prefGpsSnrAvg != null) {
					prefGpsSnrAvg.setEnabled(isConnected);
					if (isConnected) {
						prefGpsSnrAvg.setSummary(String.valueOf(device.getGpsSnrAvg()) + " dBHz");
					}
					else {
						prefGpsSnrAvg.setSummary(null);
					}
				}
			}
		}
	}

	// Authorization - Pw dialog
	private void showAuthorizationDialog() {
		// layout for the password entry
		RelativeLayout layout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		// Converts the dimension to whole pixels, rounding by adding 0.5 before truncating.
		// Example: 12.6 becomes 13.1 and then 13.
		int pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
		layout.setPadding(pixel, pixel, pixel, pixel);

		// edit text for the password
		final EditText etPasscode = new EditText(getActivity());

		// set hint and field input type
		etPasscode.setHint(R.string.device_scan_password);
		etPasscode.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// attributes and content layout
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// spacing for edit text
		pixel = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
		params2.setMargins(pixel, pixel, pixel, pixel);
		etPasscode.setLayoutParams(params2);

		layout.addView(etPasscode);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		// The title reads deviceForNewPassword, so that field must be set before this dialog is
		// built, as onFindDeviceWithWrongPassword does.
		String title = deviceForNewPassword.getName() + "\n" +
				getString(R.string.device_scan_enter_password);

		alertBuilder
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final String password = etPasscode.getText().toString();
						fragmentListener.showProgressDialog(
								R.string.dialog_t_please_wait, R.string.server_loading);
						// The typed password is set on the pending device before authorizing, so
						// that onAuthorizationSuccess saves the device with the password that
						// worked.
						deviceForNewPassword.setPassword(password);
						// Called from a dialog click, which already runs on the UI thread, so
						// runOnUiThread runs the authorize call at once.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								deviceDetailListener.onAuthorize(deviceForNewPassword, password);
							}
						});
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the pending device lets a later wrong-password report open the
						// dialog again; the cancel listener below does the same when the dialog is
						// dismissed without a button.
						deviceForNewPassword = null;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deviceForNewPassword = null;
					}
				})
				.show();
	}


	/** listeners **/

	@Override
	public void onGetDevices(ArrayList<Device> newDevices) {
	}

	/**
	 * Required by the Bluetooth listener interface and left empty.
	 */
	@Override
	public void onInit() {
	} // nothing

	@Override
	public void onAuthorizationSuccess() {
		// The work goes through runOnUiThread because it dismisses a dialog and starts a
		// connection from a service callback.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragmentListener.dismissProgressDialog();
				// Saves the device with its accepted password, connects to it, and only then
				// clears the pending field.
				deviceManager.updateDevice(deviceForNewPassword);
				deviceDetailListener.onConnectToDevice(deviceForNewPassword);
				deviceForNewPassword = null;
			}
		});
	}

	@Override
	public void onAuthorizationFailed(final int errorId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragmentListener.dismissProgressDialog();
				deviceForNewPassword = null;
				fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
			}
		});
	}

	@Override
	public void onDidChangePassword(final boolean success, final int errorId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only on success is newPassword written into the device and saved locally, and
				// then sent to the server with setBtPin. On failure the stored password is left as
				// it was.
				if (success) {
					device.setPassword(newPassword);
					deviceManager.updateDevice(device);
					serverManager.setBtPin(accountManager.getAccount(), device);
					fragmentListener.showAlert(R.string.dialog_t_info,
							R.string.device_detail_change_pw_success);
				}
				else {
					fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
				}
			}
		});
	}

	@Override
	public void onNeededDevice(Device device) {
		// Replaces the fragment's device with the instance the activity supplied and copies its
		// state before the refresh is posted.
		this.device = device;
		deviceState = this.device.getState();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void onUpdateDevice(Device device) {
		// Updates for any other device are ignored. A null device skips the state copy but still
		// refreshes the screen with the current values.
		if (device != null) {
			if (!device.equals(this.device)) {
				return;
			}
			deviceState = device.getState();
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void onFindDeviceWithWrongPassword(final Device device) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignores further reports while an authorization dialog is already pending.
				if (deviceForNewPassword == null) {
					deviceForNewPassword = device;
					showAuthorizationDialog();
				}
			}
		});
	}

	@Override
	public void onUpdateProgressChanged(final int status) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On IDLE, the flow finishes only if the previous status was SEARCH. This works
				// because the new status is stored after the switch, so getUpdateStatus still
				// returns the old one. Example: SEARCH then IDLE clears the screen flag and shows
				// the no-update alert; IDLE then IDLE does nothing.
				switch (status) {
					case Device.UPDATE_STATUS_IDLE:
						if (device.getUpdateStatus() == Device.UPDATE_STATUS_SEARCH) {
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							fragmentListener.dismissProgressDialog();
							fragmentListener.showAlert(R.string.dialog_t_info,
									R.string.device_detail_update_no);
						}
						break;
					case Device.UPDATE_STATUS_SEARCH:
						fragmentListener.setProgressMessage(R.string.device_detail_update_search);
						break;
					case Device.UPDATE_STATUS_DOWNLOAD:
						fragmentListener.setProgressMessage(R.string.device_detail_update_downloading);
						break;
					case Device.UPDATE_STATUS_INSTALL:
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						fragmentListener.dismissProgressDialog();
						fragmentListener.showAlert(R.string.dialog_t_info,
								R.string.device_detail_update_install);
						break;
					case Device.UPDATE_STATUS_FAIL:
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						fragmentListener.dismissProgressDialog();
						fragmentListener.showAlert(R.string.dialog_t_fail,
								R.string.device_detail_update_fail);
						break;
				}
				// Must stay after the switch, because the IDLE case compares against the status
				// stored here on the previous report.
				device.setUpdateStatus(status);
			}
		});
	}

	@Override
	public void bluetoothLeServiceDidGetDebugPositions(Device device) {
		// Saves a debug position only when one exists and both its latitude and longitude are
		// nonzero, so an empty 0/0 position is dropped.
		if (device.getDebugPosition() != null &&
				device.getDebugPosition().getLatitude() != 0 &&
				device.getDebugPosition().getLongitude() != 0) {
			DatabaseManager dbm = new DatabaseManager(getActivity(), null);
			dbm.addDebugPosition(device.getDebugPosition(), device);
		}
	}

	@Override
	public void onActivateSim(boolean success, int messageId) {
		// Dismisses the progress dialog shown before the activation request, then reports the
		// outcome.
		fragmentListener.dismissProgressDialog();
		if (success) {
			fragmentListener.showAlert(R.string.dialog_t_info, R.string.device_detail_activate_sim_success);
		}
		else {
			fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
		}
	}

	@Override
	public void onRemoveDeviceFailed(int messageId) {
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}

	@Override
	public void onRemoveDeviceSuccess() {
		fragmentListener.dismissProgressDialog();
		// Deletes the local record, tells the activity, and switches to the device list, in that
		// order.
		deviceManager.removeDevice(device);
		deviceDetailListener.onDeviceRemoved(device);
		fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_LIST);
	}

	@Override
	public void onSendDiagnose(boolean success, int messageId) {
		// Dismisses the progress dialog from the diagnose request, then shows either the success
		// text or the server's message id.
		fragmentListener.dismissProgressDialog();

		if (success) {
			fragmentListener.showAlert(R.string.dialog_t_info,
					R.string.device_detail_send_diagnose_success);
		}
		else {
			fragmentListener.showAlert(R.string.dialog_t_info, messageId);
		}
	}

	@Override
	public void onUpdateDeviceFailed(int messageId) {
		// The pending rename is dropped: the device keeps its old name, and newName is overwritten
		// by the next rename.
		fragmentListener.dismissProgressDialog();
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
	}

	@Override
	public void onUpdateDeviceSuccess() {
		fragmentListener.dismissProgressDialog();
		// The new name reaches the local device only here, taken from newName stored when the
		// request was sent, and is then saved and shown.
		device.setName(newName);
		deviceManager.updateDevice(device);
		updateView();
	}

}
