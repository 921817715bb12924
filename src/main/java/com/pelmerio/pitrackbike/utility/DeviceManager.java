/*
 * Persists a list of Device records in a private SharedPreferences file. Each field is stored
 * under its base key plus a zero-based index (for example device_name0, device_name1), and the
 * count is stored under DEVICE_SIZE. getDevices rebuilds the list by reading indexes 0 to count-1,
 * and every other method starts from that list. saveDevice appends at the index equal to the
 * current count, updateDevice rewrites the slot whose address matches, and removeDevice wipes the
 * file and re-saves the rest so the indexes stay contiguous.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmerio.pitrackbike.model.Device;

import java.util.ArrayList;

public class DeviceManager {

    private final static String SHARED_PREF_DEVICE   = "shared_pref_device";

    /**
     * Holds the number of stored devices; it is both the loop bound in getDevices and the next
     * free index in saveDevice.
     */
    private final static String DEVICE_SIZE          = "device_size";
    private final static String DEVICE_URL_ID        = "device_url_id";
    private final static String DEVICE_TYPE          = "device_type";
    private final static String DEVICE_NAME          = "device_name";
    private final static String DEVICE_ADDRESS        = "device_address";
    private final static String DEVICE_PASSWORD      = "device_password";
    private final static String DEVICE_PROFILE_URL   = "device_profile_url";
    private final static String DEVICE_ICON_URL      = "device_icon_url";
    private final static String DEVICE_IMEI          = "device_imei";

    private final static String DEVICE_AUTO_CONNECT_ON = "device_auto_connect_on";
    private final static String DEVICE_D_STATE         = "device_d_state";
    private final static String DEVICE_D_FIND          = "device_d_find";
    private final static String DEVICE_D_ALARM         = "device_d_alarm";
    private final static String DEVICE_D_MOTION_SENS   = "device_d_motion_sens";
    private final static String DEVICE_D_LIGHT         = "device_d_light";

    private static final String TAG = DeviceManager.class.getSimpleName();

    private Context mContext;

    public DeviceManager(Context context) {
        this.mContext = context;
    }

    /**
     * Clears every key in the device file, DEVICE_SIZE included, so getDevices afterwards returns
     * an empty list.
     */
    public void deleteAllData() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.clear().commit();
    }

    public boolean removeDevice(Device device) {
        // The list must be read before deleteAllData runs, since the clear erases the only stored
        // copy.
        ArrayList<Device> devices = getDevices();
        deleteAllData();

        // Keeps the last index whose address matches; if none matches, nothing is removed and the
        // remaining devices are re-saved unchanged.
        int indexToDelete = -1;
        for (int i = 0; i < devices.size(); i++) {
           Device d = devices.get(i);
           if(d.getAddress().equals(device.getAddress())) {
               indexToDelete = i;
           }
        }
        if(indexToDelete != -1) {
            devices.remove(indexToDelete);
        }

        // Re-saving into an empty file renumbers the remaining devices from 0. For example,
        // removing index 1 of three devices moves the old index 2 to index 1 and leaves a count of
        // 2.
        for (Device d : devices) {
            saveDevice(d);
        }

        return true;
    }

    /**
     * Only one stored device may have auto-connect on. When the given device has it set, each
     * other stored device with it set is switched off and written back through a recursive call,
     * which does not recurse further because that device now has it off. Returns true whether or
     * not a match was found.
     */
    public boolean updateDevice(Device device) {
        ArrayList<Device> devices = getDevices();
        if(device.isAutoConnectActive()) {
            for (Device d : devices) {
                if (d.isAutoConnectActive()) {
                    if (!d.equals(device)) {
                        d.setAutoConnectActive(false);
                        updateDevice(d);
                    }
                }
            }
        }

        // Matches by address, not by equals, and keeps the last match; an address that is not
        // stored leaves the preferences untouched.
        int indexToUpdate = -1;
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if(d.getAddress().equals(device.getAddress())) {
                indexToUpdate = i;
            }
        }

        if(indexToUpdate != -1) {
            SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Writes at the matched index so the device keeps its position in the list;
            // DEVICE_SIZE is left as it is.
            editor.putBoolean(DEVICE_AUTO_CONNECT_ON+indexToUpdate, device.isAutoConnectActive());
            editor.putString(DEVICE_NAME+indexToUpdate, device.getName());
            editor.putString(DEVICE_ADDRESS+indexToUpdate,device.getAddress());
            editor.putString(DEVICE_PASSWORD+indexToUpdate,device.getPassword());
            editor.putString(DEVICE_PROFILE_URL+indexToUpdate,device.getProfileUrl());
            editor.putString(DEVICE_ICON_URL + indexToUpdate, device.getIconURL());
            editor.putString(DEVICE_IMEI + indexToUpdate, device.getGsmIMEI());

            editor.commit();
        }
        return true;
    }

    /**
     * Returns false without writing when the list already holds a device that is equal by
     * Device.equals. Otherwise it writes the fields at index deviceSize and raises the count. For
     * example, with two stored devices the new one lands at index 2 and DEVICE_SIZE becomes 3.
     */
    public boolean saveDevice(Device device) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);

        boolean saved = false;
        int deviceSize = pref.getInt(DEVICE_SIZE, 0);

        ArrayList<Device> devices = getDevices();
        if(!devices.contains(device)) {
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean(DEVICE_AUTO_CONNECT_ON + deviceSize, device.isAutoConnectActive());
            editor.putInt(DEVICE_TYPE + deviceSize, device.getType());
            editor.putString(DEVICE_NAME + deviceSize, device.getName());
            editor.putString(DEVICE_ADDRESS + deviceSize, device.getAddress());
            editor.putString(DEVICE_PASSWORD + deviceSize, device.getPassword());
            editor.putString(DEVICE_PROFILE_URL + deviceSize, device.getProfileUrl());
            editor.putString(DEVICE_ICON_URL + deviceSize, device.getIconURL());
            editor.putString(DEVICE_IMEI + deviceSize, device.getGsmIMEI());

            // Put in the same commit as the fields, so the new slot and the raised count are
            // written together.
            editor.putInt(DEVICE_SIZE,++deviceSize);

            editor.commit();

            saved = true;
        }

        return saved;
    }

    public boolean isDeviceAlreadyAdded(Device device) {
        ArrayList<Device> devices = getDevices();
        return devices.contains(device);
    }

    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = null;
        // With no Context, an empty list is returned instead of reading preferences.
        if(mContext == null) {
            devices = new ArrayList<>();
        } else {
            SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_DEVICE, Context.MODE_PRIVATE);

            int deviceSize = pref.getInt(DEVICE_SIZE, 0);

            devices = new ArrayList<>();
            for (int i = 0; i < deviceSize; i++) {
                    // Load from shared preferences
                    boolean isAutoConnectActive = pref.getBoolean(DEVICE_AUTO_CONNECT_ON+i,false);
                    // Missing keys fall back to defaults: false for auto-connect, TYPE_VELOCATE
                    // for the type, an empty profile URL and null for the other strings.
                    int type = pref.getInt(DEVICE_TYPE+i,Device.TYPE_VELOCATE);
                    String name = pref.getString(DEVICE_NAME+i,null);
                    String address = pref.getString(DEVICE_ADDRESS+i,null);
                    String password = pref.getString(DEVICE_PASSWORD+i,null);
                    String profileUrl = pref.getString(DEVICE_PROFILE_URL+i,"");
                    String iconURL = pref.getString(DEVICE_ICON_URL + i, null);
                    String imei = pref.getString(DEVICE_IMEI + i, null);

                    // Create device
                    Device device = new Device(name,address,password,profileUrl,isAutoConnectActive,type, iconURL, imei);

                    // Add to list
                    devices.add(device);
            }
        }

        return devices;
    }
}
