/*
 * Fetches the user's mined minutes and shows them as hours. Creating the view shows the progress
 * bar and starts a background request to ZangiHttpService.getUserMining. When it finishes, the bar
 * is hidden and, if the fragment still has an activity, the body is parsed and written to the text
 * view. A null result shows a server-error toast. A null body leaves the text unchanged. onDetach
 * cancels the pending request.
 */
package com.zalrebex.vauxtalk.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.http.ServiceResult;

public class FreeMinutesFragment extends ZangiBaseFragment {
    private static final String TAG = FreeMinutesFragment.class.getCanonicalName();
    private ProgressBar progressBar;
    private TextView minutesText;
    /**
     * Holds the running request so onDetach can cancel it; each new view replaces it.
     */
    private AsyncTask loadTask;
    private long minutes;
    public FreeMinutesFragment() {
        this.setJid(TAG);
        this.setCurrentScreen(ZangiBaseFragment.ScreenType.FREE_MINUTES_LIST);
    }

    private  void loadMinutes() {
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new AsyncTask<String, Void, ServiceResult<String>>() {
             @Override
             protected ServiceResult<String> doInBackground(String... params) {
                 return ZangiHttpService.getInstance().getUserMining(true);
             }

             @Override
             protected void onPostExecute(ServiceResult<String> result) {
                 super.onPostExecute(result);
                 progressBar.setVisibility(View.GONE);
                 // getString needs an attached fragment, so results that arrive after detach are
                 // dropped here.
                 if (getActivity() == null) {
                     return;
                 }

                 if (result != null) {
                     if (result.getBody() != null) {
                         // The body is parsed as a float and truncated toward zero, so "125.9"
                         // becomes 125 minutes; 125 / 60.0 = 2.0833, which the format prints as
                         // "2.08".
                         minutes = (long) Float.parseFloat(result.getBody());
                         double hours = minutes / 60.0;
                         minutesText.setText(String.format("%.2f %s", hours, getString(R.string.min_text_mining)));
                     }
                 } else {
                     showToast(R.string.not_connected_server_error);
                 }
             }
         }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_free_minutes, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        minutesText =(TextView) rootView.findViewById(R.id.free_minutes_count);
        // Runs on every view creation, so a recreated view starts a fresh request.
        loadMinutes();
        return rootView;
    }

    @Override
    public void onDetach() {
        if (loadTask != null) {
            // Once an AsyncTask is cancelled, onPostExecute is not called, so no views are touched
            // after detach.
            loadTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "free minutes list clear");

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
