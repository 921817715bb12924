/*
 * Holds what the app knows about one tracker: its identity, the settings it reports and the status
 * it last sent over Bluetooth LE. A Device is built from a scanned BluetoothDevice, from a JSON
 * object, from explicit values, or as a copy of another Device. It is then refreshed by
 * updateWithCharacteristic, which decodes each known characteristic value into fields, and also by
 * updateWithRssi and the setters. The id, image and text methods turn the stored numeric codes
 * into ids or text for display. The energy saving level 0..7 and its three minute values are kept
 * consistent in both directions, and two devices are equal when their address strings are equal.
 */
package com.pelmerio.pitrackbike.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BtLeDefine;
import com.pelmerio.pitrackbike.utility.StringManager;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent a device with all of his information (including the
 * state of the connection, Battery status, GPRS status...).
 */
public class Device implements Serializable {

    /**
     * Connection states, stored in state and turned into display text by getStateText and into ids
     * by stateId; any other value falls to their default branch.
     */
    public static final int STATE_DISCONNECTING = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_SCANNING = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_READY = 5;


    /* Very strong signal: 0     dBm >  signal >= -60  dBm */
    public static final int RSSI_HIGH = 0;
    /* Strong signal:      -60   dBm > signal >= -80  dBm */
    public static final int RSSI_MEDIUM = 1;
    /* Weak signal:        every other value */
    public static final int RSSI_LOW = 2;

    /**
     * Battery status codes as read from byte 1 of the status characteristic; batteryStatus starts
     * at BATTERY_STATUS_FAULT until a status value is decoded.
     */
    public static final int BATTERY_STATUS_DISABLED_OR_LOW = 0;
    public static final int BATTERY_STATUS_CHARGE_ENABLED_WITHOUT_BATTERY = 1;
    public static final int BATTERY_STATUS_CHARGING = 2;
    public static final int BATTERY_STATUS_CHARGE_COMPLETED = 3;
    public static final int BATTERY_STATUS_FAULT = 4;

    /**
     * Charge modes, decoded from bits 3 and 4 (mask 0x18) of the first control byte after shifting
     * by SHIFT_CHARGE_MODE.
     */
    public static final int CHARGE_MODE_STANDARD = 0;
    public static final int CHARGE_MODE_DYNAMO = 1;
    public static final int CHARGE_MODE_POWER = 2;

    /**
     * GPRS codes come from byte 4 and GPS codes from byte 5 of the status characteristic; both
     * fields start as FAILED.
     */
    public static final int GPRS_STATUS_OFF = 0;
    public static final int GPRS_STATUS_FAILED = 1;
    public static final int GPRS_STATUS_ON = 2;
    public static final int GPRS_STATUS_HTTP_OK = 3;
    public static final int GPRS_STATUS_HTTP_ERROR = 4;
    public static final int GPS_STATUS_OFF = 0;
    public static final int GPS_STATUS_FAILED = 1;
    public static final int GPS_STATUS_SEARCH = 2;
    public static final int GPS_STATUS_FIX = 3;
    /**
     * Fix kinds from byte 6 of the status characteristic; getGpsFixStatusId maps them, and only
     * GPS_FIX_3D marks a debug position as a 3D fix.
     */
    private static final int GPS_FIX_NO = 0;
    private static final int GPS_FIX_ESTIMATED = 1;
    private static final int GPS_FIX_2D = 2;
    private static final int GPS_FIX_3D = 3;

    // software type
    public static final int TYPE_NONE = 0; // means unknown
    /**
     * TYPE_VELOCATE is the JSON constructor's default, replaced by TYPE_UNIVERSAL or
     * TYPE_PET_TRACKER only when version_current starts with the matching prefix.
     */
    public static final int TYPE_LOCK = 1; // means lock
    public static final int TYPE_VELOCATE = 2;
    public static final int TYPE_UNIVERSAL = 3; // detected by firmware '12.'
    public static final int TYPE_PET_TRACKER = 4; // detected by firmware '13.'

    /**
     * Update status codes; within this class they are only set through setUpdateStatus and read
     * back unchanged.
     */
    public static final int UPDATE_STATUS_IDLE = 0;
    public static final int UPDATE_STATUS_SEARCH = 1;
    public static final int UPDATE_STATUS_DOWNLOAD = 2;
    public static final int UPDATE_STATUS_INSTALL = 3;
    public static final int UPDATE_STATUS_FAIL = 4;

    /**
     * GSM codes from byte 2 of the status characteristic, mapped to ids by getGsmStatusId;
     * gsmStatus starts as GSM_STATUS_FAILED.
     */
    public static final int GSM_STATUS_OFF = 0;
    public static final int GSM_STATUS_WAIT_PIN = 1;
    public static final int GSM_STATUS_SEARCH = 2;
    public static final int GSM_STATUS_OK = 3;
    public static final int GSM_STATUS_FAILED = 4;

    /**
     * The address is the identity used by equals and findBtAddressInArray, so two Device objects
     * with the same address text count as the same device.
     */
    private String  address;
    private boolean isAutoConnectActive;
    private String  name;
    private String  password;
    private String  firmware;

    /**
     * simICCID is set to null when no digits remain after decoding; gsmIMEI comes from JSON, a
     * constructor, a copy or the IMEI characteristic.
     */
    private String  simICCID;
    private String  gsmIMEI;
    // -- Control characteristic
    private boolean isAlarmActive;
    private boolean isFindActive;
    private boolean isLightActive;
    private boolean isDeepSleepCheck;
    private boolean isSleepCheck;
    private boolean isLockOpen;
    private boolean ebikeMode;
    private boolean alarmSignaling;
    private boolean isAlarmTriggered;

