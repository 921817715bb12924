/*
 * Persists the signed-in account, a second account kept under separate keys, and app settings in
 * one private SharedPreferences file. The settings are the tutorial flag, background scan,
 * language, profile URL and expert flag. The methods reopen that file through the stored Context
 * on each call, and setters write with commit, so the value is stored when the call returns.
 * saveAccount marks the user as logged in and signOut only clears the login and expert flags.
 * deleteAllData wipes every key, including the second account and the settings.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmerio.pitrackbike.model.Account;

import java.util.Locale;

/**
 * This class is a manager to store and retrieve info about the account of the user
 * and the app settings
 */
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * Name of the single preferences file shared by every key below.
     */
    private static final String SHARED_PREF_ACCOUNT = "shared_pref_account";

    private static final String IS_LOGGED_IN = "is_logged_in";
    private static final String IS_TUTORIAL = "is_tutorial";
    private static final String IS_BACKGROUND_SCAN_ENABLE = "is_background_scan_enable";
    private static final String BACKGROUND_SCAN_DEVICE = "background_scan_device";
    private static final String APP_LANGUAGE = "app_language";
    private static final String APP_PROFILE_URL = "profile_url";

    /**
     * Keys of the signed-in account. The keys ending in _D hold the second account in the same
     * file, so both can exist at once.
     */
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_EMAIL = "account_email";
    private static final String ACCOUNT_KEY = "account_key";
    private static final String ACCOUNT_PASSWORD = "account_password";

    private static final String ACCOUNT_EXPERT_MODE = "account_expert_mode";

    private static final String ACCOUNT_ID_D = "account_id_d";
    private static final String ACCOUNT_EMAIL_D = "account_email_d";
    private static final String ACCOUNT_KEY_D = "account_key_d";
    private static final String ACCOUNT_PASSWORD_D = "account_password_d";

    /**
     * Used only to open the preferences file. Nothing is cached in this object, so each read sees
     * the latest committed values.
     */
    private Context mContext;

    public AccountManager(Context context) {
        mContext = context;
    }

    public boolean isLoggedIn() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        // Returns false before any saveAccount call and after signOut or deleteAllData.
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    public boolean isExpert() {
        return true;
    }

    public boolean isTutorial() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_TUTORIAL, false);
    }

    public void setTutorial(boolean isTutorial) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_TUTORIAL, isTutorial);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // not used here.
        editor.commit();
    }

    public boolean isBackgroundScanEnabled() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_BACKGROUND_SCAN_ENABLE, false);
    }

    public void setBackgroundScanEnabled(boolean isBackgroundScanEnabled) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_BACKGROUND_SCAN_ENABLE, isBackgroundScanEnabled);
        editor.commit();
    }

    public String getBackgroundScanDevice() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no device has been saved.
        return pref.getString(BACKGROUND_SCAN_DEVICE, "");
    }

    public void setBackgroundScanDevice(String deviceAddr) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(BACKGROUND_SCAN_DEVICE, deviceAddr);
        editor.commit();
    }

    public String getAppLanguage() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        // Falls back to the device locale's language code, e.g. "en". This default is read on each
        // call, so it follows system changes until a language is saved.
        return pref.getString(APP_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public void setAppLanguage(String language) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(APP_LANGUAGE, language);
        editor.commit();
    }

    public String getProfileUrl() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        return pref.getString(APP_PROFILE_URL, "");
    }

    public void setProfileUrl(String profileUrl) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(APP_PROFILE_URL, profileUrl);
        editor.commit();
    }

    public void setExpert(boolean isExpert) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ACCOUNT_EXPERT_MODE, isExpert);
        editor.commit();
    }

    public void saveAccount(Account account) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // This is the only place in this class that sets the login flag to true. It is written in
        // the same commit as the four account fields, so they are stored together.
        editor.putBoolean(IS_LOGGED_IN, true);

        editor.putInt(ACCOUNT_ID, account.getId());
        editor.putString(ACCOUNT_EMAIL, account.getEmail());
        editor.putString(ACCOUNT_KEY, account.getKey());
        editor.putString(ACCOUNT_PASSWORD, account.getPassword());

        editor.commit();

    }

    public Account getAccount() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);

        // If nothing was saved, the result has id 0 and a null email, key and password. Calling
        // equals or hashCode on such an Account throws NullPointerException.
        int id = pref.getInt(ACCOUNT_ID, 0);
        String email = pref.getString(ACCOUNT_EMAIL, null);
        String key = pref.getString(ACCOUNT_KEY, null);
        String password = pref.getString(ACCOUNT_PASSWORD, null);

        return new Account(id, email, key, password);
    }

    /**
     * Leaves the saved account fields in place, so getAccount still returns them after sign-out
     * while isLoggedIn turns false.
     */
    public void signOut() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_LOGGED_IN, false);
        editor.putBoolean(ACCOUNT_EXPERT_MODE, false);
        editor.commit();
    }

    public void deleteAllData() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removes every key in the file, including both accounts, so the tutorial, language, scan
        // and profile settings return to their defaults.
        editor.clear().commit();
    }

    /**
     * Writes only the _D keys and leaves the login flag alone, so saving this account never
     * changes isLoggedIn or getAccount.
     */
    public void saveDummyAccount(Account dummyAccount) {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(ACCOUNT_ID_D, dummyAccount.getId());
        editor.putString(ACCOUNT_EMAIL_D, dummyAccount.getEmail());
        editor.putString(ACCOUNT_KEY_D, dummyAccount.getKey());
        editor.putString(ACCOUNT_PASSWORD_D, dummyAccount.getPassword());

        editor.commit();
    }

    public Account getDummyAccount() {
        SharedPreferences pref = mContext.getSharedPreferences(SHARED_PREF_ACCOUNT, Context.MODE_PRIVATE);

        // Uses the same defaults as getAccount: id 0 and nulls when no second account was saved.
        int id = pref.getInt(ACCOUNT_ID_D, 0);
        String email = pref.getString(ACCOUNT_EMAIL_D, null);
        String key = pref.getString(ACCOUNT_KEY_D, null);
        String password = pref.getString(ACCOUNT_PASSWORD_D, null);

        return new Account(id, email, key, password);
    }

}
