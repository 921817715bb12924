/*
 * Robolectric tests that drive the account screens the way a user would: typing into fields,
 * tapping buttons, picking settings and menu items, and answering dialogs. Each test then checks
 * three things: what the app stored locally, what reached the stub BackendServer, and which
 * activity was started next. The static helpers in the first block are package-visible so other
 * test classes for these jobs can reuse them. Each helper that taps something pumps afterwards, so
 * a test can assert right after a step, or poll with waitFor when a server answer is involved.
 * Backend, login state and the main controller come from TestSupport and are torn down after each
 * test.
 */
package com.pelmerio.pitrackbike;

import static com.pelmerio.pitrackbike.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;
import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.activity.WebActivity;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.fragment.DeviceListFragment;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.DeviceManager;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import stubs.backend.BackendServer;

/** The login screen's jobs, certificates, settings, sign out and delete, and the settings password checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so after() can restore it; tests that switch the app language would
     * otherwise leave a changed default locale for the next test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void after() {
        tearDown();
        Locale.setDefault(locale);
    }

    // ---- small steps of a user, shared by the other test classes of these jobs

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Pumps 50 after every tap so the tap's follow-up work has a turn before the caller asserts.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        pump(50);
    }

    /** The message of the dialog shown last, or "". */
    static String alert() {
        // Returns "" when no dialog exists or the latest one was dismissed, so callers can compare
        // or poll without null checks.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static boolean alertShows(int messageId) {
        // Compares against the resolved resource text rather than an id, so it matches in whatever
        // language the app is showing, and polls for up to 10000 before giving up.
        return waitFor(() -> alert().equals(RuntimeEnvironment.getApplication().getString(messageId)), 10000);
    }

    static void button(int which) {
        // Acts on the latest dialog only, so a dialog must be open; which is a DialogInterface
        // button constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        pump(50);
    }

    static void pref(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        pump(50);
    }

    static void menu(Activity a, String title) {
        // Builds a fresh menu, lets the activity fill it, and selects the first item whose title
        // text matches; callers pass a resolved string, so the lookup follows the current
        // language.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                a.onOptionsItemSelected(item);
                pump(50);
                return;
            }
        }
        // Reached only when no title matched, which turns a renamed or missing menu entry into a
        // clear failure.
        fail("no menu item " + title);
    }

    static <T> T shown(Activity a, int frame) {
        // The cast is unchecked, so a wrong type surfaces only where the caller assigns the
        // result; with an instanceof check T becomes Object and nothing fails.
        @SuppressWarnings("unchecked") T f = (T) a.getFragmentManager().findFragmentById(frame);
        return f;
    }

    // ---- login screen

    @Test
    public void loginLandsOnTheDeviceListAndAWrongPasswordShowsTheRefusal() {
        BackendServer backend = backend();
        Account registered = loggedIn();
        // Clears the local account so that starting the main screen sends the user to login
        // instead of the device list.
        new AccountManager(app).deleteAllData();
        startMain();
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Main is paused and stopped as it would be behind the login screen, and resumed at the
        // end of the test.
        main.pause().stop();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        // The fragment's private push manager is read by reflection; the test waits for its
        // registration id because the login request must carry a token, as checked further down.
        PushNotificationManager push = ReflectionHelpers.getField(shown(login.get(), R.id.login_content_frame), "pushNotificationManager");
        assertTrue(waitFor(() -> !push.getLoginRegistrationId().isEmpty(), 5000));

        type(login.get(), R.id.et_login_main_email, registered.getEmail());
        // The account from loggedIn() is expected to have password secret1, so secret2 must be
        // refused and must leave the phone logged out.
        type(login.get(), R.id.et_login_main_password, "secret2");
        click(login.get(), R.id.bt_login_main_login);
        assertTrue(alertShows(R.string.server_error_login));
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new AccountManager(app).isLoggedIn());

        type(login.get(), R.id.et_login_main_password, "secret1");
        click(login.get(), R.id.bt_login_main_login);
        assertTrue(waitFor(() -> login.get().isFinishing(), 10000));
        AccountManager accountManager = new AccountManager(app);
        Account account = accountManager.getAccount();
        assertEquals(registered.getId(), account.getId());
        // Only the SHA-1 of the password is stored, the same value the server keeps.
        assertEquals(CryptoManager.sha1("secret1"), account.getPassword());
        assertEquals(backend.getAccount(registered.getEmail()).key, account.getKey());
        // For example a backend URL ending in "/" and account id 7 give URL + "profile/7".
        assertEquals(backend.getUrl() + "profile/" + account.getId(), accountManager.getProfileUrl());
        String token = new PushNotificationManager(app).getPushToken();
        assertFalse(token.isEmpty());
        assertTrue(backend.getAccount(registered.getEmail()).pushTokens.contains(token));

        login.pause().stop().destroy();
        main.restart().resume();
        pump(100);
        // No further start after resuming shows that main now sees a logged-in account and stays
        // put.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shown(main.get(), R.id.main_content_frame) instanceof DeviceListFragment);
        assertEquals(app.getString(R.string.main_tutorial_q), alert());
    }

    private static void register(Activity a, String email, String password, String repeat) {
        type(a, R.id.et_login_reg_email, email);
        type(a, R.id.et_login_reg_password, password);
        type(a, R.id.et_login_reg_password_repeat, repeat);
        click(a, R.id.bt_login_reg_register);
    }

    @Test
    public void registrationChecksItsInputThenRegistersAndARegisteredEmailIsRefused() {
        BackendServer backend = backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.bt_login_main_registration);
        // nanoTime makes the email unique per run, so the first registration is not refused as
        // taken.
        String email = "new-" + System.nanoTime() + "@example.com";

        register(login, "new.example.com", "pw1", "pw1");
        assertTrue(alertShows(R.string.login_reg_email_not_valid));
        register(login, email, "pw1", "pw2");
        assertTrue(alertShows(R.string.registration_pws_not_match));
        assertNull(backend.getAccount(email));

        register(login, email, "pw1", "pw1");
        assertTrue(alertShows(R.string.registration_complete));
        // A finished registration switches back to the main login view, where the login button
        // exists again.
        assertNotNull(login.findViewById(R.id.bt_login_main_login));
        assertEquals(CryptoManager.sha1("pw1"), backend.getAccount(email).password);
        // The registration carries the app's current language, "en" under the test locale.
        assertEquals("en", backend.getAccount(email).language);

        click(login, R.id.bt_login_main_registration);
        register(login, email, "pw3", "pw3");
        // Registering the same email again is refused by the server, and the first password stays.
        assertTrue(alertShows(R.string.server_error_email_taken));
        assertEquals(CryptoManager.sha1("pw1"), backend.getAccount(email).password);
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.bt_login_main_forget_pw);
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The reset page opens in an outside viewer through ACTION_VIEW with the configured URL.
        assertEquals(Config.getChangePwUrl(), view.getDataString());
    }

    @Test
    public void aLanguagePickedOnTheRegistrationScreenRecreatesItInThatLanguage() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.bt_login_main_registration);
        LoginActivity before = login.get();
        ((Spinner) before.findViewById(R.id.sp_login_reg_select_language)).setSelection(1);
        pump(100);
        LoginActivity after = login.get();
        // The controller now holds a new activity instance, and its resources and button text are
        // German.
        assertNotSame(before, after);
        assertEquals("de", new AccountManager(app).getAppLanguage());
        assertEquals("de", after.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Registrieren", ((Button) after.findViewById(R.id.bt_login_reg_register)).getText().toString());
    }

    // ---- main screen: certificates, settings, sign out, delete account

    @Test
    public void certificatesOpenTheProfilePageSavedAtLogin() {
        Account account = loggedIn();
        MainActivity activity = startMain();
        click(activity, R.id.bt_show_certificates);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebActivity's first content child is expected to be its WebView, whose last loaded
        // URL is the profile page saved at login.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(backend().getUrl() + "profile/" + account.getId(), shadowOf(view).getLastLoadedUrl());
    }

    private PreferenceFragment settings() {
        // Opens settings through the options menu, looking up the title by resource so it matches
        // the current language.
        menu(main.get(), app.getString(R.string.main_menu_settings));
        PreferenceFragment settings = shown(main.get(), R.id.main_content_frame);
        // the push sound is read from the server first
        assertTrue(waitFor(() -> settings.findPreference("pref_main_push_sound").isEnabled(), 10000));
        return settings;
    }

    /** Fills the open change-password dialog (settings, or a tracker's PIN) and taps OK. */
    static void changePassword(String old, String new1, String new2) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_settings_old_pw)).setText(old);
        ((EditText) d.findViewById(R.id.et_settings_new_pw1)).setText(new1);
        ((EditText) d.findViewById(R.id.et_settings_new_pw2)).setText(new2);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void settingsChangePushSoundPasswordAndLanguageAtTheServer() {
        BackendServer backend = backend();
        Account account = loggedIn();
        // The record is the server's live object, so the later reads of pushSound, password and
        // language see the updates in place.
        BackendServer.AccountRecord record = backend.getAccount(account.getEmail());
        startMain();
        PreferenceFragment settings = settings();
        assertEquals(account.getEmail(), settings.findPreference("pref_main_email").getSummary());

        ListPreference sound = (ListPreference) settings.findPreference("pref_main_push_sound");
        assertEquals("0", sound.getValue());
        pref(settings, "pref_main_push_sound");
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Clicking position 2 picks the third sound, whose value is "2"; OK then sends it, and the
        // preference holds "2" once that is done.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "2".equals(sound.getValue()), 10000));
        assertEquals(2, record.pushSound);

        pref(settings, "pref_main_password");
        // A valid change updates both the server's hash and the locally stored one to SHA-1 of
        // secret2.
        changePassword("secret1", "secret2", "secret2");
        assertTrue(alertShows(R.string.settings_update_account_success));
        assertEquals(CryptoManager.sha1("secret2"), record.password);
        assertEquals(CryptoManager.sha1("secret2"), new AccountManager(app).getAccount().getPassword());
        // Dismisses the success dialog so the next preference click is not shadowed by it.
        button(DialogInterface.BUTTON_POSITIVE);

        pref(settings, "pref_main_background_scan");
        // Toggling background scan stores the flag and enables the dependent device preference.
        assertTrue(new AccountManager(app).isBackgroundScanEnabled());
        assertTrue(settings.findPreference("pref_main_background_scan_device").isEnabled());

        pref(settings, "pref_main_tutorial");
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial opens WebActivity without a KEY_URL extra.
        assertNull(tutorial.getStringExtra(WebActivity.KEY_URL));

        pref(settings, "pref_main_app_language");
        // Item 1 is German; the choice is sent to the server, stored locally, and main is finished
        // and restarted with ShowSettings so the user returns to settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pump(50);
        assertTrue(waitFor(() -> "de".equals(record.language), 10000));
        assertEquals("de", new AccountManager(app).getAppLanguage());
        assertTrue(main.get().isFinishing());
        assertTrue(shadowOf(main.get()).getNextStartedActivity().getBooleanExtra("ShowSettings", false));
    }

    @Test
    public void settingsPasswordDialogChecksTheOldPasswordAndTheRepeatBeforeSending() {
        BackendServer backend = backend();
        Account account = loggedIn();
        startMain();
        PreferenceFragment settings = settings();
        // Each row holds old, new, repeat and the expected message id as text: a wrong old
        // password, a mismatched repeat, and two empty new passwords, which count as not matching.
        String[][] cases = {
                {"secret2", "new1", "new1", String.valueOf(R.string.settings_old_pw_not_correct)},
                {"secret1", "new1", "new2", String.valueOf(R.string.settings_pws_not_match)},
                {"secret1", "", "", String.valueOf(R.string.settings_pws_not_match)},
        };
        for (String[] c : cases) {
            pref(settings, "pref_main_password");
            changePassword(c[0], c[1], c[2]);
            assertTrue(c[0] + "/" + c[1] + "/" + c[2], alertShows(Integer.parseInt(c[3])));
            button(DialogInterface.BUTTON_POSITIVE);
        }
        // After all three refusals the server must still hold SHA-1 of secret1, so none of them
        // sent a request.
        pump(200);
        assertEquals(CryptoManager.sha1("secret1"), backend.getAccount(account.getEmail()).password);
    }

    /** Settings, sign out or delete, yes: the login screen is started. */
    private Intent leave(String key) {
        pref(settings(), key);
        button(DialogInterface.BUTTON_POSITIVE);
        // Peek waits without taking the intent, so the following get still returns it for the
        // class check.
        assertTrue(waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void signOutForgetsThePushTokenAtTheServerAndTheLocalData() {
        BackendServer backend = backend();
        Account account = loggedIn();
        // the token a login stores
        app.getSharedPreferences("shared_pref_push", 0).edit().putString("registration_id", "test-registration").commit();
        DeviceJobsTest.addDevice(account, 2, "AA:BB:CC:DD:EE:21");
        startMain();
        // One device from addDevice is loaded in the service before signing out.
        assertEquals(1, service().getDeviceCount());
        leave("pref_main_sign_out");
        assertFalse(new AccountManager(app).isLoggedIn());
        assertEquals("", new PushNotificationManager(app).getPushToken());
        assertFalse(backend.getAccount(account.getEmail()).pushTokens.contains("test-registration"));
        assertTrue(new DeviceManager(app).getDevices().isEmpty());
        assertEquals(0, service().getDeviceCount());
        // Sign out clears only the phone and the server's token; the device stays registered at
        // the server.
        assertNotNull(backend.getDevice("AA:BB:CC:DD:EE:21"));
    }

    @Test
    public void anAccountDeletedWhileTheScreenIsRecreatedIsGoneOnThePhoneToo() {
        loggedIn();
        startMain();
        pref(settings(), "pref_main_delete_account");
        // Tapping yes and recreating both happen while this thread holds the backend object's
        // monitor.
        synchronized (backend()) {   // the server answers after the phone turned
            button(DialogInterface.BUTTON_POSITIVE);
            main.recreate();
        }
        // The deletion started before recreation must still log the phone out, within 10000.
        assertTrue(waitFor(() -> !new AccountManager(app).isLoggedIn(), 10000));
    }

    @Test
    public void deleteAccountRemovesItAtTheServerAndTheLocalData() {
        BackendServer backend = backend();
        Account account = loggedIn();
        DeviceJobsTest.addDevice(account, 2, "AA:BB:CC:DD:EE:22");
        startMain();
        leave("pref_main_delete_account");
        // Unlike sign out, deletion also removes the account's device at the server.
        assertNull(backend.getAccount(account.getEmail()));
        assertNull(backend.getDevice("AA:BB:CC:DD:EE:22"));
        assertFalse(new AccountManager(app).isLoggedIn());
        assertTrue(new DeviceManager(app).getDevices().isEmpty());
        assertEquals(0, service().getDeviceCount());
    }
}
