/*
 * Shows the devices the host activity supplies in a list, one row per device, and passes the
 * user's actions on a row to the host through DeviceListListener. The host must implement both
 * DeviceListListener and FragmentListener, because onAttach casts it to each. On resume the
 * fragment starts the host's RSSI timer, registers itself as the Bluetooth listener and asks for
 * devices. The host answers through onGetDevices, which replaces the adapter's list, and later
 * onUpdateDevice calls redraw the rows. A wrong-password report opens a password dialog, and
 * deviceForNewPassword holds that device through authorization until cancel, success or failure
 * clears it.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * This fragment is used to provide the interface for the list of Devices (BikePASS or Trackbike)
 * to connect, authenticate, lock (AXA), set alarm and trigger find me (BikePASS)
 */
public class DeviceListFragment extends Fragment implements BluetoothLeService.BluetoothDebugListener, BluetoothLeService.BluetoothListener
{
    /**
     * Caches the child views of one inflated row. The holder is stored as the row's tag, so
     * getView can rebind a recycled row without calling findViewById again.
     */
    private static class ViewHolder
    {
        public Button btLock;
        public Button btBikePass;
        public Button btConnection;
        public ImageView ivSettings;
        public Switch swAlarm;
        public Button btRemote;
        public Button btMap;

        public TextView tvName;
        public TextView tvConnected;
        public TextView tvAlarmState;
        public ImageView ivLogo;
        public ImageView ivConnection;
        public ImageView ivBattery;
        public Switch swLight;
        public Switch swFind;
        public TextView tvAlarm;
        public TextView tvFind;
        public TextView tvLight;
    }

    // view adapter for device list
    private class DeviceListAdapter extends BaseAdapter
    {
        /**
         * The rows shown. setDevices and loadDevices replace the reference itself, so this can be
         * the caller's own list object. getCount allows null here, but getItem and getView assume
         * a non-null list.
         */
        private ArrayList<Device> mDevices;
        private LayoutInflater mLayoutInflater;

        public DeviceListAdapter()
        {
            super();
            mDevices = new ArrayList<>();
            // Needs the fragment to be attached to an activity; the adapter is only constructed
            // from onCreateView.
            mLayoutInflater = getActivity().getLayoutInflater();
        }

        public void addDevice(Device device)
        {
            // Appends without notifying the list view, so the caller must call
            // notifyDataSetChanged before the new row appears.
            mDevices.add(device);
        }

        public void loadDevices()
        {
            // Swaps in whatever deviceManager returns; like setDevices, this does not trigger a
            // redraw.
            mDevices = deviceManager.getDevices();
        }

        public void clear()
        {
            // Empties the current list object in place, so a list passed in through setDevices is
            // emptied for its owner too.
            mDevices.clear();
        }

        /**
         * Called when the alarm switch is toggled
         * @param toState set ON or OFF
         */
        private void alarmChanged(int position, boolean toState)
        {
            Device device = mDevices.get(position);
            // The model is updated before the host is told. When the row is later redrawn with
            // setChecked, the isChecked != isAlarmActive guard then sees no difference and sends
            // no second callback.
            device.setAlarmActive(toState);
            deviceListListener.onAlarmChanged(device);
        }

        /**
         * called when the find me switch is toggled
         * @param toState set ON or OFF
         */
        private void findChanged(int position, boolean toState)
        {
            Device device = mDevices.get(position);
            // Same order as alarmChanged: model first, so the find switch's guard ignores the
            // redraw.
            device.setFindActive(toState);
            deviceListListener.onFindChanged(device);
        }

        /**
         * called when the light switch is toggled
         * @param toState set ON or OFF
         */
        private void lightChanged(int position, boolean toState)
        {
            Device device = mDevices.get(position);
            // Same order as alarmChanged: the model is set first, so the light switch's guard
            // ignores the redraw.
            device.setLightActive(toState);
            deviceListListener.onLightChanged(device);
        }

        private void showMap(int position)
        {
            Device device = mDevices.get(position);
            deviceListListener.onShowMap(device);
        }

        private void showRemoteView(int position)
        {
            Device device = mDevices.get(position);
            deviceListListener.onShowRemoteView(device);
        }

        private void openLock(int position)
        {
            Device device = mDevices.get(position);
            // onChangeLock receives 1 from openLock and 2 from closeLock; the meaning of the
            // number is left to the host.
            deviceListListener.onChangeLock(device, 1);
        }

