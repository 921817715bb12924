/*
 * Robolectric tests for push handling and the alarm receivers. A push intent is broadcast and must
 * start GcmIntentService. handle() runs that service directly on an intent and reads whatever
 * notification it posted under its fixed id, and the tests check titles, texts, sounds and dropped
 * messages. The alarm tests hook BackgroundScanAlarm's static trigger fields and check its wake
 * lock. after() clears these hooks and the received flag so no test sees another's state.
 */
package com.pelmerio.pitrackbike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BackgroundScanAlarm;
import com.pelmerio.pitrackbike.bluetooth.TestAlarm;
import com.pelmerio.pitrackbike.utility.GcmIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages, GcmIntentService's message types and the alarm receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * This is the Google Cloud Messaging receive action, which the app's push receiver listens
     * for.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void after() {
        BackgroundScanAlarm.triggerHandler = null;
        BackgroundScanAlarm.triggerRunnable = null;
        BackgroundScanAlarm.resetAlarmReceived();
    }

    private static Intent push(String type, String... extras) {
        Intent intent = new Intent(RECEIVE).addCategory("com.pelmerio.pitrackbike").putExtra("type", type);
        // The extras come as key and value pairs, so push("x", "deviceName", "Blue bike") adds one
        // extra; an odd count would throw an out-of-bounds error.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /** What GcmIntentService shows for the intent, or null. */
    private Notification handle(Intent intent) {
        // Clearing first ensures a null result means this intent posted nothing, not that an
        // earlier notification was left over.
        notifications.cancelAll();
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
        return shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
        app.sendOrderedBroadcast(push("low battery", "deviceName", "Blue bike"), null);
        // Idling the main looper delivers the ordered broadcast, so its receiver can start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        Notification n = handle(started);
        assertEquals(app.getString(R.string.pn_low_battery_t), text(n, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.pn_low_battery_m, "Blue bike"), text(n, Notification.EXTRA_TEXT));
        // Sending the content intent must launch MainActivity.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPushTypeHasItsNotificationAndOthersAreDropped() {
        // Row i holds the title and message resources for names[i]; each message is formatted with
        // the device name.
        int[][] types = {
                {R.string.pn_low_battery_t, R.string.pn_low_battery_m},
                {R.string.pn_sim_activation_t, R.string.pn_sim_activation_m},
                {R.string.pn_sw_update_t, R.string.pn_sw_update_m},
                {R.string.pn_position_found_t, R.string.pn_position_found_m},
                {R.string.pn_remote_config_updated_title, R.string.pn_remote_config_updated_text},
                {R.string.pn_stolen_bike_t, R.string.pn_stolen_bike_m},
        };
        String[] names = {"low battery", "sim activation", "sw update", "position found", "remote config updated", "stolen bike"};
        for (int i = 0; i < names.length; i++) {
            Notification n = handle(push(names[i], "deviceName", "Blue bike", "sound", "2"));
            // The type name is the assertion message, so a failure shows which push type broke.
            assertEquals(names[i], app.getString(types[i][0]), text(n, Notification.EXTRA_TITLE));
            assertEquals(names[i], app.getString(types[i][1], "Blue bike"), text(n, Notification.EXTRA_TEXT));
        }
        // the stolen bike rings with the account's push sound, the others with the default one
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound_02),
                handle(push("stolen bike", "deviceName", "Blue bike", "sound", "2")).sound);
        // The same sound "2" is ignored for a software update, which uses the default notification
        // sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                handle(push("sw update", "deviceName", "Blue bike", "sound", "2")).sound);

        // "show message" takes its title and text from the extras, and sound "3" selects sound_03.
        Notification shown = handle(push("show message", "title", "Hello", "message", "Ride safe", "sound", "3"));
        assertEquals("Hello", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Ride safe", text(shown, Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound_03), shown.sound);

        // The cases dropped without a notification are a message lacking a title, a ring receipt,
        // an unknown type, a deleted-messages notice and a foreign action.
        assertNull(handle(push("show message", "message", "no title")));
        assertNull(handle(push("ring received", "deviceName", "Blue bike")));
        assertNull(handle(push("unknown", "deviceName", "Blue bike")));
        assertNull(handle(push("low battery", "deviceName", "Blue bike", "message_type", "deleted_messages")));
        assertNull(handle(push("low battery", "deviceName", "Blue bike").setAction("other")));
    }

    @Test
    public void aDroppedPushAndAStolenBikeWithoutSoundReleaseTheWakeLock() {
        for (String type : new String[]{"ring received", "stolen bike"}) {
            app.sendOrderedBroadcast(push(type, "deviceName", "Blue bike"), null);
            shadowOf(Looper.getMainLooper()).idle();
            // The intent the receiver started is run here so the wake lock can be checked after
            // the service finishes.
            Notification n = handle(shadowOf(app).getNextStartedService());
            assertFalse(type, ShadowPowerManager.getLatestWakeLock().isHeld());
            // Only the stolen bike shows a notification, even without a sound extra.
            assertEquals(type, type.equals("stolen bike"), n != null);
        }
    }

    @Test
    public void theAlarmReceiversGetTheirBroadcasts() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean[] triggered = new boolean[1];
        // These hooks let the test see the alarm's trigger run on the main looper.
        BackgroundScanAlarm.triggerHandler = new Handler(Looper.getMainLooper());
        BackgroundScanAlarm.triggerRunnable = () -> triggered[0] = true;
        new BackgroundScanAlarm().setAlarm(app);
        // The background scan repeats every 30000 ms.
        assertEquals(30000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackgroundScanAlarm.isAlarmReceived());
        assertTrue(triggered[0]);
        // With a trigger hooked, the lock stays held after the broadcast.
        assertTrue(BackgroundScanAlarm.wakeLock.isHeld());
        new BackgroundScanAlarm().cancelAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        new TestAlarm().setAlarm(app);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The test alarm takes its own wake lock and must release it after its broadcast.
        assertNotSame(BackgroundScanAlarm.wakeLock, lock);
        assertFalse(lock.isHeld());
        new TestAlarm().cancelAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void backgroundScanAlarmWithoutTriggerReleasesItsWakeLock() {
        // after() left no trigger hooked, so the receiver must still record the alarm but release
        // its lock.
        app.sendBroadcast(new Intent(app, BackgroundScanAlarm.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackgroundScanAlarm.isAlarmReceived());
        assertFalse(BackgroundScanAlarm.wakeLock.isHeld());
    }
}
