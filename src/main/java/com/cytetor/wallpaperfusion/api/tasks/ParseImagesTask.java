package com.cytetor.wallpaperfusion.api.tasks;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.cytetor.wallpaperfusion.api.objects.WpfApiResponse;
import com.cytetor.wallpaperfusion.api.objects.WpfImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask used to parse a list of WpfImage objects from a given WpfApiResponse object.
 */
public class ParseImagesTask extends AsyncTask<WpfApiResponse, Void, List<WpfImage>> {

    /**
     * Because this task may outlive the object that created it, the handler interface is
     * only held through a weak reference to prevent memory leaks.
     */

    private WeakReference<ImageParseHandler> mImageParseHandlerRef;

    /** The response's errors, handed on by onPostExecute on the UI thread. */
    private SparseArray<String> mErrors;

    public interface ImageParseHandler {
        public void handleImages(List<WpfImage> result, String identifier);
        public void handleErrors(SparseArray<String> errors);
    }

    public ParseImagesTask(ImageParseHandler imageParseHandler) {
        mImageParseHandlerRef = new WeakReference<ImageParseHandler>(imageParseHandler);
    }

    @Override
    protected List<WpfImage> doInBackground(WpfApiResponse... params) {

        // Null means no response or parser, or that the response held errors for handleErrors.
        // onPostExecute still passes this null to handleImages.
        List<WpfImage> images = null;

        try {

            WpfApiResponse response = params[0];
            if ( response != null && response.parser != null ) {
                images = response.parser.parseImages();

                // An empty list is treated like null, so errors are checked in both cases.
                if ( images == null || images.size() < 1 ) {

                    // This might have returned null because of an error in the API response,
                    // so see if we have any to display
                    //
                    if ( response.errors == null || response.errors.size() <= 0 ) {
                        // This was an unexpected result, so instantiate an arbitrary list
                        images = new ArrayList<WpfImage>(0);
                    } else {
                        mErrors = response.errors;
                    }
                }
            }

        } catch (Exception e) {
            // This was an unexpected result, so instantiate an arbitrary list
            images = new ArrayList<WpfImage>(1);
        }

        return images;
    }

    @Override
    protected void onPostExecute(List<WpfImage> images) {

        // Pass the errors, then the images on if the handler still exists
        //
        ImageParseHandler handler = mImageParseHandlerRef.get();
        if ( handler != null ) {
            if ( mErrors != null ) {
                handler.handleErrors(mErrors);
            }
            // Every call uses this fixed identifier, whatever the response was.
            handler.handleImages(images, "new list from API");
        }
    }

}
