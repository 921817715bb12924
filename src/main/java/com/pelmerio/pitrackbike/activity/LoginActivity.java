/*
 * Hosts the login and registration screens. showFragment swaps one fragment at a time into
 * login_content_frame, and fragments reach it through the FragmentListener interface. A fresh
 * start clears WebView cookies and shows the login fragment. The remembered fragment id drives the
 * back button, which only returns from registration to login. Fragments can also raise modal alert
 * and progress dialogs through the same interface. A static flag tracks whether the activity is in
 * the foreground: onCreate and onResume set it and onPause clears it, so other code can query it
 * without a reference to the activity.
 */
package com.pelmerio.pitrackbike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.fragment.FragmentListener;
import com.pelmerio.pitrackbike.fragment.LoginFragment;
import com.pelmerio.pitrackbike.fragment.RegistrationFragment;
import com.pelmerio.pitrackbike.utility.LocaleHelper;

public class LoginActivity extends Activity
        implements FragmentListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Ids accepted by showFragment; FRAGMENT_ID_LOGIN equals an int field's default value, so
     * mCurrentFragmentId reads as login until showFragment first sets it.
     */
    public static final int FRAGMENT_ID_LOGIN          = 0;
    public static final int FRAGMENT_ID_REGISTRATION   = 1;

    private Fragment mCurrentFragment;
    private int      mCurrentFragmentId;

    private ProgressDialog progressDialog;

    /**
     * Static, so it reflects whichever instance last changed it, and any code can read or write it
     * through isActive and setActive.
     */
    private static boolean isActive = false;

    public static boolean isActive() {
        return isActive;
    }

    public static void setActive(boolean active) {
        isActive = active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        isActive = true;

        // Only on a fresh start; after recreation the FragmentManager restores the saved fragment
        // itself and cookies are not cleared again.
        if (savedInstanceState == null) {
            // The sync manager instance is created before cookies are touched, as older Android
            // versions require.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            showFragment(LoginActivity.FRAGMENT_ID_LOGIN);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * With no super call, back on the login screen is consumed and does nothing; on the
     * registration screen it switches to login instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFragmentId == FRAGMENT_ID_REGISTRATION) {
            showFragment(FRAGMENT_ID_LOGIN);
        }
    }

    @Override
    public void showAlert(int titleId, int messageId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(titleId);

        alertDialogBuilder
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void showAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets the title and builds a new fragment for the id, then replaces the frame's content with
     * a fade; each call creates a fresh instance rather than reusing mCurrentFragment.
     */
    @Override
    public void showFragment(int fragmentId) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment        fragment        = null;

        switch (fragmentId) {
        case FRAGMENT_ID_LOGIN:
            setTitle(getString(R.string.title_fragment_login));
            fragment = new LoginFragment();
            break;
        case FRAGMENT_ID_REGISTRATION:
            setTitle(getString(R.string.title_fragment_registration));
            fragment = new RegistrationFragment();
            break;
        default:
            break;
        }

        fragmentManager.beginTransaction()
                       .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                       .replace(R.id.login_content_frame, fragment)
                       .commit();

        // Recorded right after the transaction is queued, since onBackPressed decides from this
        // id.
        mCurrentFragment = fragment;
        mCurrentFragmentId = fragmentId;
    }

    @Override
    public void showProgressDialog(int titleId, int messageId) {
        String title = getString(titleId);
        String message = getString(messageId);
        // Indeterminate and not cancelable, so it stays up until dismissProgressDialog runs; the
        // reference is kept for that call.
        progressDialog = ProgressDialog.show(this, title, message, true);
        progressDialog.setCancelable(false);
    }

    @Override
    public void setProgressMessage(int messageId) {

    }

    @Override
    public void setProgressMessage(String message) {

    }

    @Override
    public void setBluetoothDebugListener(BluetoothLeService.BluetoothDebugListener bluetoothDebugListener) {

    }

    @Override
    public void setBluetoothListener(BluetoothLeService.BluetoothListener listener) {

    }

    @Override
    public boolean isPermissionAvailable(int requestCode) {
        // Reports the permission as unavailable for every request code.
        return false;
    }

    @Override
    public void checkPermission(int requestCode) {

    }

    @Override
    public void reloadActivity(boolean showSettings) {
        // Restarts this activity in place by reusing its launching intent with a ShowSettings
        // extra. finish comes before startActivity, and both the NO_ANIMATION flag and
        // overridePendingTransition(0, 0) suppress transitions so the swap does not show.
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("ShowSettings", showSettings);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void clearDevices() {

    }

    @Override
    public void dismissProgressDialog() {
        // The null check and reset make a second call, or a call with no dialog shown, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
