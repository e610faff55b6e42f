package com.gallavia.platform.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;

/**
 * Lists the Facebook albums of the user with their covers, page after page of "me/albums". A tap
 * on an album hands it to FBPhotoSelectionActivity, which shows its photos. Needs the active
 * Facebook session to be open.
 */
public class FBAlbumsFragment extends Fragment implements FBAlbumsRequest.FBAlbumRequestListener {

    private static final String TAG = "FBAlbumsFragment";

    /**
     * Albums of every page received; FBAlbumsAdapter shows this same list.
     */
    private ArrayList<FBAlbum> mAlbums = new ArrayList<>();
    private FBAlbumsAdapter mAdapter;

    /**
     * Page request whose answer is awaited; answers of any other request are dropped.
     */
    private FBAlbumsRequest mAlbumsRequest;

    /**
     * Refreshes the albums list once the adapter's list has changed (a cover URL arrived). Posted
     * to the list, so it runs on the UI thread.
     */
    private void refreshAlbumsList() {
        View view = getView();
        if (view != null) {
            final ListView albumsView = (ListView) view.findViewById(R.id.albumsView);
            albumsView.post(new Runnable() {
                @Override
                public void run() {
                    FBAlbumsAdapter adapter = (FBAlbumsAdapter) albumsView.getAdapter();
                    adapter.notifyDataSetChanged();
                    albumsView.invalidate();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_albums_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAlbums.clear();
        mAdapter = new FBAlbumsAdapter(getActivity(), mAlbums);

        ListView albumsView = (ListView) view.findViewById(R.id.albumsView);
        albumsView.setAdapter(mAdapter);
        albumsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FBPhotoSelectionActivity activity = (FBPhotoSelectionActivity) getActivity();
                if (activity != null) {
                    activity.onAlbumSelected(mAdapter.getItem(position));
                }
            }
        });

        view.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.messageView).setVisibility(View.GONE);

        mAlbumsRequest = new FBAlbumsRequest(Session.getActiveSession());
        mAlbumsRequest.startRequest(this);
    }

    /**
     * Adds the albums of one page, asks for their covers and goes on with the next page until the
     * last one.
     */
    @Override
    public void onAlbumsRequestFinished(FBAlbumsRequest albumsRequest) {
        View view = getView();
        if (view == null || albumsRequest != mAlbumsRequest) {
            // The screen is gone or was rebuilt since; nothing to show nor to load.
            return;
        }

        ArrayList<FBAlbum> albums = albumsRequest.getAlbums();
        mAlbums.addAll(albums);
        mAdapter.notifyDataSetChanged();
        for (FBAlbum album : albums) {
            loadCover(album);
        }

        Request nextPageRequest = albumsRequest.getNextPageRequest();
        if (nextPageRequest != null) {
            mAlbumsRequest = new FBAlbumsRequest(Session.getActiveSession(), nextPageRequest);
            mAlbumsRequest.startRequest(this);
        } else {
            Log.d(TAG, mAlbums.size() + " albums loaded");
            view.findViewById(R.id.loadingView).setVisibility(View.GONE);
            view.findViewById(R.id.messageView).setVisibility(mAlbums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the cover photo of the album in the size closest to the list thumbnail.
     */
    private void loadCover(FBAlbum album) {
        String coverPhotoId = album.getCoverPhotoId();
        if (coverPhotoId != null) {
            final String albumId = album.getAlbumId();
            int idealWidth = getResources().getDimensionPixelSize(R.dimen.list_image_size_small);
            new FBCoverPhotoRequest(Session.getActiveSession(), coverPhotoId, idealWidth)
                    .startRequest(new FBCoverPhotoRequest.FBCoverPhotoRequestListener() {
                        @Override
                        public void onCoverPhotoRequestFinished(FBPhoto bestPhoto) {
                            if (bestPhoto != null && mAdapter != null) {
                                // The album is looked up again: the list may have been rebuilt
                                // meanwhile.
                                FBAlbum coveredAlbum = mAdapter.getAlbumById(albumId);
                                if (coveredAlbum != null) {
                                    coveredAlbum.setCoverUrl(bestPhoto.getUrl());
                                    refreshAlbumsList();
                                }
                            }
                        }
                    });
        }
    }
}