    /**
     * motionSensivity is 100 and gpsInterval 25 until the control characteristic or JSON supplies
     * values; getMotionSensitivityId only names multiples of 20 from 0 to 100.
     */
    private int     lightOffLowEnergy;
    private int     motionSensivity = 100;
    private int     gpsInterval = 25;

    // -- status
    private int     batteryLevel;
    /**
     * Status codes start at fault or failed values, so the id methods report those states until
     * the first status value is decoded.
     */
    private int     batteryStatus = BATTERY_STATUS_FAULT;
    private int     gsmStatus = GSM_STATUS_FAILED;
    private int     gsmQuality;
    private int     gprsStatus = GPRS_STATUS_FAILED;
    private int     gpsStatus = GPS_STATUS_FAILED;

    /**
     * Detailed GPS figures decoded from bytes 6 to 17 of the status characteristic; gpsFixStatus
     * is also read when a debug position is built.
     */
    private int     gpsFixStatus;
    private int     gpsSatellitesInView;
    private int     gpsSatellitesUsed;
    private float   gpsHDOP;
    private int     gpsSnrMax;
    private float   gpsSnrAvg;

    private int     type;
    private int     updateStatus;

    /**
     * Holds a category RSSI_HIGH, RSSI_MEDIUM or RSSI_LOW set by updateWithRssi, not a dBm value;
     * connectionImageId switches on it.
     */
    private int     rssi;
    private int     state = STATE_DISCONNECTED;

    /**
     * Read as an unsigned 16-bit value from the control characteristic at INDEX_TURN_OFF.
     */
    private int     turnOffTimer;

    private int           chargeMode;
    /**
     * Energy saving level and the three intervals in minutes that go with it. The defaults match
     * level 1: getMinutesUntilGetGPS(1) is 5, and 5 times the multiplier 3 gives 15 for both
     * sending and config. Being an inner class, each instance is tied to its Device and is
     * serialized along with it.
     */
    public class EnergySaveingParameters implements Serializable {
        public int          energySaving            = 1;

        public int          es_MinutesUntilGetGps   = 5;
        public int          es_MinutesUntilSendGps  = 15;
        public int          es_MinutesUntilUpdateConfig = 15;
    }
    /**
     * Created in every constructor before use, since updateRemoteDataWithDevice and the energy
     * saving methods write straight into it.
     */
    EnergySaveingParameters energySaveingParameters;
    /**
     * Set from the pet tracker config characteristic only when its value has at least 7 bytes;
     * otherwise it keeps its previous value.
     */
    private int           powerMode;

    /**
     * Speed from the debug characteristic, an unsigned 16-bit value at offset 7, which is also
     * passed into the debug position.
     */
    private int           speed;
    /** Stop position time, read from the extended settings characteristic. */
    private int           stopPositionTime;

    /**
     * Latest position decoded from the debug characteristic; null until one arrives.
     */
    private Position      debugPosition;

    /**
     * urlId and profileUrl come from JSON or setters; profileUrl and iconURL start as empty
     * strings in the scan constructor.
     */
    private String        urlId;
    private String        profileUrl;
    private String        iconURL;

    /**
     * Digit table for bytesToHex, indexed by a nibble from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public Device(BluetoothDevice device, int type) {
        // Built from a scan result: password, urlId and gsmIMEI stay null, and every status field
        // keeps its default.
        this.address = device.getAddress();
        this.isAutoConnectActive = false;
        this.name = device.getName();
        this.type = type;
        this.iconURL = "";
        this.profileUrl = "";
        energySaveingParameters = new EnergySaveingParameters();
    }

    public Device(Device device) {
        // Copies the identity fields, but sets profileUrl to an empty string instead of the other
        // device's value; status and settings then follow through updateRemoteDataWithDevice.
        address = device.getAddress();
        isAutoConnectActive = device.isAutoConnectActive();
        name = device.getName();
        password = device.getPassword();
        urlId = device.getUrlId();
        profileUrl = "";
        iconURL = device.getIconURL();
        gsmIMEI = device.getGsmIMEI();
        type = device.type;

        // Must exist before updateRemoteDataWithDevice runs, because that method writes the four
        // energy saving values into this object.
        energySaveingParameters = new EnergySaveingParameters();
        updateRemoteDataWithDevice(device);
    }

    public Device(String name, String address, String password, String profileUrl, boolean isAutoConnectActive, int type, String iconUrl, String gsmIMEI) {
        // Status fields keep their defaults and urlId starts as an empty string.
        this.name = name;
        this.address = address;
        this.password = password;
        this.isAutoConnectActive = isAutoConnectActive;
        this.type = type;
        this.urlId = "";
        this.profileUrl = profileUrl;
        this.iconURL = iconUrl;
        this.gsmIMEI = gsmIMEI;
        energySaveingParameters = new EnergySaveingParameters();
    }

    public Device(JSONObject object) {
        // Each key is optional and read only when present. A JSONException ends parsing at that
        // key, for example a non-numeric address or motion_sensitivity: fields set before it keep
        // their values and later ones keep their defaults.
        try {

            // Defaults applied before parsing; password and auto connect are never read from the
            // object.
            password = "0000";
            isAutoConnectActive = false;
            type = TYPE_VELOCATE;
            energySaveingParameters = new EnergySaveingParameters();

            if( object.has("name")) {
                name = object.getString("name");
            }

            if(object.has("address")) {
                // The address arrives as a number and is turned into text by
                // StringManager.macToString.
                address = StringManager.macToString(object.getLong("address"));
            }

            if( object.has("url_id")) {
                urlId = object.getString("url_id");
            }
            // profileUrl is never left null here, while urlId, iconURL and gsmIMEI stay null when
            // their keys are absent.
            if( object.has("profile_url")) {
                profileUrl = object.getString("profile_url");
            }else{
                profileUrl = "";
            }

            if( object.has("alarm_on")) {
                // Booleans go through getJsonBoolean, so only the texts "1" and "true" switch a
                // flag on.
                isAlarmActive = getJsonBoolean(object,"alarm_on");
            }
            if( object.has("find_on")) {
                isFindActive = getJsonBoolean(object,"find_on");
            }
            if( object.has("light_on")) {
                isLightActive = getJsonBoolean(object, "light_on");
            }
            if( object.has("motion_sensitivity")) {
                motionSensivity = object.getInt("motion_sensitivity");
            }
            if( object.has("alarm_triggered")) {
                isAlarmTriggered = getJsonBoolean(object,"alarm_triggered");
            }
            if( object.has("battery_level")) {
                batteryLevel = object.getInt("battery_level");
            }

            if( object.has("icon_url")) {
                iconURL = object.getString("icon_url");
            }
            if( object.has("imei")) {
                gsmIMEI = object.getString("imei");
            }

            // Only the version prefix decides the type: "12.3" gives TYPE_UNIVERSAL, "13.0" gives
            // TYPE_PET_TRACKER, and any other version keeps TYPE_VELOCATE.
            if( object.has("version_current")) {
                String str = object.getString("version_current");
                if( str.startsWith("12.")) {
                    type = TYPE_UNIVERSAL;
                }else if( str.startsWith("13.")) {
                    type = TYPE_PET_TRACKER;
                }
            }

        } catch (JSONException e) {
            // The failure is only logged; the object stays usable with whatever was parsed before
            // the failing key.
            Log.e("DEVICE","JSON Exception "+ e.getMessage());
        }
    }

    /* Getter */

