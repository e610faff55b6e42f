package com.gallavia.platform.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Intent asking a camera app to take a picture into a new file of the shared pictures folder
 * (Pictures/&lt;app name&gt;). The storage permission must have been granted before.
 * <p/>
 * The file is passed as a file:// Uri, which is only allowed while the target SDK is below 24.
 */
public class CameraIntent
{
    private static final String TAG = "CameraIntent";

    private static final String PHOTO_PREFIX = "IMG_";
    private static final String PHOTO_EXTENSION = ".jpg";

    @Nullable
    private Intent mIntent;

    @Nullable
    private String mPhotoPath;

    /**
     * Constructor: prepares the file and the intent.
     *
     * @param activity Activity which will start the intent
     */
    public CameraIntent(Activity activity)
    {
        File photoFile = createPhotoFile(activity);
        if (photoFile == null)
        {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null)
        {
            Log.w(TAG, "No camera app");
            return;
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        mIntent = intent;
        mPhotoPath = photoFile.getAbsolutePath();
    }

    /**
     * @return the intent to start for result, or null if no file could be prepared or no camera app exists
     */
    @Nullable
    public Intent getIntent()
    {
        return mIntent;
    }

    /**
     * @return the path of the file the camera will write, or null when getIntent() is null
     */
    @Nullable
    public String getPhotoPath()
    {
        return mPhotoPath;
    }

    @Nullable
    private static File createPhotoFile(Activity activity)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Log.w(TAG, "External storage not available");
            return null;
        }

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            Log.w(TAG, "Cannot create " + directory);
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(directory, PHOTO_PREFIX + timeStamp + PHOTO_EXTENSION);
    }
}