        private void closeLock(int position)
        {
            Device device = mDevices.get(position);
            deviceListListener.onChangeLock(device, 2);
        }

        private void connect(int position)
        {
            // Looks the device up by position; the row's connection button instead uses the device
            // captured in getView.
            Device device = mDevices.get(position);
            deviceListListener.onConnectToDevice(device);
        }

        private void rename(int position, String name)
        {
            Device device = mDevices.get(position);
            // Changes only the in-memory name and redraws the list; nothing here saves the name or
            // tells the host.
            device.setName(name);
            notifyDataSetChanged();

        }

        public void setDevices(ArrayList<Device> devices)
        {
            mDevices = devices;
        }

        @Override
        public int getCount()
        {
            // A null list, as after setDevices(null), counts as zero rows, and updateButtons then
            // shows the buttons.
            return mDevices != null ? mDevices.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, so ids do not stay with a device when the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;

            // ListView passes null when it has no row to recycle; only then is the layout inflated
            // and each child looked up once.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_device_list, null);
                viewHolder.btConnection = (Button) convertView.findViewById(R.id.bt_device_list_connect);
                viewHolder.btLock = (Button) convertView.findViewById(R.id.bt_device_list_lock);
                viewHolder.btMap = (Button) convertView.findViewById(R.id.bt_device_list_map);
                viewHolder.btRemote = (Button) convertView.findViewById(R.id.bt_device_list_remote);
                viewHolder.btBikePass = (Button) convertView.findViewById(R.id.bt_device_list_bike_pass);
                viewHolder.ivBattery = (ImageView) convertView.findViewById(R.id.iv_device_list_battery);
                viewHolder.ivConnection = (ImageView) convertView.findViewById(R.id.iv_device_list_connection);
                viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_device_list);
                viewHolder.ivSettings = (ImageView) convertView.findViewById(R.id.iv_device_list_settings);
                viewHolder.swAlarm = (Switch) convertView.findViewById(R.id.sw_device_list_alarm);
                viewHolder.swFind = (Switch) convertView.findViewById(R.id.sw_device_list_find);
                viewHolder.swLight = (Switch) convertView.findViewById(R.id.sw_device_list_light);
                viewHolder.tvAlarm = (TextView) convertView.findViewById(R.id.tv_device_list_alarm);
                viewHolder.tvAlarmState = (TextView) convertView.findViewById(R.id.tv_device_list_alarm_state);
                viewHolder.tvConnected = (TextView) convertView.findViewById(R.id.tv_device_list_connected);
                viewHolder.tvFind = (TextView) convertView.findViewById(R.id.tv_device_list_find);
                viewHolder.tvLight = (TextView) convertView.findViewById(R.id.tv_device_list_light);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_device_list_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The device and position are captured as finals for the listeners below. Each
            // listener set here replaces the one from the device this row showed before.
            final Device device = mDevices.get(position);


