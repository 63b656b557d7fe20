package com.cytetor.wallpaperfusion.api.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.cytetor.wallpaperfusion.api.ImageAdapter;
import com.cytetor.wallpaperfusion.api.cache.ImageBitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask that downloads the bytes for a given image on the background and updates the
 * Bitmap asynchronously on the UI thread.
 */
public class DownloadImageTask extends AsyncTask<URL, Void, Bitmap> {

    /**
     * Set by both constructors. vsRef is set only by the ViewSwitcher constructor, so a null vsRef
     * means plain ImageView mode.
     */
    private WeakReference<ImageView> imageViewRef;
    private WeakReference<OnImageDownloadComplete> callbackRef;
    private WeakReference<ViewSwitcher> vsRef;
    private String imageKey;

    /**
     * Because this task may outlive the object that created it, the callback interface is
     * only held through a weak reference to prevent memory leaks.
     */

    public interface OnImageDownloadComplete {
        public void onImageDownloadComplete(DownloadImageTask dlTask,
                                            Bitmap downloadedImage);
    }

    public DownloadImageTask(OnImageDownloadComplete callback, ImageView imageView,
                             String imageKey) {
        super();
        imageViewRef = new WeakReference<ImageView>(imageView);
        callbackRef = new WeakReference<OnImageDownloadComplete>(callback);
        this.imageKey = imageKey;
    }

    public DownloadImageTask(OnImageDownloadComplete callback, ViewSwitcher vs,
                             String imageKey) {
        super();
        vsRef = new WeakReference<ViewSwitcher>(vs);
        // Child 1 must be an ImageView, otherwise this cast throws. Child 0 is the loading
        // indicator shown in onPreExecute.
        imageViewRef = new WeakReference<ImageView>((ImageView) vs.getChildAt(1));
        callbackRef = new WeakReference<OnImageDownloadComplete>(callback);
        this.imageKey = imageKey;
    }

    @Override
    protected void onPreExecute() {

        if (vsRef != null) {
            // Display the loading image indicator
            //
            vsRef.get().setDisplayedChild(0);
        }

    }

    @Override
    protected Bitmap doInBackground(URL... urls) {

        if (!isCancelled()) {

            // Null if the task was cancelled mid-download, an IOException occurred, or the bytes
            // could not be decoded.
            Bitmap downloadedImage = downloadImage(urls[0]);
            // If the image wasn't in the image cache, then add the downloaded one
            //
            if (ImageBitmapCache.CACHE.getBitmap(imageKey) == null) {
                ImageBitmapCache.CACHE.putBitmap(imageKey, downloadedImage);
            }

            return downloadedImage;

        } else {
            // Kill the task
            //
            return null;
        }

    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if (isCancelled()) {
            // Kill the task
            return;
        }

        // In ViewSwitcher mode the result is applied even when null, so the switcher still leaves
        // the loading indicator.
        if (vsRef != null && vsRef.get() != null) {

            ViewSwitcher vs = vsRef.get();
            ImageView imageView = (ImageView)vs.getChildAt(1);

            /*
             * If this task still matches the passed imageView's binding task then set the bitmap
             * image (in case it didn't match, that means the imageView associated with this task
             * was recycled and we don't want to overwrite the current image loading under it!).
             *
             * This all seems to work as long as we can assume that the ImageAdapter will always
             * be the one calling this task, otherwise we don't have access to the ImageAdapter
             * method, getDownloadImageTask(...)!!
             */

            if ( this == ImageAdapter.getDownloadImageTask(imageView) ) {

                imageView.setImageBitmap(result);
                vs.setDisplayedChild(1);
            }

        } else if (imageViewRef != null && result != null) {

            /*
             * This task didn't involve a ViewSwitcher.
             * If the imageView still matches what was passed, then update its Bitmap displayed.
             */
           
        	ImageView imageView = imageViewRef.get();
            // A null result leaves the view's current image untouched.
            if ( imageView != null && this == ImageAdapter.getDownloadImageTask(imageView) ) {
            	imageView.setImageBitmap(result);
            }
            
        }

        if (callbackRef != null && callbackRef.get() != null) {
            // Runs for every non-cancelled task, including ones whose result is null or whose view
            // was recycled.
            callbackRef.get().onImageDownloadComplete(this, result);
        }

    }

    /**
     * Returns null on cancellation, IOException, or a stream BitmapFactory cannot decode.
     */
    private Bitmap downloadImage (URL url) {

        Bitmap bits = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            // Check to see if the task has been cancelled on our end
            //
            if (isCancelled()) {
                // Just kill the download
                //
                return bits;
            }

            connection.connect();
            stream = connection.getInputStream();

            // Check again - if it was cancelled, then kill the download
            //
            if (isCancelled()) {
                return bits;
            }

            bits = BitmapFactory.decodeStream(stream);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Releases the socket, and an error status's stream with it.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bits;
    }

}
