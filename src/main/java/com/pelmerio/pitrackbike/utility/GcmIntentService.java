/*
 * Turns incoming GCM messages into a single status-bar notification. onHandleIntent checks that
 * the intent carries a regular message whose "type" extra is one of the known push types. It then
 * builds a title and text, either from the message extras or from string resources filled with the
 * device name, and passes them with a sound number to sendNotification. getUriForSound maps that
 * number to a bundled sound or the system default. Every path through onHandleIntent ends with
 * GcmBroadcastReceiver.completeWakefulIntent, so the receiver's wake lock is released.
 */
package com.pelmerio.pitrackbike.utility;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.MainActivity;

import java.util.ArrayList;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted under this one id, so a new message replaces any notification
     * still shown instead of adding another.
     */
    public static final int NOTIFICATION_ID = 102;

    /**
     * Values expected in the message's "type" extra.
     */
    private static final String PN_POSITION_FOUND        = "position found";
    private static final String PN_REMOTE_CONFIG_UPDATED = "remote config updated";
    private static final String PN_RING_RECEIVED         = "ring received";
    private static final String PN_SHOW_MESSAGE          = "show message";
    private static final String PN_SIM_ACTIVATION        = "sim activation";
    private static final String PN_STOLEN_BIKE           = "stolen bike";
    private static final String PN_SW_UPDATE             = "sw update";
    private static final String PN_LOW_BATTERY          = "low battery";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only regular messages are handled; other message types are ignored
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Only these types produce a notification. Any other type, PN_RING_RECEIVED
                // included, and a missing type extra (contains(null) is false) end the handling
                // early.
                ArrayList<String> types = new ArrayList<>();
                types.add(PN_LOW_BATTERY);
                types.add(PN_SIM_ACTIVATION);
                types.add(PN_STOLEN_BIKE);
                types.add(PN_SW_UPDATE);
                types.add(PN_POSITION_FOUND);
                types.add(PN_REMOTE_CONFIG_UPDATED);
                types.add(PN_SHOW_MESSAGE);

                String notificationType = extras.getString("type");

                if (!types.contains(notificationType)) {
                    // The early return skips the release at the end of the method, so the wake
                    // lock is released here as well.
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                // Sound 0, like any value other than 1 to 3, selects the default notification
                // sound in getUriForSound.
                int sound = 0;
                String title = null;
                String text = null;



                    // Free-form messages take title and text straight from the extras, so a
                    // missing title or message leaves one of them null and nothing is posted.
                    if (notificationType.equals(PN_SHOW_MESSAGE)) {
                        title = extras.getString("title");
                        text = extras.getString("message");
                        if( extras.containsKey("sound")) {
                            String soundStr = extras.getString("sound");
                            // The word default maps to 0. A numeric string such as "2" selects
                            // bundled sound 2, and anything unparsable is logged and keeps 0.
                            if (soundStr.compareTo("default") == 0) {
                                sound = 0;
                            } else {
                                try {
                                    sound = Integer.valueOf(extras.getString("sound"));
                                } catch (Exception e) {
                                    Log.e("GCM", "Sound string invalid " + soundStr);
                                }
                            }
                        }
                    } else {
                        // The other types build their text from resource strings formatted with
                        // the deviceName extra.
                        String deviceName = extras.getString("deviceName");
                        if (notificationType.equals(PN_LOW_BATTERY)) {
                            title = getString(R.string.pn_low_battery_t);
                            text = getResources().getString(R.string.pn_low_battery_m, deviceName);
                        } else if (notificationType.equals(PN_SIM_ACTIVATION)) {
                            title = getString(R.string.pn_sim_activation_t);
                            text = getResources().getString(R.string.pn_sim_activation_m, deviceName);
                        } else if (notificationType.equals(PN_STOLEN_BIKE)) {
                            title = getString(R.string.pn_stolen_bike_t);
                            text = getResources().getString(R.string.pn_stolen_bike_m, deviceName);
                            // Only stolen-bike alerts read a custom sound here. A missing extra
                            // also throws NumberFormatException, so it falls back to 0 as well.
                            try {
                                sound = Integer.valueOf(extras.getString("sound"));
                            } catch (NumberFormatException e) {
                                // no or no numeric sound: the default one
                            }
                        } else if (notificationType.equals(PN_SW_UPDATE)) {
                            title = getString(R.string.pn_sw_update_t);
                            text = getResources().getString(R.string.pn_sw_update_m, deviceName);
                        } else if (notificationType.equals(PN_POSITION_FOUND)) {
                            title = getString(R.string.pn_position_found_t);
                            text = getResources().getString(R.string.pn_position_found_m, deviceName);
                        } else if (notificationType.equals(PN_REMOTE_CONFIG_UPDATED)) {
                            title = getString(R.string.pn_remote_config_updated_title);
                            text = getResources().getString(R.string.pn_remote_config_updated_text, deviceName);
                        }
                    }
                if (title != null && text != null)
                    sendNotification(title, text, sound);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, String text, int sound) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_app_4)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setContentText(text);

        mBuilder.setContentIntent(contentIntent);
        Notification notif = mBuilder.build();
        // The sound is set on the built Notification object after build(), not on the builder.
        notif.sound = getUriForSound(sound);
        mNotificationManager.notify(NOTIFICATION_ID, notif);
    }

    /**
     * Maps 1, 2 and 3 to the raw resources sound_01 to sound_03 through android.resource URIs;
     * every other value returns the default notification ringtone URI.
     */
    private Uri getUriForSound(int sound) {
        Uri soundUri;
        switch(sound) {
            case 1:
                 soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_01);
                break;
            case 2:
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_02);
                break;
            case 3:
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_03);
                break;
            default:
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
        }
        return soundUri;
    }

}
