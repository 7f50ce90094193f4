/*
 * Base class for the app's screens. It gives subclasses static access to the services held by the
 * NotificationController singleton, along with shared helpers for dialogs, toasts, the soft
 * keyboard, avatars, calls, callback requests, chats and block lists. Most helpers read account
 * values such as the zip code and display name from the configuration service, and they open
 * screens through the FragmentNavigator. The current screen, current toast and last message time
 * are static, so every fragment shares them. The destroyed flag belongs to each instance:
 * onDestroy sets it and goBack checks it. Language and font changes save the choice, update the
 * resources, finish the base activity instance and then kill the process.
 */
package com.zalrebex.vauxtalk.screens;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.BuyCreditActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.action.ContactMenuItem;
import com.zalrebex.vauxtalk.adapter.AledtDialogAdapter;
import com.zalrebex.vauxtalk.adapter.FontScaleSizeAdapter;
import com.zalrebex.vauxtalk.adapter.LanguageAlertListAdapter;
import com.zalrebex.vauxtalk.model.ShareInfo;
import com.zalrebex.vauxtalk.model.VolumeState;
import com.zalrebex.vauxtalk.screens.contacts.MultiSelectFragment;
import com.zalrebex.vauxtalk.screens.image.LetterTileProvider;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ConnectionToastManager;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.service.AudioService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.PlaybackService;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses inherit the helpers and the static service accessors. Several helpers return early
 * when getActivity() is null. Others, such as hideKeyboard, restartKeyboardInput and
 * showInviteOptions, expect the fragment to be attached.
 */
public abstract class ZangiBaseFragment extends Fragment {

    /**
     * Log tag for the error and debug lines written by this class.
     */
    static private String TAG = ZangiBaseFragment.class.getCanonicalName();

    public final static Object LOCK = new Object();
    /**
     * Static, so the most recent setCurrentScreen call from any fragment instance decides what
     * getCurrentScreen returns.
     */
    protected static ScreenType currentScreen;
    protected static Boolean isRefreshNeeded = false;
    /**
     * Holds the last toast made by showResourceToast, so the next call can cancel it before
     * showing its own. showTextToast does not touch this field.
     */
    public static Toast currentToast = null;
    private static CountDownTimer countDownTimer = null;
    /**
     * One day in milliseconds (86,400,000), shared with subclasses.
     */
    protected static long dayInMillis = DateUtils.DAY_IN_MILLIS;
    /**
     * Made on the thread that builds the fragment. The showProgress worker thread posts its UI
     * updates through it, so those updates run on that thread and not on the worker.
     */
    final Handler handler = new Handler();
    /**
     * Set through setJid. It is separate from the local jid that startConversation builds.
     */
    protected String jid;
    /**
     * Progress counter for showProgress. The worker thread counts it from 0 to 100, the posted
     * runnables read it, and the final post resets it to 0.
     */
    private int progress;
    /**
     * Starts false, becomes true in onDestroy and never goes back, so goBack does nothing once the
     * fragment is destroyed.
     */
    private boolean destroyed = false;
    /**
     * The last value nextMsgTime returned. It is static and guarded by the class monitor through
     * the synchronized method.
     */
    private static long lastMsgTime;

    /**
     * The current time in milliseconds, moved forward when needed so that messages made in one
     * loop never share a "msgId" + time id.
     */
    protected static synchronized long nextMsgTime() {
        // Takes the larger of the clock and the previous value plus one, so the values rise
        // strictly. Example: if the last value was 1000 and the clock still reads 1000, it returns
        // 1001. If the clock reads 1005, it returns 1005.
        lastMsgTime = Math.max(System.currentTimeMillis(), lastMsgTime + 1);
        return lastMsgTime;
    }

    protected ZangiBaseFragment() {
        destroyed = false;
    }

    /**
     * Linear scan that returns the entry nearest to paramFloat by absolute difference. A tie keeps
     * the earlier entry because the test is strict. The array must be non-empty, since index 0 is
     * read first. Example: for {0.85, 1.0, 1.15} and 1.1 the differences are 0.25, 0.1 and 0.05,
     * so it returns 1.15.
     */
    private float findClosestValue(float[] paramArray, float paramFloat) {
        int i = 0;
        float f1 = Math.abs(paramArray[0] - paramFloat);
        for (int j = 1; j < paramArray.length; j++) {
            float f2 = Math.abs(paramArray[j] - paramFloat);
            if (f2 < f1) {
                f1 = f2;
                i = j;
            }
        }
        return paramArray[i];
    }

