/*
 * Collects a new password and its confirmation during registration and hands the accepted value to
 * the RegistrationHost. A text watcher on both fields enables the continue button only while each
 * field holds at least 8 characters. Submitting runs checks in order: network, empty password,
 * strength, empty confirmation, then match. Either the continue button or the keyboard's Done
 * action on the confirmation field submits, and the first failed check shows a message and stops.
 * On success the host stores the password, marks it as not generated and shows the next step; the
 * host must be set before onCreateView, which calls it at once.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.util.Logger;

public class CreatePasswordFragment extends ZangiBaseFragment {

    private final String TAG = CreatePasswordFragment.class.getCanonicalName();
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private AppCompatButton continueButton;
    /**
     * Set by RegistrationActivity in show, and again in reattachHost after recreation; it must be
     * non-null before onCreateView and submitPassword run, as both call it directly.
     */
    private RegistrationHost registrationHost;

    public CreatePasswordFragment() {
        Logger.debug(TAG, "Constructor");
    }

    /**
     * The Done key path reaches this without passing the 8-character gate on the button, so an
     * empty field can arrive here; for example, both fields empty gives the please_enter_password
     * toast when online, and the host is left unchanged.
     */
    private void submitPassword(String password, String confirmPassword) {
        // Checked first, so offline users see the connection dialog before any field message.
        if (!isNetworkConnected()) {
            showErrorDialog(R.string.not_connected);
            return;
        }

        String passwordText = password;
        if (passwordText.isEmpty()) {
            showToast(R.string.please_enter_password);
            return;
        } else if (!AppUtils.isStrongPassword(passwordText)) {
            showToast(R.string.password_not_correct);
            return;
        }

        String confirm = confirmPassword;
        if (confirm.length() == 0) {
            showToast(R.string.confirm_password);
            return;
        } else if (!passwordText.equals(confirm)) {
            showToast(R.string.password_do_not_match);
            return;
        }

        if (!AppUtils.isStrongPassword(passwordText)) {
            showToast(R.string.space_in_password);
            return;
        }

        // The false flag later becomes password-generated 0 in the activity's background account
        // save; GENERATE_PASSWORD is the path that sets it true.
        getRegistrationHost().setPassword(passwordText);
        getRegistrationHost().setIsGeneratedPassword(false);

        //new users go on to registration, existing users to PIN code entry
        RegistrationActivity.RegistrationScreen nextScreen = getRegistrationHost().isNewUser() ? RegistrationActivity.RegistrationScreen.REGISTER_USER : RegistrationActivity.RegistrationScreen.PIN_CODE;
        getRegistrationHost().show(nextScreen);

    }

    /**
     * Next from the password field moves input to the confirmation field; Next from any other view
     * is ignored.
     */
    private void handlePasswordEditAction(int viewID) {
        switch (viewID) {
            case R.id.password_edit_text:
                showKeyboard(confirmPasswordEdit);
                break;
            default:
                break;
        }
    }

    /**
     * Only Done from the confirmation field submits; Done elsewhere, such as on the first field,
     * does nothing.
     */
    private void handleConfirmEditAction(int viewID) {
        switch (viewID) {
            case R.id.password_confirm_edit_text:
                submitPassword(passwordEdit.getText().toString(), confirmPasswordEdit.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both fields and dispatched on the IME action id; returning true for Next and Done
     * marks the action consumed so the default keyboard behaviour is skipped, while other actions
     * return false.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean res = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    handlePasswordEditAction(view.getId());
                    res = true;
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    handleConfirmEditAction(view.getId());
                    res = true;
                    break;
                default:
                    break;
            }
            return res;
        }
    };

    public RegistrationHost getRegistrationHost() {
        return registrationHost;
    }

    public void setRegistrationHost(RegistrationHost host) {
        registrationHost = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.create_password_screen, container, false);
        // The host is used right after inflation, so setRegistrationHost must already have been
        // called.
        getRegistrationHost().setTitle(R.string.title_create_password);
        getRegistrationHost().setToolbarVisibility(true);

        passwordEdit = (EditText) rootView.findViewById(R.id.password_edit_text);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.password_confirm_edit_text);
        ViewUtils.setRtlTextDirection(passwordEdit);
        ViewUtils.setRtlTextDirection(confirmPasswordEdit);
        ViewUtils.setRtlTextAlignment(passwordEdit);
        ViewUtils.setRtlTextAlignment(confirmPasswordEdit);
        passwordEdit.setOnEditorActionListener(editorActionListener);
        confirmPasswordEdit.setOnEditorActionListener(editorActionListener);

        continueButton = (AppCompatButton) rootView.findViewById(R.id.continue_btn);
        ViewUtils.applyNormalTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword(passwordEdit.getText().toString(), confirmPasswordEdit.getText().toString());
            }
        });

        // One watcher is attached to both fields, so editing either one re-checks both lengths
        // together.
        passwordEdit.addTextChangedListener(passwordTextWatcher);
        confirmPasswordEdit.addTextChangedListener(passwordTextWatcher);

        return rootView;
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by the interface and
     * left empty.
     */
    TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            // Example: 'abcdefgh' (8) with 'abcdefg' (7) keeps the button disabled, and adding one
            // character to the second enables it. Length alone decides here; strength and match
            // are checked on submit.
            if (password.length() >= 8 && confirmPassword.length() >= 8) {
                continueButton.setEnabled(true);
            } else {
                continueButton.setEnabled(false);
            }
        }
    };

}
