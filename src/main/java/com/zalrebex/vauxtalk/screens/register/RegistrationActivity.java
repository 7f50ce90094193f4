/*
 * Runs the registration flow in one activity and acts as the RegistrationHost its fragments call
 * back into. Each RegistrationScreen passed to show either replaces the container with a fragment,
 * tagged and back-stacked under the enum name, or runs an action. The actions are generating a
 * password, checking the id and password with the server, confirming the number, and saving. The
 * host fields (country code, number, password and flags) are filled by fragments and read when the
 * server check and the save run. A successful check leads to HTTP_REGISTRATION_OK, whose
 * background task saves the account, starts or restarts the engine and finishes with RESULT_OK and
 * SHOW_HOME_SCREEN.
 */
package com.zalrebex.vauxtalk.screens.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.ScreenTarget;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity implements RegistrationHost{

    private final String TAG = RegistrationActivity.class.getCanonicalName();
    public static final int HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854;
    /**
     * Intent extra holding the RegistrationScreen to open first; a missing or null value falls
     * back to ENTER_USER_ID.
     */
    public static final String BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY";
    /**
     * Result-intent extra carrying the ScreenTarget passed to finishActivityWithResult.
     */
    public static final String BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY";
    /**
     * Boolean intent extra; when it is true, onCreate loads the stored country code and number and
     * forces sign-in with password.
     */
    public static final String BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE";
    private String mUserCountryName;
    private String mUserCountryCode;
    private String mUserNumber;
    private String mPassword;
    private boolean mIsGeneratedPassword;
    private boolean mIsSignInWithPassword;
    /**
     * Latest save-and-start task; a new one replaces it on each HTTP_REGISTRATION_OK.
     */
    private AsyncTask regOkAsyncTask;
    private boolean mIsNewUser = false;
    private TextView mTitle;
    private boolean mIsPasswordManuallyMode = false;
    /**
     * True only when the feature constant is on and the stored GETTING_STARTED_IS_ENDED flag is
     * false; it is computed once per instance and cleared by gettingStartedEnded.
     */
    private boolean mIsGettingStartedEnable = AppConstants.gettingStartedEnabled && !NotificationController.getInstance2().getConfigService().getBoolean("GETTING_STARTED_IS_ENDED", false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before the layout is inflated; the stored value 'default' means
        // follow the device language.
        String lang = NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default");
        if(!lang.equals("default")) {
            AbstractZangiActivity.setLocaleEn(this, lang);

        } else {
            AbstractZangiActivity.setLocaleEn(this, Locale.getDefault().getLanguage());
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);
        mTitle = (TextView) findViewById(R.id.registration_screen_title);

        getRegistrationService().isReady();

        RegistrationScreen screen = null;
        Intent intent = getIntent();
        if (intent != null) {
            screen = (RegistrationScreen) intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY);
            boolean isPasswordManually = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false);
            // Manual mode skips the user-id screen's input: the saved country code and number feed
            // getUserID, and sign-in with password becomes true regardless of the constant.
            if (isPasswordManually) {
                String zipCode = NotificationController.getInstance2().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                String number = NotificationController.getInstance2().getConfigService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");

                setCountryCode(zipCode);
                setUserNumber(number);
                setSignInWithPassword(true);
            }
            SetPasswordManuallyMode(isPasswordManually);
        }

        if (screen == null) {
            screen = RegistrationScreen.ENTER_USER_ID;
        }
        // An unfinished intro always replaces the requested screen. A restored back stack is kept
        // as it is and its fragments get this host again.
        if (savedInstanceState == null) {
            show(mIsGettingStartedEnable ? RegistrationScreen.GETTING_STARTED_SCREEN : screen);
        } else {
            reattachHost();
        }
    }

    /**
     * Fragments recreated by the system lose the host reference set through their setters. Each
     * one is found by the tag show gave it and given this activity again, and fragments not on the
     * manager are skipped.
     */
    private void reattachHost() {
        FragmentManager fm = getSupportFragmentManager();
        GettingStartedFragment gsf = (GettingStartedFragment) fm.findFragmentByTag(RegistrationScreen.GETTING_STARTED_SCREEN.name());
        if (gsf != null) gsf.setRegistrationHost(this);
        EnterUserIdFragment eussf = (EnterUserIdFragment) fm.findFragmentByTag(RegistrationScreen.ENTER_USER_ID.name());
        if (eussf != null) eussf.setRegistrationHost(this);
        EnterPasswordFragment epsf = (EnterPasswordFragment) fm.findFragmentByTag(RegistrationScreen.ENTER_PASSWORD_SCREEN.name());
        if (epsf != null) epsf.setNavigator(this);
        CreatePasswordFragment cpsf = (CreatePasswordFragment) fm.findFragmentByTag(RegistrationScreen.CREATE_PASSWORD_SCREEN.name());
        if (cpsf != null) cpsf.setRegistrationHost(this);
        EnterPinFragment epf = (EnterPinFragment) fm.findFragmentByTag(RegistrationScreen.PIN_CODE.name());
        if (epf != null) epf.setNavigator(this);
    }

    public void SetPasswordManuallyMode(boolean mode) {
        mIsPasswordManuallyMode = mode;
    }

    /**
     * The account is built and saved on a background thread. onPostExecute then runs on the main
     * thread, starts the engine (or stops and restarts it if already running) and finishes with
     * RESULT_OK.
     */
    private AsyncTask startAsyncTask() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                AccountSettings accountSettings = new AccountSettings();
                accountSettings.setUserId(getUserID());
                accountSettings.setPassword(getPassword());
                // Example: a GENERATE_PASSWORD password is stored as 1, and one typed on the
                // create-password screen as 0.
                accountSettings.setPasswordGenerated(getIsGeneratedPassword() ? 1 : 0);

                getRegistrationService().saveIdentity(accountSettings, getUserNumber(), getCountryCode(), getCountryName(), isNewUser());
                ZangiApplication.getInstance().getZangiCommonStorageService().saveAccountSettings(accountSettings);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                NotificationController imp = (NotificationController) NotificationController.getInstance2();
                if (!imp.isStarted()) {
                    Logger.info(TAG, "Starts the engine from the splash screen");
                    imp.start2();
                } else {
                    imp.stop();
                    imp.start2();
                }
                finishActivityWithResult(RESULT_OK, ScreenTarget.SHOW_HOME_SCREEN);
            }
        }.execute();
    }

    /**
     * Pops the top entry unless exactly one is held. Example: with one entry nothing is popped and
     * false is returned, so onBackPressed leaves the flow.
     */
    public boolean back() {
        if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
            getSupportFragmentManager().popBackStack();
        }
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    @Override
    public boolean goBackTo(RegistrationScreen screen) {
        // Flag 0 pops the entries above the one named after screen and keeps that entry.
        getSupportFragmentManager().popBackStack(screen.name(), 0);
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    @Override
    public void gettingStartedEnded() {
        mIsGettingStartedEnable = false;
        NotificationController.getInstance2().getConfigService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getSupportFragmentManager().popBackStack(RegistrationScreen.GETTING_STARTED_SCREEN.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(RegistrationScreen.ENTER_USER_ID);
    }

    /**
     * Shows the fragment or runs the action for the given registration step.
     */
    @Override
    public void show(RegistrationScreen screen) {
        // Fragment cases replace the container and use screen.name() as both tag and back-stack
        // name, which reattachHost and goBackTo rely on. commitAllowingStateLoss commits even
        // after state is saved, at the cost that such a commit can be lost on restore.
        switch (screen) {

            case GETTING_STARTED_SCREEN:
                GettingStartedFragment gsf = new GettingStartedFragment();
                gsf.setRegistrationHost(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, gsf, screen.name()).addToBackStack(screen.name()).commitAllowingStateLoss();
                break;

            case ENTER_USER_ID:
                EnterUserIdFragment eussf = new EnterUserIdFragment();
                eussf.setRegistrationHost(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, eussf, screen.name()).addToBackStack(screen.name()).commitAllowingStateLoss();
                break;

            case ENTER_PASSWORD_SCREEN:
                EnterPasswordFragment epsf = new EnterPasswordFragment();
                epsf.setNavigator(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, epsf, screen.name()).addToBackStack(screen.name()).commitAllowingStateLoss();
                break;

            case CREATE_PASSWORD_SCREEN:
                CreatePasswordFragment cpsf = new CreatePasswordFragment();
                cpsf.setRegistrationHost(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, cpsf, screen.name()).addToBackStack(screen.name()).commitAllowingStateLoss();
                break;

            // The generated password then follows the same branch as CreatePasswordFragment: a new
            // user goes to REGISTER_USER, meaning registerLogin(false), and an existing one goes
            // to the PIN fragment.
            case GENERATE_PASSWORD:
                String pass = getRegistrationService().generateRandomString();
                setIsGeneratedPassword(true);
                setPassword(pass);
                show(isNewUser() ? RegistrationScreen.REGISTER_USER : RegistrationScreen.PIN_CODE);
                break;

            // Passing true makes a successful, non-dummy check lead to RESET_PASSWORD instead of
            // saving.
            case CHECK_ID_AND_PASSWORD:
                registerLogin(true);
                break;

            case REGISTER_USER:
            case LOGIN_USER:
                registerLogin(false);
                break;

            case CONFIRM_FORGOTTEN_PASSWORD:
                approveNumberForgotPassword();
                break;

            case RESET_PASSWORD:
                // With sign-in with password the user types a new password; otherwise one is
                // generated.
                show(getSignInWithPassword() ? RegistrationScreen.CREATE_PASSWORD_SCREEN : RegistrationScreen.GENERATE_PASSWORD);
                break;

            case PIN_CODE:
                EnterPinFragment epf = new EnterPinFragment();
                epf.setNavigator(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, epf, screen.name()).addToBackStack(screen.name()).commitAllowingStateLoss();
                break;

            case HTTP_REGISTRATION_OK:
                saveInfoAndStartEngine();
                break;

            default:
                break;
        }
    }

    private void saveInfoAndStartEngine() {
        // cancel(false) does not interrupt a running doInBackground, so the earlier save may still
        // complete. AsyncTask then skips its onPostExecute, so only the newest task starts the
        // engine and finishes.
        if (regOkAsyncTask != null && !regOkAsyncTask.isCancelled()) {
            regOkAsyncTask.cancel(false);
        }
        regOkAsyncTask = startAsyncTask();
    }

    /**
     * check id and server password
     */
    private void registerLogin(final boolean needCheckPassword) {
        getRegistrationService().checkVersion(getUserID(), getPassword(), new AsyncCallback() {

            @Override
            public Object onPreExecute() {
                // If the string cannot be read, the progress dialog still opens, with an empty
                // message.
                String message = "";
                try {
                    message = getResources().getString(R.string.progress_text_register_login);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.showDialog(RegistrationActivity.this, "", message, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                ProgressDialogHelper.dismissDialog();
                // A null result is treated as no server connection.
                if (result == null) {
                    DialogUtils.showMessageDialog(RegistrationActivity.this, R.string.not_connected_server_error, true);
                    return null;
                }

                // Routing: ok with the message 'Please verify user.' goes to PIN_CODE, and any
                // other message leaves the screen as is. Ok without a message goes to PIN_CODE for
                // a dummy body, else to RESET_PASSWORD or HTTP_REGISTRATION_OK by
                // needCheckPassword. Failures other than 'Invalid ID or password.' show nothing.
                if (result.isOk()) {
                    if (null != result.getMessage()) {
                        if (result.getMessage().equalsIgnoreCase("Please verify user.")) {
                            show(RegistrationScreen.PIN_CODE);
                        }
                    } else {
                        // The body is cast to LoginResultItem, so this branch expects that type
                        // from checkVersion.
                        if (((LoginResultItem) result.getBody()).isDummy()) {
                            show(RegistrationScreen.PIN_CODE);
                        } else {
                            RegistrationScreen screen = needCheckPassword ? RegistrationScreen.RESET_PASSWORD : RegistrationScreen.HTTP_REGISTRATION_OK;
                            show(screen);
                        }
                    }
                } else {
                    String message = result.getMessage();
                    if ("Invalid ID or password.".equals(message)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Forgot-password path: manual mode goes straight to reset;
                                // otherwise the number is confirmed first.
                                if (isPasswordManuallyMode()) {
                                    show(RegistrationScreen.RESET_PASSWORD);
                                } else {
                                    show(RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
                                }
                            }
                        };

                        int title = R.string.invalid_passweord;
                        int content = R.string.password_not_correct_invalid;
                        int positive = R.string.button_try_again;
                        int negative = R.string.forgot_pass_btn;

                        // Only the negative forgot-password button gets a listener here.
                        DialogUtils.showConfirmDialog(RegistrationActivity.this, title, content, positive, negative, null, listener, false);

                    }
                }

                return null;
            }
        });
    }

    /**
     * Asks the user to confirm the id shown in the send_pin_code text: confirming leads to
     * RESET_PASSWORD, and editing pops back to the user-id screen.
     */
    private void approveNumberForgotPassword() {
        String currentFormattedString = String.format(getResources().getString(R.string.send_pin_code), getUserID());

        DialogInterface.OnClickListener onClickListener1 =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                show(RegistrationScreen.RESET_PASSWORD);
            }
        };

        DialogInterface.OnClickListener onClickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goBackTo(RegistrationScreen.ENTER_USER_ID);
            }
        };


        int title = R.string.approve_number;
        int positive = R.string.confirm;
        int negative = R.string.edit_number;
        boolean isCustom = false;

        DialogUtils.showConfirmDialog(this, title, currentFormattedString, positive, negative, onClickListener1, onClickListener2, isCustom);

    }

    private RegistrationService getRegistrationService() {
        // Looked up on each call rather than cached in a field.
        return NotificationController.getInstance2().getRegistrationService();
    }

    public String getCountryCode() {
        return mUserCountryCode;
    }

    @Override
    public void setCountryCode(String code) {
        mUserCountryCode = code;
    }

    public String getUserNumber() {
        return mUserNumber;
    }

    @Override
    public void setUserNumber(String number) {
        mUserNumber = number;
    }

    @Override
    public String getCountryName() {
        return mUserCountryName;
    }

    @Override
    public void setCountryName(String countryName) {
        mUserCountryName = countryName;
    }

    @Override
    public String getUserID() {
        // Plain concatenation with no separator: code '44' and number '5551234' give '445551234',
        // and a null part becomes the text 'null'.
        return getCountryCode() + getUserNumber();
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void setToolbarVisibility(boolean visible) {
        // GONE also removes the title from layout, unlike INVISIBLE.
        mTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    @Override
    public boolean isNewUser() {
        return mIsNewUser;
    }

    @Override
    public void setIsNewUser(boolean isNew) {
        mIsNewUser = isNew;
    }

    @Override
    public void setIsGeneratedPassword(boolean genPass) {
        mIsGeneratedPassword = genPass;
    }

    public boolean getIsGeneratedPassword() {
        return mIsGeneratedPassword;
    }

    @Override
    public void onBackPressed() {
        // When back finds nothing to pop, manual mode finishes this activity; otherwise control
        // goes to goToBackground instead.
        if (!back()) {
            boolean passwordManuallyMode = RegistrationActivity.this.isPasswordManuallyMode();
            if (passwordManuallyMode) {
                this.finish();
            } else {
                AbstractZangiActivity.goToBackground();
            }

        }
    }

    public void finishActivityWithResult(int resultCode, ScreenTarget target) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, target);
        Logger.info(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (getParent() == null));
        // When this activity is hosted inside a parent activity, the result is set on the parent
        // instead.
        if (getParent() == null) {
            setResult(resultCode, returnIntent);
        } else {
            getParent().setResult(resultCode, returnIntent);
        }
        finish();
    }

    @Override
    public boolean getSignInWithPassword() {
        return mIsSignInWithPassword;
    }

    @Override
    public void setSignInWithPassword(boolean signInWithPassword) {
        // The constant can force true: passing false while AppConstants.signInWithPasswordEnabled
        // is on still stores true.
        mIsSignInWithPassword = signInWithPassword || AppConstants.signInWithPasswordEnabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean isPasswordManuallyMode() {
        return mIsPasswordManuallyMode;
    }


    /**
     * Constants name both fragment screens and actions. The names double as fragment tags and
     * back-stack names, so renaming one breaks lookup of fragments restored under the old name.
     */
    public enum RegistrationScreen {
        
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK

    }
}