    /**
     * A null bitmap leaves the view as it was. bindContactView relies on this to skip blurring a
     * generated letter tile. Otherwise AppUtils blurs the bitmap with radius 3 and the result
     * replaces the view's image.
     */
    private void setBlurredImage(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap resultBitmaps = AppUtils.fastBlur(bitmap, 3);
            imageView.setImageBitmap(resultBitmaps);
        }
    }

    /**
     * Writes the flag into its own private preferences file. commit() writes synchronously before
     * returning, so a read right after sees the new value.
     */
    public static void setCallVideoEnabled(boolean isEnabled) {
        SharedPreferences sp1 = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.callVideoActionKey, ZangiMainApplication.getContext().MODE_PRIVATE);
        SharedPreferences.Editor Ed = sp1.edit();
        Ed.putBoolean(AppConstants.callVideoKey, isEnabled);
        Ed.commit();
    }

    /**
     * The navigator comes from the controller's getHelper(). The chat, conversation and invite
     * helpers below open their screens through it.
     */
    public static FragmentNavigator getFragmentNavigator() {
        return ((NotificationController) NotificationController.getInstance2()).getHelper();
    }

    // Names the subclasses call for the members above and below.
    public static FragmentNavigator reloadContacts() { return getFragmentNavigator(); }

    public static void setFavoritesOnly(boolean isEnabled) { setCallVideoEnabled(isEnabled); }

    protected static ConfigurationService getAccountManager() { return getConfigService(); }

    protected static MessageService getSmsService() { return getMessageService(); }

    protected static ContactService getSignalManager() { return getContactService(); }

    protected static AudioService getSignalState() { return getAudioService(); }

    /**
     * Both this and getCountryCode return the same value as getZipCode: the stored zip code, or an
     * empty string when none is saved.
     */
    public String loadFavoriteContacts() { return getZipCode(); }

    public String getCountryCode() { return getZipCode(); }

    /**
     * Casts the controller singleton to reach its data provider. Every call looks it up again and
     * nothing is cached here.
     */
    protected static VoiceMessageManager getVoiceMessageManager() {
        return ((NotificationController) NotificationController.getInstance2()).getDataProvider();
    }

    protected static StickerService getStickerService() {
        return ((NotificationController) NotificationController.getInstance2()).getStickerService();
    }

    public static ScreenType getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Blocking HTTP GET that returns the response body with its lines joined and no separators;
     * for example, a body of "a" and "b" on two lines gives "ab". On Android a network call like
     * this on the main thread throws NetworkOnMainThreadException, so callers run it on a
     * background thread. Any exception is logged, and the method returns whatever was read before
     * it, possibly "".
     */
    public static String fetchPinLanguage() {
        String result = "";
        URL url = null;
        HttpURLConnection connection = null;
        BufferedReader bf = null;
        try {
            //Create connection
            url = new URL("http://api.voip-service.example/sipvt/v2/pinlanguage");
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // "Connection: close" asks the server to end the connection after this single
            // response.
            connection.setRequestProperty("Content-type", "text/html");
            connection.setRequestProperty("Connection", "close");
            connection.connect();

            bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = bf.readLine()) != null) {
                result += line;
            }
            // Closed here on the success path. The finally block closes and disconnects again as
            // well, so both are released when the read throws partway.
            bf.close();
            connection.disconnect();

        } catch (Exception e) {
            Logger.error("", e.getMessage(), e);
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * This and the other service getters below ask the NotificationController singleton for the
     * service on every call, so a subclass always gets the controller's current instance.
     */
    protected static ConfigurationService getConfigService() {
        return NotificationController.getInstance2().getConfigService();
    }

    public static StorageService getStorageService() {
        return NotificationController.getInstance2().getStorageService();
    }

    public static AudioService getAudioService() {
        return NotificationController.getInstance2().getAudioService();
    }

    protected static ContactService getContactService() {
        return NotificationController.getInstance2().getContactService();
    }

    protected static RecentService getRecentService() {
        return NotificationController.getInstance2().getRecentService();
    }

    protected static MessageService getMessageService() {
        return NotificationController.getInstance2().getMessageService();
    }

    protected static PlaybackService getPlaybackService() {
        return NotificationController.getInstance2().getPlaybackService();
    }

    protected static RegistrationService getRegistrationService() {
        return NotificationController.getInstance2().getRegistrationService();
    }

    /**
     * The arguments are held statically by MainZangiActivity, not by this fragment. hangUpCall and
     * getCurrentSession read the active call session id from them.
     */
    public Bundle getActivityArgs2() {
        return MainZangiActivity.getArguments();
    }

    /**
     * Builds one row per language from two parallel resource arrays that share an index: the
     * display name goes into subject and the code into text. The code array must be at least as
     * long as the name array. A stored code of "default" (also used when none is saved) is marked
     * shared, so the row carrying that code shows as the current choice.
     */
    protected void showLanguageDialog() {
        final List<ShareInfo> languages = new ArrayList<ShareInfo>();
        String[] array = getResources().getStringArray(R.array.language_arrays);
        String[] cod = getResources().getStringArray(R.array.language_cod);
        String codValue = getConfigService().getString(AppConstants.languageCodeKey, "default");
        for (int i = 0; i < array.length; i++) {
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.setSubject(array[i]);
            shareInfo.setText(cod[i]);
            // Marks the row whose code equals the saved one. If the codes are unique, at most one
            // row is marked.
            if (codValue.equals(cod[i])) {
                shareInfo.setShared(true);
            } else {
                shareInfo.setShared(false);
            }
            languages.add(shareInfo);
        }
        LanguageAlertListAdapter adapter = new LanguageAlertListAdapter(languages, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.zangi_language);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are saved before changeLanguage. That order matters because
                // changeLanguage ends the process, and nothing after it runs.
                getConfigService().putString(AppConstants.languageCodeKey, languages.get(which).getText(), true);
                getConfigService().putBoolean(AppConstants.isLanguageChangeKey, true, true);
                changeLanguage(languages.get(which).getText());

            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    protected void showFontScaleDialog() {
        // The starting point is the system font scale, read through the application context.
        float fontSize = ZangiApplication.getContext().getApplicationContext().getResources().getConfiguration().fontScale;
        final List<VolumeState> states = new ArrayList<VolumeState>();
        String[] array = getResources().getStringArray(R.array.font_scale_arrays);
        float[] fontScales = new float[array.length];

        for (int i = 0; i < fontScales.length; i++) {
            // Each resource entry must parse as a float, or NumberFormatException is thrown before
            // the dialog is built.
            fontScales[i] = Float.parseFloat(array[i]);
        }

        // A scale saved earlier by applyFontScale replaces the system value. The system value is
        // used only when nothing is stored.
        fontSize = getConfigService().getFloat("FONT_SCALE_SIZE", fontSize);
        // Snapping to a listed value is what lets the exact float comparison below match a row.
        // Example: a stored 1.1 with options 0.85, 1.0 and 1.15 becomes 1.15, so that row is
        // marked.
        fontSize = findClosestValue(fontScales, fontSize);
        for (float mode : fontScales) {
            // VolumeState is reused as the row model: level holds the scale and the muted flag
            // marks the selected row for FontScaleSizeAdapter.
            VolumeState ringerState = new VolumeState();
            ringerState.setLevel(mode);
            if (fontSize == ringerState.getLevel()) {
                ringerState.setMuted(true);
            } else {
                ringerState.setMuted(false);
            }
            states.add(ringerState);
        }
        FontScaleSizeAdapter adapter = new FontScaleSizeAdapter(states, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.font_scale_size_alert_title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets the same change flag as the language dialog before applyFontScale saves the
                // scale and ends the process.
                getConfigService().putBoolean(AppConstants.isLanguageChangeKey, true, true);
                applyFontScale(states.get(which).getLevel());
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    public String getUsername() {
        // Returns null, not an empty string, when no username is stored.
        return getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Opens the contact's photo stream (the high-resolution one if present) and decodes it with
     * the default target density. It returns null when the contact has no photo or when any step
     * throws, and the exception is only printed.
     */
    public Bitmap getContactPhoto(long id, int size) {
        Bitmap avatar = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri, true);
            if (input != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                options.outWidth = size;
                options.outHeight = size;
                avatar = BitmapFactory.decodeStream(input, null, options);
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return avatar;
    }

    /**
     * Draws an opaque circle, then paints the avatar over it with SRC_IN, so only the avatar
     * pixels inside the circle remain. The ARGB_8888 output keeps the corners transparent. The
     * radius is half the width and integer division is used, so a 100x60 bitmap gets a radius-50
     * circle centred at (50,30), clipped at the top and bottom edges.
     */
    protected Bitmap makeCircularBitmap(Bitmap avatar) {
        Bitmap output = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xFF424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent before the circle is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(avatar.getWidth() / 2, avatar.getHeight() / 2, avatar.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avatar, rect, rect, paint);

        return output;
    }

    /**
     * Builds a letter tile from the first and last name, with the id passed along to the tile
     * provider, then crops it to a circle through AppUtils.
     */
    public Bitmap createAvatarBitmap(String fn, String ln, long id) {
        LetterTileProvider tileLetter = new LetterTileProvider(getActivity(), true);
        Bitmap bitmap = tileLetter.createLetterTile(fn, ln, id);
        return AppUtils.toCircleBitmap(bitmap);
    }

    /**
     * Returns a session only when the call is placed. It returns null when the fragment is
     * detached, when the number is blocked, when the service is offline, or when it is neither
     * registered nor in the first check phase. The block check uses the name argument, not call.
     * When the number is blocked, the unblock confirmation opens with no callback and no call is
     * made.
     */
    public AvSession startCall(final String call, String name, boolean isVideo) {
        if (getActivity() == null) {
            return null;
        }
        AvSession session = null;
        if (NotificationController.getInstance2().getBlockService().getBlockedNumber(name) == null) {
            if (!getAudioService().isOnline()) {
                // The toast is posted to the UI thread, so this path can run from a worker thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.not_connected_system_error);
                    }
                });
            } else if (getAudioService().isRegistered() || getAudioService().isFirstCheckPhaseEnabled()) {
                // A call is placed either when registration has finished or when the audio service
                // reports the first check phase.
                session = ((AbstractZangiActivity) getActivity()).makeCall(call, name, isVideo);
            } else {
                // Neither registered nor in the first check phase: only the connecting toast is
                // switched on, again on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionToastManager.getInstance();
                        ConnectionToastManager.setConnectingToastVisible(true);
                    }
                });
            }
        } else {
            showUnblockConfirm(name, null);
        }
        return session;
    }

    /**
     * Applies the font scale and kills the app process.
     */
    public void applyFontScale(float scale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        // The resources' own Configuration object is changed in place and then passed to
        // updateConfiguration with the current display metrics.
        conf.fontScale = scale;
        // Saved before the process is ended, so showFontScaleDialog can read the choice back later
        // through the same key.
        getConfigService().putFloat("FONT_SCALE_SIZE", scale, true);
        res.updateConfiguration(conf, dm);
        // BaseFragmentActivity.sInstance is static and may be null. The activity is finished only
        // when one exists, and the process is killed either way.
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void showToast(int message) {
        showResourceToast(message);
    }

    /**
     * Does nothing when detached. The dialog cannot be cancelled by back or an outside touch, so
     * the OK button, whose listener does nothing extra, is the only way to close it.
     */
    protected void showAlert(int title, int message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Styled after show(), once the dialog has built its views.
            DialogUtils.styleDialog(alert);
        }
    }

    /**
     * Grows the view vertically from height 0 to full height over 300 ms. A view that is already
     * visible is left untouched, so repeated calls do not restart the animation.
     */
    public void showView(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            ScaleAnimation scale = new ScaleAnimation(1f, 1f, 0f, 1f);
            scale.setDuration(300);
            v.startAnimation(scale);
            v.setVisibility(View.VISIBLE);
        }
    }

    protected void setWidthToText(View v, TextView tv, int dp) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the measured width is the
        // text's natural width with no parent limit.
        tv.measure(0, 0);
        int width = tv.getMeasuredWidth();
        int minWidth = AppUtils.dpToPxSystem(dp);
        // Uses the larger of the text width and the dp minimum. Example: text measuring 80 px and
        // a 48 dp minimum at density 2 (96 px) gives a width of 96.
        params.width = width >= minWidth ? width : minWidth;
        v.setLayoutParams(params);
    }

    /**
     * Depth-first: the view itself is changed first, then each child, recursing into nested
     * groups.
     */
    protected void setEnabledRecursive(View v, boolean isEnable) {
        v.setEnabled(isEnable);
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                setEnabledRecursive(child, isEnable);
            }
        }
    }

    /**
     * Reverses showProgress. HomeActivity.tabLayout is static and must be set before this runs.
     */
    protected void hideProgress(final RelativeLayout progressLayout, final View actionBar) {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setEnabledRecursive(actionBar, true);
    }

    /**
     * Shows the overlay and disables the tabs and the given view tree. A worker thread then raises
     * progress by one every 100 ms up to 100 (about ten seconds), posting each value to the bar.
     * After a further 200 ms it hides the overlay and enables everything again. The thread runs to
     * the end even if hideProgress was called earlier.
     */
    public void showProgress(final RelativeLayout progressLayout, final View parentView, final ProgressBar progressBar) {
        progressLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setEnabledRecursive(parentView, false);
        progress = 0;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (progress < 100) {
                    progress++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                    // The bar is updated only through the handler, because the worker thread
                    // itself must not touch views.
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });

                }
                if (progress >= 100) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            HomeActivity.tabLayout.setEnabled(true);
                            setEnabledRecursive(parentView, true);
                            progress = 0;
                        }
                    });
                }
            }
        }, "showCallBackThread");
        thread.start();
    }

    public void setCurrentScreen(ScreenType screenType) {
        currentScreen = screenType;
    }

    /**
     * A null or empty number list goes to ContactHelper first. A null list then returns. An empty
     * list matches neither branch below, so no conversation starts. One number opens the chat
     * directly, and several open a chooser.
     */
    protected void startContactChat(final ZangiContact contact) {
        final List<ZangiNumber> numbers = contact.getNumbers();
        if (numbers == null || numbers.isEmpty()) {
            ContactHelper.handleContactWithoutNumbers(getActivity(), contact);
        }

        if (numbers == null) {
            return;
        }

        if (numbers.size() > 1) {
            AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberFilter.ALL);
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.send_message);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int m) {
                    // The clicked row index m picks the number from the contact's list, and the
                    // dialog is dismissed after the conversation opens.
                    startConversation(numbers.get(m).getNumber(), contact.getName(), contact, false);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (numbers.size() == 1) {
            startConversation(numbers.get(0).getNumber(), contact.getName(), contact, false);
        }
    }

    protected void openChatConversation(SmsConversation conv) {
        // The conversation is made current in the message service before ConversationFragment is
        // shown. The arguments here are empty.
        getMessageService().setCurrentConversation(conv);
        Bundle args = new Bundle();
        getFragmentNavigator().showFragment(ConversationFragment.class, args);
    }

    protected void openChatConversationAt(SmsConversation conv, long messageId) {
        getMessageService().setCurrentConversation(conv);
        Bundle args = new Bundle();
        // Same as openChatConversation, but the arguments also carry the id of the message to
        // scroll to.
        args.putLong("com.zalrebex.vauxtalk.SCROLL_TO_MESSAGE", messageId);
        getFragmentNavigator().showFragment(ConversationFragment.class, args);
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Has three buttons: the negative one sends the invite SMS, the neutral one opens buy credit,
     * and the positive one, labelled cancel, closes the dialog. setCancelable(false) means back
     * cannot close it, so only a button does.
     */
    protected void showInviteDialog(final String number, int message, int title) {
        if (getActivity() == null) {
            return;
        }
        final AlertDialog alert = DialogUtils.createAlertDialogBuilder(getActivity()).create();
        alert.setTitle(title);
        alert.setCancelable(false);
        alert.setMessage(getString(message));

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendInviteSms(number);
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
            }

        });
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    /**
     * The positive button unblocks just this one number, using the stored zip code, and relabels
     * tv with the block text. The negative button only closes the dialog, and back cannot close
     * it.
     */
    protected void showUnblockDialog(final String number, final TextView tv) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(R.string.block_contact_call_or_send_message_text);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogI, int which) {
                    List<String> numbers = new ArrayList<String>();
                    numbers.add(number);
                    String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                    NotificationController.getInstance2().getBlockService().unblockNumbers(numbers, zipCode);
                    tv.setText(getActivity().getString(R.string.block_contact));
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.styleDialog(alert);
        }
    }

    /**
     * Does the same unblocking through DialogUtils' confirm dialog. The callback may be null. When
     * it is set, it gets true after unblockNumbers returns.
     */
    protected void showUnblockConfirm(final String number, final ConversationFragment.BlockResultCallback callback) {
        DialogUtils.showConfirmDialog(getActivity(), R.string.titel_zangi,
                R.string.block_contact_call_or_send_message_text,
                R.string.unbloc_button,
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogI, int which) {
                        List<String> numbers = new ArrayList<String>();
                        numbers.add(number);
                        String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                        NotificationController.getInstance2().getBlockService().unblockNumbers(numbers, zipCode);
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                false);
    }

    /**
     * Normalizes the number with the account's zip code. A null result shows an invalid-number
     * toast, and a result equal to the user's own display name shows a same-number toast.
     * Otherwise the contact is looked up if none was passed, the stored conversation for the chat
     * id is reused or a one-to-one conversation is created, and ConversationFragment opens. The
     * name and share arguments do not change the outcome.
     */
    protected void startConversation(final String n, String name, ZangiContact contact, boolean share) {
        String contactNumber = PhoneNumberUtils.normalizeNumber(n, getZipCode());
        Logger.debug(TAG, "!!!!!Start conversation with " + contactNumber);
        if (contactNumber == null) {
            ZangiBaseFragment.this.showToast(R.string.invalid_number);
        } else if (contactNumber.equals(getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
            ZangiBaseFragment.this.showToast(R.string.send_message_same_number);
        } else {
            if (contact == null) {
                contact = getStorageService().getContactByNumber(contactNumber);
            }
            // The chat id is the normalized number followed by the fixed chat domain suffix, for
            // example "123" becomes "123@" plus that domain.
            String jid = contactNumber + "@msg.chat.example";
            if (!"".equals(name) && name == null) {
            }
            SmsConversation conv = getStorageService().getConversation(jid);
            // A new conversation is built only when storage has none for this id. It is marked
            // non-group, and it is bound to the contact when one is known or to the bare number
            // otherwise.
            if (conv == null) {
                conv = new SmsConversation();
                conv.setGroup(false);
                if (contact != null) {
                    conv.setContactWithNumber(contact, contactNumber);
                    conv.setContact(contact);
                } else {
                    conv.setNumber(contactNumber);
                }
            }
            // The conversation must be made current before navigation, since the fragment opens
            // with only the jid in its arguments.
            getMessageService().setCurrentConversation(conv);

            Bundle args = new Bundle();
            args.putString("com.zalrebex.vauxtalk.user_jid", jid);

            getFragmentNavigator().showFragment(ConversationFragment.class, args);
        }
    }

    /**
     * Blocks every number in the list with the stored zip code and relabels tv with the unblock
     * text. Unlike the unblock dialogs, this one can be cancelled with back.
     */
    public void showBlockDialog(final List<String> numbers, final TextView tv) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());

            builder.setTitle(R.string.bloc_button);
            builder.setMessage(R.string.block_contact_info_text);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.bloc_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                    getVauxApp().getBlockService().blockNumbers(numbers, zipCode);
                    tv.setText(getActivity().getString(R.string.unblock_contact));
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.styleDialog(alert);
        }
    }

    /**
     * Returns true once onDestroy has run on this instance.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Returns true when the phone number is shown because no name is known.
     */
    protected boolean bindContactView(final ZangiContact contact, final ImageView imageView, final ImageView bluredImageView, final View shadowView, final TextView textView, final String number, int defaultImg) {
        // The photo is chosen in this order. A contact with an ext id tries its address-book
        // photo, sized to the image view's layout height, then the saved profile picture file,
        // then a generated letter tile. Without such a contact, the profile saved for the number
        // supplies the name and its picture.
        boolean showsNumber;
        boolean empty = false;
        Bitmap bitmap = null;
        if (contact != null && contact.getExtId() != null) {
            int height = imageView.getLayoutParams().height;
            bitmap = getContactPhoto(contact.getExtId(), height);
            if (bitmap == null && contact.getPpUriSuffix() != null) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                String file = StorageManager.PROFILE_PICTURE_DIR + contact.getPpUriSuffix() + "/avatar.png";
                // decodeFile returns null when the file is missing or cannot be decoded, which is
                // what lets the letter tile step below run.
                bitmap = BitmapFactory.decodeFile(file, bmOptions);
            }
            if (bitmap == null) {
                // Marks the bitmap as generated, so later the blurred background gets null and
                // keeps its old image instead of a blurred tile.
                empty = true;
                bitmap = createAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId());
            }
            textView.setText(contact.getName());
            showsNumber = false;
        } else {
            Profile profile = NotificationController.getInstance2().getProfileService().getProfileByNumber(number);
            if (profile != null) {
                String contactName = profile.getFirstName();
                // Builds "first last", treating a null first name as empty. Example: first null
                // and last "Lee" gives " Lee"; first "Ann" and an empty last name gives "Ann".
                if (contactName == null || contactName.isEmpty()) {
                    contactName = "";
                }
                String lastName = profile.getLastName();
                if (lastName != null && !lastName.isEmpty()) {
                    contactName = contactName + " " + lastName;
                }
                // Spaces are removed only for the emptiness test. If both parts are empty the
                // number is shown as "+" plus the formatted number; otherwise the name is shown
                // with its spaces kept.
                String contactNameWithoutSpace = contactName.replaceAll(" ", "");
                if (contactNameWithoutSpace.isEmpty()) {
                    showsNumber = true;
                    textView.setText("+" + AppUtils.formatPhoneNumber(number));
                } else {
                    showsNumber = false;
                    textView.setText(contactName);
                }

                // A profile with an image name decodes the avatar file under the profile's number.
                // A profile without one is passed to the profile service's setPrivate with that
                // number and true, and the bitmap stays null.
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    String pictureDir = StorageManager.PROFILE_PICTURE_DIR;
                    String file = pictureDir + profile.getNumber() + "/avatar.png";
                    bitmap = BitmapFactory.decodeFile(file, bmOptions);
                } else {
                    NotificationController.getInstance2().getProfileService().setPrivate(profile.getNumber(), true);
                }
            } else {
                // No contact and no saved profile: the number is shown and no bitmap is loaded, so
                // the default image is used below.
                showsNumber = true;
                textView.setText("+" + AppUtils.formatPhoneNumber(number));
            }
        }
        // A background blur is drawn and the shadow shown only when a blurred view is passed. The
        // foreground always gets a circular crop of the bitmap. With no bitmap at all, defaultImg
        // is shown and the shadow is hidden.
        if (bitmap != null) {
            if (bluredImageView != null) {
                setBlurredImage(bluredImageView, empty ? null : bitmap);
                if (shadowView != null) {
                    shadowView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shadowView != null) {
                    shadowView.setVisibility(View.GONE);
                }
            }
            Bitmap circularBitmap = makeCircularBitmap(bitmap);
            imageView.setImageBitmap(circularBitmap);
        } else {
            imageView.setImageResource(defaultImg);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }
        return showsNumber;
    }


    /**
     * Returns true on the first contact number that, normalized with the stored zip code, equals
     * number exactly. The argument is not normalized here, so callers pass it in normalized form.
     * Null entries are skipped, and a null number, null contact or empty list gives false.
     */
    protected boolean containsNumber(ZangiContact contact, String number) {
        boolean contains = false;
        if (number != null && contact != null && contact.getNumbers() != null && !contact.getNumbers().isEmpty()) {
            List<ZangiNumber> numbers = contact.getNumbers();
            for (ZangiNumber n : numbers) {
                if (n != null) {
                    String contactNumber = PhoneNumberUtils.normalizeNumber(n.getNumber(), getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    if (contactNumber != null && contactNumber.equals(number)) {
                        contains = true;
                        break;
                    }
                }
            }
        }
        return contains;
    }

    /**
     * Builds an intent for activity clz1, copying the source intent's extras and flags when it has
     * extras, and adds clz2 as the fragment extra (Class is Serializable). It then starts clz1 for
     * a result. It always returns true.
     */
    protected boolean startActivityWithFragment(Class<?> clz2, Class<?> clz1, Intent intent, int RequestCode) {
        Intent fragmentIntent = new Intent(getActivity(), clz1);
        if (intent.getExtras() != null) {
            fragmentIntent.putExtras(intent.getExtras());
            fragmentIntent.addFlags(intent.getFlags());
            // Re-puts afterCountryItemClickAction as an int read from the extras, so it becomes 0
            // when the source did not carry it.
            fragmentIntent.putExtra(AppConstants.afterCountryItemClickAction, intent.getExtras().getInt(AppConstants.afterCountryItemClickAction));
        }
        fragmentIntent.putExtra("com.zalrebex.vauxtalk.FragmentName", clz2);
        // SINGLE_TOP reuses clz1 if it is already on top of the task instead of stacking a second
        // copy.
        fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(fragmentIntent, RequestCode);
        return true;
    }

    /**
     * Returns true only when the background callback request has been started. An invalid number,
     * the user's own number, or an unregistered service each shows a toast and returns false with
     * nothing sent.
     */
    protected boolean makeCallBack(final String number, final RelativeLayout progressLayout, final View actionBar) {
        boolean success = false;
        String autorizedNumber = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        final String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        final String digits = PhoneNumberUtils.normalizeNumber(number, zipCode);

        if (digits != null) {
            if (digits.equals(autorizedNumber)) {
                showToast(R.string.same_number_as_registred);
            } else if (!getAudioService().isRegistered()) {
                Logger.error(TAG, "Not registered yet");
                showToast(R.string.not_connected_system_error);
            } else {
                new AsyncTask<Void, Void, ServiceResult<String>>() {
                    ServiceResult<String> callbackResult;
                    ServiceResult<Boolean> balanceResult;

                    protected ServiceResult<String> doInBackground(Void... voids) {
                        Thread.currentThread().setName("makeCallBack");
                        try {
                            // The two requests run one after the other on the background thread.
                            // An IOException in the first skips the second, leaving balanceResult
                            // null.
                            this.callbackResult = ZangiHttpService.getInstance().requestCallback(digits, false);
                            this.balanceResult = ZangiHttpService.getInstance().isUserRegistered(digits, false);
                        } catch (IOException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                        // Returns null when the first request threw, which onPostExecute reports
                        // as unable to make the callback.
                        return this.callbackResult;
                    }

                    protected void onPostExecute(ServiceResult<String> serviceResult) {
                        super.onPostExecute(serviceResult);
                        if (serviceResult != null) {
                            // A failed callback with a known second result picks the dialog: true
                            // offers the callback dialog, false offers the invite dialog. Each
                            // dialog appears only when the callback feature flag is on, and each
                            // branch hides the progress overlay. A successful result does not hide
                            // the overlay here; showProgress's timer does.
                            if (!serviceResult.isOk() && this.balanceResult != null) {
                                if (this.balanceResult.getBody().booleanValue()) {
                                    if (AppConstants.IS_CALL_BACK_ENABLED) {
                                        showCallBackDialog(R.string.not_balance_callback, R.string.call_back);
                                    }
                                    hideProgress(progressLayout, actionBar);
                                } else {
                                    if (AppConstants.IS_CALL_BACK_ENABLED) {
                                        showInviteDialog(digits, R.string.not_balance_callback_not_zangi, R.string.call_back);
                                    }
                                    hideProgress(progressLayout, actionBar);
                                }
                            }
                        } else {
                            showToast(R.string.unable_to_make_callback);
                        }
                    }
                }.execute(new Void[0]);
                success = true;
            }
        } else {
            showToast(R.string.invalid_number);
        }
        return success;
    }

    /**
     * The stored zip code is used as the country context in normalizeNumber, and openBuyCredit
     * treats it as the prefix of the display name. It is an empty string when unset.
     */
    public String getZipCode() {
        return getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    protected void showErrorDialog(int message) {
        DialogUtils.showMessageDialog(getActivity(), message, false);
    }

    /**
     * Does nothing when detached. Cancel closes the dialog, the learn-how button opens buy credit,
     * and back cannot close it.
     */
    protected void showCallBackDialog(int message, int title) {
        if (getActivity() == null) {
            return;
        }
        final AlertDialog alert = DialogUtils.createAlertDialogBuilder(getActivity()).create();
        alert.setTitle(title);
        alert.setCancelable(false);
        alert.setMessage(getString(message));

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.cancel();
            }
        });

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
            }
        });

        alert.show();
        DialogUtils.styleDialog(alert);
    }

    /**
     * Shrinks the view vertically to 0 over 300 ms and sets GONE only in onAnimationEnd, so the
     * view keeps its space while animating. A view that is not visible is left alone.
     */
    public void hideView(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            ScaleAnimation scale = new ScaleAnimation(1f, 1f, 1f, 0f);
            scale.setDuration(300);
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });
            v.startAnimation(scale);
        }
    }

    protected void showToastMessage(String message) {
        showTextToast(message);
    }

    /**
     * Unblocks every number in the list with the stored zip code and relabels tv with the block
     * text. Back cannot close this dialog.
     */
    public void showUnblockListDialog(final List<String> numbers, final TextView tv) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.unbloc_button);
            builder.setMessage(R.string.unblock_contact_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                    getVauxApp().getBlockService().unblockNumbers(numbers, zipCode);
                    tv.setText(getActivity().getString(R.string.block_contact));
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.styleDialog(alert);
        }
    }

    /**
     * Inflates the custom toast layout with the application context, so it works while detached.
     * It cancels the toast from the previous call before showing a long one. Creating a Toast
     * needs a thread with a Looper, normally the main thread.
     */
    public void showResourceToast(final int message) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View _view = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) _view.findViewById(R.id.toast_layout_text);
        textView.setText(message);
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = new Toast(context);
        currentToast.setView(_view);
        currentToast.setDuration(Toast.LENGTH_LONG);
        currentToast.show();
    }

    protected void hideKeyboard(View v) {
        // getActivity() is used without a null check, so the fragment must be attached. A null
        // view makes the call a no-op.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Same layout as showResourceToast, but the toast is not stored in currentToast, so a later
     * call cannot cancel it.
     */
    public void showTextToast(final String message) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View _view = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) _view.findViewById(R.id.toast_layout_text);
        textView.setText(message);
        Toast toast = new Toast(context);
        toast.setView(_view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    protected void restartKeyboardInput(View v) {
        // Also needs an attached fragment. restartInput makes the keyboard reconnect to v, and a
        // null view skips it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            imm.restartInput(v);
        }
    }

    protected void sendInviteSms(String number) {
        Intent sendIntent;
        // From KitKat on, SENDTO with an encoded smsto: URI is aimed at the default SMS app when
        // there is one. Older versions use VIEW with the MMS/SMS type and an address extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this.getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
        }

        sendIntent.putExtra("sms_body", getText(R.string.invitation_email_text));
        // Any failure to start, such as no activity handling the intent, is logged as a warning
        // and nothing is shown to the user.
        try {
            startActivity(sendIntent);
        } catch (Exception ex) {
            Logger.warn(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Asks for the keyboard at once, then 200 ms later focuses v, puts an EditText caret at the
     * end of its text and asks again implicitly. The delayed step checks getActivity() again
     * because the fragment may detach in the meantime.
     */
    protected void showKeyboard(final View v) {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        v.requestFocus();
                        if (v instanceof EditText) {
                            ((EditText) v).setSelection(((EditText) v).getText().length());
                        }
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
            imm.showSoftInput(v, 0);
        }
    }

    public void sendInviteEmail(String caption) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // No recipients are filled in. Only the subject and body are set, and the chooser title is
        // the caption argument.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_invitation_more));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invitation_email_text));
        emailIntent.setType("text/plain");
        startActivity(Intent.createChooser(emailIntent, caption));
    }

    /**
     * Works like startCall but without the block-list check or the hop to the UI thread, so it
     * must run on the UI thread. It returns what makeCall returns, or false for detached, offline
     * or unregistered.
     */
    public boolean startCallByNumber(final String call) {
        boolean success = false;
        if (getActivity() == null) {
            return success;
        }
        if (!getAudioService().isOnline()) {
            showToast(R.string.not_connected_system_error);
        } else if (getAudioService().isRegistered() || getAudioService().isFirstCheckPhaseEnabled()) {
            success = ((AbstractZangiActivity) getActivity()).makeCall(call);
        } else {
            ConnectionToastManager.getInstance();
            ConnectionToastManager.setConnectingToastVisible(true);
        }
        return success;
    }

    public void goBack() {
        // Once onDestroy has run, the back press is skipped.
        if (destroyed == true) {
            return;
        }
        getActivity().onBackPressed();
    }

    public void changeLanguage(String localeLanguage) {
        // "default" is replaced by the device's current language. Example: on a device set to
        // German this becomes "de".
        if (localeLanguage.equals("default")) {
            localeLanguage = Locale.getDefault().getLanguage();
        }
        Locale locale = new Locale(localeLanguage);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        // As in applyFontScale, the activity is finished when present and the process is ended, so
        // no line after this runs.
        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected ProfileService getProfileService() {
        return NotificationController.getInstance2().getProfileService();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Casts the controller singleton. showBlockDialog and showUnblockListDialog reach the block
     * service through it.
     */
    protected NotificationController getVauxApp() {
        return (NotificationController) NotificationController.getInstance2();
    }

    public void showInviteOptions() {
        AlertDialog.Builder builderSingle = DialogUtils.createAlertDialogBuilder(getActivity());
        builderSingle.setTitle(R.string.send_invitation_more);
        builderSingle.setCancelable(true);
        builderSingle.setItems(new CharSequence[]{getString(R.string.invite_by_SMS),
                getString(R.string.invite_by_mail)}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                // Row 0 opens the multi-select contact list with the extra that puts it in
                // invite-friends mode. Row 1 opens the e-mail chooser. Any other index does
                // nothing.
                switch (paramInt) {
                    case 0:
                        Intent intent = new Intent();
                        intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactMenuItem.INVITE_FRIENDS);
                        getFragmentNavigator().showFragment(MultiSelectFragment.class, intent, null, false);
                        break;
                    case 1:
                        ZangiBaseFragment.this.sendInviteEmail(ZangiBaseFragment.this.getString(R.string.send_mail));
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builderSingle.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The calling activity is closed first, then the active session is closed and released.
     */
    public void closeCall2() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingActivity2();
        AvSession.closeAndReleaseSession(AvSession.getActiveSession());
    }

    /**
     * Clears the video flag, the CALL_OUT_ACTION flag and the static call-screen flags. The host
     * activity must be a CallingFragmentActivity, or the cast throws. If it was started from the
     * background, its task is moved back before the activity finishes.
     */
    protected void closeCallingActivity2() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        setCallVideoEnabled(false);
        getConfigService().putBoolean("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            PhoneScreenUtils.callScreenActive = false;
            CallingFragmentActivity callingFragmentActivity = (CallingFragmentActivity) getActivity();
            if (callingFragmentActivity.isStartedFromBackground()) {
                getActivity().moveTaskToBack(true);
            }
            getActivity().finish();
            Logger.debug(TAG, "!!!!!Activity finish");
        }
    }

    /**
     * Returns true when the calling activity is being closed. If the session named in the activity
     * arguments exists, it is hung up, and the screen closes only when no sessions remain. With no
     * such session, the screen is closed at once.
     */
    protected boolean hangUpCall() {
        Logger.debug(TAG, "!!!!!hangup call");
        AvSession session = getCurrentSession();
        boolean isFinishing = false;
        if (session != null) {
            // The measured time covers only the log line built between the two clock reads.
            long hangtTime = System.currentTimeMillis();
            Logger.debug(TAG, "hangUpCall Session Id = " + session.getSessionKey() + "getActivityArgs()=" + getActivityArgs2().toString());
            hangtTime = System.currentTimeMillis() - hangtTime;
            Logger.debug(TAG, "!!!!!HangUp time" + hangtTime);
            if (session.isIncoming()) {
                session.hangUp();
            } else {
                session.hangUp();
            }
            isFinishing = finishCallIfNoSessions();
        } else {
            closeCallingActivity2();
            isFinishing = true;
        }
        return isFinishing;
    }

    protected boolean finishCallIfNoSessions() {
        boolean isFinishing = false;
        boolean noOutgoing = false;
        // The count check and the close happen under AvSession.LOCK, so no other holder of that
        // lock can add or remove a session between them.
        synchronized (AvSession.LOCK) {
            if (AvSession.getSessionCount() > 0) {
                noOutgoing = false;
            } else {
                closeCallingActivity2();
                noOutgoing = true;
            }
        }
        isFinishing = noOutgoing;
        return isFinishing;
    }

    protected AvSession getCurrentSession() {
        // Reads the session id from MainZangiActivity's static arguments. It returns null when the
        // id is missing; otherwise it returns whatever getSessionById finds.
        String currentSessionId = getActivityArgs2().getString("com.zalrebex.vauxtalk.AV_SESSION_ID");
        if (currentSessionId != null) {
            return AvSession.getSessionById(currentSessionId);
        } else {
            return null;
        }
    }

    public boolean isNetworkConnected() {
        return ZangiApplication.isNetworkConnected();
    }

    public void openBuyCredit() {
        // With the in-app flag on, BuyCreditActivity opens. Otherwise a web login URI is built
        // from the stored credentials and opened with ACTION_VIEW.
        if (AppConstants.buyCreditInAppEnabled) {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);

        } else {
            String autorizedNumber = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
            String password = getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
            String zipCode = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");

            // The username is the display name with its first zip-code-length characters removed.
            // Example: display name "37455123456" and zip "374" give "55123456". A zip code longer
            // than the display name makes substring throw.
            String username = autorizedNumber.substring(zipCode.length(), autorizedNumber.length());
            final Uri uri = Uri.parse(getActivity().getString(R.string.application_link) + "/en/home/login?username="
                    + username + "&password=" + password + "&country=" + zipCode + "&uri_string=buy-credit");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);
        }
    }

    /**
     * Screen identifiers that fragments record through setCurrentScreen and others read back
     * through getCurrentScreen.
     */
    public enum ScreenType {
        ABOUT_T, AV_QUEUE_T, CHAT_T, CHAT_WITH_T, CHAT_QUEUE_T, CODECS_T, CODERETRIVE_T, CONTACTS_T, CONVERSATION_T, COUNTRY_T, DIALER_T, DIFFERENT_T, EDITCONTACT_T,
        FILETRANSFER_QUEUE_T, FILETRANSFER_VIEW_T, GET_CODE_T, HOME_T, GET_CODE_ERROR, HOME_T1, HAWK_T, IDENTITY_T, INTERCEPT_CALL_T, GENERAL_T, MESSAGING_T,
        MORE_T, ROAMING, EDITROAMING, ADD_ROAMING,
        NATT_T, NETWORK_T,
        PRESENCE_T, QOS_T, SETTINGS_T, SETTINGS1_T, SETUPSPLASH_T, SIGN_T, CHAT_SETTING_T, CHAT_SETTINGS_T, SECURITY_T, SPLASH_T, PROFILE_T, XMPP_CHAT_T,
        TAB_RECENT_T, TAB_CONTACTS, TAB_HISTORY_T, TAB_INFO_T, TAB_ONLINE,
        TAB_MESSAGES_T, TAB_SMS_T, ADD_CONTACT_NEW, AV_UTILS, CALL_TRYING, VIDEO_CALL, INCOMING_CALL, OUTGOING_CALL, IN_CALL, SIGN_IN, PROXITI_BASE, ZNAGI_MESSAGE_DIALOG, USER_PROMOTIONS, RATE_GET_FRAGMENT, GETTING_STARTED_FRAGMENT
        , BALANCE_FRAGMENT, AV_T, STICKER_GRID_VIEW, MY_FREE_MINUTES, FREE_MINUTES_LIST, SHARE_FACEBOOK, BASE_AV_CALL_SCREEN, VERIFY_FIRST_LOGIN, JOIN_ZANGI, FORGOT_PASS,
        GROUP_CHAT, RESET_PASS, USER_NUMBER, SCREEN_VERIFY_NUMBER, USER_NUMBER_FORGOT_PASS, SMILE_GRID, FILE_TANS_FRAGMENT, FREE_MINUTES_INFO_FRAGMENT, ENTER_PIN_FRAGMENT,
        STICKERS_LIST, STICKERS_PREVIEW, SCREEN_BUSY, SCREEN_UNAVAILABLE, THUMBNAIL_GALLERRY_FRAGMENT, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, IMAGE_SEND_FRAGMENT,
        MULTISELECT_LIST, R_SH_IN_RATE, R_SH_IN_SHARE, R_SH_IN_INVITE, STICKER_SHARE, RATES_FRAGMENT, SHARED_MEDIA_FRAGMENT, ABOUT_CREDIT;
    }


}
