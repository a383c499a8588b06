/*
 * Downloads an image in the background from the URL given to the constructor, and on the UI thread
 * puts it into the given ImageView; any URLs passed to execute are ignored.
 */
package com.dalvetra.commonlibrary.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    private String url;

    public DownloadImageTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            // The stream is closed by the try block after decoding.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Catch the download exception
            CUtils.LOGD("Error" + e.getMessage());
            e.printStackTrace();
        }
        // Null means the download or decode failed; decodeStream also returns null for data it
        // cannot read.
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // A null result clears the view's image.
        imageView.setImageBitmap(result);
    }
}
