/*
 * Lets a BaseActivity pick a photo from the camera, the gallery or a Facebook selection screen,
 * and optionally upload it, reporting each step to a PhotoUploaderListener. showModeChooser shows
 * a loading dialog, asks for storage permission, then opens a menu whose choice launches an
 * activity for result. onActivityResult turns the returned request code into a file path or a URL.
 * When uploadImmediately is set, a file path is resized in a BgTask and sent as a multipart JPEG,
 * while a URL is sent as a parameter; both answers arrive in onWebResult. mPhotoPath carries the
 * camera file path from launch to result, and the loading dialog stays up until a success, error
 * or cancel path dismisses it.
 */
package com.gallavia.platform.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BgTask;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.facebook.FBPhotoSelectionActivity;
import com.gallavia.platform.login.CameraIntent;
import com.gallavia.platform.ui.EZSpinner;
import com.gallavia.platform.ui.EZSpinnerDialog;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;

/**
 * Tool to ease photo upload procedure
 */
public class PhotoUploader implements BaseActivity.ActivityResultListener, WebServices.WebServicesCallbacks, WebServices.WebServicesProgressCallbacks {
    /**
     * These are keys read from the upload responses: RESULT_GROUP is the top-level object of an
     * UploadPicture answer, ERROR_GROUP sits inside each result object, and ERROR_FIELD_MESSAGE
     * sits inside that error group.
     */
    public static final String ERROR_GROUP = "error";
    public static final String ERROR_FIELD_MESSAGE = "message";
    public static final String RESULT_GROUP = "result";
    /**
     * Used as the gallery intent type, so the content picker is asked for JPEG images.
     */
    private static final String PHOTO_MIME_TYPE = "image/jpeg";// jpg
    // Request result ids
    private static final int INTENT_RESULT_FACEBOOKPHOTO = 1; // Facebook photo selection (id)
    /**
     * Request codes tell onActivityResult which launched activity is answering, so the three
     * values must stay distinct.
     */
    private static final int INTENT_RESULT_CAMERAPHOTO = 2;   // Photo from camera
    private static final int INTENT_RESULT_GALLERYPHOTO = 3;  // Photo from gallery (directly in storage)
    // Listener
    PhotoUploaderListener mListener;
    // Activity which started this tool
    BaseActivity mStartingActivity;
    // Loading indicator
    LoadingDialog mLoadingDialog;
    // If we should directly upload the photo
    boolean mUploadImmediately;
    // Current photo to upload
    String mPhotoPath;

    /**
     * Constructor
     * @param activity Activity which starts the uploader
     * @param uploadImmediately Upload the picture immediately
     * @param listener Listener to receive events
     */
    public PhotoUploader(BaseActivity activity, boolean uploadImmediately, PhotoUploaderListener listener) {
        // The activity supplies strings, dialogs and permission requests, and dispatches activity
        // results back here; the listener may be null because every callback below is
        // null-checked.
        mStartingActivity = activity;
        mListener = listener;
        mUploadImmediately = uploadImmediately;
    }

    /**
     * Open the mode chooser (Camera, facebook, gallery, etc...)
     */
    public void showModeChooser() {
        showModeChooser(mStartingActivity.getString(R.string.photouploader_mode_title));
    }

