package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the GCM registration id that the server sends push messages to, and keeps it in
 * SharedPreferences once the login has succeeded.
 */
public class PushNotificationManager {

    private static final String TAG = PushNotificationManager.class.getSimpleName();

    /**
     * Project number of the push sender.
     */
    private static final String SENDER_ID = "000000000000";

    private static final String SHARED_PREF_PUSH = "shared_pref_push";
    private static final String PROPERTY_REG_ID = "registration_id";

    private Context context;

    /**
     * Set by the registration thread; empty until GCM has answered.
     */
    private volatile String registrationId = "";

    public PushNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * GCM's register blocks on the network, so it runs on its own thread.
     */
    public void register() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException ex) {
                    Log.e(TAG, "GCM registration failed: " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * The id that register obtained, sent with the login.
     */
    public String getLoginRegistrationId() {
        return registrationId;
    }

    /**
     * The app's version code.
     */
    public int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    public void storeRegistrationId() {
        getPreferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /**
     * The stored registration id, or an empty string when none is stored.
     */
    public String getPushToken() {
        return getPreferences().getString(PROPERTY_REG_ID, "");
    }

    public void deleteStoredData() {
        getPreferences().edit().clear().commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(SHARED_PREF_PUSH, Context.MODE_PRIVATE);
    }
}
