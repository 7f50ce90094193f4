/*
 * Lets the user rate the app. The button starts a background rateUser call to the server. The
 * app's store page opens only when the response body's string form is "true". A null result, a
 * null body or any other value shows a server-error toast instead.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ServiceResult;

public class RateGetFragment extends ZangiBaseFragment {

    private static final String TAG = RateGetFragment.class.getCanonicalName();

    private Button rateButton;
    private TextView freeMinutesText;
    public RateGetFragment() {
        this.setJid(TAG);
        this.setCurrentScreen(ZangiBaseFragment.ScreenType.RATE_GET_FRAGMENT);
    }

    /**
     * Builds the store details URL from the host activity's package name. For a package a.b, the
     * URL ends in id=a.b. It opens the URL with ACTION_VIEW.
     */
    private void openStorePage() {

        // The rate response can arrive after the fragment has left its activity, so there is then
        // nothing to launch from.
        if (getActivity() == null) {
            return;
        }
        String local = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        Uri uri = Uri.parse(local);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warning("TAB MORE", e.getMessage());
        }
    }

    private void checkServerAndOpenStore() {

        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            // The result is also kept in this field, but onPostExecute works from its parameter.
            ServiceResult<Boolean> serviceResult;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... arg) {
                serviceResult = ZangiHttpService.getInstance().rateUser(false);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (!(result == null || result.getBody() == null)) {
                    // Compares through toString, so Boolean.TRUE passes and Boolean.FALSE falls
                    // through to the error toast.
                    if (result.getBody().toString().equals("true")) {
                        openStorePage();
                    } else {
                        showToast(R.string.not_connected_server_error);
                    }
                } else {
                    showToast(R.string.not_connected_server_error);
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.rate_get_fragment, container, false);
        rateButton = (Button)rootView.findViewById(R.id.rate_get_button);
        freeMinutesText = (TextView)rootView.findViewById(R.id.free_minutes_text_id);

        // Every click starts its own server request and, on success, its own store launch.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    checkServerAndOpenStore();
            }
        });

        return rootView;
    }


}
