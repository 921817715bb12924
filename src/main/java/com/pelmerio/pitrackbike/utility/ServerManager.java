/*
 * Each public request method names a path, builds its name/value array and passes an Answer to
 * post, which sends the request off the calling thread. The Answer turns the parsed JSON and error
 * id into calls on the one listener of that request kind. Listeners are fields set by a
 * constructor or a setter, so one instance can serve several kinds, and each is read only when its
 * answer arrives. A request whose listener is null, or that passes no Answer, reports nothing
 * back.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Talks to the backend at Config.getBackendBaseUrl(). Each request is a form-encoded POST to
 * base URL + path, sent on its own thread; each answer is a JSON object, status 200 on success,
 * else {"error": code}. Requests of a logged-in account carry account_id and the header
 * X-Signature, the hmac_sha256 of the body with the account key. Callbacks run on the main thread;
 * a failure reaches the listener as a string resource id.
 */
public class ServerManager {

    private static final String TAG = ServerManager.class.getSimpleName();

    /**
     * In each listener, messageId is a string resource: one mapped by errorId, the connection
     * error, or the general server error.
     */
    public interface LoginListener {
        void onLoginSuccess(int id, String key, String profileUrl);
        void onLoginFailed(int messageId);
    }

    public interface RegistrationListener {
        void onRegistrationSuccess();
        void onRegistrationFailed(int messageId);
    }

    public interface AddDeviceListener {
        void onAddDeviceSuccess(String name);
        void onAddDeviceFailed(int messageId);
    }

    public interface GetPositionsListener {
        void onGetPositionsSuccess(ArrayList<Position> positions, long timestamp, boolean isAlarmTriggered);
        void onGetPositionsFailed(int messageId);
    }

    /**
     * One listener serves both the get and the set request, told apart by the method called.
     */
    public interface PushSoundListener {
        void onGetPushSound(boolean success, int messageId, int pushSound);
        void onSetPushSound(boolean success, int messageId);
    }

    public interface ActivateSimListener {
        void onActivateSim(boolean success, int messageId);
    }

    public interface RemoveDeviceListener {
        void onRemoveDeviceSuccess();
        void onRemoveDeviceFailed(int messageId);
    }

    public interface SendDiagnoseListener {
        void onSendDiagnose(boolean success, int messageId);
    }

    public interface UpdateDeviceListener {
        void onUpdateDeviceSuccess();
        void onUpdateDeviceFailed(int messageId);
    }

    public interface GetRemoteListener {
        void onGetRemoteSuccess(Device device);
        void onGetRemoteFailed(int messageId);
    }

    public interface SetRemoteListener {
        void onSetRemoteSuccess();
        void onSetRemoteFailed(int messageId);
    }

    public interface DeleteAccountListener {
        void onDeleteAccountSuccess();
        void onDeleteAccountFailed(int messageId);
    }

    public interface SignOutAccountListener {
        void onSignOutSuccess();
        void onSignOutAccountFailed(int messageId);
    }

    public interface UpdateAccountListener {
        void onUpdateAccountSuccess();
        void onUpdateAccountFailed(int messageId);
    }

    /** Runs on the main thread with the answer; errorId is 0 on success. */
    private interface Answer {
        /**
         * json can be null when errorId is not 0, because the request may fail before any answer
         * is parsed.
         */
        void onAnswer(JSONObject json, int errorId);
    }

    /**
     * Bound to the main looper, so answers reach listeners on the UI thread whatever thread made
     * the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * Each listener stays null until its constructor or setter sets it. A null listener makes the
     * matching answer do nothing.
     */
    private LoginListener loginListener;
    private RegistrationListener registrationListener;
    private AddDeviceListener addDeviceListener;
    private GetPositionsListener getPositionsListener;
    private PushSoundListener pushSoundListener;
    private ActivateSimListener activateSimListener;
    private RemoveDeviceListener removeDeviceListener;
    private SendDiagnoseListener sendDiagnoseListener;
    private UpdateDeviceListener updateDeviceListener;
    private GetRemoteListener getRemoteListener;
    private SetRemoteListener setRemoteListener;
    private DeleteAccountListener deleteAccountListener;
    private SignOutAccountListener signOutAccountListener;
    private UpdateAccountListener updateAccountListener;

    /**
     * Used with the setters when no constructor takes the needed listener.
     */
    public ServerManager() {
    }