    public String getAddress() {
        return address;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public Position getDebugPosition() {
        return debugPosition;
    }

    public int getGprsStatus() {
        return gprsStatus;
    }

    public int getGpsInterval() {
        return gpsInterval;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public int getGsmStatus() {
        return gsmStatus;
    }

    public int getGsmQuality() {
        return gsmQuality;
    }

    public int getLightOffLowEnergy() {
        return lightOffLowEnergy;
    }

    public boolean getEbikeMode() {
        return ebikeMode;
    }
    public int getMotionSensivity() {
        return motionSensivity;
    }

    public int getType() {
        return type;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getSimICCID() {
        return simICCID;
    }

    public String getGsmIMEI() {
        return gsmIMEI;
    }

    public int getRssi() {
        return rssi;
    }

    public int getState() {
        return state;
    }

    public int getTurnOffTimer() {
        return turnOffTimer;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public int getSpeed() {return speed;}

    public int getStopPositionTime() {return  stopPositionTime;}

    public String getIconURL() {
        // Never returns null: a null icon URL reads as an empty string, and setIconURL likewise
        // stores null as an empty string.
        return iconURL != null?iconURL:"";
    }

    public void setIconURL(String iconUrl) {
        iconURL = iconUrl != null?iconUrl:"";
    }

    public boolean getAlarmSignaling () {
        return alarmSignaling;
    }

    public int getPowerMode() { return powerMode; }

    public boolean isAlarmActive() {
        return isAlarmActive;
    }

    public boolean isAlarmTriggered() {
        return isAlarmTriggered;
    }

    public boolean isAutoConnectActive() {
        return isAutoConnectActive;
    }

    public boolean isDeepSleepCheck() {
        return isDeepSleepCheck;
    }

    public boolean isFindActive() {
        return isFindActive;
    }

    public boolean isLightActive() {
        return isLightActive;
    }

    public boolean isLockOpen() {
        return isLockOpen;
    }

    public boolean isSleepCheck() {
        return isSleepCheck;
    }

    public String getUrlId() {
        return urlId;
    }

    public String getProfileUrl() { return profileUrl; }

     /* Setter */

    public void setAlarmActive(boolean isAlarmActive) { this.isAlarmActive = isAlarmActive;    }

    public void setAlarmTriggered(boolean isAlarmTriggered) {  this.isAlarmTriggered = isAlarmTriggered;  }

    public void setAutoConnectActive(boolean autoConnectActive) { isAutoConnectActive = autoConnectActive; }

    public void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel;    }

    public void setChargeMode(int chargeMode) { this.chargeMode = chargeMode;    }

    public void setDeepSleepCheck(boolean deepSleepCheck) { isDeepSleepCheck = deepSleepCheck;  }

    public void setFindActive(boolean findActive) { isFindActive = findActive; }

    public void setGpsInterval(int gpsInterval) { this.gpsInterval = gpsInterval; }

    public void setLightActive(boolean lightActive) { isLightActive = lightActive;    }

    public void setLightOffLowEnergy(int energyLevel) { lightOffLowEnergy = energyLevel;  }

    public void setStopPositionTime( int time ) {stopPositionTime = time;}

    public void setEBikeMode(boolean val){ebikeMode =val;}

    public void setAlarmSignaling(boolean val){alarmSignaling =val;}

    public void setLockOpen(boolean lockOpen) {  isLockOpen = lockOpen; }

    public void setName(String name) {  this.name = name; }

    public void setPassword(String password) {  this.password = password;   }

    public void setSleepCheck(boolean sleepCheck) {  isSleepCheck = sleepCheck;   }

    public void setState(int state) {  this.state = state;   }

    public void setTurnOffTimer(int timer) {  this.turnOffTimer = timer;    }

    public void setUpdateStatus(int updateStatus) {  this.updateStatus = updateStatus;    }

    public void setUrlId(String urlId) { this.urlId = urlId; }

    public void setGsmIMEI(String gsmIMEI) { this.gsmIMEI = gsmIMEI; }

    public void setPowerMode(int powerMode) { this.powerMode = powerMode; }

    public void setProfileUrl(String url) { profileUrl = url; }

    public void setMotionSensivity (int mSens) { motionSensivity = mSens; }

    public int getGpsSatellitesInView() {
        return gpsSatellitesInView;
    }

    public int getGpsSatellitesUsed() {
        return gpsSatellitesUsed;
    }

    public float getGpsHDOP() {
        return gpsHDOP;
    }

    public int getGpsSnrMax() {
        return gpsSnrMax;
    }

    public float getGpsSnrAvg() {
        return gpsSnrAvg;
    }


    private Boolean getJsonBoolean(JSONObject object,String name) {
        try {
            // Reads the value as text and compares it exactly, so "1" and "true" give true, while
            // "0", "TRUE", "yes" or a missing key give false; a missing key also logs the
            // exception.
            String tmp = object.getString(name);
            if(tmp.equals("1") || tmp.equals("true")) {
                return true;
            }
        } catch (JSONException e) {
            Log.e("DEVICE","JSON Exception "+ e.getMessage());
        }
        return false;
    }

    /** Changes the device data according the transmitted BL characteristic */
    public void updateWithCharacteristic(BluetoothGattCharacteristic characteristic) {

        // The characteristic's UUID picks one branch. Each branch checks the value length it needs
        // and returns early, leaving the fields untouched, when the value is null or too short;
        // characteristics with other UUIDs change nothing.
        UUID uuid = characteristic.getUuid();
        if (BtLeDefine.UUID_CHARACT_CONTROL.equals(uuid)) {

            Integer value;
            byte[] b = characteristic.getValue();
            // Fourteen bytes are needed because the GPS interval is read as an unsigned 16-bit
            // value at offset 12, covering bytes 12 and 13.
            if (b == null || b.length < 14) {
                return;
            }

            // In the first control byte, bit 0 is the alarm, bit 1 find and bit 2 light; each flag
            // is true when its bit is set.
            value = (b[BtLeDefine.INDEX_CONTROL_BYTE] & 0x01);
            isAlarmActive = (value != 0);

            value = (b[BtLeDefine.INDEX_CONTROL_BYTE] & 0x18);
            chargeMode = value >> BtLeDefine.SHIFT_CHARGE_MODE;

            value = (b[BtLeDefine.INDEX_CONTROL_BYTE] & 0x02);
            isFindActive = (value != 0);

            value = (b[BtLeDefine.INDEX_CONTROL_BYTE] & 0x04);
            isLightActive = (value != 0);

            // getIntValue reads unsigned little-endian values of the given width at each offset.
            motionSensivity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, BtLeDefine.INDEX_MOTION_SENS);
            gpsInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 12);
            lightOffLowEnergy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_LIGHT_OFF);
            turnOffTimer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, BtLeDefine.INDEX_TURN_OFF);

            // The second control byte is only present in longer values
            if (b.length >= 19) {
                // In the second control byte, bit 0 is sleep check, bit 1 deep sleep check, bit 3
                // alarm signaling and bit 5 e-bike mode; with fewer than 19 bytes these four flags
                // keep their previous values.
                value = (b[BtLeDefine.INDEX_CONTROL_BYTE2] & 0x02);
                isDeepSleepCheck = (value != 0);

                value = (b[BtLeDefine.INDEX_CONTROL_BYTE2] & 0x01);
                isSleepCheck = (value != 0);

                value = (b[BtLeDefine.INDEX_CONTROL_BYTE2] & 0x20);
                ebikeMode = (value != 0);

                value = (b[BtLeDefine.INDEX_CONTROL_BYTE2] & 0x08);
                alarmSignaling = (value != 0);
            }

        } else if (BtLeDefine.UUID_CHARACT_STATUS.equals(uuid)) {
            byte[] b = characteristic.getValue();
            // The status layout needs 18 bytes: bytes 0 to 8 are single unsigned bytes, 9 to 12
            // the HDOP float, 13 the maximum SNR and 14 to 17 the average SNR float.
            if (b == null || b.length < 18) {
                return;
            }
            batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            batteryStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            gsmStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            gsmQuality = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            gprsStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            gpsStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            gpsFixStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            gpsSatellitesInView = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            gpsSatellitesUsed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);

