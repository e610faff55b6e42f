/*
 * Fetches one page of the current user's albums from the Graph path me/albums and turns each entry
 * into an FBAlbum with its id, name and cover photo id. Build it with a session for the first
 * page, or with getNextPageRequest from a finished request to continue, then call startRequest.
 * The response callback appends to the album list, keeps the next page request and then calls the
 * listener, which may read both getters at that point.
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

public class FBAlbumsRequest {

    public interface FBAlbumRequestListener {
        public void onAlbumsRequestFinished(FBAlbumsRequest albumsRequest);
    }

    private Request mCurrentRequest;
    private Request mNextPageRequest;

    private ArrayList<FBAlbum> mAlbums = new ArrayList<>();

    private FBAlbumRequestListener mListener;

    private FBAlbumsRequest() {

    }

    public FBAlbumsRequest(Session session) {
        this();
        mCurrentRequest = new Request(session, "me/albums", null, HttpMethod.GET);
    }

    /**
     * The session argument is not read; paging reuses the given Request.
     */
    public FBAlbumsRequest(Session session, Request nextPageRequest) {
        this();
        mCurrentRequest = nextPageRequest;
    }

    public void startRequest(FBAlbumRequestListener listener) {
        mListener = listener;

        startAlbumsRequest(mCurrentRequest);
    }

    public Request getNextPageRequest() {
        return mNextPageRequest;
    }


    public ArrayList<FBAlbum> getAlbums() {
        return mAlbums;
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
                                    // Fields are passed through as EZJson returns them, and no
                                    // entry is skipped for lacking an id or a name.
                                    String id = EZJson.getString(albumJson, "id");
                                    String name = EZJson.getString(albumJson, "name");
                                    String coverPhotoId = EZJson.getString(albumJson, "cover_photo");

                                    // Only the cover photo id is known here. Its URL has to be
                                    // fetched separately, for example with FBCoverPhotoRequest,
                                    // and stored with setCoverUrl.
                                    FBAlbum album = new FBAlbum(id, name, coverPhotoId);
                                    mAlbums.add(album);
                                }
                            }
                        }
                    }
                }

                mNextPageRequest = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
                // The listener fires even when the response carried no usable data, which leaves
                // the list empty for this page.
                sendResultToListener();
            }
        });
        request.executeAsync();
    }

    private void sendResultToListener() {
        if (mListener != null) {
            mListener.onAlbumsRequestFinished(this);
        }
    }

}