    public ServerManager(LoginListener listener) {
        loginListener = listener;
    }

    public ServerManager(RegistrationListener listener) {
        registrationListener = listener;
    }

    public ServerManager(AddDeviceListener listener) {
        addDeviceListener = listener;
    }

    public ServerManager(GetPositionsListener listener) {
        getPositionsListener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivateSimListener(ActivateSimListener listener) {
        activateSimListener = listener;
    }

    public void setRemoveDeviceListener(RemoveDeviceListener listener) {
        removeDeviceListener = listener;
    }

    public void setListenerSendDiagnose(SendDiagnoseListener listener) {
        sendDiagnoseListener = listener;
    }

    public void setUpdateDeviceListener(UpdateDeviceListener listener) {
        updateDeviceListener = listener;
    }

    public void setGetRemoteListener(GetRemoteListener listener) {
        getRemoteListener = listener;
    }

    public void setSetRemoteListener(SetRemoteListener listener) {
        setRemoteListener = listener;
    }

    public void setDeleteAccountListener(DeleteAccountListener listener) {
        deleteAccountListener = listener;
    }

    public void setPushSoundListener(PushSoundListener listener) {
        pushSoundListener = listener;
    }

    public void setSignOutAccountListener(SignOutAccountListener listener) {
        signOutAccountListener = listener;
    }

    public void setUpdateAccountListener(UpdateAccountListener listener) {
        updateAccountListener = listener;
    }

    //******************************************************************************
    // Account
    //******************************************************************************

    /** password is the sha1 form (CryptoManager.sha1). */
    public void loginAccount(String email, String password, String registrationId, int appVersion) {
        // With no account there is no account_id and no signature. A null registrationId is left
        // out of the body.
        post("account/login", null, new String[] {"email", email, "password", password,
                "registration_id", registrationId, "app_version", String.valueOf(appVersion)}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (loginListener == null) return;
                // optInt and optString give 0 and an empty string for fields missing from a
                // success answer.
                if (errorId != 0) loginListener.onLoginFailed(errorId);
                else loginListener.onLoginSuccess(json.optInt("id"), json.optString("key"), json.optString("profile_url"));
            }
        });
    }

    /** password is the sha1 form (CryptoManager.sha1). */
    public void registerAccount(String email, String password, String language) {
        post("account/register", null, new String[] {"email", email, "password", password, "language", language}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (registrationListener == null) return;
                if (errorId != 0) registrationListener.onRegistrationFailed(errorId);
                else registrationListener.onRegistrationSuccess();
            }
        });
    }

    public void updateAccount(Account account) {
        // The account is both the signer and the source of the new email and password.
        post("account/update", account, new String[] {"email", account.getEmail(), "password", account.getPassword()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (updateAccountListener == null) return;
                if (errorId != 0) updateAccountListener.onUpdateAccountFailed(errorId);
                else updateAccountListener.onUpdateAccountSuccess();
            }
        });
    }

    public void deleteAccount(Account account) {
        // With no parameters the body is only account_id, which the signature still covers.
        post("account/delete", account, new String[0], new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (deleteAccountListener == null) return;
                if (errorId != 0) deleteAccountListener.onDeleteAccountFailed(errorId);
                else deleteAccountListener.onDeleteAccountSuccess();
            }
        });
    }

    public void signOutAccount(Account account, String pushToken) {
        post("account/sign_out", account, new String[] {"push_token", pushToken}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (signOutAccountListener == null) return;
                if (errorId != 0) signOutAccountListener.onSignOutAccountFailed(errorId);
                else signOutAccountListener.onSignOutSuccess();
            }
        });
    }

    public void setAppLanguage(Account account, String language) {
        // With no Answer, the outcome is only logged on failure.
        post("account/language", account, new String[] {"language", language}, null);
    }

    public void getPushSound(Account account) {
        post("account/push_sound/get", account, new String[0], new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (pushSoundListener != null) {
                    // pushSound is -1 whenever the request failed, and the answer's push_sound
                    // otherwise.
                    pushSoundListener.onGetPushSound(errorId == 0, errorId, errorId == 0 ? json.optInt("push_sound") : -1);
                }
            }
        });
    }

    public void setPushSound(Account account, int pushSound) {
        post("account/push_sound/set", account, new String[] {"push_sound", String.valueOf(pushSound)}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (pushSoundListener != null) pushSoundListener.onSetPushSound(errorId == 0, errorId);
            }
        });
    }

    //******************************************************************************
    // Device
    //******************************************************************************

    public void addDevice(Account account, Device device) {
        post("device/add", account, new String[] {"address", device.getAddress(), "name", device.getName(),
                "type", String.valueOf(device.getType()), "pin", device.getPassword(), "imei", device.getGsmIMEI()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (addDeviceListener == null) return;
                // The success name comes from the server's answer, which may differ from the name
                // sent.
                if (errorId != 0) addDeviceListener.onAddDeviceFailed(errorId);
                else addDeviceListener.onAddDeviceSuccess(json.optString("name"));
            }
        });
    }

    public void removeDevice(Account account, Device device) {
        post("device/remove", account, new String[] {"address", device.getAddress()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (removeDeviceListener == null) return;
                if (errorId != 0) removeDeviceListener.onRemoveDeviceFailed(errorId);
                else removeDeviceListener.onRemoveDeviceSuccess();
            }
        });
    }

    public void updateDevice(Account account, Device device) {
        post("device/update", account, new String[] {"address", device.getAddress(), "name", device.getName()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (updateDeviceListener == null) return;
                if (errorId != 0) updateDeviceListener.onUpdateDeviceFailed(errorId);
                else updateDeviceListener.onUpdateDeviceSuccess();
            }
        });
    }

    public void setBtPin(Account account, Device device) {
        // No Answer is passed, so the caller learns nothing of the outcome.
        post("device/bt_pin", account, new String[] {"address", device.getAddress(), "pin", device.getPassword()}, null);
    }

    public void activateSim(Account account, Device device) {
        post("device/activate_sim", account, new String[] {"address", device.getAddress()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                // This reports success as a boolean together with the error id, which is 0 on
                // success.
                if (activateSimListener != null) activateSimListener.onActivateSim(errorId == 0, errorId);
            }
        });
    }

    public void sendDiagnose(Account account, Device device) {
        post("device/diagnose", account, new String[] {"address", device.getAddress()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (sendDiagnoseListener != null) sendDiagnoseListener.onSendDiagnose(errorId == 0, errorId);
            }
        });
    }

    /** The tracker's state as read over Bluetooth, sent when it disconnects. */
    public void updateDeviceConfiguration(Account account, Device device) {
        // Booleans and numbers are sent as their Java string forms, for example "true" and "3";
        // null text fields are left out.
        post("device/configuration", account, new String[] {"address", device.getAddress(),
                "firmware", device.getFirmware(), "sim_iccid", device.getSimICCID(), "imei", device.getGsmIMEI(),
                "battery_level", String.valueOf(device.getBatteryLevel()),
                "alarm_on", String.valueOf(device.isAlarmActive()), "find_on", String.valueOf(device.isFindActive()),
                "light_on", String.valueOf(device.isLightActive()), "alarm_triggered", String.valueOf(device.isAlarmTriggered()),
                "motion_sensitivity", String.valueOf(device.getMotionSensivity()),
                "gps_interval", String.valueOf(device.getGpsInterval()), "power_mode", String.valueOf(device.getPowerMode())}, null);
    }

    public void getRemote(Account account, Device device) {
        post("device/remote/get", account, new String[] {"address", device.getAddress()}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (getRemoteListener == null) return;
                if (errorId != 0) getRemoteListener.onGetRemoteFailed(errorId);
                else getRemoteListener.onGetRemoteSuccess(new Device(json));
            }
        });
    }

    public void setRemote(Account account, Device device) {
        post("device/remote/set", account, new String[] {"address", device.getAddress(),
                "alarm_on", String.valueOf(device.isAlarmActive()), "find_on", String.valueOf(device.isFindActive()),
                "light_on", String.valueOf(device.isLightActive()),
                "motion_sensitivity", String.valueOf(device.getMotionSensivity())}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (setRemoteListener == null) return;
                if (errorId != 0) setRemoteListener.onSetRemoteFailed(errorId);
                else setRemoteListener.onSetRemoteSuccess();
            }
        });
    }

    /** Asks the server to request the tracker's position by SMS. */
    public void sendSMS(Account account, Device device) {
        // Sent without an Answer, so neither success nor failure reaches the caller.
        post("device/sms", account, new String[] {"address", device.getAddress()}, null);
    }

    /** Positions with an id above latestId, plus the alarm state and alarm time of the device. */
    public void getPositions(Account account, Device device, long latestId) {
        // latestId 0 asks for every position above id 0. Later calls can pass the highest id
        // already held to get only newer ones.
        post("device/positions", account, new String[] {"address", device.getAddress(), "latest_id", String.valueOf(latestId)}, new Answer() {
            public void onAnswer(JSONObject json, int errorId) {
                if (getPositionsListener == null) return;
                if (errorId != 0) {
                    getPositionsListener.onGetPositionsFailed(errorId);
                    return;
                }
                ArrayList<Position> positions = new ArrayList<Position>();
                // A missing positions array gives an empty list, not a failure.
                JSONArray array = json.optJSONArray("positions");
                for (int i = 0; array != null && i < array.length(); i++) {
                    positions.add(new Position(array.optJSONObject(i)));
                }
                // UTC seconds, shifted to local time as Position shifts its timestamps
                long alarmTime = json.optLong("alarm_timestamp");
                // getOffset takes milliseconds and returns milliseconds, hence the two
                // conversions. For example, a zone at UTC+2 adds 7200000 / 1000 = 7200 seconds. A
                // value of 0, meaning no alarm time, stays 0.
                if (alarmTime > 0) alarmTime += TimeZone.getDefault().getOffset(alarmTime * 1000) / 1000;
                getPositionsListener.onGetPositionsSuccess(positions, alarmTime, json.optBoolean("alarm_triggered"));
            }
        });
    }

    //******************************************************************************
    // HTTP
    //******************************************************************************

    private static int errorId(String code) {
        // Unknown codes, and the empty string that optString gives when error is missing, map to
        // the general server error.
        switch (code) {
            case "login": return R.string.server_error_login;
            case "email_taken": return R.string.server_error_email_taken;
            case "device_taken": return R.string.server_error_device_taken;
            case "unknown_device": return R.string.server_error_unknown_device;
            default: return R.string.server_error;
        }
    }

    /** params: name, value, name, value ...; null values are left out. answer may be null. */
    private void post(final String path, final Account account, final String[] params, final Answer answer) {
        // Each request gets its own thread, so answers can arrive in any order relative to other
        // requests.
        new Thread(new Runnable() {
            public void run() {
                JSONObject json = null;
                // This stays the connection error if anything fails before a response status is
                // read.
                int errorId = R.string.server_error_connection;
                try {
                    StringBuilder body = new StringBuilder();
                    // account_id comes first, and every later pair is preceded by &. For example,
                    // account 7 with address "A B" gives account_id=7&address=A+B, since values
                    // are URL-encoded and names are not.
                    if (account != null) body.append("account_id=").append(account.getId());
                    for (int i = 0; i < params.length; i += 2) {
                        if (params[i + 1] == null) continue;
                        // Without an account, the first pair gets no leading &.
                        if (body.length() > 0) body.append('&');
                        body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(Config.getBackendBaseUrl() + path).openConnection();
                    // 15 s to connect and 30 s to read. A timeout throws and ends in the catch
                    // below.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Enabling output makes HttpURLConnection send a POST with the body written
                    // below.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if (account != null) {
                        // The signature covers exactly the text that is written next, so the body
                        // must not change between the two steps.
                        connection.setRequestProperty("X-Signature",
                                String.valueOf(CryptoManager.hmac_sha256(body.toString(), String.valueOf(account.getKey()))));
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    // Once a status has arrived, later read or parse failures report the general
                    // server error instead of the connection error.
                    errorId = R.string.server_error;
                    // Status 400 and above come through the error stream, since getInputStream
                    // throws for those.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // The \A delimiter makes the whole stream a single token, and an empty body is
                    // parsed as an empty object.
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                    in.close();
                    // Only 200 counts as success. Any other status, for example 201 with no error
                    // field, maps through errorId to the general server error.
                    errorId = status == HttpURLConnection.HTTP_OK ? 0 : errorId(json.optString("error"));
                } catch (Exception e) {
                    // The exception ends here, and the Answer below still runs with the error id
                    // reached so far.
                    Log.e(TAG, path + ": " + e);
                }
                if (answer != null) {
                    // Final copies let the runnable posted to the main thread read the outcome.
                    final JSONObject result = json;
                    final int error = errorId;
                    handler.post(new Runnable() {
                        public void run() {
                            answer.onAnswer(result, error);
                        }
                    });
                }
            }
        }).start();
    }
}
