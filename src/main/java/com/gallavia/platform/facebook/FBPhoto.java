/*
 * Describes one image rendition, with its id, source URL and pixel size, and offers two services
 * around it. getBestCoverPhoto scans a Graph images array and returns the rendition closest in
 * width to a target; the album-photo and cover requests use it to pick one image per photo.
 * loadPhoto downloads and decodes the URL on an AsyncTask and hands the bitmap to a listener.
 */
package com.gallavia.platform.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.gallavia.webservices.EZJson;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBPhoto {
    private String mId;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    String mUrl;
    private int mWidth;
    private int mHeight;

    public FBPhoto(String id, String url, int width, int height) {
        mId = id;
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public String getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public interface FBPhotoListener {
        void onPhotoLoaded(Bitmap bitmap);
    }

    public void loadPhoto(final FBPhotoListener listener) {
        AsyncTask<Void, Void, Void> downloadPhotoTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Bitmap bitmap = null;
                InputStream stream = null;
                try {
                    URL url = new URL(mUrl);
                    // Malformed URLs and I/O errors are logged and leave the bitmap null.
                    stream = (InputStream) url.getContent();
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The listener runs on the AsyncTask's background thread rather than the main
                // thread. It gets null when the download or the decode failed.
                if (listener != null) {
                    listener.onPhotoLoaded(bitmap);
                }
                return null;
            }
        };
        // Execution goes through the New Relic instrumentation wrapper instead of
        // downloadPhotoTask.execute.
        AsyncTaskInstrumentation.execute(downloadPhotoTask, new Void[0]);
    }

    public static FBPhoto getBestCoverPhoto(JSONArray photosArray, int idealPhotoWidth) {

        FBPhoto bestPhoto = null;
        int bestPhotoDiff = 0;

        // Keep the photo whose width is the closest to the ideal width
        for (int i = 0; i < photosArray.length(); i++) {
            JSONObject photoJson = EZJson.getJSONObject(photosArray, i);

            String id = EZJson.getString(photoJson, "id");
            String url = EZJson.getString(photoJson, "source");
            int width = EZJson.getIntValue(photoJson, "width", 0);
            int height = EZJson.getIntValue(photoJson, "height", 0);

            // Renditions without a source URL are skipped.
            if (url != null) {
                FBPhoto myPhoto = new FBPhoto(id, url, width, height);
                if (bestPhoto == null) {
                    bestPhoto = myPhoto;
                    bestPhotoDiff = Math.abs(idealPhotoWidth - width);
                } else {
                    int diff = Math.abs(idealPhotoWidth - width);
                    // The strict comparison keeps the earlier rendition on a tie. With an ideal
                    // width of 400 and widths 720, 480 and 320, the differences are 320, 80 and
                    // 80, so 480 wins. An empty array, or one with no URLs, returns null.
                    if (diff < bestPhotoDiff) {
                        bestPhoto = myPhoto;
                        bestPhotoDiff = diff;
                    }
                }
            }
        }

        return bestPhoto;
    }

}
