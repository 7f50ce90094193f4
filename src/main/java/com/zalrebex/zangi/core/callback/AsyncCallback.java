package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * The two steps of a request that runs in the background: onPreExecute before it starts and
 * onPostExecute with its result (null when the server could not be reached), both on the main
 * thread.
 */
public interface AsyncCallback {

    Object onPreExecute();

    Object onPostExecute(ServiceResult<?> result);
}