    /**
     * Open the mode chooser (Camera, facebook, gallery, etc...)
     * @param title Dialog title
     */
    public void showModeChooser(String title) {
        // The loading dialog appears before the permission check and stays up while the prompt and
        // chooser are pending; every exit path (denial, cancel, error, upload answer) dismisses
        // it.
        showLoading();
        // When handlePermissionRequest returns false, the chooser opens at once; otherwise the
        // listener below continues or ends the flow once the user answers.
        if (!PermissionTools.handlePermissionRequest(mStartingActivity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                mStartingActivity.getString(R.string.permission_external_storage_explanation_uploader),
                new PermissionTools.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        showModeChooserInternal(title);
                    }

                    @Override
                    public void onPermissionDenied() {
                    	// A denial ends the flow here: nothing is launched, and the listener
                    	// receives the denial text as an error.
                    	dismissLoading();
						if (mListener != null) {
							mListener.onError(mStartingActivity.getString(R.string.permission_external_storage_explanation_uploader_denied));
						}
                    }
                })) {
            showModeChooserInternal(title);
        }
    }

    /**
     * Handler showModeChooser()
     * @param title    Dialog title
     */
    private void showModeChooserInternal(String title) {
        // The menu resource provides the three choices, and each choice launches an activity for
        // result; the loading dialog stays visible until that activity returns.
        new EZSpinnerDialog(mStartingActivity, title,
                R.menu.photouploader_menu_mode, new EZSpinnerDialog.EZSpinnerDialogListener() {
            @Override
            public void onSelected(EZSpinner.SpinnerItem item) {
                switch (item.getId()) {
                    case R.id.photouploader_menu_mode_camera:
                        startCameraIntent();
                        break;
                    case R.id.photouploader_menu_mode_gallery:
                        startGallery();
                        break;
                    case R.id.photouploader_menu_mode_facebook:
                        startFacebookSelection();
                        break;
                }
            }

            @Override
            public void onCanceled() {
                // Closing the menu without a choice is reported as a cancel, not an error.
                dismissLoading();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
    }

    /**
     * Showing loading indication
     */
    private void showLoading() {
        if (mStartingActivity != null) {
            // The dialog is created once and reused, so showLoading, dismissLoading and onProgress
            // all act on the same instance.
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(mStartingActivity);
            }
            // Show
            mLoadingDialog.show();
        }
    }

    /**
     * Dismiss loading indication
     */
    private void dismissLoading() {
        // Dismiss
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Start facebook photo selection intent
     */
    private void startFacebookSelection() {
        Intent intent = new Intent(mStartingActivity, FBPhotoSelectionActivity.class);
        // Passing this registers the uploader as the result listener, so the answer comes back
        // through onActivityResult with INTENT_RESULT_FACEBOOKPHOTO.
        mStartingActivity.startActivityForResult(intent, INTENT_RESULT_FACEBOOKPHOTO, this);
    }

    /**
     * Start a camera intent
     */
    private void startCameraIntent() {
        // The camera needs its own permission in addition to the storage permission already
        // requested by showModeChooser.
        if (!PermissionTools.handlePermissionRequest(mStartingActivity, new String[]{Manifest.permission.CAMERA},
                mStartingActivity.getString(R.string.permission_camera_explanation_uploader),
                new PermissionTools.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        startCameraIntentInternal();
                    }

                    @Override
                    public void onPermissionDenied() {
                    	dismissLoading();
						if (mListener != null) {
							mListener.onError(mStartingActivity.getString(R.string.permission_camera_explanation_uploader_denied));
						}
                    }
                })) {
            startCameraIntentInternal();
        }
    }

    /**
     * Starting the camera intent
     */
    private void startCameraIntentInternal() {
        CameraIntent camIntent = new CameraIntent(mStartingActivity);
        Intent intent = camIntent.getIntent();
        // A null intent means CameraIntent could not prepare a capture, which is reported as an
        // unknown error.
        if (intent != null) {
            // The path is stored before launch because the camera result branch reads mPhotoPath
            // rather than the returned intent.
            mPhotoPath = camIntent.getPhotoPath();
            mStartingActivity.startActivityForResult(intent, INTENT_RESULT_CAMERAPHOTO, this);
        } else {
            dismissLoading();
            if (mListener != null) {
                mListener.onError(mStartingActivity.getString(R.string.error_unknown));
            }
        }
    }

    /**
     * Start a gallery intent
     */
    private void startGallery() {
        Intent intent = new Intent();
        intent.setType(PHOTO_MIME_TYPE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        String title = mStartingActivity.getString(R.string.photouploader_gallerytitle);
        // The request is wrapped in a chooser titled from resources, so the user picks which app
        // supplies the image.
        mStartingActivity.startActivityForResult(Intent.createChooser(intent, title), INTENT_RESULT_GALLERYPHOTO, this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the three defined ones fall through the switch and are ignored.
        switch (requestCode) {
            // Facebook photo result
            case INTENT_RESULT_FACEBOOKPHOTO: {
                // Check OK state
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The Facebook selection screen returns the chosen photo's address in the
                    // "url" extra.
                    String url = data.getStringExtra("url");
                    // Listener
                    if (mListener != null) {
                        // The listener hears about the choice before any upload starts; without
                        // immediate upload, only the dialog is dismissed.
                        mListener.onPhotoChosenFromNetwork(url);
                    }
                    // Directly upload the picture
                    if (mUploadImmediately) {
                        uploadPictureFromNetwork(url);
                    } else {
                        dismissLoading();
                    }
                } else {
                    // Dismiss
                    dismissLoading();
                    // Listener
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
                break;
            }
            // Camera result
            case INTENT_RESULT_CAMERAPHOTO: {
                // Check OK state
                if (resultCode == Activity.RESULT_OK && mPhotoPath != null) {
                    // Listener
                    if (mListener != null) {
                        // mPhotoPath was set in startCameraIntentInternal; a non-OK result, or a
                        // missing path, takes the cancel branch below.
                        mListener.onPhotoChosenFromFile(mPhotoPath);
                    }
                    // Directly upload the picture
                    if (mUploadImmediately) {
                        uploadPictureFromFile(mPhotoPath);
                    } else {
                        dismissLoading();
                    }
                } else {
                    dismissLoading();
                    // Listener
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
                break;
            }
            // Gallery result
            case INTENT_RESULT_GALLERYPHOTO: {
                // Check OK state
                if (data != null && data.getData() != null) {
                    Uri _uri = data.getData();

                    // The content URI is resolved to a file path by reading the MediaStore DATA
                    // column of its first row.
                    Cursor cursor = mStartingActivity.getContentResolver().query(_uri,
                            new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    // Resetting the path first lets the null check below catch an empty cursor or
                    // a null column value, instead of reusing an older camera path.
                    mPhotoPath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            mPhotoPath = cursor.getString(0);
                            if (mListener != null) {
                                mListener.onPhotoChosenFromFile(mPhotoPath);
                            }
                            // Directly upload the picture
                            if (mUploadImmediately) {
                                uploadPictureFromFile(mPhotoPath);
                            } else {
                                dismissLoading();
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }

                    // Nothing could be read
                    if (mPhotoPath == null) {
                        // Dismiss
                        dismissLoading();
                        // Listener
                        if (mListener != null) {
                            // A URI that could not be read is an error, unlike a missing result,
                            // which counts as a cancel.
                            mListener.onError(mStartingActivity.getString(R.string.photouploader_error_read));
                        }
                    }
                } else {
                    dismissLoading();
                    // Listener
                    if (mListener != null) {
                        mListener.onCancel();
                    }
                }
                break;
            }
        }
    }

    /**
     * Upload a network picture
     * @param url URL of the photo
     */
    public void uploadPictureFromNetwork(String url) {
        // Progress
        showLoading();

        // Build request
        WebServices ws = WebServices.getInstance();
        // The URL goes under the array-style key urls[], and onWebResult reads the answer as an
        // array whose first element is checked.
        EasyMap params = new EasyMap();
        params.put("extendedReturn", 1);
        params.put("urls[]", url);
        // Only result callbacks are registered here, so no upload progress is reported for network
        // photos.
        ws.callService(mStartingActivity, new Route(Route.RouteEnum.UploadPictureURL), params, this);
    }

    /**
     * Upload an existing file
     * @param filePath Path of the file
     */
    public void uploadPictureFromFile(final String filePath) {
        // Progress
        showLoading();

        // Resize file
        BgTask task = new BgTask() {
            // Set in doInBackground and read in onPostExecute; null means the file could not be
            // prepared.
            private File mResizedFile;

            @Override
            protected void doInBackground() {
                try {
                    // File exist ?
                    File file = new File(filePath);
                    // A missing, non-regular or unreadable file is turned into an exception so it
                    // shares the catch path below.
                    if (!file.exists() || !file.isFile() || !file.canRead()) {
                        throw new FileNotFoundException(filePath);
                    }

                    // resizePicture receives 2000 by 2000 as its limits, and the file it returns,
                    // not the original, is what gets uploaded.
                    mResizedFile = BitmapTools.resizePicture(file, 2000, 2000);
                } catch (Exception e) {
                    // Any failure, including the FileNotFoundException above, leaves mResizedFile
                    // null, so onPostExecute reports a read error.
                    e.printStackTrace();
                    mResizedFile = null;
                }
            }

            @Override
            protected void onPostExecute() {
                // The resized file is checked again after the background step before the request
                // is built.
                if (mStartingActivity != null && mResizedFile != null && mResizedFile.exists() && mResizedFile.isFile() && mResizedFile.canRead()) {
                    // Build request
                    WebServices ws = WebServices.getInstance();
                    EasyMap params = new EasyMap();
                    params.put("extendedReturn", 1);
                    params.putJpgFile("uploadPicture", mResizedFile);
                    // The uploader is passed both as result callback and as progress callback, so
                    // onProgress updates the dialog during this upload.
                    ws.callService(mStartingActivity, Route.RouteEnum.UploadPicture, params, PhotoUploader.this, PhotoUploader.this);
                } else {
                    // The log shows both the stored path and the resized file to help tell which
                    // step failed.
                    Log.w("PhotoUploader", "Cannot read photo, photopath : " + mPhotoPath + " resizedFile : " + mResizedFile);
                    if (mListener != null) {
                        // Dismiss
                        dismissLoading();

                        // Listener
                        mListener.onError(mStartingActivity.getString(R.string.photouploader_error_read));
                    }
                }
            }
        };
        // The resize runs in the task's background step; the upload request is only sent from
        // onPostExecute.
        task.execute();
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        // Still here ?
        if (mStartingActivity != null) {
            // errorJSon is kept outside the switch so the failure branch can pull the server's
            // message from it.
            boolean success = false;
            EZJson errorJSon = null;
            switch (route) {
                case UploadPictureURL: {
                    // Get array
                    JSONArray array = resultJSon != null ? resultJSon.getJSONArray("array") : null;
                    // Check array
                    if (array != null && array.length() > 0) {
                        // Get result and error groups
                        EZJson result = EZJson.getEZJsonInArray(array, 0);
                        // Only the first array element is examined, matching the single URL sent
                        // in uploadPictureFromNetwork.
                        errorJSon = result.getEZJson(ERROR_GROUP);

                        // Check error group null value
                        if (resultCode.isSuccess() && resultJSon.isValid() && errorJSon == null) {
                            // Good result from server
                            if (mListener != null) {
                                mListener.onPhotoUploaded();
                            }
                            dismissLoading();
                            success = true;
                        }
                    }
                    break;
                }
                case UploadPicture: {
                    // For a file upload the answer is a result object, and its error group decides
                    // success.
                    if (resultJSon != null && resultJSon.getEZJson(RESULT_GROUP) != null) {
                        // Get result and error groups
                        EZJson result = resultJSon.getEZJson(RESULT_GROUP);
                        errorJSon = result.getEZJson(ERROR_GROUP);

                        // Check error group null value
                        if (resultCode.isSuccess() && resultJSon.isValid() && errorJSon == null) {
                            // Good result from server
                            if (mListener != null) {
                                mListener.onPhotoUploaded();
                            }
                            dismissLoading();
                            success = true;
                        }
                    }
                    break;
                }
            }

            // Error !!
            if (!success) {
                // Get error message
                String message = null;
                // For example, an answer of {"result":{"error":{"message":"Too big"}}} sets
                // errorJSon, leaves success false, and the listener receives "Too big"; without an
                // error group, the generic network error text is used.
                if (errorJSon != null) {
                    message = errorJSon.getString(ERROR_FIELD_MESSAGE);
                }

                // Error case
                if (mListener != null) {
                    // Dismiss
                    dismissLoading();

                    // Listener
                    mListener.onError(message != null ? message : context.getString(R.string.error_network_unknown));
                }
            }
        }
    }

    /**
     * Only the file upload registers progress callbacks, so this is driven by UploadPicture and
     * passes bytes written and total size to the loading dialog.
     */
    @Override
    public void onProgress(Context context, Route.RouteEnum route, CallerExtras callerExtras, long bytesWritten, long totalSize) {
        // Update loading progress bar
        mLoadingDialog.setProgress(bytesWritten, totalSize);
    }


    /**
     * Listener interface
     */
    public interface PhotoUploaderListener {
        /**
         * Register a photo chosen from a network photo (facebook)
         * @param photoURL URL of the photo
         */
        void onPhotoChosenFromNetwork(String photoURL);

        /**
         * Register a photo chosen from a device photo (camera or gallery)
         * @param photoPath Path of the file
         */
        void onPhotoChosenFromFile(String photoPath);

        /**
         * Register a picture that has been uploaded
         */
        void onPhotoUploaded();

        /**
         * Register an error when uploading
         * @param message Error message to display
         */
        void onError(String message);

        /**
         * Register a cancel (close, etc...)
         */
        void onCancel();
    }
}
