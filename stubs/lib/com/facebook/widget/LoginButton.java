// Stand-in for the Facebook SDK 3.x LoginButton, which no registry serves: never signs in. A click
// makes a new active session and tries to open it, which fails (CLOSED_LOGIN_FAILED to the callback).
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    private String applicationId;
    private Fragment fragment;
    private Session.StatusCallback callback;
    private OnErrorListener onErrorListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
    }

    private void logIn() {
        if (applicationId == null || applicationId.isEmpty()) {
            if (onErrorListener != null) {
                onErrorListener.onError(new FacebookException("No Facebook application id"));
            }
            return;
        }
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(fragment == null ? null : fragment.getActivity()).setCallback(callback));
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** No permissions are asked for: sign-in is not available here. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    /** No login activity is ever started, so no result is this button's. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
