/*
 * Collects a country code and phone number for registration, then asks the registration service
 * whether the number is invalid, new or already registered. The country comes from a service
 * lookup at start, from the country list screen, or from a background search as the user types a
 * code, and each of these paths ends in applyCountry, which updates the name label and the
 * hasCountry flag. The continue button is enabled only while hasCountry and hasUserId are both
 * true. submitNumber checks the input before handing the code and number to the RegistrationHost,
 * which must be set before the view is created.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.image.CountryListFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class EnterUserIdFragment extends ZangiBaseFragment {
    private final String logTag = EnterUserIdFragment.class.getCanonicalName();
    private RegistrationHost host;
    private EditText countryCodeField;
    private EditText userIdField;
    private TextView countryNameView;
    private AppCompatButton continueButton;

    /**
     * Opens the country list in a BaseFragmentActivity under COUNTRY_LIST_REQUEST_CODE; the chosen
     * country comes back through onActivityResult.
     */
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityWithFragment(CountryListFragment.class, BaseFragmentActivity.class, new Intent(AppConstants.countryItemClickAction).putExtra(AppConstants.afterCountryItemClickAction, 0), BaseFragmentActivity.COUNTRY_LIST_REQUEST_CODE);
        }
    };

    /**
     * Stays true until the first lookup result arrives, a country-list result is handled, or the
     * code field is edited; once it is false, a late detectCountry result is ignored so it cannot
     * overwrite the user's choice.
     */
    private boolean autoDetectCountry = true;
    private boolean hasCountry = false;
    private boolean hasUserId = false;
    /**
     * Largest keyboard height in pixels measured by the layout listener, kept across layouts and
     * stored in onDestroy.
     */
    private int keyboardHeight = 0;

    /**
     * Asks the service for config and reads the body as a map whose "countryCode" entry is an ISO
     * code, then looks that code up in local storage.
     */
    private void detectCountry() {
        getRegistrationService().fetchConfig(new AsyncCallback() {
            @Override
            public Object onPreExecute() {
                Logger.debug(logTag, "REGISTRATION getLocation() onPreExecute");
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object onPostExecute(ServiceResult<?> data) {
                Logger.debug(logTag, "REGISTRATION getLocation() onPostExecute");
                // The flag is cleared whether or not a country was found, so only the first result
                // can apply a country.
                if (autoDetectCountry) {
                    if (data != null && data.getBody() != null) {
                        Map<String, String> location = (Map<String, String>)data.getBody() ;
                        String countryIso = location.get("countryCode");
                        if (countryIso != null) {
                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryIso);
                            // A lookup that finds no country passes null, which resets the label
                            // to the choose-country text and empties the code field.
                            applyCountry(country, false);
                        }
                    }
                    autoDetectCountry = false;
                }
                return null;
            }
        });
    }

    private void updateContinueButton() {
        boolean enabled = hasCountry && hasUserId;
        continueButton.setEnabled(enabled);
    }

    /**
     * When clear is true the code field is left as the user typed it and only the label changes;
     * when false the field is rewritten from the country, or emptied for null.
     */
    private void applyCountry(Country country, boolean clear) {
        // The watcher is detached while the field is set from code; otherwise setText would start
        // a new search that calls back into this method.
        countryCodeField.removeTextChangedListener(countryCodeWatcher);
        if (country != null) {
            countryNameView.setText(country.getName());
            if (!clear) {
                String code = AppUtils.formatCountryCode(String.valueOf(country.getCode()));
                // For example a country with code 93 writes the output of formatCountryCode("93")
                // into the field and moves focus to the number.
                countryCodeField.setText(String.format("%s", code));
                showKeyboard(userIdField);
            }
        } else {
            countryNameView.setText(R.string.choose_country);
            if (!clear) {
                countryCodeField.setText("");
            }
        }
        countryCodeField.addTextChangedListener(countryCodeWatcher);

        // This is the only place hasCountry changes, so the button state always follows the last
        // applied country.
        hasCountry = (country != null);
        updateContinueButton();
    }

    /**
     * The single-pass do/while lets each failed check show one toast and break out without making
     * the request. Checks run in order: number format, network, country code present, then
     * PhoneNumberUtils formatting.
     */
    private void submitNumber(String countryCode, String number, final String countryName) {
        final String capturedCode;
        final String capturedUserId;

        do {
            String countryCodeInt = null;
            String userIdInt = null;
            try {
                // Parsing through Long drops leading zeros, so "0093" becomes "93"; a plus sign or
                // a non-digit character throws.
                countryCodeInt = Long.valueOf(countryCode).toString();
                userIdInt = Long.valueOf(number).toString();
            } catch (NumberFormatException e) {
                // A parse failure in either field leaves countryCodeInt null, so the flow falls
                // through to the choose-country message below.
                countryCodeInt = null;
            }

            if (!AppUtils.isValidNumber(userIdInt) && countryCodeInt != null && userIdInt != null) {
                showToast(R.string.invalid_number_new);
                break;
            }

            capturedCode = countryCodeInt;
            capturedUserId = userIdInt;

            if (!isNetworkConnected()) {
                showToast(R.string.not_connected);
                break;
            }

            if (capturedCode == null || capturedCode.length() == 0) {
                showToast(R.string.choose_country_to_join);
                break;
            }

            if (PhoneNumberUtils.formatNumber(capturedUserId, capturedCode) == null) {
                showToast(R.string.invalid_number_new);
                break;
            }

            hideKeyboard(userIdField);

            getRegistrationService().checkCredentials(capturedUserId, capturedCode, new AsyncCallback() {
                @Override
                public Object onPreExecute() {
                    // Falls back to an empty message when resources cannot be read, for example
                    // while the fragment is not attached.
                    String loadingMessage = "";
                    try {
                        loadingMessage = getResources().getString(R.string.progress_text_check_number);
                    } catch (IllegalStateException | Resources.NotFoundException e) {
                        Logger.error(logTag, e.getMessage());
                    }
                    ProgressDialogHelper.showDialog(getActivity(), "", loadingMessage, true);
                    Logger.debug(logTag, "REGISTRATION onPreExecute");
                    return null;
                }

                @Override
                public Object onPostExecute(ServiceResult<?> data) {
                    if (data != null && data.isOk()) {
                        // The body is read as a plain string: "INVALID" rejects the number, "NONE"
                        // marks a new user, and any other value is treated as an existing account.
                        if (((String) data.getBody()).equals("INVALID")) {
                            showToast(R.string.invalid_number_new);
                        } else {
                            boolean isNew = ((String) data.getBody()).equals("NONE");
                            getRegistrationHost().setIsNewUser(isNew);
                            getRegistrationHost().setCountryName(countryName);
                            // Stored settings are looked up by the country code and number joined
                            // together, for example "93" + "701234567".
                            AccountSettings settings = ZangiApplication.getInstance().getZangiCommonStorageService().getAccountSettings(capturedCode + capturedUserId);
                            // Password sign-in is chosen only when stored settings exist and their
                            // password type is 0; with no settings it is false.
                            boolean useNumericPass = settings != null ? (0 == settings.getPasswordType()) : false;
                            getRegistrationHost().setSignInWithPassword(useNumericPass);
                            if (isNew) {
                                showApproveDialog(capturedCode, capturedUserId, getRegistrationHost().getSignInWithPassword());
                            } else {
                                // Existing users skip the confirmation dialog and go straight to
                                // password entry or to password generation.
                                showScreen(getRegistrationHost().getSignInWithPassword() ?
                                    RegistrationActivity.RegistrationScreen.ENTER_PASSWORD_SCREEN :
                                    RegistrationActivity.RegistrationScreen.GENERATE_PASSWORD,
                                    capturedCode, capturedUserId);
                            }
                        }
                    } else {
                            showToast(R.string.not_connected_server_error);
                    }
                    // The progress dialog is dismissed on every outcome, including a failed or
                    // missing result.
                    ProgressDialogHelper.dismissDialog();
                    Logger.debug(logTag, "REGISTRATION onPostExecute");
                    return null;
                }
            });
        } while (false);
    }

    /**
     * Confirming moves on to create-password or generate-password according to passwordStyle;
     * choosing edit keeps this screen and reopens the keyboard on the number field.
     */
    private void showApproveDialog(final String countryCode, final String userNumber, final boolean passwordStyle) {
        String dialogMessage = String.format(getResources().getString(R.string.send_pin_code), countryCode + userNumber);
        final DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showScreen(passwordStyle ? RegistrationActivity.RegistrationScreen.CREATE_PASSWORD_SCREEN : RegistrationActivity.RegistrationScreen.GENERATE_PASSWORD, countryCode, userNumber);
            }
        };
        final DialogInterface.OnClickListener editClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showKeyboard(userIdField);
            }
        };
        DialogUtils.showConfirmDialog(getActivity(), R.string.approve_number, dialogMessage, R.string.confirm, R.string.edit_number, confirmClickListener, editClickListener, false);
    }

    /**
     * The code and number are stored on the host before show so that the next screen can read
     * them.
     */
    private void showScreen(RegistrationActivity.RegistrationScreen screen, String countryCode, String userNumber) {
        getRegistrationHost().setCountryCode(countryCode);
        getRegistrationHost().setUserNumber(userNumber);
        getRegistrationHost().show(screen);
    }

    /**
     * Only the country-code field reacts to the next action, by moving focus to the number field.
     */
    private void onCountryCodeAction(int id) {
        switch (id) {
            case R.id.country_code:
                showKeyboard(userIdField);
                break;
            default:
                break;
        }
    }

    private void onUserIdAction(int id) {
        switch (id) {
            case R.id.user_id:
                // Submits only when both fields have text; the button path calls submitNumber
                // without this check.
                if (!countryCodeField.getText().toString().isEmpty() && !userIdField.getText().toString().isEmpty()) {
                    submitNumber(countryCodeField.getText().toString(), userIdField.getText().toString(), countryNameView.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    public RegistrationHost getRegistrationHost() {
        return host;
    }

    public void setRegistrationHost(RegistrationHost host) {
        this.host = host;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(logTag, "onActivityResult");

        // Other request codes and cancelled results leave the current country unchanged.
        if (requestCode == BaseFragmentActivity.COUNTRY_LIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            autoDetectCountry = false;
            Country activeCountry = (Country) data.getSerializableExtra("com.zalrebex.vauxtalk.active_country_new");
            if (activeCountry == null) {
                // Without the extra, the country falls back to the ISO code saved in account
                // storage, defaulting to an empty string.
                String countryIso = getAccountManager().getString("ACTIVE_COUNTRY_ISO", "");
                activeCountry = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryIso);
            }
            applyCountry(activeCountry, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.enter_user_id, container, false);
        // getRegistrationHost() is used right away, so setRegistrationHost must have been called
        // before the view is created.
        getRegistrationHost().setTitle(R.string.title_enter_user_id);
        getRegistrationHost().setToolbarVisibility(true);

        countryNameView = (TextView) rootView.findViewById(R.id.country_name);
        ViewUtils.setRtlTextDirection(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);
        // Restores the country name the host kept from an earlier submit, for example after
        // returning from a later screen.
        if (getRegistrationHost().getCountryName() != null && !getRegistrationHost().getCountryName().isEmpty()) {
            countryNameView.setText(getRegistrationHost().getCountryName());
        }

        countryCodeField = (EditText) rootView.findViewById(R.id.country_code);
        countryCodeField.addTextChangedListener(countryCodeWatcher);

        userIdField = (EditText) rootView.findViewById(R.id.user_id);

        countryCodeField.setOnEditorActionListener(editorActionListener);
        userIdField.setOnEditorActionListener(editorActionListener);

        userIdField.addTextChangedListener(userIdWatcher);

        continueButton = (AppCompatButton) rootView.findViewById(R.id.continue_btn);
        ViewUtils.applyNormalTint(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNumber(countryCodeField.getText().toString(), userIdField.getText().toString(), countryNameView.getText().toString());
            }
        });

        // When the stored flag is set, a number passed through MainZangiActivity's arguments is
        // put into the field once and then cleared so it is not reused.
        if (getAccountManager().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            String dummyUserNumber = MainZangiActivity.getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            if (dummyUserNumber != null) {
                userIdField.setText(dummyUserNumber);
                MainZangiActivity.getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            }
        }

        // Runs the lookup only while no country has been chosen or typed.
        if (autoDetectCountry) {
            detectCountry();
        }

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // Keyboard height is the root height minus the visible frame minus the status bar,
                // for example 1920 − 1100 − 72 = 748 px.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keypadHeight -= getResources().getDimensionPixelSize(resourceId);
                }
                // Anything of 100 px or less is taken to mean that no keyboard is shown.
                if (keypadHeight > 100) {
                    if (keypadHeight > keyboardHeight) {
                        keyboardHeight = keypadHeight;
                        Logger.info(logTag, "KEYBOARD HEIGHT = " + keyboardHeight);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores nothing if no keyboard was ever measured.
        if (keyboardHeight > 0) {
            getAccountManager().putInt(AppConstants.keyboardHeightKey, keyboardHeight);
        }
    }

    private TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Tracks only whether the field is empty; the number itself is checked at submit time.
            hasUserId = (s.length() > 0);
            updateContinueButton();
        }
    };

    private TextWatcher countryCodeWatcher = new TextWatcher() {
        // Holds the last started search so that a newer keystroke can cancel it.
        private AsyncTask<Editable, Void, Country> searchTask;

        private void searchCountry(Editable s) {
            // cancel(false) does not interrupt a search already running, but a cancelled task does
            // not run onPostExecute, so only the newest search applies its country.
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(false);
            }
            searchTask = new AsyncTask<Editable, Void, Country>() {
                boolean found;

                @Override
                protected Country doInBackground(Editable... params) {
                    Country country = null;
                    int code = StringUtils.parseInt(params[0].toString(), -1);
                    // Text that is empty or not numeric, such as "ab", leaves found false and the
                    // country null, and applyCountry then empties the field.
                    found = (params[0].length() > 0) && (code != -1);
                    if (found) {
                        // When several countries share a code, for example code 1, the first one
                        // in the list is used.
                        List<Country> list = ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(Integer.valueOf(params[0].toString()).intValue());
                        if (list != null && !list.isEmpty()) {
                            country = list.get(0);
                        }
                    }
                    return country;
                }

                @Override
                protected void onPostExecute(Country country) {
                    super.onPostExecute(country);
                    // found is passed as clear, so a successful numeric search keeps the typed
                    // text and only updates the label.
                    applyCountry(country, found);
                }
            };
            searchTask.execute(s);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any edit of the code field, including one made by applyCountry, stops a pending
            // auto-detect result from being applied.
            autoDetectCountry = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchCountry(s);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true only for next and done, which stops the keyboard's default handling of
            // those two actions; other actions are left to the system.
            boolean consumed = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT: {
                    onCountryCodeAction(v.getId());
                    consumed = true;
                    break;
                }
                case EditorInfo.IME_ACTION_DONE: {
                    onUserIdAction(v.getId());
                    consumed = true;
                    break;
                }
            }
            return consumed;
        }
    };
}
