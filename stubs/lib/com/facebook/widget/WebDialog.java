// Stand-in for the Facebook SDK 3.x WebDialog (feed dialog), which no registry serves: it needs a
// signed-in session and the Facebook site, neither of which is had here, so it reports a failure.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.params = params;
        }

        public FeedDialogBuilder setName(String name) {
            params.putString("name", name);
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            params.putString("picture", picture);
            return this;
        }

        public FeedDialogBuilder setDescription(String description) {
            params.putString("description", description);
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            params.putString("link", link);
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK's WebDialog, a Dialog whose show() displays the feed page and calls the
     * listener on close, this displays nothing and calls it at once with null values.
     */
    public void show() {
        if (listener != null) {
            listener.onComplete(null, new FacebookException("Facebook sharing is not available"));
        }
    }
}