            // The four HDOP bytes are copied out and read as a little-endian IEEE float, so the
            // bytes 00 00 20 40 give 2.5.
            byte[] hdop = new byte[4];
            hdop[0] = b[0 + 9];
            hdop[1] = b[1 + 9];
            hdop[2] = b[2 + 9];
            hdop[3] = b[3 + 9];
            gpsHDOP = ByteBuffer.wrap(hdop).order(ByteOrder.LITTLE_ENDIAN).getFloat();

            gpsSnrMax = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
            // The average SNR float is read the same way from bytes 14 to 17.
            byte[] snr_avg = new byte[4];
            snr_avg[0] = b[0 + 14];
            snr_avg[1] = b[1 + 14];
            snr_avg[2] = b[2 + 14];
            snr_avg[3] = b[3 + 14];
            gpsSnrAvg = ByteBuffer.wrap(snr_avg).order(ByteOrder.LITTLE_ENDIAN).getFloat();

            // Bit 0 = alarm triggered
            if (b.length > 18) {
                // An optional 19th byte carries the alarm trigger in bit 0; without it,
                // isAlarmTriggered keeps its previous value.
                Integer value = b[18] & 0x01;
                isAlarmTriggered = (value != 0);
            }

        } else if (BtLeDefine.UUID_CHARACT_SIM_ICCID.equals(uuid)) {
            byte[] b = characteristic.getValue();
            // The first six bytes are skipped and the rest are hex-encoded; every F digit is then
            // removed and an empty result becomes null. For example, remaining bytes 0x89 0x4F
            // give "894F" and then "894".
            if (b == null || b.length < 6) {
                return;
            }
            byte[] res = new byte[b.length - 6];
            for (int i = 6; i < b.length; i++) {
                res[i - 6] = b[i];
            }
            this.simICCID = bytesToHex(res);
            if(this.simICCID.contains("F")) {
                this.simICCID = this.simICCID.replace("F","");
            }
            if(this.simICCID.length() == 0) {
                this.simICCID = null;
            }
        } else if (BtLeDefine.UUID_CHARACT_GET_IMEI.equals(uuid)) {
            byte[] b = characteristic.getValue();
            if (b == null) {
                return;
            }
            // Each byte becomes one char, so bytes 0x33 0x35 read back as "35"; an empty value
            // gives an empty IMEI rather than null.
            this.gsmIMEI = "";
            for (int i = 0; i < b.length; i++) {
                this.gsmIMEI += (char) b[i];
            }
        } else if (BtLeDefine.UUID_CHARACT_FIRMWARE.equals(uuid)) {
            // The whole value is read as a string starting at offset 0.
            this.firmware = characteristic.getStringValue(0);
        } else if (BtLeDefine.UUID_CHARACT_LOCK_STATUS.equals(uuid)) {
            byte[] b = characteristic.getValue();
            if (b == null || b.length < 1) {
                return;
            }
            // The lock counts as open when bit 0 of the lock status byte is clear.
            Integer value = (b[BtLeDefine.INDEX_LOCK_STATUS] & 0x01);
            isLockOpen = (value == 0);
        } else if (BtLeDefine.UUID_CHARACT_LOCK_CONTROL.equals(uuid)) {
            Integer value;
            byte[] b = characteristic.getValue();
            if (b == null || b.length < 1) {
                return;
            }
            // Only the low two bits are kept and then shifted by SHIFT_LOCK_MODE; the lock counts
            // as open only when the result is exactly 1.
            value = (b[BtLeDefine.INDEX_LOCK_CONTROL] & 0x03);
            isLockOpen = (value >> BtLeDefine.SHIFT_LOCK_MODE) == 1;
        } else if(BtLeDefine.UUID_CHARACT_DEBUG.equals(uuid)) {
            byte[] b = characteristic.getValue();
            // The debug layout needs 17 bytes: day, month, 16-bit year, hour, minute, second and
            // 16-bit speed fill bytes 0 to 8, then latitude sits at 9 to 12 and longitude at 13 to
            // 16 as little-endian floats.
            if (b == null || b.length < 17) {
                return;
            }
            int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
            // Calendar months are zero-based, so a received month of 1 becomes 0.
            int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,1)-1;
            int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,2);
            int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4);
            int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5);
            int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,6);
            speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,7);
            // Calendar.getInstance keeps the current milliseconds, which the later divide and
            // multiply by 1000 drop. The fields are set in the default time zone and that zone's
            // offset at the instant is then added. With an offset of 3600 seconds, fields reading
            // 12:00:00 end as 12:00 UTC, one hour after 12:00 local time.
            Calendar calForTime = Calendar.getInstance();
            calForTime.set(year,month,day,hour,min,sec);
            long millis = calForTime.getTimeInMillis();
            int timezone = TimeZone.getDefault().getOffset(millis)/1000;
            millis = millis/1000;
            millis = millis+timezone;
            millis = millis*1000;

            byte[] lat = new byte[4];
            lat[0] = b[0 + 9];
            lat[1] = b[1 + 9];
            lat[2] = b[2 + 9];
            lat[3] = b[3 + 9];

            float latitude = ByteBuffer.wrap(lat).order(ByteOrder.LITTLE_ENDIAN).getFloat();

            byte[] lon = new byte[4];
            lon[0] = b[0 + 13];
            lon[1] = b[1 + 13];
            lon[2] = b[2 + 13];
            lon[3] = b[3 + 13];
            float longitude = ByteBuffer.wrap(lon).order(ByteOrder.LITTLE_ENDIAN).getFloat();

            // The fix kind comes from the last decoded status value, not from this debug value, so
            // the 3D flag depends on a status read done earlier.
            int fixStatus = gpsFixStatus;

            // The receive time is passed in whole seconds, while the position time is a Date built
            // from milliseconds.
            long currentTime = System.currentTimeMillis();
            currentTime = currentTime / 1000;

            debugPosition = new Position(new Date(millis),latitude,longitude,currentTime,speed,fixStatus==GPS_FIX_3D, gpsHDOP);

            Log.d("DEBUG",debugPosition.getLatitude()+" "+debugPosition.getLongitude());

        } else if ( BtLeDefine.UUID_CHARACT_PET_TRACKER_CONFIG.equals(uuid)) {

            // getIntValue returns null when the value is too short for an offset, so a value
            // missing any of the three 16-bit minute fields changes nothing.
            Integer minUntilGetGps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,BtLeDefine.INDEX_ENERGY_SAVING_GET_GPS);
            Integer minUntilSendGps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,BtLeDefine.INDEX_ENERGY_SAVING_SEND_GPS);
            Integer minUntilUpdateConfig = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,BtLeDefine.INDEX_ENERGY_SAVING_UPDATE_CONFIG);
            if (minUntilGetGps == null || minUntilSendGps == null || minUntilUpdateConfig == null) {
                return;
            }

            byte[] raw = characteristic.getValue();
            // The power mode is read only from values of at least 7 bytes; shorter values leave
            // powerMode unchanged.
            if(raw.length >= 7) {
                Integer mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, BtLeDefine.INDEX_ENERGY_SAVING_POWER_MODE);
                if (mode != null) {
                    powerMode = mode;
                }
            }
            // The minutes are stored as received and the level is derived from them.
            setPetTrackerEnergySavingByValues(minUntilGetGps, minUntilSendGps, minUntilUpdateConfig);


            Log.i("EnergySaving", String.valueOf(minUntilGetGps)+"/"+String.valueOf(minUntilSendGps)+"/"+String.valueOf(minUntilUpdateConfig)+"/"+String.valueOf(energySaveingParameters.energySaving));
        } else if(BtLeDefine.UUID_CHARACT_EXT_SETTINGS.equals(uuid)) {
            // A null read, from a value too short for the offset, leaves stopPositionTime
            // unchanged.
            Integer tmp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,BtLeDefine.INDEX_EXT_SETTINGS_STOP_POSITION);
            if (tmp != null) {
                stopPositionTime = tmp;
            }
        }

    }

    /** Helper method to transform bytes to string*/
    private String bytesToHex(byte[] bytes) {
        // Each byte gives two digits, high nibble first. Masking with 0xFF keeps negative bytes
        // from producing negative indexes, so (byte) 0xF1 gives "F1".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void updateRemoteDataWithDevice(Device device) {
        // Copies the status codes, the alarm, find and light flags, motion sensitivity, the RSSI
        // category, state and the energy saving values from the other device. Identity fields, GPS
        // details, firmware, lock state, charge mode and GPS interval stay as they are.
        batteryLevel = device.getBatteryLevel();
        batteryStatus = device.getBatteryStatus();
        isAlarmActive = device.isAlarmActive();
        isFindActive = device.isFindActive();
        isLightActive = device.isLightActive();
        gprsStatus = device.getGprsStatus();
        gpsStatus = device.getGpsStatus();
        gsmStatus = device.getGsmStatus();
        gsmQuality = device.getGsmQuality();
        motionSensivity = device.getMotionSensivity();
        rssi = device.getRssi();
        state = device.getState();
        // The values are copied into this device's own parameters object, so later changes to
        // either device don't affect the other.
        energySaveingParameters.energySaving = device.energySaveingParameters.energySaving;

        energySaveingParameters.es_MinutesUntilGetGps = device.energySaveingParameters.es_MinutesUntilGetGps;
        energySaveingParameters.es_MinutesUntilSendGps = device.energySaveingParameters.es_MinutesUntilSendGps;
        energySaveingParameters.es_MinutesUntilUpdateConfig = device.energySaveingParameters.es_MinutesUntilUpdateConfig;
    }

    /** Transforms the rssi bluetooth received int value to known app values between 0 and 2*/
    public void updateWithRssi(int rssi) {
        // The bands follow the RSSI constants: -50 gives RSSI_HIGH, -70 gives RSSI_MEDIUM and -90
        // gives RSSI_LOW. Zero or positive readings fall to the else branch and also give
        // RSSI_LOW.
        if (rssi < 0 && rssi >= -60) {
            this.rssi = RSSI_HIGH;
        } else if (rssi < -60 && rssi >= -80) {
            this.rssi = RSSI_MEDIUM;
        } else {
            this.rssi = RSSI_LOW;
        }
    }

    /** MAC-Address*/
    public long getMacAddressLongValue() {
        // Converts the stored address text with StringManager.macToLong.
        return StringManager.macToLong(address);
    }

    public int getBatteryStatusId() {
        // Starts from the unknown id, so a code outside the listed constants still gets an id.
        int resId = R.string.device_battery_unknown;
        switch (batteryStatus) {
            case BATTERY_STATUS_DISABLED_OR_LOW:
                resId = R.string.device_battery_low;
                break;
            case BATTERY_STATUS_CHARGE_ENABLED_WITHOUT_BATTERY:
                resId = R.string.device_battery_without_battery;
                break;
            case BATTERY_STATUS_CHARGING:
                resId = R.string.device_battery_charging;
                break;
            case BATTERY_STATUS_CHARGE_COMPLETED:
                resId = R.string.device_battery_charge_complete;
                break;
            case BATTERY_STATUS_FAULT:
                resId = R.string.device_battery_fault;
                break;
            default:
                break;
        }
        return resId;
    }

    public int getGsmStatusId() {
        // Same pattern for the GSM code from status byte 2; other codes keep the unknown id.
        int resId = R.string.device_gsm_unknown;
        switch (gsmStatus) {
            case GSM_STATUS_OFF:
                resId = R.string.device_gsm_off;
                break;
            case GSM_STATUS_WAIT_PIN:
                resId = R.string.device_gsm_wait_pin;
                break;
            case GSM_STATUS_SEARCH:
                resId = R.string.device_gsm_search;
                break;
            case GSM_STATUS_OK:
                resId = R.string.device_gsm_ok;
                break;
            case GSM_STATUS_FAILED:
                resId = R.string.device_gsm_failed;
                break;
            default:
                break;
        }
        return resId;
    }

    public int getGprsStatusId() {
        // Same pattern for the GPRS code from status byte 4; other codes keep the unknown id.
        int resId = R.string.device_gprs_unknown;
        switch (gprsStatus) {
            case GPRS_STATUS_OFF:
                resId = R.string.device_gprs_off;
                break;
            case GPRS_STATUS_FAILED:
                resId = R.string.device_gprs_failed;
                break;
            case GPRS_STATUS_ON:
                resId = R.string.device_gprs_on;
                break;
            case GPRS_STATUS_HTTP_OK:
                resId = R.string.device_gprs_http_ok;
                break;
            case GPRS_STATUS_HTTP_ERROR:
                resId = R.string.device_gprs_http_error;
                break;
            default:
                break;
        }
        return resId;
    }

    public int getGpsStatusId() {
        // Same pattern for the GPS code from status byte 5; other codes keep the unknown id.
        int resId = R.string.device_gps_unknown;
        switch (gpsStatus) {
            case GPS_STATUS_OFF:
                resId = R.string.device_gps_off;
                break;
            case GPS_STATUS_FAILED:
                resId = R.string.device_gps_failed;
                break;
            case GPS_STATUS_SEARCH:
                resId = R.string.device_gps_search;
                break;
            case GPS_STATUS_FIX:
                resId = R.string.device_gps_fix;
                break;
            default:
                break;
        }
        return resId;
    }

    public int getGpsFixStatusId() {
        // Uses the private fix constants for the value from status byte 6; other values keep the
        // unknown id.
        int resId = R.string.device_gps_fix_unknown;
        switch (gpsFixStatus) {
            case GPS_FIX_NO:
                resId = R.string.device_gps_fix_no;
                break;
            case GPS_FIX_ESTIMATED:
                resId = R.string.device_gps_fix_estimated;
                break;
            case GPS_FIX_2D:
                resId = R.string.device_gps_fix_2d;
                break;
            case GPS_FIX_3D:
                resId = R.string.device_gps_fix_3d;
                break;
            default:
                break;
        }
        return resId;
    }

    public int getMotionSensitivityId() {
        int resId = R.string.device_motion_sens_unknown;
        // Only the exact values 0, 20, 40, 60, 80 and 100 have their own id, so a device value of
        // 50 gives the unknown id.
        switch (motionSensivity) {
            case 0:   resId = R.string.device_motion_sens_0;   break;
            case 20:  resId = R.string.device_motion_sens_20;  break;
            case 40:  resId = R.string.device_motion_sens_40;  break;
            case 60:  resId = R.string.device_motion_sens_60;  break;
            case 80:  resId = R.string.device_motion_sens_80;  break;
            case 100: resId = R.string.device_motion_sens_100; break;
            default: break;
        }
        return resId;
    }

    /** State to text*/
    public String getStateText() {
        // Returns fixed texts instead of ids, unlike stateId, which maps the same states; an
        // unlisted state returns a message naming this method.
        String stateStr = "";
        switch (state) {
            case Device.STATE_DISCONNECTING:
                stateStr = "Trenne Verbindung";
                break;
            case Device.STATE_DISCONNECTED:
                 stateStr = "Nicht verbunden";
                break;
            case Device.STATE_SCANNING:
                stateStr = "Suche Velocate";
                break;
            case Device.STATE_CONNECTING:
                stateStr = "Verbinde";
                break;
            case Device.STATE_CONNECTED:
                stateStr = "Lade Daten";
                break;
            case Device.STATE_READY:
                stateStr = "Verbindung hergestellt";
                break;
            default:
                stateStr = "Unhandled state in Device.getStateText()";
                break;
        }
        return stateStr;
    }

    /** Battery image id */
    public int batteryImageId() {
        // Charging takes precedence over the level. Otherwise the level picks a quarter: 10 gives
        // the 25 icon, 60 the 75 icon and 80 the 100 icon, and negative levels also use the 25
        // icon.
        int imageId = R.drawable.ic_battery_25; //default 25%
        if (batteryStatus == BATTERY_STATUS_CHARGING) {
            imageId = R.drawable.ic_battery_charging;
        } else if(batteryLevel < 25) {
            imageId = R.drawable.ic_battery_25;
        } else if( batteryLevel >= 25 && batteryLevel < 50) {
            imageId = R.drawable.ic_battery_50;
        } else if (batteryLevel >= 50 && batteryLevel < 75) {
            imageId = R.drawable.ic_battery_75;
        } else if (batteryLevel >= 75) {
            imageId = R.drawable.ic_battery_100;
        }
        return imageId;
    }

    /** Device state to string resource id*/
    public int stateId() {
        // Same state mapping as getStateText, but as ids; unlisted states keep the unknown-state
        // id.
        int stateId = R.string.device_list_unknown_state;
        switch (state) {
            case Device.STATE_DISCONNECTING:
                stateId = R.string.device_list_disconnecting;
                break;
            case Device.STATE_DISCONNECTED:
                stateId = R.string.device_list_disconnected;
                break;
            case Device.STATE_SCANNING:
                stateId = R.string.device_list_searching;
                break;
            case Device.STATE_CONNECTING:
                stateId = R.string.device_list_connecting;
                break;
            case Device.STATE_CONNECTED:
                stateId = R.string.device_list_connected;
                break;
            case Device.STATE_READY:
                stateId = R.string.device_list_ready;
                break;
            default:
                break;
        }
        return stateId;
    }

    /** Connection image*/
    public int connectionImageId() {
        // Switches on the RSSI category rather than on dBm; RSSI_LOW and any other value keep the
        // low image.
        int id = R.drawable.ic_connection_low;
        switch (rssi) {
            case Device.RSSI_HIGH:
                id = R.drawable.ic_connection_high;
                break;
            case Device.RSSI_MEDIUM:
                id = R.drawable.ic_connection_medium;
                break;
            default:
                break;
        }
        return id;
    }

    /** Used to check if a device is already in the device array*/
    @Override
    public boolean equals(Object object) {
        // Only the address decides equality; name, state and settings are ignored.
        boolean sameAddress = false;

        if (object instanceof Device) {
            Device device = (Device) object;
            if(address.equals(device.getAddress())) {
                sameAddress = true;
            }
        }
        return sameAddress;
    }


    /** Just for testing to replicate GPS ans update status */
    public void setDummyData() {
        // Overwrites the status and GPS figures with fixed sample values; connection state,
        // settings and identity are left untouched.
        this.batteryLevel = 71;
        this.batteryStatus = BATTERY_STATUS_CHARGING;
        this.gprsStatus = GPRS_STATUS_ON;
        this.gpsStatus = GPS_STATUS_FIX;
        this.gsmStatus = GSM_STATUS_OK;
        this.gsmQuality = 89;

        this.gpsFixStatus = GPS_FIX_3D;
        this.gpsSatellitesInView = 17;
        this.gpsSatellitesUsed = 14;
        this.gpsHDOP = 2.5f;
        this.gpsSnrMax = 32;
        this.gpsSnrAvg = 26.7f;
    }

    public void setPetTrackerEnergySaving(int writeEnergySaving) {
        // The level is clamped to 0..7 before the minutes are derived, so 9 acts as 7 and gives
        // 60, 300 and 300 minutes, while level 3 gives 15, 60 and 60.
        if(writeEnergySaving < 0) {
            writeEnergySaving = 0;
        } else if(writeEnergySaving > 7) {
            writeEnergySaving = 7;
        }

        energySaveingParameters.energySaving = writeEnergySaving;

        energySaveingParameters.es_MinutesUntilGetGps       = getMinutesUntilGetGPS(writeEnergySaving);
        energySaveingParameters.es_MinutesUntilSendGps      = getMinutesUntilSendGPS(writeEnergySaving);
        energySaveingParameters.es_MinutesUntilUpdateConfig = getMinutesUntilUpdateConfig(writeEnergySaving);
    }

    /**
     * Returns the live parameters object, so changes made through it change this device.
     */
    public EnergySaveingParameters getEnergySavingParameters() {
        return energySaveingParameters;
    }
    public int getPetTrackerEnergySaving() {
        return energySaveingParameters.energySaving;
    }

     /**
      * Derives the level 0..7 back from the minutes the device reports and stores the given
      * minutes unchanged. Only the GPS minutes pick the level, except at 60 or more, where the
      * send minutes choose between 6 and 7. For example, get 60 and send 300 give 7 (300 >= 60*5),
      * get 60 and send 240 give 6, get 20 gives 3, and get 4 gives 0.
      */
     public void setPetTrackerEnergySavingByValues(int minUntilGetGps, int minUntilSendGps, int minUntilUpdateconfig ) {
        energySaveingParameters.energySaving = 0;

        // The minutes are kept as given, even when they differ from the minutes the derived level
        // would produce.
        energySaveingParameters.es_MinutesUntilGetGps       = minUntilGetGps;
        energySaveingParameters.es_MinutesUntilSendGps      = minUntilSendGps;
        energySaveingParameters.es_MinutesUntilUpdateConfig = minUntilUpdateconfig;

        // Levels written by setPetTrackerEnergySaving map back to the same level here: level 6
        // gives 60 and 240 minutes, which reads back as 6, and level 1 gives 5, which reads back
        // as 1.
        if( minUntilGetGps >= 60 ) {
            if( minUntilSendGps >= (minUntilGetGps*5) ) {
                energySaveingParameters.energySaving = 7;
            }else{
                energySaveingParameters.energySaving = 6;
            }
        } else
        if (minUntilGetGps >= 45 ) {
            energySaveingParameters.energySaving = 5;
        } else
        if (minUntilGetGps >= 30 ) {
            energySaveingParameters.energySaving = 4;
        } else
        if (minUntilGetGps >= 15 ) {
            energySaveingParameters.energySaving = 3;
        } else
        if (minUntilGetGps >= 10 ) {
            energySaveingParameters.energySaving = 2;
        } else
        if (minUntilGetGps >= 5 ) {
            energySaveingParameters.energySaving = 1;
        } else
        {
            energySaveingParameters.energySaving = 0;
        }
    }

    /** Minutes until a GPS position is taken for the given energy saving level */
    public int getMinutesUntilGetGPS(int val) {
        // Level 0 maps to 2 minutes and levels 2..7 have fixed values. Every other value up to 8
        // falls to 5 minutes, including 1, 8 and negatives. Only values above 8 keep 60. For
        // example, 1 gives 5, 9 gives 60 and -3 gives 5.
        int result = 60;

        switch (val) {
            case 0:
                result = 2;
                break;
            case 7:
            case 6:
                result = 60;
                break;
            case 5:
                result = 45;
                break;
            case 4:
                result = 30;
                break;
            case 3:
                result = 15;
                break;
            case 2:
                result = 10;
                break;
            default:
                // Reached for 1, 8 and any negative level.
                if( val <= 8 ) {
                    result = 5;
                }
        }
        return result;
    }

    /** Minutes until the GPS position is sent for the given energy saving level */
    public int getMinutesUntilSendGPS(int val) {
        // The multiplier is 3 for levels below 3, 4 for levels 3 to 6 and 5 from 7 up: level 0
        // gives 2*3=6, level 2 gives 10*3=30, level 5 gives 45*4=180 and level 7 gives 60*5=300.
        int multi = ( val >= 3 ) ? 4 : 3;
        multi     = ( val >= 7 ) ? 5 : multi;
        return getMinutesUntilGetGPS(val) * multi;
    }

    public int getMinutesUntilUpdateConfig(int val) {
        // The config interval always equals the send interval for the same level.
        return getMinutesUntilSendGPS(val);
    }


    public int getEnergySavingId() {
        // Levels come in pairs that share one id: 0-1, 2-3, 4-5 and 6-7; any other level gives the
        // unknown id.
        int resId = R.string.device_energy_saving_low;
        switch (getPetTrackerEnergySaving()) {
            case 0:
            case 1:
                resId = R.string.device_energy_saving_low;
                break;
            case 2:
            case 3:
                resId = R.string.device_energy_saving_medium1;
                break;
            case 4:
            case 5:
                resId = R.string.device_energy_saving_medium2;
                break;
            case 6:
            case 7:
                resId = R.string.device_energy_saving_high;
                break;
            default:
                resId = R.string.device_energy_saving_unknown;
            }
            return resId;
    }

    public Device findBtAddressInArray( ArrayList<Device> deviceList ) {
        // Returns the first list entry whose address text matches exactly, case included, or null
        // for a null or empty list or when nothing matches.
        if( deviceList == null || deviceList.size() == 0 )
        {
            return null;
        }
        Device fullInfoDevice = null;
        for (Device device: deviceList) {
            if( address.compareTo(device.address) == 0) {
                fullInfoDevice = device;
                break;
            }
        }
        return fullInfoDevice;
    }

}
