/*
 * Looks up a single photo by id through the Graph API and picks, from its images array, the
 * rendition whose width is closest to the requested width. startRequest stores the listener and
 * executes the request asynchronously, and the listener then receives that FBPhoto.
 */
package com.gallavia.platform.facebook;

import com.gallavia.webservices.EZJson;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBCoverPhotoRequest {

    public interface FBCoverPhotoRequestListener {
        public void onCoverPhotoRequestFinished(FBPhoto bestPhoto);
    }

    private Request mRequest;

    private int mIdealPhotoWidth;
    private FBCoverPhotoRequestListener mListener;

    private FBPhoto mBestPhoto = null;

    private FBCoverPhotoRequest() {

    }

    public FBCoverPhotoRequest(Session session, String coverPhotoId, int idealPhotoWidth) {
        this();
        // The photo id alone serves as the Graph path.
        mRequest = new Request(session, coverPhotoId, null, null);
        mIdealPhotoWidth = idealPhotoWidth;
    }


    public void startRequest(FBCoverPhotoRequestListener listener) {
        mListener = listener;

        startCoverPhotoRequest(mRequest);
    }

    private void startCoverPhotoRequest(Request request) {
        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                JSONArray photosArray = null;
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null) {
                    JSONObject jsonObject = graphObject.getInnerJSONObject();
                    if (jsonObject != null) {
                        photosArray = EZJson.getJSONArray(jsonObject, "images");
                    }
                }
                // Without an images array, mBestPhoto stays null.
                if (photosArray != null) {
                    mBestPhoto = FBPhoto.getBestCoverPhoto(photosArray, mIdealPhotoWidth);
                }

                if (mListener != null) {
                    // Called even when the lookup failed, so the listener must accept a null
                    // photo.
                    mListener.onCoverPhotoRequestFinished(mBestPhoto);
                }
            }
        });
        request.executeAsync();
    }

}
