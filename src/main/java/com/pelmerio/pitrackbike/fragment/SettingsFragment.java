/*
 * Builds the settings screen from the preferences_main XML and keeps each preference in step with
 * the stored account and the server. onCreate loads the account, makes this fragment the listener
 * for four kinds of server reply and asks for the push sound. It then calls updateView, which
 * binds values and change listeners to the preferences. Account edits, whether email or password,
 * are built in newAccount and replace account only when onUpdateAccountSuccess arrives. Push sound
 * follows the same pattern with newPushSoundIndex and pushSoundIndex. updateView runs again after
 * each reply, so it rebuilds every binding from these fields. Sign-out and deletion clear stored
 * data and then open the login activity. The hosting activity must implement FragmentListener.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.activity.WebActivity;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.LocaleHelper;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment implements ServerManager.DeleteAccountListener, ServerManager.PushSoundListener, ServerManager.SignOutAccountListener, ServerManager.UpdateAccountListener {

    //******************************************************************************
    // Constants
    //******************************************************************************

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * These keys must equal the preference keys in preferences_main. findPreference and the switch
     * in onPreferenceTreeClick find preferences only by them.
     */
    private static final String PREF_EMAIL = "pref_main_email";
    private static final String PREF_PASSWORD = "pref_main_password";
    private static final String PREF_PUSH_SOUND = "pref_main_push_sound";
    private static final String PREF_TUTORIAL = "pref_main_tutorial";
    private static final String PREF_SIGN_OUT = "pref_main_sign_out";
    private static final String PREF_DELETE_ACCOUNT = "pref_main_delete_account";
    private static final String PREF_APP_LANGUAGE = "pref_main_app_language";
    private static final String PREF_APP_VERSION = "pref_main_app_version";
    private static final String PREF_BACKGROUND_SCAN = "pref_main_background_scan";
    private static final String PREF_BACKGROUND_SCAN_DEVICE = "pref_main_background_scan_device";
    private static final String PREF_EXPERT_MODE = "pref_main_expert_mode";

    //******************************************************************************
    // Variables
    //******************************************************************************

    private FragmentListener fragmentListener;
    /** The application's context, for the data a late server reply deletes. */
    private Context context;
    private AccountManager accountManager;
    private Account account;
    /**
     * Pending copy of account holding the email or password sent to the server. It becomes account
     * only after the server confirms the update.
     */
    private Account newAccount;
    private ServerManager serverManager;

    /**
     * Push sound sent in the last request, moved into pushSoundIndex only when onSetPushSound
     * succeeds.
     */
    private int newPushSoundIndex = -1;
    /**
     * Push sound index reported by the server. -1 means not known yet, which keeps the push sound
     * preference disabled.
     */
    private int pushSoundIndex = -1;
    /**
     * String id shown as the push sound summary while the index is unknown. It starts as the
     * loading text and becomes the server's error message if the request fails.
     */
    private int pushSoundSummary = R.string.server_loading;

    //******************************************************************************
    // Exposed Methods
    //******************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountManager = new AccountManager(getActivity());
        account = accountManager.getAccount();

        // Get server manager
        serverManager = new ServerManager();
        // One ServerManager carries all four reply kinds, and each reply calls back into the
        // matching method of this fragment.
        serverManager.setDeleteAccountListener(this);
        serverManager.setPushSoundListener(this);
        serverManager.setSignOutAccountListener(this);
        serverManager.setUpdateAccountListener(this);

        // Request push sound from server
        serverManager.getPushSound(accountManager.getAccount());

        // The preferences must be in place before updateView, because updateView skips any
        // preference findPreference cannot find.
        addPreferencesFromResource(R.xml.preferences_main);

        updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        fragmentListener = (FragmentListener) activity;
        context = activity.getApplicationContext();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Sign-out, deletion, password and tutorial are handled here. Every other key, including
        // those with change listeners, falls through to the superclass.
        switch (preference.getKey()) {
            case PREF_SIGN_OUT:
                showSignOutDialog();
                break;

            case PREF_DELETE_ACCOUNT:
                showDeleteAccountDialog();
                break;

            case PREF_PASSWORD:
                showChangePasswordDialog();
                break;

            case PREF_TUTORIAL:
                showTutorial();
                break;
        }
        // The superclass result is returned even for the four keys handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    //******************************************************************************
    // Utility Methods
    //******************************************************************************

    private void showChangePasswordDialog() {
        // The dialog's own fields are read only when OK is pressed. A wrong old password or
        // unmatched new passwords each show an alert and send nothing.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_dialog_change_pw, null);
        final EditText etOldPw = (EditText) dialogView.findViewById(R.id.et_settings_old_pw);
        final EditText etNewPw1 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw1);
        final EditText etNewPw2 = (EditText) dialogView.findViewById(R.id.et_settings_new_pw2);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.settings_change_password))
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String oldPw = etOldPw.getText().toString();
                        oldPw = CryptoManager.sha1(oldPw);
                        String newPw1 = etNewPw1.getText().toString();
                        String newPw2 = etNewPw2.getText().toString();

                        // account holds the password only after CryptoManager.sha1, so the typed
                        // old password goes through the same call before the two are compared.
                        if (account.getPassword().equals(oldPw)) {
                            if (StringManager.arePasswordsValid(newPw1, newPw2)) {
                                newPw1 = CryptoManager.sha1(newPw1);

                                // The update works on a copy, so account keeps the old password
                                // until onUpdateAccountSuccess replaces it.
                                newAccount = new Account(account);
                                newAccount.setPassword(newPw1);

                                fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
                                serverManager.updateAccount(newAccount);
                            } else {
                                // Passwords don't match
                                fragmentListener.showAlert(
                                        R.string.dialog_t_attention,
                                        R.string.settings_pws_not_match
                                );
                            }
                        } else {
                            // Old password is not correct
                            fragmentListener.showAlert(
                                    R.string.dialog_t_attention,
                                    R.string.settings_old_pw_not_correct
                            );
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        // Not cancelable, so the dialog closes only through Yes, which sends the deletion, or No,
        // which does nothing.
        alertBuilder.setMessage(R.string.settings_delete_account_q)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Start progress dialog
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);

                        // Send delete account to server
                        serverManager.deleteAccount(account);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showSignOutDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.dialog_t_attention);
        alertBuilder.setMessage(R.string.settings_sign_out_q)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Start progress dialog
                        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);

                        // Send sign out account to server
                        PushNotificationManager pushNotificationManager = new PushNotificationManager(getActivity());
                        // Sends the stored account together with this device's push token from
                        // PushNotificationManager. The reply arrives in onSignOutSuccess or
                        // onSignOutAccountFailed.
                        serverManager.signOutAccount(accountManager.getAccount(), pushNotificationManager.getPushToken());
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void showTutorial() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        startActivity(intent);
    }

    private void updateView() {
        // Every preference below is bound only when an account is loaded and the email preference
        // exists. All later setup sits inside the email preference's null check.
        if (account != null) {
            final EditTextPreference prefEmail = (EditTextPreference) findPreference(PREF_EMAIL);
            if (prefEmail != null) {
                prefEmail.setSummary(account.getEmail());
                prefEmail.setText(account.getEmail());
                prefEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new email is read from the dialog's EditText rather than from
                        // newValue.
                        String newEmail = prefEmail.getEditText().getText().toString();

                        if (!StringManager.isEmailValid(newEmail)) {
                            // Email is not valid!
                            fragmentListener.showAlert(
                                    R.string.dialog_t_fail,
                                    R.string.login_reg_email_not_valid
                            );

                            return false;
                        } else {
                            // Change email
                            newAccount = new Account(account);
                            newAccount.setEmail(newEmail);

                            // Show progress dialog
                            fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);

                            // Send email change to server
                            serverManager.updateAccount(newAccount);
                            // Returning true stores the new email in the preference before the
                            // server answers. onUpdateAccountFailed calls updateView to put the
                            // account's email back.
                            return true;
                        }
                    }
                });

                final ListPreference prefAppLanguage = (ListPreference) findPreference(PREF_APP_LANGUAGE);
                if (prefAppLanguage != null) {
                    prefAppLanguage.setValue(accountManager.getAppLanguage());

                    prefAppLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String languageCode = newValue.toString();
                            LocaleHelper.setLocale(getActivity(), languageCode);
                            // The locale is set and the request sent, then the activity reloads
                            // right away. This class registers no reply handler for the language
                            // change.
                            serverManager.setAppLanguage(account, languageCode);

                            // Reload the activity
                            fragmentListener.reloadActivity(true);

                            return true;
                        }
                    });
                }

                final ListPreference prefPushSound = (ListPreference) findPreference(PREF_PUSH_SOUND);
                if (prefPushSound != null) {
                    // Stays disabled until onGetPushSound or onSetPushSound has set a known index.
                    prefPushSound.setEnabled(pushSoundIndex != -1);
                    if (pushSoundIndex != -1) {
                        // The index is used as the list's entry value. For index 2 the value is
                        // "2", and getEntry then gives that entry's title for the summary.
                        prefPushSound.setValue("" + pushSoundIndex);
                        prefPushSound.setSummary(prefPushSound.getEntry());
                    } else {
                        prefPushSound.setSummary(pushSoundSummary);
                    }

                    prefPushSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);

                            // Entry values are numeric strings, so "3" becomes 3. Both the request
                            // and newPushSoundIndex use that number.
                            int pushSound = Integer.parseInt(newValue.toString());
                            newPushSoundIndex = pushSound;
                            serverManager.setPushSound(accountManager.getAccount(), pushSound);
                            // Returning false keeps the old selection on screen. The new value is
                            // shown only after onSetPushSound reports success and updateView runs
                            // again.
                            return false;
                        }
                    });
                }

                final CheckBoxPreference prefBackgroundScan = (CheckBoxPreference) findPreference(PREF_BACKGROUND_SCAN);
                if (prefBackgroundScan != null) {
                    prefBackgroundScan.setChecked(accountManager.isBackgroundScanEnabled());

                    prefBackgroundScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The choice is stored at once, with no server call. The device list
                            // is enabled or disabled to match.
                            boolean checked = (boolean) newValue;
                            accountManager.setBackgroundScanEnabled(checked);

                            final ListPreference prefBackgroundScanDevice = (ListPreference) findPreference(PREF_BACKGROUND_SCAN_DEVICE);
                            if (prefBackgroundScanDevice != null) prefBackgroundScanDevice.setEnabled(checked);

                            return true;
                        }
                    });
                }

                final ListPreference prefBackgroundScanDevice = (ListPreference) findPreference(PREF_BACKGROUND_SCAN_DEVICE);
                if (prefBackgroundScanDevice != null) {
                    DeviceManager deviceManager = new DeviceManager(getActivity());
                    ArrayList<Device> devices = deviceManager.getDevices();

                    // The two arrays run in parallel: device names are shown and device addresses
                    // are stored. With no saved devices, both arrays are empty.
                    CharSequence[] entries = new String[devices.size()];
                    CharSequence[] entriesValues = new String[devices.size()];

                    int i = 0;
                    for (Device device : devices) {
                        entries[i] = device.getName();
                        entriesValues[i++] = device.getAddress();
                    }

                    String defaultValue = accountManager.getBackgroundScanDevice();
                    prefBackgroundScanDevice.setDefaultValue(defaultValue);
                    // A ListPreference summary of "%s" shows the selected entry's title. When no
                    // scan device is stored the string is empty, so the summary is blank.
                    prefBackgroundScanDevice.setSummary(defaultValue.length() > 0 ? "%s" : "");
                    prefBackgroundScanDevice.setEntries(entries);
                    prefBackgroundScanDevice.setEntryValues(entriesValues);
                    prefBackgroundScanDevice.setEnabled(accountManager.isBackgroundScanEnabled());

                    prefBackgroundScanDevice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            String value = (String) o;

                            // After a device is chosen, the summary switches to "%s" so the chosen
                            // device's name appears.
                            preference.setSummary("%s");

                            accountManager.setBackgroundScanDevice(value);

                            return true;
                        }
                    });
                }

                final CheckBoxPreference prefExpertMode = (CheckBoxPreference) findPreference(PREF_EXPERT_MODE);
                if (prefExpertMode != null) {
                    prefExpertMode.setChecked(accountManager.isExpert());

                    prefExpertMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean isExpert = (boolean) newValue;
                            accountManager.setExpert(isExpert);
                            return true;
                        }
                    });
                }

                Preference prefAppVersion = findPreference(PREF_APP_VERSION);
                if (prefAppVersion != null) {
                    try {
                        if (getActivity() != null) {
                            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                            // The shown summary is the package's versionName followed by " (A)".
                            version += " (A)";
                            prefAppVersion.setSummary(version);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package lookup fails, the trace is printed and the summary keeps
                        // whatever it already had.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //******************************************************************************
    // Callbacks
    //******************************************************************************

    @Override
    public void onDeleteAccountFailed(int messageId) {
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(
                R.string.dialog_t_fail,
                messageId
        );
    }

    @Override
    public void onDeleteAccountSuccess() {
        fragmentListener.dismissProgressDialog();

        // Delete push notification data
        PushNotificationManager pnm = new PushNotificationManager(context);
        pnm.deleteStoredData();

        // Delete account data
        accountManager.deleteAllData();

        // Delete device data from persistent data
        DeviceManager deviceManager = new DeviceManager(context);
        // All stored data is cleared before the activity check, so a reply arriving after the
        // activity is gone still removes it.
        deviceManager.deleteAllData();

        // A reply that comes after the screen left its activity (recreated meanwhile) has deleted
        // the stored data all the same, and that activity and screen are gone.
        if (getActivity() == null) {
            return;
        }

        // Delete device data saved in main activity
        fragmentListener.clearDevices();

        // The main activity shows its device list before the login activity starts on top of it.
        fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_LIST);

        // Go to login screen
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onGetPushSound(boolean success, int messageId, int pushSound) {
        // On success the index is kept. On failure only the summary message changes, and the index
        // stays -1 so the preference remains disabled.
        if (success) {
            pushSoundIndex = pushSound;
        } else {
            pushSoundSummary = messageId;
        }

        updateView();
    }

    @Override
    public void onSetPushSound(boolean success, int messageId) {
        fragmentListener.dismissProgressDialog();
        if (!success) fragmentListener.showAlert(R.string.dialog_t_fail, messageId);
        else {
            // Commits the value sent in the push sound listener. updateView then selects it and
            // shows its title.
            pushSoundIndex = newPushSoundIndex;
            updateView();
        }
    }

    @Override
    public void onSignOutAccountFailed(int messageId) {
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(
                R.string.dialog_t_fail,
                messageId
        );
    }

    @Override
    public void onSignOutSuccess() {
        fragmentListener.dismissProgressDialog();

        // Delete push notification data
        PushNotificationManager pnm = new PushNotificationManager(context);
        // Matches onDeleteAccountSuccess except for the account step, which calls
        // accountManager.signOut() instead of deleteAllData().
        pnm.deleteStoredData();

        // Delete account data
        accountManager.signOut();

        // Delete device data from persistent data
        DeviceManager deviceManager = new DeviceManager(context);
        // Stored device data is cleared before the activity check, so it is removed even when the
        // screen has already gone.
        deviceManager.deleteAllData();

        // A reply that comes after the screen left its activity (recreated meanwhile) has deleted
        // the stored data all the same, and that activity and screen are gone.
        if (getActivity() == null) {
            return;
        }

        // Delete device data saved in main activity
        fragmentListener.clearDevices();

        fragmentListener.showFragment(MainActivity.FRAGMENT_ID_DEVICE_LIST);

        // Go to login screen
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onUpdateAccountFailed(int messageId) {
        fragmentListener.dismissProgressDialog();
        // The email field already holds the refused email: it shows the account's again.
        updateView();
        fragmentListener.showAlert(
                R.string.dialog_t_fail,
                messageId
        );
    }

    @Override
    public void onUpdateAccountSuccess() {
        fragmentListener.dismissProgressDialog();
        // Serves both email and password changes, since both are built in newAccount. The
        // confirmed copy becomes the account, is saved and then shown by updateView.
        account = newAccount;

        accountManager.saveAccount(account);
        updateView();

        fragmentListener.showAlert(
                R.string.dialog_t_info,
                R.string.settings_update_account_success
        );
    }
}
