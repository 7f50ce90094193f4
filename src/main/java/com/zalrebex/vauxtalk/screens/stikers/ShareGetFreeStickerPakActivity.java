/*
 * Lets the user earn a sticker pack by posting a feed story on Facebook. A tap on the layout makes
 * sure a session is open, reusing, opening or replacing the active one, and then shows the feed
 * dialog; login results come back through onActivityResult into the session, whose status callback
 * goes on to share. Once the dialog reports a post id, afterShare asks the Graph API for the
 * user's id in the background and sends it with the stored username and the sticker id to the
 * server. A true answer sets isFacebookShareCompleteForStickerKey, shows a toast and finishes;
 * anything else shows a server error toast.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.ShareFacebookActivity;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Gets a sticker pack (extra AppConstants.sharingStickerIdKey) free by sharing the app on
 * Facebook: after login and a completed post, the server is told who shared and gives the pack;
 * the sticker store then reloads (isFacebookShareCompleteForStickerKey).
 */
public class ShareGetFreeStickerPakActivity extends FragmentActivity {
    private static final String TAG = ShareGetFreeStickerPakActivity.class.getCanonicalName();
    private String stickerId;
    private View progress;

    /**
     * Called on session state changes; only OPENED without an error goes on to share, so a
     * cancelled or failed login leaves the screen waiting for another tap.
     */
    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception == null && state == SessionState.OPENED) {
                share(session);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_share_activity);
        stickerId = getIntent().getStringExtra(AppConstants.sharingStickerIdKey);
        progress = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.text_id)).setText(R.string.share_sticker_facebook_info);
        findViewById(R.id.back_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // An active session must exist before the layout click reads it; one is created here but
        // not opened.
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(this));
        }
        findViewById(R.id.layout_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session.isOpened()) {
                    share(session);
                } else if (!session.isClosed()) {
                    session.openForRead(new Session.OpenRequest(ShareGetFreeStickerPakActivity.this).setCallback(statusCallback));
                } else {
                    Session.openActiveSession(ShareGetFreeStickerPakActivity.this, true, statusCallback);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards login results to the session; without this the status callback would not see
        // OPENED after the login screen returns.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private void share(final Session session) {
        // Name, description and link fill the post; the extra parameters bundle is left empty.
        new WebDialog.FeedDialogBuilder(this, session, new Bundle())
                .setName(getString(R.string.app_name))
                .setDescription(getString(R.string.share_sticker_facebook_info))
                .setLink(getString(R.string.application_link))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A post id means the user published the post.
                        if (error == null && values != null && values.getString("post_id") != null) {
                            // The token is taken from the same session the dialog was built with.
                            afterShare(session.getAccessToken());
                        }
                    }
                })
                .build().show();
    }

    private void afterShare(final String accessToken) {
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                try {
                    // Called off the main thread; the body it returns is parsed for the user's
                    // Facebook id.
                    String me = ShareFacebookActivity.getInfo("https://graph.facebook.com/me", accessToken);
                    if (me == null) {
                        // a failed request gives null
                        return null;
                    }
                    String fbId = new JSONObject(me).getString("id");
                    // Falls back to an empty string when nothing is stored under that key.
                    String username = getConfig().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
                    // A null return, a failed result or a body other than TRUE all count as
                    // failure in onPostExecute.
                    return ZangiHttpService.getInstance().shareSticker(username, "share", stickerId, fbId, false);
                } catch (JSONException e) {
                    Logger.error(TAG, "no Facebook user " + e.getMessage());
                } catch (IOException e) {
                    Logger.error(TAG, "sticker share request failed " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                progress.setVisibility(View.GONE);
                // Boolean.TRUE.equals also treats a null body as failure.
                if (result != null && result.isOk() && Boolean.TRUE.equals(result.getBody())) {
                    getConfig().setBoolean(AppConstants.isFacebookShareCompleteForStickerKey, true, true);
                    Toast.makeText(ShareGetFreeStickerPakActivity.this, R.string.share_sticker_done, Toast.LENGTH_LONG).show();
                    // The screen closes only on success, so after a failure the user can tap to
                    // share again.
                    finish();
                } else {
                    Toast.makeText(ShareGetFreeStickerPakActivity.this, R.string.not_connected_server_error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private static ConfigurationService getConfig() {
        return NotificationController.getInstance2().getConfigService();
    }
}
