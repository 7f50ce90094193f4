/*
 * Runs a share-for-free-minutes flow on top of the Facebook SDK session API. The login/share
 * button reloads the share texts from the server, then either opens a read session or presents a
 * share dialog. The native dialog is used when the device supports it, and the web feed dialog
 * otherwise. After a confirmed post, afterPost reads the user's Graph profile and friend list with
 * the session token and sends them with fbId to shareWithFriends. It then reports success, or
 * reports failure and closes the screen. Session callbacks are added in onStart and removed in
 * onStop, while UiLifecycleHelper is fed the create, result, save and destroy events.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFacebookActivity extends FragmentActivity {
    private ImageView backButton;
    private TextView countyCountText;
    /**
     * Raw JSON of the friends request, written on the background thread in afterPost.
     */
    private String getUserFriends;
    private RelativeLayout buttonLoginLogout;
    private UiLifecycleHelper uiHelper;
    /**
     * Together with the next three fields, this is filled only by getShareLinkText and stays null
     * until its first response arrives.
     */
    private String shareLink;
    private String shareCaption;
    private String logoLink;
    private String sharedescription;
    private RelativeLayout dialog;

    /**
     * Decided once in onCreate; it selects the native dialog over the web feed dialog in
     * postStatusUpdate.
     */
    private boolean canPresentShareDialog;
    private String userInfo;
    private List<ListItem> friendList;
    /**
     * Passed unchanged to shareWithFriends along with the parsed profile and friends.
     */
    public static String fbId;
    /**
     * getInfo appends "?access_token=" and the token to these Graph endpoints.
     */
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Reused across posts; a profile that fails to parse keeps whatever name and id it already
     * held.
     */
    private ListItem userInfoItem = new ListItem();
    private JSONObject jsonArray = null;
    private enum PendingAction {
        NONE, POST_STATUS_UPDATE
    }

    /**
     * This overrides SessionStatusCallback.call, so updateView is not run here. Once the session
     * opens without error, the share dialog is presented at once.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // post as soon as the session has been opened successfully
            if (exception == null && state == SessionState.OPENED) {
                postStatusUpdate();
            }
        }
    };
    /**
     * Receives the native share dialog's result through uiHelper.onActivityResult. A "post"
     * gesture credits the share, and any other gesture offers a retry. Missing data or a missing
     * gesture only logs.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {

            if (data != null) {
                Set<String> keys = data.keySet();
                ArrayList<String> keyList = new ArrayList<>();

                keyList.addAll(keys);
                String gesture = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");
                if (gesture != null) {
                    if (gesture.equals("post")) {
                        afterPost();

                    } else {
                        getFreeMinutesAlert();
                    }
                }
            }
            Logger.debug("HelloFacebook", "Success!");

        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.debug("HelloFacebook", String.format("Error: %s", error.toString()));
        }
    };

    private void afterPost() {
        // Shows the progress overlay until onPostExecute hides it.
        dialog.setVisibility(View.VISIBLE);
        // Read on the UI thread so the background task uses the token of the session that was
        // active when the post completed, even after a logout right after this call clears it.
        final String accessToken = Session.getActiveSession().getAccessToken();
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... arg) {
                ServiceResult<Boolean> result = null;
                // getInfo returns null on any failure; the early null return then leads
                // onPostExecute to the "already connected" toast and finish().
                userInfo = getInfo(URL_PREFIX_USER,accessToken);
                if (userInfo!=null ) {
                    try {
                        JSONObject jsonObject = new JSONObject(userInfo);
                        userInfoItem.setName(jsonObject.getString("name"));
                        userInfoItem.setFacebookId(jsonObject.getString("id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return result;
                }
                // The friends request runs only after the profile request succeeded.
                getUserFriends = getInfo(URL_PREFIX_FRIENDS, accessToken);
                if (getUserFriends!=null) {
                    friendList = new ArrayList<>();

                    try {
                        JSONObject json = new JSONObject(getUserFriends);
                        // Expects {"data":[{"id":..,"name":..},...]}. A malformed entry stops the
                        // loop, but the friends parsed before it are still sent.
                        JSONArray indexarray = json.getJSONArray("data");

                        for (int i = 0; i < indexarray.length(); i++) {
                            ListItem item = new ListItem();
                            JSONObject iternal = indexarray.getJSONObject(i);
                            item.setFacebookId(iternal.getString("id"));
                            item.setName(iternal.getString("name"));
                            friendList.add(item);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // An IOException leaves result null, which onPostExecute treats like a
                        // refusal.
                        result = ZangiHttpService.getInstance().shareWithFriends(friendList,userInfoItem,fbId, false);
                    } catch (IOException ex) {
                        Logger.error("", ex.getMessage(), ex);
                    }

                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // Only an OK result records the tracking event and keeps the activity open. A null
                // or non-OK result shows the "already connected" message and finishes.
                if (result != null && result.isOk()) {
                    Tracker tracker = getAppZangiMain().getTracker(
                            ZangiMainApplication.TrackerType.APP_TRACKER);
                    tracker.a("UserPromotionsDescription");
                    tracker.a(new com.google.android.gms.analytics.d.a_2().a("Social").b("Get Free Minutes").c("Facebook").a());
                    showCustomAlert(R.string.free_minutes_is_added);
                    dialog.setVisibility(View.GONE);
                } else {
                    showCustomAlert(R.string.free_minutes_already_connected);
                    dialog.setVisibility(View.GONE);
                    finish();
                }
            }
        }.execute();
        }

    /**
     * Closes the active session and clears its cached token. If none exists, a new session is
     * created, made active and closed, so a later getActiveSession is non-null.
     */
    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }
    /**
     * Default status handling that re-wires the button for the session's new state.
     */
    class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

            updateView();
        }
    }

    /**
     * Uses the share fields as they are at build time, so values still null leave those parts
     * unset.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    /**
     * "Continue" reopens the share dialog via postStatusUpdate; "Close" only records a
     * cancellation tracking event.
     */
    private void getFreeMinutesAlert() {
        DialogUtils.createAlertDialogBuilder(this).setTitle(R.string.titel_zangi)
                .setMessage(R.string.free_minutes_alert_text)
                .setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        postStatusUpdate();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tracker tracker = getAppZangiMain().getTracker(
                                ZangiMainApplication.TrackerType.APP_TRACKER);
                        tracker.a("UserPromotionsDescription");
                        tracker.a(new com.google.android.gms.analytics.d.a_2().a("Social").b("Canceled (Get Free Minutes)").c("Facebook").a());
                    }
                }).show();
    }
    /**
     * get authorized user's info
     * @param urlString
     * @return info
     */
    public static String getInfo(String urlString, String accessToken){
        String response = "";
        HttpURLConnection con = null;
        BufferedReader in = null;
        try {
            URL url = new URL(urlString+"?access_token=" + accessToken);

            con = (HttpURLConnection)url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(false);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);

            con.setRequestProperty("Content-type", "text/html");
            con.setRequestProperty("Connection", "close");

            con.connect();

            in =
                    new BufferedReader(new InputStreamReader(con.getInputStream()) );
            String tempStr;
            while ( (tempStr = in.readLine()) != null ) {
                response = response + tempStr;
            }
            in.close();
            // The finally block closes both again; closing twice has no further effect.
            con.disconnect();
        }catch (Exception ex){
            Logger.error("", ex.getMessage(), ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }
    /**
     * Expects an active session, which onCreate always sets. A session that is neither opened nor
     * closed, such as a new one, is opened in place. Otherwise openActiveSession creates a new
     * active session, showing the login UI if needed.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    /**
     * The native dialog's outcome arrives later through onActivityResult and dialogCallback. The
     * web dialog reports through the listener below.
     */
    final void postStatusUpdate() {

        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            Bundle params = new Bundle();
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                            Session.getActiveSession(),
                            params))
                    .setName(shareCaption)
                    .setPicture(logoLink)
                    .setDescription(sharedescription)
                    .setLink(shareLink)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // A null or empty bundle means nothing was posted, so the retry alert
                            // is shown.
                            if (values != null) {
                                final String requestId;
                                Set<String> keys = values.keySet();
                                ArrayList<String> keyList = new ArrayList<>();

                                keyList.addAll(keys);
                                if (keyList.size() > 0) {
                                    // Takes the value of whichever key the bundle lists first. If
                                    // that value is null, the listener does nothing further.
                                    requestId = (String) values.get(keyList.get(0));
                                    if (requestId!=null) {
                                      // afterPost must come before the logout, because it reads
                                      // the token synchronously before callFacebookLogout clears
                                      // it.
                                      afterPost();
                                        callFacebookLogout(ShareFacebookActivity.this);
                                    }
                                } else {
                                    getFreeMinutesAlert();
                                }
                            } else {
                                getFreeMinutesAlert();
                            }
                        }

                    })
                    .build();
            feedDialog.show();
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }
    /**
     * Acts only on an open session, replacing the button listener. A click then reloads the share
     * texts and posts, or logs in if the captured session has since closed.
     */
    private void updateView() {
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            session.getAccessToken();

            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!session.isOpened()) {
                        onClickLogin();
                    } else if (session.isOpened()) {
                        getShareLinkText();
                        postStatusUpdate();

                    }
                }
            });

        }

    }
    protected ZangiMainApplication getAppZangiMain() {
        return (ZangiMainApplication) getApplication();
    }
    protected ConfigurationService getConfigurationService() {
        return NotificationController.getInstance2().getConfigurationService();
    }
    protected FragmentNavigator getScreenService() {
        return ((NotificationController) NotificationController.getInstance2()).getHelper();
    }
    /**
     * Loads the "fb.share" texts for the device language into the four share fields. A null result
     * keeps the previous values. The fields change only when the response arrives, so a dialog
     * built right after this call uses values from an earlier load, such as the one started in
     * onStart.
     */
    public void getShareLinkText() {

        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {

                ServiceResult<Map<String, String>> result = null;
                try {
                   result = ZangiHttpService.getInstance().getText("fb.share", Locale.getDefault().getLanguage(), false);
                } catch (IOException ex) {
                    Logger.error("", ex.getMessage(), ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);

                if (result!=null) {
                    shareLink = result.getBody().get("fb.share.link");
                    shareCaption = result.getBody().get("fb.share.caption");
                    logoLink = result.getBody().get("fb.share.logo.link");
                    sharedescription = result.getBody().get("fb.share.desc");
                }

            }
        }.execute();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session consumes the login result first, then uiHelper passes any native share
        // result to dialogCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_share_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        countyCountText = (TextView) findViewById(R.id.text_id);
        // This overlay is the progress view that afterPost shows and hides.
        dialog = (RelativeLayout) findViewById(R.id.progressBar);
        backButton = (ImageView) findViewById(R.id.back_button_id);
        buttonLoginLogout = (RelativeLayout) findViewById(R.id.layout_id);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getScreenService().showFragment(FreeMinutesMainFragment.class);
            }
        });

        // A session is restored or created only when none is active. A session with a cached token
        // (CREATED_TOKEN_LOADED) is opened for read without user interaction.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(statusCallback));
            }
        }

        canPresentShareDialog =  FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        // The listener checks this session object, captured once here, even if onClickLogin later
        // makes another session active.
        final Session session1 = Session.getActiveSession();

        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The share texts are refreshed on every click, whether the next step is login or
                // posting.
                getShareLinkText();
                if (!session1.isOpened()) {
                    onClickLogin();
                } else  {

                    postStatusUpdate();

                }
            }
        });
    }

    /**
     * The back key is consumed and returns to FreeMinutesMainFragment, like the back button; other
     * keys get default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isTrue = false;
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
            getScreenService().showFragment(FreeMinutesMainFragment.class);
            isTrue = true;
        }
        else{
           isTrue = super.onKeyDown(keyCode,event);
        }
        return isTrue;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume writes these fixed strings under the two configuration keys.
        getConfigurationService().putString("minutesCount", "11111");
        getConfigurationService().putString("putFreeMinutesCountry",
                "222222");
        countyCountText.setText(getString(R.string.free_minutes_to_call_any));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved session lets onCreate restore it through Session.restoreSession after
        // recreation.
        Session.saveSession(Session.getActiveSession(), outState);
        uiHelper.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        super.onStart();
        getShareLinkText();
        // Pairs with the removal in onStop, so session changes reach statusCallback only while the
        // activity is visible.
        Session.getActiveSession().addCallback(statusCallback);
    }
    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }


    /**
     * Inflates the custom toast layout with the application context, so it can be shown even while
     * the activity is finishing. It displays the given string resource for Toast.LENGTH_LONG.
     */
    public void showCustomAlert(int message) {

        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

}
