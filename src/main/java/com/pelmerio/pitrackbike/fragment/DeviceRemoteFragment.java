/*
 * Shows one tracker device in a single-row list and lets the user read and change its remote
 * settings on the server. onCreateView puts a Device built from the passed one into
 * DeviceRemoteAdapter. onResume marks it loading and asks ServerManager for the remote values,
 * which arrive in onGetRemoteSuccess or onGetRemoteFailed. The row's state field drives getView:
 * state 5 shows the switch, spinner and battery level, state 3 shows loading text and state 1 an
 * error text. Edits made in state 5 change the row's Device and go out through sendUpdate to
 * ServerManager.setRemote, whose callbacks either take them into the deviceToCompare snapshot or
 * roll them back from it.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Every lifecycle method and server callback reads getItem(0), so they rely on the device added in
 * onCreateView sitting at index 0 before onResume or any reply runs.
 */
public class DeviceRemoteFragment extends Fragment
	implements ServerManager.GetRemoteListener, ServerManager.SetRemoteListener {

	/**
	 * The caller must store a Serializable Device under this key; onCreateView reads it with no
	 * fallback.
	 */
	public static final String KEY_DEVICE = "key_device";
	private static final String TAG = DeviceRemoteFragment.class.getSimpleName();

	DeviceManager deviceManager;
	DeviceRemoteAdapter deviceRemoteAdapter;
	/**
	 * Holds the last values the server reported or accepted: sendUpdate compares against it and
	 * onSetRemoteFailed restores from it. It stays null until the first onGetRemoteSuccess.
	 */
	Device deviceToCompare;
	/**
	 * Set from the host activity in onAttach and used only to show the alert when fetching fails.
	 */
	FragmentListener fragmentListener;
	ServerManager serverManager;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_remote, container, false);

		TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_remote_headline);
		tvHeadline.setBackgroundColor(Config.getBackgroundColor());
		ListView lvDevices = (ListView) view.findViewById(R.id.lv_device_remote);
		deviceRemoteAdapter = new DeviceRemoteAdapter();
		lvDevices.setAdapter(deviceRemoteAdapter);
		
		// The row edits the new Device made from this argument, not the argument object itself.
		Device device = (Device) getArguments().getSerializable(KEY_DEVICE);
		Device newDevice = new Device(device);
		deviceRemoteAdapter.addDevice(newDevice);
		
		deviceManager = new DeviceManager(getActivity());
		// Both listeners point at this fragment, so every server reply comes back through the four
		// callbacks below.
		serverManager = new ServerManager();
		serverManager.setGetRemoteListener(this);
		serverManager.setSetRemoteListener(this);
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FragmentListener, or this cast throws
		// ClassCastException.
		fragmentListener = (FragmentListener) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Setting state 3 before the request hides every control, so nothing can be edited until a
		// reply sets state 5 or state 1.
		Device device = (Device) deviceRemoteAdapter.getItem(0);
		device.setState(3);
		deviceRemoteAdapter.notifyDataSetChanged();
		
		AccountManager am = new AccountManager(getActivity());
		serverManager.getRemote(am.getAccount(), device);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen drops the row back to loading, so old controls stay hidden until the
		// fetch started again in onResume returns.
		Device device = (Device) deviceRemoteAdapter.getItem(0);
		device.setState(3);
		deviceRemoteAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGetRemoteFailed(int messageId) {
		// deviceToCompare is left as it was; state 1 keeps the controls hidden, so no edit can be
		// sent without a snapshot.
		fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
		
		Device device = (Device) deviceRemoteAdapter.getItem(0);
		device.setState(1);
		deviceRemoteAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onGetRemoteSuccess(Device deviceToCheck) {
		// Server values are copied onto the existing row object field by field, so its name, type
		// and icon stay as passed in. The snapshot is taken after the copy, so it matches what the
		// row shows.
		Device remoteDevice = (Device) deviceRemoteAdapter.getItem(0);
		remoteDevice.setState(5);
		remoteDevice.setAlarmActive(deviceToCheck.isAlarmActive());
		remoteDevice.setAlarmTriggered(deviceToCheck.isAlarmTriggered());
		remoteDevice.setBatteryLevel(deviceToCheck.getBatteryLevel());
		remoteDevice.setFindActive(deviceToCheck.isFindActive());
		remoteDevice.setLightActive(deviceToCheck.isLightActive());
		remoteDevice.setMotionSensivity(deviceToCheck.getMotionSensivity());
		deviceToCompare = new Device(remoteDevice);
		deviceRemoteAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSetRemoteFailed(int messageId) {
		// The message id comes from ServerManager; unlike a failed fetch, this shows a toast, not
		// an alert.
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
		// The refused change is undone: the row shows the last accepted values and its controls.
		Device remoteDevice = (Device) deviceRemoteAdapter.getItem(0);
		remoteDevice.setAlarmActive(deviceToCompare.isAlarmActive());
		remoteDevice.setFindActive(deviceToCompare.isFindActive());
		remoteDevice.setLightActive(deviceToCompare.isLightActive());
		remoteDevice.setMotionSensivity(deviceToCompare.getMotionSensivity());
		remoteDevice.setState(5);
		deviceRemoteAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSetRemoteSuccess() {
		// The values just sent become the new baseline, so switching back to the old value later
		// counts as a change and is sent.
		Device remoteDevice = (Device) deviceRemoteAdapter.getItem(0);
		remoteDevice.setState(5);
		deviceToCompare = new Device(remoteDevice);
		deviceRemoteAdapter.notifyDataSetChanged();
		
		Toast.makeText(getActivity(), R.string.device_remote_settings_updated, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Caches a row's child views on the row itself, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		public Button btRequestPosition;
		public ImageView ivLogo;
		public Spinner spMotionSens;
		public Switch swAlarm;
		public TextView tvAlarm;
		public TextView tvAlarmState;
		public TextView tvBatteryLevelT;
		public TextView tvBatteryLevelV;
		public TextView tvMotionSens;
		public TextView tvName;
		public TextView tvState;
	}
	
	/**
	 * The change helpers below only edit the model in mDevices; only sendUpdate and
	 * requestPosition talk to the server.
	 */
	private class DeviceRemoteAdapter extends BaseAdapter {
		
		private ArrayList<Device> mDevices = new ArrayList<Device>();
		/**
		 * getActivity() is read when the adapter is built, so it must be created while the
		 * fragment is attached, as onCreateView does.
		 */
		private LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
		
		public DeviceRemoteAdapter() {
			super();
		}
		
		/**
		 * Notifies right away, so the list shows the row as soon as onCreateView adds it.
		 */
		public void addDevice(Device device) {
			mDevices.add(device);
			notifyDataSetChanged();
		}
		
		public void loadDevices() {
		}
		
		public void clear() {
			mDevices.clear();
		}
		
		public void updateDevice(Device device) {
		}
		
		private void alarmChanged(int position, boolean isChecked) {
			Device d = mDevices.get(position);
			d.setAlarmActive(isChecked);
		}
		
		private void findChanged(int position, boolean isChecked) {
			Device d = mDevices.get(position);
			d.setFindActive(isChecked);
		}
		
		private void lightChanged(int position, boolean isChecked) {
			Device d = mDevices.get(position);
			d.setLightActive(isChecked);
		}
		
		private void motionSensChanged(int position, int motionSens) {
			Device d = mDevices.get(position);
			d.setMotionSensivity(motionSens);
		}
		
		private void sendUpdate(int position) {
			Device device = mDevices.get(position);
			// deviceToCompare is always assigned here, because these listeners are attached only
			// in state 5, and only the two success callbacks set state 5, each after taking a new
			// snapshot, and onSetRemoteFailed, after putting back the snapshot's values. Sending
			// happens only when a field differs from that snapshot, so rebinding a row or
			// re-selecting the current entry sends nothing.
			if(device.isAlarmActive() != deviceToCompare.isAlarmActive() ||
			   device.isFindActive() != deviceToCompare.isFindActive() ||
			   device.isLightActive() != deviceToCompare.isLightActive() ||
			   device.getMotionSensivity() != deviceToCompare.getMotionSensivity()) {
				
				// State 3 makes the next getView hide the controls, so a second change cannot be
				// stacked while this one is pending; the reply's callback sets state 5 again.
				device.setState(3);
				notifyDataSetChanged();
				AccountManager am = new AccountManager(getActivity());
				serverManager.setRemote(am.getAccount(), device);
				
			}
		}

		private void requestPosition(int position) {
			Device device = mDevices.get(position);
			AccountManager am = new AccountManager(getActivity());
			serverManager.sendSMS(am.getAccount(), device);

			// The toast appears as soon as the request is handed to ServerManager, not when it
			// completes.
			Toast toast = Toast.makeText(getActivity(), R.string.device_remote_get_position_result, Toast.LENGTH_SHORT);
			toast.show();
		}

		private void rename(int position, String name) {
			Device d = mDevices.get(position);
			d.setName(name);
			notifyDataSetChanged();
		}
		
		public void setDevices(ArrayList<Device> devices) {
			mDevices = devices;
		}
		
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			
			if(convertView == null) {
				vh = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_device_remote, null);
				vh.ivLogo = (ImageView) convertView.findViewById(R.id.iv_device_remote);
				vh.spMotionSens = (Spinner) convertView.findViewById(R.id.sp_device_remote_motion_sens);
				vh.swAlarm = (Switch) convertView.findViewById(R.id.sw_device_remote_alarm);
				vh.tvAlarm = (TextView) convertView.findViewById(R.id.tv_device_remote_alarm);
				vh.tvAlarmState = (TextView) convertView.findViewById(R.id.tv_device_remote_alarm_state);
				vh.tvBatteryLevelT = (TextView) convertView.findViewById(R.id.tv_device_remote_battery_t);
				vh.tvBatteryLevelV = (TextView) convertView.findViewById(R.id.tv_device_remote_battery_v);
				vh.tvMotionSens = (TextView) convertView.findViewById(R.id.tv_device_remote_motion_sens);
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_device_remote_name);
				vh.tvState = (TextView) convertView.findViewById(R.id.tv_device_remote_state);
				vh.btRequestPosition = (Button) convertView.findViewById(R.id.bt_device_remote_request_pos);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Device device = mDevices.get(position);
			
	        // A name containing "Slim" or "slim" wins over the type checks; for example, a pet
	        // tracker named "Slim 2" gets ic_slim. Any type not matched below falls back to
	        // ic_velocate.
	        if(device.getName().contains("Slim") || device.getName().contains("slim")) {
	        	vh.ivLogo.setImageResource(R.drawable.ic_slim);
	        } else if(device.getType() == Device.TYPE_PET_TRACKER) {
	        	vh.ivLogo.setImageResource(R.drawable.ic_pet_tracker);
	        } else if(device.getType() == Device.TYPE_UNIVERSAL) {
	        	vh.ivLogo.setImageResource(R.drawable.ic_universal_tracker);
	        } else {
	        	vh.ivLogo.setImageResource(R.drawable.ic_velocate);
	        }
	        
			String logoUrl = device.getIconURL();
	        // A recycled row may still have a load pending from an earlier bind; cancelling it
	        // first stops that image from landing here. A non-empty URL then replaces the local
	        // drawable once the download finishes, while a null or empty URL keeps it.
	        Picasso.with(convertView.getContext()).cancelRequest(vh.ivLogo);
	        if(logoUrl != null && logoUrl.length() > 0) {
	        	Picasso.with(convertView.getContext()).load(logoUrl).into(vh.ivLogo);
	        }
	        
			vh.tvName.setText(device.getName());
			
			if(device.getState() == 5) {
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
						R.array.device_remote_motion_sens, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				vh.spMotionSens.setAdapter(adapter);
				// Spinner entries run from highest (100) to lowest (0) sensitivity
				int spinnerPosition = 0;
				// Maps the sensitivity to an entry index, e.g. 40 gives 3. A value off the 20-step
				// scale from 0 to 100, such as 50, keeps index 0.
				switch(device.getMotionSensivity()) {
				case 0:
					spinnerPosition = 5;
					break;
				case 20:
					spinnerPosition = 4;
					break;
				case 40:
					spinnerPosition = 3;
					break;
				case 60:
					spinnerPosition = 2;
					break;
				case 80:
					spinnerPosition = 1;
					break;
				case 100:
					spinnerPosition = 0;
					break;
				}
				vh.spMotionSens.setSelection(spinnerPosition, true);
				vh.spMotionSens.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Inverse of the mapping above, e.g. index 2 gives 60; an index past 5
						// keeps 100.
						int motionSens = 100;
						switch(pos) {
						case 0:
							motionSens = 100;
							break;
						case 1:
							motionSens = 80;
							break;
						case 2:
							motionSens = 60;
							break;
						case 3:
							motionSens = 40;
							break;
						case 4:
							motionSens = 20;
							break;
						case 5:
							motionSens = 0;
							break;	
						}
						// The model is updated first, so sendUpdate compares the new value with
						// the snapshot.
						motionSensChanged(position, motionSens);
						sendUpdate(position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				vh.spMotionSens.setVisibility(View.VISIBLE);
				vh.tvMotionSens.setVisibility(View.VISIBLE);

				vh.tvAlarm.setVisibility(View.VISIBLE);
				vh.tvBatteryLevelT.setVisibility(View.VISIBLE);
				vh.tvBatteryLevelV.setVisibility(View.VISIBLE);
				// For example, a level of 75 shows as "75 %".
				vh.tvBatteryLevelV.setText(String.valueOf(device.getBatteryLevel()) + " %");
				
				// The listener is attached before setChecked, so setChecked can fire it. Its
				// isChecked then equals device.isAlarmActive(), and the comparison turns that call
				// into a no-op.
				vh.swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						if(isChecked != device.isAlarmActive()) {
							alarmChanged(position, isChecked);
							sendUpdate(position);
						}
					}
				});
				vh.swAlarm.setChecked(device.isAlarmActive());
				vh.swAlarm.setVisibility(View.VISIBLE);
				
				vh.btRequestPosition.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPosition(position);
					}
				});

				// Only universal trackers get the button made visible here; for other types it
				// keeps whatever visibility the row already had.
				if(device.getType() == Device.TYPE_UNIVERSAL) {
					vh.btRequestPosition.setVisibility(View.VISIBLE);
				}

				if(device.isAlarmTriggered()) {
					vh.tvAlarmState.setVisibility(View.VISIBLE);
				} else {
					vh.tvAlarmState.setVisibility(View.GONE);
				}
				
				vh.tvState.setText(R.string.device_remote_state_success);
				vh.tvState.setTextColor(Color.parseColor("#228822"));
			} else {
				// Any state other than 5 hides all controls, so edits are possible only after a
				// successful fetch or reply.
				vh.tvAlarm.setVisibility(View.GONE);
				vh.tvAlarmState.setVisibility(View.GONE);
				vh.tvBatteryLevelT.setVisibility(View.GONE);
				vh.tvBatteryLevelV.setVisibility(View.GONE);
				vh.tvMotionSens.setVisibility(View.GONE);
				vh.spMotionSens.setVisibility(View.GONE);
				vh.swAlarm.setVisibility(View.GONE);
				vh.btRequestPosition.setVisibility(View.GONE);
				
				// States other than 3 and 1 leave tvState's text and color as the row last had
				// them.
				if(device.getState() == 3) {
					vh.tvState.setText(R.string.device_remote_state_loading);
					vh.tvState.setTextColor(Color.parseColor("#888822"));
				} else if(device.getState() == 1) {
					vh.tvState.setText(R.string.device_remote_state_error);
					vh.tvState.setTextColor(Color.parseColor("#882222"));
				}
			}
			
			return convertView;
		}
		
	}

}
