/*
 * Fetches one page of an album's photos from the Graph API and reduces each photo to its rendition
 * whose width is nearest a requested width. A caller builds it from an album id for the first
 * page, or from getNextPageRequest of a finished request for later pages, and then calls
 * startRequest. The asynchronous callback fills the photo list, stores the follow-up page request
 * and then notifies the listener. Both getters are meaningful only after that notification.
 */
package com.gallavia.platform.facebook;

import com.gallavia.webservices.EZJson;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBAlbumPhotosRequest {

    public interface FBAlbumPhotosListener {
        public void onAlbumPhotosRequestFinished(FBAlbumPhotosRequest albumPhotosRequest);
    }

    private Request mCurrentRequest;
    private Request mNextPageRequest;
    private int mIdealPhotoWidth;

    private ArrayList<FBPhoto> mPhotos = new ArrayList<>();

    private FBAlbumPhotosListener mListener;

    private FBAlbumPhotosRequest() {

    }

    /**
     * The ideal width is handed to FBPhoto.getBestCoverPhoto for every photo in the page.
     */
    public FBAlbumPhotosRequest(Session session, String albumId, int idealPhotoWidth) {
        this();
        mCurrentRequest = new Request(session, albumId + "/photos", null, HttpMethod.GET);
        mIdealPhotoWidth = idealPhotoWidth;
    }

    /**
     * The session argument is not read; the given Request is executed as it is.
     */
    public FBAlbumPhotosRequest(Session session, Request nextPageRequest, int idealPhotoWidth) {
        this();
        mCurrentRequest = nextPageRequest;
        mIdealPhotoWidth = idealPhotoWidth;
    }

    public void startRequest(FBAlbumPhotosListener listener) {
        mListener = listener;

        startAlbumsRequest(mCurrentRequest);
    }

    public Request getNextPageRequest() {
        return mNextPageRequest;
    }


    public ArrayList<FBPhoto> getPhotos() {
        return mPhotos;
    }

    private void startAlbumsRequest(Request request) {
        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null) {
                    JSONObject jsonObject = graphObject.getInnerJSONObject();
                    if (jsonObject != null) {
                        JSONArray albumsJsonArray = EZJson.getJSONArray(jsonObject, "data");
                        if (albumsJsonArray != null) {
                            for (int i = 0; i < albumsJsonArray.length(); i++) {
                                JSONObject albumJson = EZJson.getJSONObject(albumsJsonArray, i);
                                if (albumJson != null) {
                                    // Each entry's images array lists renditions of the same
                                    // photo. Entries without it, or with no rendition that has a
                                    // source URL, add nothing.
                                    JSONArray photosArray = EZJson.getJSONArray(albumJson, "images");
                                    if (photosArray != null) {
                                        FBPhoto bestPhoto = FBPhoto.getBestCoverPhoto(photosArray, mIdealPhotoWidth);
                                        if (bestPhoto != null) {
                                            mPhotos.add(bestPhoto);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Set before notifying so the listener can read it, and taken from the response
                // even when no data was parsed.
                mNextPageRequest = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                // Called on success and failure alike, so an error shows up only as an empty photo
                // list for this page.
                sendResultToListener();
            }
        });
        request.executeAsync();
    }

    private void sendResultToListener() {
        if (mListener != null) {
            mListener.onAlbumPhotosRequestFinished(this);
        }
    }

}
