/*
 * Collects the password on a registration screen, checks it, and hands it to the RegistrationHost
 * given through setNavigator. Typing drives passwordWatcher, which enables the continue button
 * once the text reaches 8 characters. The continue button and the keyboard's Done action both lead
 * to submitPassword. A password that passes every check is stored on the host, which is then told
 * which screen comes next. The forgot-password button and the forgot-password dialog choice lead
 * to a recovery screen picked from the host's manual-password mode.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.util.Logger;

public class EnterPasswordFragment extends ZangiBaseFragment {
    private final String TAG = EnterPasswordFragment.class.getCanonicalName();

    private RegistrationHost navigator;
    private EditText passwordEditText;
    private AppCompatButton continueButton;

    public EnterPasswordFragment() {
        Logger.d(TAG, "Constructor");
    }

    /**
     * Manual-password mode goes to RESET_PASSWORD; any other mode goes to
     * CONFIRM_FORGOTTEN_PASSWORD.
     */
    private void navigateToPasswordRecovery() {
        if (getNavigator2().isPasswordManuallyMode()) {
            getNavigator2().show(RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
        } else {
            getNavigator2().show(RegistrationActivity.RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
        }
    }

    /**
     * Only the password field reacts to Done; any other view id falls through and nothing happens.
     */
    private void handleEditorAction(int viewId) {
        switch (viewId) {
            case R.id.password_edit_text:
                submitPassword(passwordEditText.getText().toString());
                break;
        }
    }

    /**
     * Checks run in a fixed order: network, then empty text, then AppUtils.isStrongPassword, then
     * length. The first check that fails decides the outcome, and only a password passing all four
     * reaches the host.
     */
    private void submitPassword(String password) {
        if (!isNetworkConnected()) {
            showErrorDialog(R.string.not_connected);
            return;
        }

        // Empty input can still arrive here through the keyboard's Done action, because that path
        // does not go through the continue button's enabled state.
        if (password.isEmpty()) {
            showErrorDialog(R.string.please_enter_your_password);
        } else if (!AppUtils.isStrongPassword(password)) {
            showToast(R.string.password_not_correct);
        } else if (password.length() < 8) {
            final DialogInterface.OnClickListener forgotPassword = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    navigateToPasswordRecovery();
                }
            };
            final DialogInterface.OnClickListener tryAgain = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showKeyboard(passwordEditText);
                }
            };
            // "Try again" reopens the keyboard on the field. The forgot-password choice leads to
            // the same recovery screen as the forgot-password button.
            DialogUtils.showConfirmDialog(getActivity(),
                    R.string.invalid_passweord,
                    R.string.password_not_correct,
                    R.string.button_try_again,
                    R.string.forgot_pass_btn,
                    tryAgain,
                    forgotPassword,
                    false);

        } else {
            hideKeyboard(passwordEditText);
            // Password and the user-entered flag are stored before navigating, so the next screen
            // can read them from the host. Manual-password mode continues to
            // CHECK_ID_AND_PASSWORD; otherwise it goes to LOGIN_USER.
            getNavigator2().setPassword(password);
            getNavigator2().setIsGeneratedPassword(false);
            getNavigator2().show((getNavigator2().isPasswordManuallyMode()) ?
                    RegistrationActivity.RegistrationScreen.CHECK_ID_AND_PASSWORD :
                    RegistrationActivity.RegistrationScreen.LOGIN_USER);
        }
    }

    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-evaluated after every edit, so deleting back to 7 characters disables the button
            // again.
            continueButton.setEnabled(s.length() >= 8);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    handleEditorAction(v.getId());
                    handled = true;
                    break;
            }
            // Returning false for any action other than Done leaves it to the field's default
            // handling.
            return handled;
        }
    };

    public RegistrationHost getNavigator2() {
        return navigator;
    }

    /**
     * Must be called before the view is created, because onCreateView and every handler
     * dereference the navigator.
     */
    public void setNavigator(RegistrationHost navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.enter_password_screen, container, false);

        getNavigator2().setTitle(R.string.title_enter_password);
        getNavigator2().setToolbarVisibility(true);

        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        ViewUtils.setRtlTextDirection(passwordEditText);
        ViewUtils.setRtlTextAlignment(passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        ViewUtils.applyNormalTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        CheckBox showPassCheckBox = (CheckBox) view.findViewById(R.id.show_password_checkbox);
        showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked clears the transformation so the text shows plainly; unchecked restores
                // the masking.
                final PasswordTransformationMethod transformationMethod = (isChecked) ? null : new PasswordTransformationMethod();
                passwordEditText.setTransformationMethod(transformationMethod);
                // Changing the transformation can move the cursor, so it is put back at the end of
                // the text.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        passwordEditText.addTextChangedListener(passwordWatcher);

        View forgotPasswordBtn = view.findViewById(R.id.forgot_password_btn);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword(passwordEditText.getText().toString());
            }
        });
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToPasswordRecovery();
            }
        });

        return view;
    }
}
