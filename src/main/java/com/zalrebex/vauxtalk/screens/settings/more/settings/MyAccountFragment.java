/*
 * Runs the "my account" settings screen, where the user views and edits their first and last name,
 * changes or deletes their profile photo, sets or changes a password, optionally imports a name
 * through a Facebook login, and signs out. onCreateView binds every view and registers a broadcast
 * receiver; the receiver and onActivityResult carry the photo flow from picker or camera back into
 * the view. Name and photo edits are held in fields such as photoHash, photoChanged and
 * savedFirstName until leaving edit mode, when toggleEditMode hands them to the profile service.
 * signOut wipes the stored config except for a few kept values, stops services and restarts the
 * app at MainZangiActivity.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.action.ScreenTarget;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.register.RegistrationActivity;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.tracking.events.EventLevel;
import com.tracking.events.EventTracker;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MyAccountFragment extends ZangiBaseFragment {

    private static final String TAG = MyAccountFragment.class.getCanonicalName();
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a gallery
     * pick apart from a camera capture and from the registration screen's result.
     */
    private final int PICK_PHOTO_REQUEST = 1945;
    private final int CAMERA_REQUEST = 1954;
    /**
     * Constant false, so onCreateView hides the referral row and updateReferralCode writes
     * nothing.
     */
    private final boolean showReferral = false;
    private EditText editFirstName;
    private EditText editLastName;
    private RelativeLayout signOutButton;
    private LoginButton facebookLoginButton;
    private TextView editPhotoText;
    private TextView referralCodeText;
    private TextView accountIdText;
    private TextView lastNameText;
    private ImageView accountIcon;
    /**
     * Mirrors whether the edit form is showing; setEditMode is the only place that writes it, and
     * toggleEditMode reads it right after flipping to decide between saving and entering edit
     * mode.
     */
    private boolean editing = false;
    /**
     * Set when a new picture arrives through the receiver or the delete option is chosen;
     * toggleEditMode reads it to choose the photo save path over the name-only path, then resets
     * it.
     */
    private boolean photoChanged = false;
    /**
     * Names as they stood at the last save; toggleEditMode compares the edit fields against them
     * to decide whether a name update is needed.
     */
    private String savedLastName;
    private String savedFirstName;
    /**
     * Absolute path of the file handed to the camera app, kept so the CAMERA_REQUEST result can
     * find or delete that file.
     */
    private String currentPhotoPath;
    private Uri photoUri;
    private RelativeLayout progressBarLayout;
    private BroadcastReceiver profilePictureReceiver;
    /**
     * Image value of the current profile photo; null or empty means no photo, which hides the
     * delete choice and shows the "add" label.
     */
    private String photoHash = null;
    private View editInfoContainer;
    private View accountContainer;
    private Profile profile;
    private String userNumber;
    private TextView passwordTitle;
    private TextView passwordDesc;
    private String zipCode;
    private String phoneNumber;
    private boolean hasPassword;
    /**
     * Handles the Facebook login button's session changes: on OPENED it asks the Graph API for the
     * current user, copies the names into the views and the profile service, then closes the
     * session again, so the login is used only to fetch names.
     */
    Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session != null) {
                switch (state) {
                    case OPENED:
                        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    String userId = user.getId();
                                    String firstname = user.getFirstName();
                                    String lastname = user.getLastName();
                                    String name = user.getName();
                                    String middlename = user.getMiddleName();

                                    accountIdText.setText(firstname);
                                    lastNameText.setText(lastname);
                                    editFirstName.setText(firstname);
                                    editLastName.setText(lastname);
                                    // When both name parts come back they are used as given;
                                    // otherwise the full name is split on a space, e.g. "Ann Lee"
                                    // gives first "Ann" and last "Lee".
                                    if (firstname != null && lastname != null) {
                                        Logger.info(TAG, "PROF_ILE userId = " + userId + " firstname = " + firstname + " lastname = " + lastname + " name = " + name + " middlename = " + middlename);

                                        getProfileService().updateDisplayName(userId,firstname, lastname);
                                    } else {
                                        firstname = name.split(" ")[0];
                                        lastname = name.split(" ")[1];

                                        accountIdText.setText(firstname);
                                        lastNameText.setText(lastname);
                                        Logger.info(TAG, "PROF_ILE userId = " + userId + " firstname = " + firstname + " lastname = " + lastname + " name = " + name + " middlename = " + middlename);
                                        getProfileService().updateDisplayName(userId,firstname, lastname);
                                    }
                                }
                                // Runs whether or not a user came back, so no Facebook session
                                // stays open after the lookup.
                                closeFacebookSession(getActivity());
                            }
                        });

                        request.executeAsync();
                        break;

                    case CLOSED_LOGIN_FAILED:
                        // Any exception from showing the dialog is only logged, so a failed login
                        // never crashes the screen.
                        try {
                            showErrorDialog(R.string.my_account_fb_error);
                        } catch (Exception ex) {
                            Logger.error(TAG, "CLOSED_LOGIN_FAILED " + ex.toString());
                        }
                        break;
                }

            }
        }
    };

    /**
     * The profile, its photo hash and the account number are read once when the fragment is built;
     * later changes reach these fields only through the receiver or toggleEditMode.
     */
    public MyAccountFragment() {
        profile = getProfileService().getProfile();
        if (profile != null) {
            photoHash = profile.getImg();
        }
        userNumber = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        setJid(TAG);
        setCurrentScreen(ScreenType.BALANCE_FRAGMENT);
    }

    /**
     * Reads the stored account settings for the login made by joining zip code and phone number,
     * e.g. "44" and "700000" give "44700000", and picks "change" or "set" password texts. A
     * password mode of 1 means no password; any other mode, or no settings at all before the
     * default, decides hasPassword.
     */
    private void updatePasswordLabels() {
        zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        phoneNumber = getConfigService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");
        String login = zipCode + phoneNumber;
        AccountSettings accountSettings = ZangiApplication.getInstance().getZangiCommonStorageService().getAccountSettings(login);
        // Reset before the lookup so that missing settings leave hasPassword false and the "set
        // password" texts show.
        hasPassword = false;
        if (accountSettings != null) {
            hasPassword = accountSettings.getPasswordMode() == 1 ? false : true;
        }
        if (hasPassword) {
            passwordTitle.setText(R.string.my_account_change_password_title);
            passwordDesc.setText(R.string.my_account_change_password_desc);
        } else {
            passwordTitle.setText(R.string.my_account_set_password_title);
            passwordDesc.setText(R.string.my_account_set_password_desc);
        }
    }

    /**
     * Offers take, choose, and, only when a photo exists, delete; delete is the last entry so
     * indexes 0 and 1 mean the same thing in both lists.
     */
    private void showPhotoOptions() {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        CharSequence[] items = photoHash != null && !photoHash.isEmpty()
                ? new CharSequence[] {getString(R.string.take_photo), getString(
                        R.string.choose_photo), getString(R.string.delete_photo)}
                : new CharSequence[] {getString(R.string.take_photo), getString(R.string.choose_photo)};
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                Intent intent;
                switch (item) {
                case 0: // Camera
                    startCameraCapture(CAMERA_REQUEST);
                    break;
                case 1: // Gallery
                    // Opens the app's own gallery in folder view; the extra flag tells it the pick
                    // comes from this screen, and its result arrives as PICK_PHOTO_REQUEST.
                    intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    intent.putExtra("com.zalrebex.vauxtalk.IS_FROM_MY_ACCOUNT", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.GALLERY_FOLDERS);
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                    break;
                // Deleting only clears the local photo state and view; nothing reaches the profile
                // service until toggleEditMode saves with a null image.
                case 2: // Delete
                    photoChanged = true;
                    photoHash = null;
                    accountIcon.setImageResource(R.drawable.default_contact_avatar);
                    editPhotoText.setText(R.string.string_add);
                    break;
                default:
                    break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        DialogUtils.styleDialog(alert);

    }

    /**
     * Signs the user out: reads the values that must outlive the wipe, clears the whole config,
     * restores them, stops push and network services, finishes the open activities and relaunches
     * MainZangiActivity in a fresh task.
     */
    private void signOut() {
        // Disabled first so a second tap cannot start another sign-out while this one runs.
        signOutButton.setEnabled(false);
        closeFacebookSession(getActivity());

        EventTracker.log("Sign Out", EventLevel.Info);

        getConfigService().putBoolean(AppConstants.IS_SIGNED_IN, false);

        // These reads must happen before getConfigService().clear() below, which would otherwise
        // erase the username, region, registration id and missed call count.
        final String identOldUsername = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String regionCode = getConfigService().getString(AppConstants.REGION_CODE, "default");
        final String registrationId = getConfigService().getString(PreferenceKeys.REGISTRATION_ID, "");
        String oldToken = getConfigService().getString(PreferenceKeys.REGISTRATION_ID, null);
        int missCallCount = getConfigService().getInt(AppConstants.MISSED_CALL_COUNT, 0);

        MainZangiActivity.getArguments().clear();
        getConfigService().clear();
        getConfigService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", identOldUsername, true);
        getConfigService().putInt(AppConstants.MISSED_CALL_COUNT, missCallCount);
        getConfigService().putString(AppConstants.REGION_CODE, regionCode);

        // oldToken is read from the same key as registrationId, but with a null default, so the
        // language is set to "en" only when a registration id was stored.
        if (oldToken != null) {
            getConfigService().putString("LOCALIZATION_LANGUAGE", "en");
        }

        Logger.error(TAG, "AsyncTaskAsyncTask start");
        // Unregisters push with the saved registration id off the main thread; doWork catches and
        // logs any failure so it cannot crash the background task.
        new AsyncTask<Void, Void, Void>() {

            protected Void doWork(Void... params) {
                try {
                    Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
                    ZangiHttpService.getInstance().unregisterPush(registrationId, false);
                    ZangiHttpService.getInstance().stop();
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }

                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return doWork();
            }

        }.execute();

        getConfigService().putBoolean("isRegistred", false, true);
        getConfigService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getConfigService().putBoolean("continue", false, true);
        MainZangiActivity.firstLogin = true;
        MainZangiActivity.actionHandled = false;
        MainZangiActivity.getArguments().putBoolean("com.zalrebex.vauxtalk.fromLogin", false);
        // Finishes the home screen and either the activity NotificationController is tracking or
        // this fragment's own activity, so no signed-in screen stays on the back stack.
        if (HomeActivity.sInstance != null) {
            HomeActivity.sInstance.finish();
            HomeActivity.sInstance = null;
        }
        if (NotificationController.getInstance2().getCurrentActivity() != null) {
            NotificationController.getInstance2().getCurrentActivity().finish();
            NotificationController.getInstance2().setCurrentActivity(null);
        } else {
            getActivity().finish();
        }
        ((NotificationController) NotificationController.getInstance2()).cancelAllNotifications();

        new Thread(new Runnable() {
            @Override
            public void run() {
                ZangiHttpService.getInstance().unregisterPush(registrationId, false);
                NotificationController.getInstance2().stop();
                ZangiHttpService.getInstance().stop();
            }
        }).start();

        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required, and
        // FLAG_ACTIVITY_CLEAR_TASK makes MainZangiActivity the only activity in the new task.
        Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiMainApplication.getContext().startActivity(intent);

    }

    /**
     * Builds a user name by dropping the zip code prefix from the stored display name, e.g.
     * "44700000" with zip "44" gives "700000", then opens the account portal in a browser.
     */
    private void openWebAccount(){
        String identOldUsername = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String userPass = getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        String userName = identOldUsername.substring(getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "").length(), identOldUsername.length());

        Uri uri = Uri.parse("https://portal.example/account/login");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private View.OnClickListener openWebAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openWebAccount();
        }
    };

    /**
     * Flips edit mode, and when that ends edit mode, saves the edits. Unchanged names with no
     * photo change send nothing. Changed names alone go to updateStatus and become the new saved
     * names. A photo change goes through the avatar path, which for a null image saves the profile
     * with state 6 and otherwise uploads the temp image with state 3. Example: saved "Ann"/"Lee",
     * edited to "Ann"/"Li", no photo change, gives state 4 and updateStatus("Ann", "Li", ...).
     */
    private void toggleEditMode(MenuItem item) {
        setEditMode(!editing);
        // setEditMode has already flipped editing, so false here means the user just pressed done.
        if (!editing) {
            item.setIcon(R.drawable.edit_profile);
            item.setTitle(R.string.edit);
            hideKeyboard(editFirstName);
            boolean nameChanged = true;
            String newFirstName = editFirstName.getText().toString();
            String newLastName = editLastName.getText().toString();
            if (profile != null) {
                if (newFirstName.equals(savedFirstName) && newLastName.equals(savedLastName)) {
                    nameChanged = false;
                } else {
                    profile.setFirstName(newFirstName);
                    profile.setLastName(newLastName);
                }
                profile.setImg(photoHash);
            } else {
                // With no stored profile a new one is built here, so the save paths below always
                // have a profile to work with.
                profile = new Profile();
                if (newFirstName.equals(savedFirstName) && newLastName.equals(savedLastName)) {
                    nameChanged = false;
                } else {
                    profile.setFirstName(newFirstName);
                    profile.setLastName(newLastName);
                }
                profile.setImg(photoHash);
            }
            // Refreshes both the read-only labels and the edit fields from the profile before any
            // save call.
            updateNameViews(profile);
            if (!photoChanged && nameChanged) {
                profile.setState(4);
                getProfileService().hasProfile(profile);
                getProfileService().updateStatus(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                savedFirstName = profile.getFirstName();
                savedLastName = profile.getLastName();
            } else if (photoChanged) {
                if (profile.getImg() == null) {
                    profile.setState(6);
                    getProfileService().loadAvatar(profile.getNumber());
                    getProfileService().saveProfile(profile, profile.getNumber(), "avatar");
                } else {
                    profile.setState(3);
                    getProfileService().loadAvatar(profile.getNumber());
                    NotificationController.getInstance2().getProfileService().updateProfileFull(profile,
                            StorageManager.PROFILE_PICTURE_DIR + "temp/image.png",
                            userNumber,
                            "image");
                }
                getProfileService().hasProfile(profile);
                photoChanged = false;
            }
        } else {
            // Entering edit mode clears photoChanged so only a photo picked during this edit
            // session counts as a change.
            item.setIcon(R.drawable.confirm);
            item.setTitle(R.string.done_btn);
            showKeyboard(editFirstName);
            photoChanged = false;
        }
    }

    /**
     * Fills the name labels and edit fields from the profile, turning null name parts into empty
     * strings; when the resolved display name is null or empty, a "your name" placeholder shows
     * instead and the edit fields are emptied.
     */
    private void updateNameViews(Profile profile) {
        String profileName = ProfileManager.resolveDisplayName(profile, "");
        if (profileName != null && !profileName.isEmpty()) {
            if (profile != null) {
                String profileFirstName = profile.getFirstName() != null
                        ? profile.getFirstName()
                        : "";
                String profileLastName = profile.getLastName() != null
                        ? profile.getLastName()
                        : "";
                accountIdText.setText(profileFirstName);
                lastNameText.setText(profileLastName);
                editFirstName.setText(profileFirstName);
                editLastName.setText(profileLastName);
            }
        } else {
            accountIdText.setText(getResources().getString(R.string.your_name));
            lastNameText.setText("");
            editFirstName.setText("");
            editLastName.setText("");
        }
    }

    /**
     * Gives every field passed in the same two filters: letters and digits only, and at most 30
     * characters.
     */
    private void limitNameInput(EditText... editTexts) {
        // rejects any input containing characters other than letters and digits
        InputFilter inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int i, int end, Spanned spanned, int i1, int i2) {
                // Returning "" drops the whole inserted chunk if any character in it is not a
                // letter or digit, so pasting "Ann-Lee" inserts nothing, and spaces are rejected
                // too.
                CharSequence result = "";
                for (; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        result = "";
                        return result;
                    }
                }

                // Returning null tells the framework to accept the source text unchanged.
                result = null;// keep original
                return result;
            }
        };

        for (EditText editText : editTexts) {
            editText.setFilters(new InputFilter[] {inputFilter, new InputFilter.LengthFilter(30)});
        }
    }

    /**
     * Closes and clears the cached Facebook token. When no session is active, one is created and
     * made active just so its stored token can be cleared too.
     */
    private static void closeFacebookSession(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                Session.getActiveSession().closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    /**
     * Shows the stored referral code, or the "none" text when it is empty; it does nothing unless
     * showReferral is true.
     */
    private void updateReferralCode(boolean showReferral) {
        if (showReferral) {   // initialize referral code
            String referralCode = getConfigService().getString(AppConstants.REFERRAL_CODE, "");
            if (referralCode.length() > 0) {
                referralCodeText.setText(referralCode);
            } else {
                referralCodeText.setText(R.string.settings_referral_menu_none);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_account, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The options menu is enabled here so the edit/done item from onCreateOptionsMenu appears
        // in the toolbar.
        View rootView = inflater.inflate(R.layout.screen_my_account, container, false);

        this.setHasOptionsMenu(true);
        LinearLayout separateLineLayout = (LinearLayout) rootView.findViewById(R.id.facebook_profile_picker);
        if (AppConstants.FACEBOOK_LOGIN_ENABLED) {
            separateLineLayout.setVisibility(View.VISIBLE);
        } else {
            separateLineLayout.setVisibility(View.GONE);
        }
        // The visible Facebook row forwards taps to the LoginButton; callOnClick exists only from
        // API 15, and older versions fall back to performClick.
        separateLineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    facebookLoginButton.callOnClick();
                } else {
                    facebookLoginButton.performClick();
                }
            }
        });

        passwordTitle = (TextView) rootView.findViewById(R.id.pass_code_title);
        passwordDesc = (TextView) rootView.findViewById(R.id.pass_code_text_desc);
        updatePasswordLabels();
        // Opens registration on the enter-password screen when a password exists, or on the reset
        // screen when it does not; the result returns under
        // HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE and refreshes these labels.
        rootView.findViewById(R.id.pass_code_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent passwordIntent = new Intent(getContext(), RegistrationActivity.class);
                if (hasPassword) {
                    passwordIntent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationScreen.ENTER_PASSWORD_SCREEN);
                } else {
                    passwordIntent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
                }
                passwordIntent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true);
                startActivityForResult(passwordIntent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
            }
        });

        progressBarLayout = (RelativeLayout) rootView.findViewById(R.id.progress_bar_rel);
        editPhotoText = (TextView) rootView.findViewById(R.id.edit_photo);
        editInfoContainer = rootView.findViewById(R.id.edit_info_container);
        accountContainer = rootView.findViewById(R.id.account_container);
        editFirstName = (EditText) rootView.findViewById(R.id.edit_first_name);
        editLastName = (EditText) rootView.findViewById(R.id.edit_last_name);
        // Filters are added before setEditMode so the fields are restricted from the start.
        limitNameInput(editFirstName, editLastName);
        editPhotoText.setOnClickListener(photoDialogListener);

        // The screen starts in display mode, with the edit form and the photo label hidden.
        setEditMode(false);

        // Splitting "public_profile" on commas gives a one-element permission list.
        ArrayList<String> permissionNeeds = new ArrayList<>(Arrays.asList("public_profile".split(",")));
        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_with_facebook_original_button);
        facebookLoginButton.setApplicationId(getResources().getString(R.string.app_id));
        // Binding the button to this fragment sends the login activity result here, and
        // onActivityResult passes it back to the button.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setReadPermissions(permissionNeeds);
        facebookLoginButton.setSessionStatusCallback(sessionCallback);
        facebookLoginButton.setOnErrorListener(new LoginButton.OnErrorListener() {
            @Override
            public void onError(FacebookException e) {
                showErrorDialog(R.string.my_account_fb_error);
                Logger.info(TAG, "PROF_ILE onError Exeption = " + e.toString());
            }
        });

        signOutButton = (RelativeLayout) rootView.findViewById(R.id.sign_out_btn);
        accountIcon = (ImageView) rootView.findViewById(R.id.account_icon_id);
        TextView accountTextView = (TextView) rootView.findViewById(R.id.account);
        accountIdText = (TextView) rootView.findViewById(R.id.account_id);
        lastNameText = (TextView) rootView.findViewById(R.id.last_name_visible);
        View accountWebTextView = rootView.findViewById(R.id.my_recent_calls);
        RelativeLayout referralCodeLayout = (RelativeLayout) rootView.findViewById(R.id.referral_code_layout);
        View recetnCallsTextView = rootView.findViewById(R.id.my_recent_calls_text);
        // The edit fields are filled here first, so the saved names read next match what the user
        // sees and act as the baseline for change detection.
        updateNameViews(profile);
        savedLastName = editLastName.getText().toString();
        savedFirstName = editFirstName.getText().toString();
        // The account number is shown with a leading "+" before AppUtils.formatPhoneNumber's
        // output.
        String zangiMeUser = "+" + AppUtils.formatPhoneNumber(userNumber);
        accountTextView.setText(zangiMeUser);
        accountTextView.setText(zangiMeUser);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        referralCodeText = (TextView) rootView.findViewById(R.id.referral_code_text);
        if (showReferral) {
            referralCodeLayout.setVisibility(View.VISIBLE);
            referralCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentNavigator().showFragment(ReferralFragment.class);
                }
            });
        } else {
            referralCodeLayout.setVisibility(View.GONE);
        }

        if (AppConstants.WEB_ACCOUNT_ENABLED) {
            accountWebTextView.setVisibility(View.VISIBLE);
            recetnCallsTextView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_line_0).setVisibility(View.VISIBLE);
            accountWebTextView.setOnClickListener(openWebAccountListener);
            recetnCallsTextView.setOnClickListener(openWebAccountListener);
        } else {
            accountWebTextView.setVisibility(View.GONE);
            recetnCallsTextView.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_line_0).setVisibility(View.GONE);
        }

        // Loads the avatar from the profile picture directory under the user's number when the
        // profile has an image and setAvatarVisible returns true; otherwise, for profile states 1,
        // 5 or 2, it asks the profile service to update the avatar.
        if (profile != null) {
            String photoUrl = StorageManager.PROFILE_PICTURE_DIR + userNumber + "/avatar.png";
            photoUri = Uri.parse(photoUrl);
            if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                if (getProfileService().setAvatarVisible(userNumber, true)) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = android.util.DisplayMetrics.DENSITY_DEFAULT;
                    // The icon's layout size is copied into the decode options before decoding the
                    // file into the circular avatar.
                    options.outHeight = accountIcon.getLayoutParams().height;
                    options.outWidth = accountIcon.getLayoutParams().width;
                    Bitmap bitmap = BitmapFactory.decodeFile(photoUrl, options);
                    if (bitmap != null) {
                        accountIcon.setImageBitmap(makeCircularBitmap(bitmap));
                        editPhotoText.setText(R.string.my_account_photo_edit);
                    }
                } else {
                    if (profile.getState() == 1 ||
                            profile.getState() == 5 ||
                            profile.getState() == 2) {
                        getProfileService().updateProfile(profile, userNumber, "avatar");
                    }
                }
            } else {
                accountIcon.setImageResource(R.drawable.default_contact_avatar);
                editPhotoText.setText(R.string.string_add);
            }
        } else {
            accountIcon.setImageResource(R.drawable.default_contact_avatar);
            editPhotoText.setText(R.string.string_add);
        }

        // Unregisters any receiver left from an earlier view creation so only one copy listens at
        // a time.
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
        }
        // Handles profile picture broadcasts for this user's number only. A broadcast with a type
        // extra reloads the profile and, if it reports a deletion, shows the default avatar. Any
        // other broadcast carries a new picture: its path and optional hash are stored,
        // photoChanged is set so the next save takes the photo path, and the decoded image is
        // shown.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String user = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER");
                if (user != null && user.equals(userNumber)) {
                    if (intent.hasExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_TYPE")) {
                        profile = NotificationController.getInstance2().getProfileService().getProfile();
                        if (intent.hasExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_IS_DELETEED")) {
                            boolean isDeleted = intent.getBooleanExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_IS_DELETEED", false);
                            // Hides the progress bar shown by onActivityResult when a picked or
                            // captured photo was handed to the profile service.
                            progressBarLayout.setVisibility(View.GONE);
                            if (isDeleted) {
                                accountIcon.setImageResource(R.drawable.default_contact_avatar);
                                editPhotoText.setText(R.string.string_add);
                            }
                        }
                    } else {
                        progressBarLayout.setVisibility(View.GONE);
                        String photo = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_URI");
                        if (intent.hasExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_HASH")) {
                            photoHash = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_HASH");
                        }
                        photoUri = Uri.parse(photo);
                        photoChanged = true;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inTargetDensity = android.util.DisplayMetrics.DENSITY_DEFAULT;
                        options.outHeight = accountIcon.getLayoutParams().height;
                        options.outWidth = accountIcon.getLayoutParams().width;
                        Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath(), options);
                        accountIcon.setImageBitmap(makeCircularBitmap(bitmap));
                        if (photoHash != null && !photoHash.isEmpty()) {
                            editPhotoText.setText(R.string.my_account_photo_edit);
                        } else {
                            editPhotoText.setText(R.string.string_add);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(
                profilePictureReceiver,
                new IntentFilter("com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT"));
        return rootView;
    }

    /**
     * Pairs with the registration in onCreateView; the field is cleared so a later onCreateView
     * does not unregister it a second time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(profilePictureReceiver);
        profilePictureReceiver = null;
    }

    private View.OnClickListener photoDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPhotoOptions();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.edit_profile:
            toggleEditMode(item);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes editing in both branches and swaps between the read-only account block and the edit
     * form; the photo label text follows whether photoHash holds a value.
     */
    private void setEditMode(boolean edit) {
        if (edit) {
            editing = edit;
            if (photoHash != null && !photoHash.isEmpty()) {
                editPhotoText.setText(R.string.my_account_photo_edit);
            } else {
                editPhotoText.setText(R.string.string_add);
            }
            editPhotoText.setVisibility(View.VISIBLE);
            editInfoContainer.setVisibility(View.VISIBLE);
            accountContainer.setVisibility(View.GONE);
        } else {
            editing = edit;
            editPhotoText.setVisibility(View.GONE);
            editInfoContainer.setVisibility(View.GONE);
            accountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks a camera app to write its picture into the temp folder of the profile picture directory
     * as avatar.png, creating the folders first, and remembers the path for onActivityResult.
     */
    private void startCameraCapture(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ImageUtils.createAppDirectories();
        File dir = new File(StorageManager.PROFILE_PICTURE_DIR + "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File appProfileDir = new File(dir.getPath() + "/avatar.png");
        File captureFile = appProfileDir;
        currentPhotoPath = captureFile.getAbsolutePath();
        Uri contentUri = Uri.fromFile(captureFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, requestCode);

    }

    /**
     * Passes every result to the Facebook button first so its login can complete, then handles the
     * photo and password results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookLoginButton.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult");
        try {
            switch (requestCode) {
                // On success the picked path goes to the profile service and the progress bar
                // shows until the receiver gets the processed picture.
                case PICK_PHOTO_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        String selectedPhotoUri = data.getStringExtra("com.zalrebex.vauxtalk.PHOTO_URI");
                        Logger.info(TAG, "onActivityResult URI = " + selectedPhotoUri);
                        getProfileService().removeAvatar(selectedPhotoUri);
                    }
                    break;

                // The progress bar is shown even on cancel; in that case only the temp capture
                // file is deleted.
                case CAMERA_REQUEST:
                    progressBarLayout.setVisibility(View.VISIBLE);
                    File f = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(f);
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                        Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        getProfileService().removeAvatar(contentUri.getPath());
                    } else {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    break;
                // Only a successful result asking for the home screen refreshes the labels, so a
                // newly set password switches the texts to "change password".
                case RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE:
                    ScreenTarget result = null;
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        result = (ScreenTarget) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + result.name());
                        switch (result) {
                        case SHOW_HOME_SCREEN:
                            updatePasswordLabels();
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Error during capture from camera e = " + ex.getMessage());
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the referral text each time the screen comes back, since it may have changed on
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateReferralCode(showReferral);
    }

}
