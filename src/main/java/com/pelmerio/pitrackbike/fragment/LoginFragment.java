/*
 * Login screen. It reads an email and password, passes the password through CryptoManager.sha1,
 * and sends both to ServerManager with the push registration id and app version; the server result
 * comes back through the LoginListener methods. On success it requests the tutorial, saves the
 * account and profile URL, stores the push registration id and finishes the hosting activity; on
 * failure it shows an alert. Push registration is set up in onCreateView only when Google Play
 * services are available. The registration button switches fragments through FragmentListener, and
 * the forgotten-password button opens a URL from Config in a viewer.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.PushNotificationManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

public class LoginFragment extends Fragment implements View.OnClickListener, ServerManager.LoginListener {

	private static final String TAG = LoginFragment.class.getSimpleName();
	
	// variables
	private AccountManager accountManager;
	/**
	 * Email and hashed password are kept from the click until onLoginSuccess, because the server
	 * callback returns only id, key and profile URL.
	 */
	private String email;
	private String password;
	/**
	 * Created only when checkPlayServices returns true.
	 */
	private PushNotificationManager pushNotificationManager;
	/**
	 * Constructed with this fragment as its LoginListener, so login results arrive in
	 * onLoginFailed or onLoginSuccess.
	 */
	private ServerManager serverManager;
	
	// views
	private EditText etEmail, etPassword;
	
	// interfaces
	private FragmentListener fragmentListener;
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
		// Any result other than SUCCESS returns false so push setup is skipped; the error dialog
		// is shown only for errors the user can resolve.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(getActivity(), result,
						9000).show();
			}
			return false;
		}
		return true;
	}

	// ==========================================================================
	// Fragment
	// ==========================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View view = inflater.inflate(R.layout.fragment_login_main, container, false);
		
		// account manager
		accountManager = new AccountManager(getActivity());
		serverManager = new ServerManager(this);
		
		// assign views
		etEmail = (EditText)view.findViewById(R.id.et_login_main_email);
		etPassword = (EditText)view.findViewById(R.id.et_login_main_password);
		Button btLogin = (Button)view.findViewById(R.id.bt_login_main_login);
		btLogin.setOnClickListener(this);
		
		Button btRegistration = (Button)view.findViewById(R.id.bt_login_main_registration);
		btRegistration.setOnClickListener(this);
		
		Button btForgotPw = (Button)view.findViewById(R.id.bt_login_main_forget_pw);
		btForgotPw.setOnClickListener(this);
		
		// configure push notification
		if (checkPlayServices()) {
            pushNotificationManager = new PushNotificationManager(getActivity());
            pushNotificationManager.register();
        }
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Throws ClassCastException unless the activity implements FragmentListener.
		fragmentListener = (FragmentListener) activity;
	}

	// ==========================================================================
	// OnClickListener
	// ==========================================================================

	@Override
	public void onClick(View v) {
				
		if (v.getId() == R.id.bt_login_main_login) {
			
			// Read input parameter
			email = etEmail.getText().toString();
			// Only the hashed value is kept; the plain password stays in the EditText.
			password = CryptoManager.sha1(etPassword.getText().toString());
			
			// start loading
			fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);
			
			// perform login on server side
			serverManager.loginAccount(email, password, pushNotificationManager.getLoginRegistrationId(),
					pushNotificationManager.getAppVersion());
		} else if (v.getId() == R.id.bt_login_main_registration) {						
			// Switching fragments is left to the activity through FragmentListener.
			fragmentListener.showFragment(LoginActivity.FRAGMENT_ID_REGISTRATION);
		} else if (v.getId() == R.id.bt_login_main_forget_pw) {
			// Opened with ACTION_VIEW so that another app handles the URL.
			String url = Config.getChangePwUrl();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}

	}

	// ==========================================================================
	// Login Interface
	// ==========================================================================
	
	/**
	 * function to validate the email input, currently accepts every input
	 */
	private boolean isEmailValid() {
		return true;
	}
	
	/**
	 * Function to validate the password, currently accepts every input
	 */
	private boolean isPasswordValid() {		
		return true;
	}

	@Override
	public void onLoginFailed(int errorMessage) {
		// The progress dialog opened in onClick is dismissed before the alert appears.
		fragmentListener.dismissProgressDialog();
		// errorMessage is a string resource id supplied by ServerManager, shown under the fail
		// title.
		fragmentListener.showAlert(R.string.dialog_t_fail, errorMessage);
	}

	@Override
	public void onLoginSuccess(int id, String key, String profileUrl) {
		
		// MainActivity show tutorial dialog 
		MainActivity.setShowTutorial(true);				
		
		fragmentListener.dismissProgressDialog();

		// store Account
		Account account = new Account(id, email, key, password);
		// Combines the server-issued id and key with the email and hashed password captured at
		// click time.
		accountManager.saveAccount(account);
		accountManager.setProfileUrl(profileUrl);
		// The push registration id is stored only after a successful login.
		pushNotificationManager.storeRegistrationId();

		// Finishing the hosting activity ends the login flow; the tutorial flag set above is for
		// MainActivity.
		getActivity().finish();
	}
}
