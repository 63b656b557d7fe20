package com.cytetor.wallpaperfusion.api.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.cytetor.wallpaperfusion.api.WpfApi;
import com.cytetor.wallpaperfusion.api.cache.DataCache;
import com.cytetor.wallpaperfusion.api.objects.WpfApiRequest;
import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that does the web API call on a background thread and converts the return value
 * into a WpfApiResponse object.
 */
public class ApiCallTask extends AsyncTask<WpfApiRequest, Void, WpfApiResponse> {

    /**
     * Only this weak reference keeps the callback, so a collected caller means the response is
     * silently dropped.
     */
    private WeakReference<OnApiCallComplete> mCallbackRef;
    /**
     * Set on the background thread. Stays null when there is no request or the request has no URL.
     */
    private WpfApi.Method mMethod;

    /**
     * Because this task may outlive the object that created it, the callback interface is
     * only held through a weak reference to prevent memory leaks.
     */

    public interface OnApiCallComplete {
        public void onCallComplete(WpfApiResponse response);
    }

    public ApiCallTask(OnApiCallComplete callback) {
        mCallbackRef = new WeakReference<OnApiCallComplete>(callback);
    }

    @Override
    protected WpfApiResponse doInBackground(WpfApiRequest... requests) {

        // Stays null when the request or its URL is null, when the task was cancelled first, or
        // when any exception is thrown. The callback then receives null.
        WpfApiResponse response = null;

        try {
            // Only the first request is used. An empty argument list throws inside the try and
            // yields null.
            if (requests[0] != null && requests[0].getURL() != null) {

                // Save the original request method, then return the request's loaded response
                //
                mMethod = requests[0].method;

                // If this is a method that requires authentication, but the attached user isn't
                // currently authenticated, then don't bother to make the API call (we know it
                // will fail anyway).  Instead, provide our own customized "Error" response.
                //
                if ( mMethod.needsAuth && !DataCache.CACHE.isSessionValid ) {

                    response = new WpfApiResponse(mMethod);
                    SparseArray<String> errors = new SparseArray<String>();
                    // Key -1 marks this locally built error, as distinct from errors returned by
                    // the API.
                    errors.append(-1, "Invalid login credentials.");
                    response.errors = errors;

                } else if ( !isCancelled() ) {

                    // A blocking load is acceptable here because doInBackground runs off the UI
                    // thread.
                    response = requests[0].loadResponseBlocking();

                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(WpfApiResponse response) {

        // Only deliver the response if the task wasn't cancelled and the callback still exists
        //
        if (!isCancelled() && mCallbackRef != null) {
            // The referent may be collected between the null check above and this get, so test the
            // local copy.
            OnApiCallComplete callback = mCallbackRef.get();
            if (callback != null) {
                callback.onCallComplete(response);
            }
        }

    }

}
