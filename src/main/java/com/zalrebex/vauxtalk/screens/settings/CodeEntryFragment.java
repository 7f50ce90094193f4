package com.zalrebex.vauxtalk.screens.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;

/**
 * Base of the settings screens where the user types a code or a number and sends it (promo
 * code, referral code, server, call forwarding, roaming number): the views of
 * code_entry_fragment, and a request run off the main thread with the progress shown.
 */
public abstract class CodeEntryFragment extends ZangiBaseFragment {
    protected TextView infoView;
    protected EditText inputView;
    protected EditText secondInputView;
    protected Button button;
    protected Button secondButton;
    private View progress;

    protected interface Request<T> {
        T run() throws IOException;

        void done(T result);
    }

    /**
     * Fills the views once they exist.
     */
    protected abstract void bind();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.code_entry_fragment, container, false);
        infoView = (TextView) view.findViewById(R.id.code_entry_info);
        inputView = (EditText) view.findViewById(R.id.code_entry_input);
        secondInputView = (EditText) view.findViewById(R.id.code_entry_input2);
        button = (Button) view.findViewById(R.id.code_entry_button);
        secondButton = (Button) view.findViewById(R.id.code_entry_second_button);
        progress = view.findViewById(R.id.code_entry_progress);
        bind();
        return view;
    }

    /**
     * The request gets a null result when it failed with an IOException; done is skipped once
     * the screen is gone.
     */
    protected <T> void send(final Request<T> request) {
        progress.setVisibility(View.VISIBLE);
        button.setEnabled(false);
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                try {
                    return request.run();
                } catch (IOException e) {
                    Logger.error(getClass().getSimpleName(), "request failed " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                if (isDestroyed()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                request.done(result);
            }
        }.execute();
    }
}
