/*
 * Shows the sign-up form and sends a new account to the server. onCreateView inflates the form,
 * preselects a language in the spinner and makes this fragment the listener for both the register
 * button and ServerManager's registration replies. onClick checks the email and the repeated
 * password, shows a progress dialog through the hosting activity and starts the request. The reply
 * comes back through onRegistrationFailed or onRegistrationSuccess, which close that dialog and
 * then report or switch to the login screen. The hosting activity must implement FragmentListener,
 * since onAttach casts it.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.activity.LoginActivity;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.LocaleHelper;
import com.pelmerio.pitrackbike.utility.ServerManager;
import com.pelmerio.pitrackbike.utility.StringManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RegistrationFragment extends Fragment implements View.OnClickListener, ServerManager.RegistrationListener {

    //******************************************************************************
    // Constants
    //******************************************************************************

    private static final String TAG = LoginFragment.class.getSimpleName();

    //******************************************************************************
    // Variables
    //******************************************************************************

    private EditText etEmail;
    private EditText etPassword;
    private EditText etPasswordRepeat;
    private Spinner spSelectLanguage;

    private FragmentListener fragmentListener;
    private ServerManager serverManager;

    /**
     * Read from the text fields each time the register button is pressed, and used only within
     * that same onClick call.
     */
    private String email;
    private String password;
    private String passwordRepeat;
    /**
     * Language code from settings_language_values. Only the spinner's selection callback sets it,
     * and registerAccount is sent whatever value it last held.
     */
    private String selectedLanguage;

    //******************************************************************************
    // Exposed Methods
    //******************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_registration, container, false);

        // Get server manager
        serverManager = new ServerManager(this);

        // Get widgets
        etEmail = (EditText) view.findViewById(R.id.et_login_reg_email);
        etPassword = (EditText) view.findViewById(R.id.et_login_reg_password);
        etPasswordRepeat = (EditText) view.findViewById(R.id.et_login_reg_password_repeat);
        spSelectLanguage = (Spinner) view.findViewById(R.id.sp_login_reg_select_language);

        // Get default language depending on os language
        String osLanguage = Locale.getDefault().getLanguage();
        // Values are language codes. If the OS language is "de" and "de" is at position 2 of the
        // array, the spinner starts on entry 2. If the code is absent, indexOf gives -1, which
        // becomes 0, the first entry.
        List values = Arrays.asList(getActivity().getResources().getStringArray(R.array.settings_language_values));
        int index = values.indexOf(osLanguage);
        if (index < 0) index = 0;

        ArrayAdapter<CharSequence> adapter;
        // Titles come from settings_language_title while codes come from settings_language_values.
        // The spinner position indexes both arrays, so they must list languages in the same order.
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.settings_language_title, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spSelectLanguage.setAdapter(adapter);
        spSelectLanguage.setSelection(index);
        spSelectLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                List values = Arrays.asList(getActivity().getResources().getStringArray(R.array.settings_language_values));
                // Position i in the title list is mapped to the code at the same position in the
                // values array.
                selectedLanguage = (String) values.get(i);
                AccountManager accountManager = new AccountManager(getActivity());

                // Only a code that differs from the stored app language changes the locale and
                // recreates the activity. Picking the language already in use leaves the screen as
                // it is.
                if (selectedLanguage.compareTo(accountManager.getAppLanguage()) != 0) {
                    LocaleHelper.setLocale(getActivity(), selectedLanguage);
                    getActivity().recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        Button btRegister = (Button) view.findViewById(R.id.bt_login_reg_register);
        btRegister.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        fragmentListener = (FragmentListener) activity;
    }

    //******************************************************************************
    // Callbacks
    //******************************************************************************

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_login_reg_register) {
            // Hiding the keyboard is best effort. Any exception, for example when no view has
            // focus, is swallowed so that validation still runs.
            try {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) { }

            email = etEmail.getText().toString();
            password = etPassword.getText().toString();
            passwordRepeat = etPasswordRepeat.getText().toString();

            // Checks run in order, and only the first failure is shown. A bad email is reported
            // even if the passwords also disagree.
            if (!StringManager.isEmailValid(email)) {
                // Email not valid
                fragmentListener.showAlert(
                        R.string.dialog_t_fail,
                        R.string.login_reg_email_not_valid
                );
            } else if (!StringManager.arePasswordsValid(password, passwordRepeat)) {
                fragmentListener.showAlert(
                        R.string.dialog_t_fail,
                        R.string.registration_pws_not_match
                );
            } else {
                fragmentListener.showProgressDialog(
                        R.string.dialog_t_please_wait,
                        R.string.server_loading);

                // The server receives the result of CryptoManager.sha1 on the password, not the
                // typed text. SettingsFragment compares the stored password in that same form.
                serverManager.registerAccount(email, CryptoManager.sha1(password), selectedLanguage);
            }
        }
    }

    @Override
    public void onRegistrationFailed(int messageId) {
        // The progress dialog opened in onClick is closed before the server's message is shown.
        fragmentListener.dismissProgressDialog();
        fragmentListener.showAlert(
                R.string.dialog_t_fail,
                messageId
        );
    }

    @Override
    public void onRegistrationSuccess() {
        fragmentListener.dismissProgressDialog();
        // Switches to the login screen first, so the success alert appears on top of it.
        fragmentListener.showFragment(LoginActivity.FRAGMENT_ID_LOGIN);
        fragmentListener.showAlert(
                R.string.dialog_t_info,
                R.string.registration_complete
        );
    }
}