            // state 5: connected, state 1: disconnected
            viewHolder.btConnection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicks act only in the ready and disconnected states; in any other state
                    // nothing happens, matching the disabled button below.
                    if (device.getState() == Device.STATE_READY)
                    {
                        deviceListListener.onDisconnectToDevice(device);
                    }
                    else if (device.getState() == Device.STATE_DISCONNECTED)
                    {
                        deviceListListener.onConnectToDevice(device);
                    }
                }
            });

            // In-between states disable the button and leave its label as it was.
            if (device.getState() == Device.STATE_READY)
            {
                viewHolder.btConnection.setEnabled(true);
                viewHolder.btConnection.setText(R.string.device_detail_disconnect);
            }
            else if (device.getState() == Device.STATE_DISCONNECTED)
            {
                viewHolder.btConnection.setEnabled(true);
                viewHolder.btConnection.setText(R.string.device_detail_connect);
            }
            else
            {
                viewHolder.btConnection.setEnabled(false);
            }

            // The certificates button appears only on TYPE_VELOCATE rows.
            viewHolder.btBikePass.setVisibility((device.getType() == Device.TYPE_VELOCATE ? View.VISIBLE : View.GONE));

            // types 2, 3 and 4 are trackers, type 1 is an AXA lock
            if (device.getType() == Device.TYPE_VELOCATE || device.getType() == Device.TYPE_UNIVERSAL || device.getType() == Device.TYPE_PET_TRACKER)
            {
                //BIKEPASS
                viewHolder.btLock.setVisibility(View.GONE);

                // A name containing Slim or slim is checked before the type, so the slim icon wins
                // over the pet and universal icons.
                if (device.getName().contains("Slim") || device.getName().contains("slim"))
                {
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_slim);
                }
                else if (device.getType() == Device.TYPE_PET_TRACKER)
                {
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_pet_tracker);
                }
                else if (device.getType() == Device.TYPE_UNIVERSAL)
                {
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_universal_tracker);
                }
                else
                {
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_velocate);
                }

                String logoUrl = device.getIconURL();

                // Cancels any pending Picasso load into this recycled ImageView, so a late image
                // for the previous device cannot overwrite this row. A non-empty icon address then
                // replaces the built-in icon once it loads.
                Picasso.with(convertView.getContext()).cancelRequest(viewHolder.ivLogo);
                if (logoUrl != null && logoUrl.length() > 0)
                {
                    Picasso.with(convertView.getContext()).load(logoUrl).into(viewHolder.ivLogo);
                }

                viewHolder.tvName.setText(device.getName());

                viewHolder.btMap.setVisibility(View.VISIBLE);
                viewHolder.btMap.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Uses the captured position, so the device is fetched from the adapter's
                        // list as it is at click time.
                        showMap(position);
                    }
                });

                viewHolder.btRemote.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showRemoteView(position);
                    }
                });

                viewHolder.btBikePass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceListListener.onShowCertificates();
                    }
                });

                viewHolder.ivSettings.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        deviceListListener.onDeviceSelected(device);
                    }
                });

                // Only a ready tracker shows its switches, battery and connection icons; the
                // remote button is shown only when the tracker is not ready.
                if (device.getState() == Device.STATE_READY)
                {
                    viewHolder.btRemote.setVisibility(View.GONE);
                    // The listener is attached before setChecked, and setChecked calls it when the
                    // state flips. The comparison with the model keeps that change made by code
                    // from reaching the host; only a user toggle that differs from the model calls
                    // alarmChanged.
                    viewHolder.swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                        {
                            if (isChecked != device.isAlarmActive())
                            {
                                alarmChanged(position, isChecked);
                            }
                        }
                    });
                    viewHolder.swAlarm.setChecked(device.isAlarmActive());
                    viewHolder.swAlarm.setVisibility(View.VISIBLE);

                    // TYPE_UNIVERSAL rows skip the find and light wiring here and hide those views
                    // further down.
                    if (device.getType() != Device.TYPE_UNIVERSAL)
                    {
                        viewHolder.swFind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                            {
                                if (isChecked != device.isFindActive())
                                {
                                    findChanged(position, isChecked);
                                }
                            }
                        });
                        viewHolder.swFind.setChecked(device.isFindActive());
                        viewHolder.swFind.setVisibility(View.VISIBLE);
                    }
                    if (device.getType() != Device.TYPE_UNIVERSAL)
                    {
                        viewHolder.swLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                            {
                                if (isChecked != device.isLightActive())
                                {
                                    lightChanged(position, isChecked);
                                }
                            }
                        });
                        viewHolder.swLight.setChecked(device.isLightActive());
                        viewHolder.swLight.setVisibility(View.VISIBLE);
                    }

                    // The device supplies the drawable resource ids for its battery and connection
                    // icons.
                    viewHolder.ivBattery.setImageResource(device.batteryImageId());
                    viewHolder.ivBattery.setVisibility(View.VISIBLE);

                    viewHolder.ivConnection.setImageResource(device.connectionImageId());
                    viewHolder.ivConnection.setVisibility(View.VISIBLE);

                    viewHolder.tvConnected.setText(getString(R.string.device_list_ready));
                    // Lock rows use the same ready colour.
                    viewHolder.tvConnected.setTextColor(Color.parseColor("#228822"));

                    viewHolder.tvAlarm.setVisibility(View.VISIBLE);

                    // The labels follow the switches: shown for every ready tracker type except
                    // universal.
                    if (device.getType() != Device.TYPE_UNIVERSAL)
                    {
                        viewHolder.tvFind.setVisibility(View.VISIBLE);
                        viewHolder.tvLight.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A recycled row may still show another device's find and light switches.
                        viewHolder.swFind.setVisibility(View.GONE);
                        viewHolder.swLight.setVisibility(View.GONE);
                        viewHolder.tvFind.setVisibility(View.GONE);
                        viewHolder.tvLight.setVisibility(View.GONE);
                    }

                    // Pet trackers reuse the light switch with a live-tracking label. The text is
                    // set on each ready bind so a recycled row does not keep the other label.
                    if (device.getType() == Device.TYPE_PET_TRACKER) {
                        viewHolder.tvLight.setText(R.string.device_list_live_tracking);
                    } else {
                        viewHolder.tvLight.setText(R.string.lbl_light);
                    }

                    // The alarm-state label is shown only while the device reports a triggered
                    // alarm, and is hidden otherwise so a recycled row does not keep it.
                    if (device.isAlarmTriggered())
                    {
                        viewHolder.tvAlarmState.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.tvAlarmState.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // The map and remote buttons stay available while every ready-only control is
                    // hidden.
                    viewHolder.btMap.setVisibility(View.VISIBLE);
                    viewHolder.btRemote.setVisibility(View.VISIBLE);
                    viewHolder.ivBattery.setVisibility(View.GONE);
                    viewHolder.ivConnection.setVisibility(View.GONE);
                    viewHolder.swAlarm.setVisibility(View.GONE);
                    viewHolder.swFind.setVisibility(View.GONE);
                    viewHolder.swLight.setVisibility(View.GONE);
                    viewHolder.tvAlarm.setVisibility(View.GONE);
                    viewHolder.tvAlarmState.setVisibility(View.GONE);
                    viewHolder.tvFind.setVisibility(View.GONE);
                    viewHolder.tvLight.setVisibility(View.GONE);

                    // Each listed state sets its own label. Disconnected has its own colour, and
                    // the in-progress states share one.
                    switch (device.getState())
                    {
                        case Device.STATE_DISCONNECTED:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_disconnected));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#882222"));
                            break;
                        case Device.STATE_SCANNING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_searching));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_CONNECTING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_connecting));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_CONNECTED:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_connected));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_DISCONNECTING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_disconnecting));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                    }
                }
            }
            else if (device.getType() == Device.TYPE_LOCK)
            {
                //AXA
                viewHolder.btMap.setVisibility(View.GONE);
                // Lock rows use none of the tracker controls, so each is hidden before the
                // lock-specific views are set.
                viewHolder.btRemote.setVisibility(View.GONE);
                viewHolder.ivBattery.setVisibility(View.GONE);
                viewHolder.ivConnection.setVisibility(View.GONE);
                viewHolder.swAlarm.setVisibility(View.GONE);
                viewHolder.swFind.setVisibility(View.GONE);
                viewHolder.swLight.setVisibility(View.GONE);
                viewHolder.tvAlarm.setVisibility(View.GONE);
                viewHolder.tvFind.setVisibility(View.GONE);
                viewHolder.tvLight.setVisibility(View.GONE);

                // Also cancelled here, because this ImageView may come from a tracker row whose
                // remote icon is still loading.
                Picasso.with(convertView.getContext()).cancelRequest(viewHolder.ivLogo);
                viewHolder.ivLogo.setImageResource(R.drawable.axa2);
                viewHolder.tvName.setText(device.getName());

                viewHolder.ivSettings.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A lock's settings icon reports the same onDeviceSelected as a tracker's.
                        deviceListListener.onDeviceSelected(device);
                    }
                });

                if (device.getState() == Device.STATE_READY)
                {
                    viewHolder.btLock.setVisibility(View.VISIBLE);

                    if (device.isAlarmTriggered())
                    {
                        viewHolder.tvAlarmState.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.tvAlarmState.setVisibility(View.GONE);
                    }

                    // Label and action follow the current lock state: an open lock offers close, a
                    // closed one offers open. The click listener is replaced on each bind to
                    // match.
                    if (device.isLockOpen())
                    {
                        viewHolder.btLock.setText(R.string.device_lock_close);
                        viewHolder.btLock.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                closeLock(position);
                            }
                        });
                    }
                    else
                    {
                        viewHolder.btLock.setText(R.string.device_lock_open);
                        viewHolder.btLock.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openLock(position);
                            }
                        });
                    }

                    // Battery and connection icons appear only for a ready lock; the not-ready
                    // branch below leaves them hidden, as set above.
                    viewHolder.ivBattery.setImageResource(device.batteryImageId());
                    viewHolder.ivBattery.setVisibility(View.VISIBLE);

                    viewHolder.tvConnected.setText(getString(R.string.device_list_ready));
                    viewHolder.tvConnected.setTextColor(Color.parseColor("#228822"));
                    viewHolder.ivConnection.setImageResource(device.connectionImageId());
                    viewHolder.ivConnection.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.btLock.setVisibility(View.GONE);
                    // The alarm-state label is hidden whenever the lock is not ready, whatever the
                    // device reports.
                    viewHolder.tvAlarmState.setVisibility(View.GONE);

                    switch (device.getState()) {
                        case Device.STATE_DISCONNECTED:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_disconnected));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#882222"));
                            break;
                        case Device.STATE_SCANNING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_searching));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_CONNECTING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_connecting));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_CONNECTED:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_connected));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                        case Device.STATE_DISCONNECTING:
                            viewHolder.tvConnected.setText(getString(R.string.device_list_disconnecting));
                            viewHolder.tvConnected.setTextColor(Color.parseColor("#888822"));
                            break;
                    }
                }
            }

            return convertView;
        }
    }

    // DeviceListListener is implemented by host activity
    public interface DeviceListListener
    {
        void onAlarmChanged(Device device);

        void onFindChanged(Device device);

        void onLightChanged(Device device);

        void onChangeLock(Device device, int lockState);

        void onConnectToDevice(Device device);

        void onDisconnectToDevice(Device device);

        void onDeviceSelected(Device device);

        void onCancelRssiTimer();

        void onStartRssiTimer();

        void onAuthorize(Device device, String password);

        void onShowCertificates();

        void onShowMap(Device device);

        void onShowRemoteView(Device device);

        void onNeedDevices();
    }

    /**
     * Holds the add-device and certificate buttons; updateButtons shows it only while the list is
     * empty.
     */
    private View buttonLayout;
    private final static String TAG = DeviceListFragment.class.getSimpleName();
    /**
     * Created in onCreateView; read by loadDevices, and used to store the device after
     * authorization succeeds.
     */
    private DeviceManager deviceManager;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Set in onAttach to the host activity; receives each row action.
     */
    private DeviceListListener deviceListListener;
    /**
     * The same host activity, cast to FragmentListener; used for fragment switching, progress
     * dialogs, alerts and Bluetooth listener registration.
     */
    private FragmentListener fragmentListener;
    /**
     * The device waiting for a password. While it is non-null, a dialog or its authorization is in
     * progress and further wrong-password reports are ignored; cancel, success and failure reset
     * it.
     */
    private Device deviceForNewPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initialize device manager
        deviceManager = new DeviceManager(getActivity());

        View view = inflater.inflate(R.layout.fragment_device_list, container, false);

        TextView tvHeadline = (TextView) view.findViewById(R.id.tv_device_list_headline);
        tvHeadline.setBackgroundColor(Config.getBackgroundColor());
        buttonLayout = view.findViewById(R.id.ll_buttons);

        Button btAddDevice = (Button) view.findViewById(R.id.bt_add_device);
        btAddDevice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_SCAN);
            }
        });
        Button btShowCertificates = (Button) view.findViewById(R.id.bt_show_certificates);
        btShowCertificates.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deviceListListener.onShowCertificates();
            }
        });

        ListView lvDevices = (ListView) view.findViewById(R.id.lv_device_list);
        // The adapter starts empty; rows arrive once onResume asks the host for devices and
        // onGetDevices fills it.
        deviceListAdapter = new DeviceListAdapter();
        lvDevices.setAdapter(deviceListAdapter);
        lvDevices.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap on a row reports the same onDeviceSelected as that row's settings icon.
                Device device = (Device) deviceListAdapter.getItem(position);
                deviceListListener.onDeviceSelected(device);
            }
        });
        return view;
    }

    /**
     * Show the buttons only if there are no devices
     */
    private void updateButtons()
    {
        // Called after onGetDevices and onUpdateDevice. With zero rows, a null list included, the
        // buttons become visible.
        if (deviceListAdapter.getCount() > 0) {
            buttonLayout.setVisibility(View.GONE);
        }
        else {
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // These casts throw ClassCastException at attach time if the activity does not implement
        // both interfaces.
        deviceListListener = (DeviceListListener) activity;
        fragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        deviceListListener.onStartRssiTimer();
        // The fragment registers as the Bluetooth listener before requesting devices, so a reply
        // sent through that listener can reach it.
        fragmentListener.setBluetoothListener(this);
        deviceListListener.onNeedDevices();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes onResume: the RSSI timer stops and the host drops this fragment as its Bluetooth
        // listener.
        deviceListListener.onCancelRssiTimer();
        fragmentListener.setBluetoothListener(null);
    }

    /**
     * Show password dialog
     */
    private void showAuthorizationDialog()
    {

        // Builds the password prompt in code: a padded RelativeLayout holding a single
        // password-type EditText.
        RelativeLayout layout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutDimensions = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(layoutDimensions);
        // getDimension returns pixels as a float; adding 0.5 before the int cast rounds to
        // nearest, so 13.125 becomes 13 and 13.5 becomes 14.
        int padding = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        layout.setPadding(padding, padding, padding, padding);

        final EditText etPasscode = new EditText(getActivity());
        etPasscode.setHint(R.string.device_scan_password);
        etPasscode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        RelativeLayout.LayoutParams editTextLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        padding = (int) (getResources().getDimension(R.dimen.dp5) + 0.5);
        editTextLayout.setMargins(padding, padding, padding, padding);
        etPasscode.setLayoutParams(editTextLayout);
        layout.addView(etPasscode);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // Requires deviceForNewPassword to be set, as onFindDeviceWithWrongPassword does before
        // calling this method.
        String message = deviceForNewPassword.getName() + "\n" + getString(R.string.device_scan_enter_password);
        alertBuilder.setTitle(message)
                .setView(layout)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The typed password, empty included, is stored on the device and sent to
                        // the host for authorization. deviceForNewPassword stays set so that
                        // onAuthorizationSuccess or onAuthorizationFailed can finish with it.
                        String password = etPasscode.getText().toString();
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                        deviceForNewPassword.setPassword(password);
                        deviceListListener.onAuthorize(deviceForNewPassword, password);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing it lets the next wrong-password report open a new dialog.
                        deviceForNewPassword = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or a tap outside cancels the prompt as Cancel does.
                        deviceForNewPassword = null;
                    }
                })
                .show();
    }

    @Override
    public void bluetoothLeServiceDidGetDebugPositions(Device device)
    {
        // A position is stored only if it exists and both coordinates are nonzero; a fix at
        // exactly 0.0 latitude or longitude is skipped.
        if (device.getDebugPosition() != null && device.getDebugPosition().getLatitude() != 0.0 && device.getDebugPosition().getLongitude() != 0.0)
        {
            DatabaseManager dbm = new DatabaseManager(getActivity(), null);
            dbm.addDebugPosition(device.getDebugPosition(), device);
        }
    }

    @Override
    public void onInit()
    {

    }

    @Override
    public void onNeededDevice(Device device)
    {

    }

    @Override
    public void onGetDevices(ArrayList<Device> devices)
    {
        // Adopts the host's list as the adapter's own, then redraws and updates the empty-state
        // buttons. Unlike onUpdateDevice, this runs on the calling thread.
        deviceListAdapter.setDevices(devices);
        deviceListAdapter.notifyDataSetChanged();
        updateButtons();
    }

    @Override
    public void onUpdateDevice(Device device)
    {
        // The device argument is not looked up; the whole list is redrawn from the adapter's
        // current objects. The work is posted to the UI thread because views may only be changed
        // there.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                deviceListAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });
    }

    @Override
    public void onFindDeviceWithWrongPassword(final Device device)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // One prompt at a time: while a device is pending, further reports for it or any
                // other device are dropped.
                if (deviceForNewPassword == null) {
                    deviceForNewPassword = device;
                    showAuthorizationDialog();
                }
            }
        });
    }

    @Override
    public void onDidChangePassword(boolean success, int errorMessage) {

    }

    @Override
    public void onAuthorizationSuccess()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The device with its new password is saved through deviceManager before the host
                // is asked to connect. Only then is deviceForNewPassword cleared, so a later
                // wrong-password report can prompt again.
                fragmentListener.dismissProgressDialog();
                deviceManager.updateDevice(deviceForNewPassword);
                deviceListListener.onConnectToDevice(deviceForNewPassword);
                deviceForNewPassword = null;
            }
        });
    }

    @Override
    public void onAuthorizationFailed(final int errorId)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // On failure the device is not saved and the pending device is cleared; the alert
                // shows the error string id the host passed in.
                fragmentListener.dismissProgressDialog();
                deviceForNewPassword = null;
                fragmentListener.showAlert(R.string.dialog_t_fail, errorId);
            }
        });
    }
}
