package com.gallavia.platform.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.webservices.WebServices;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Lets the user pick one of his Facebook photos: the albums first (FBAlbumsFragment), then the
 * photos of the chosen album, one per row across the screen width. The activity ends with
 * RESULT_OK and the extra "url" of the photo tapped (the size closest to the screen width, which is
 * the one shown), or with RESULT_CANCELED when left with back or when Facebook cannot be reached.
 * <p>
 * A Facebook session with the "user_photos" permission is needed; it is opened here when the
 * active session is not open (e.g. for members who signed in with their e-mail).
 */
public class FBPhotoSelectionActivity extends BaseActivity implements FBAlbumPhotosRequest.FBAlbumPhotosListener {

    private static final String TAG = "FBPhotoSelection";
    private static final String EXTRA_URL = "url";
    private static final String PERMISSION_USER_PHOTOS = "user_photos";

    /**
     * Photos of the album shown, all pages received so far.
     */
    private ArrayList<FBPhoto> mPhotos = new ArrayList<>();
    private FBPhotosAdapter mPhotosAdapter;

    /**
     * Page request whose answer is awaited (null when none is); answers of any other request, such
     * as one for an album left meanwhile, are dropped.
     */
    private FBAlbumPhotosRequest mPhotosRequest;
    /**
     * Request of the album's next page, null after the last page.
     */
    private Request mNextPhotosPageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_photo_selection_activity);

        mPhotosAdapter = new FBPhotosAdapter(this, mPhotos);
        ListView photosView = (ListView) findViewById(R.id.photosView);
        photosView.setAdapter(mPhotosAdapter);
        photosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoSelected(mPhotosAdapter.getItem(position));
            }
        });
        photosView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for when the last photos come into view.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                    loadNextPhotosPage();
                }
            }
        });

        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            if (session.isPermissionGranted(PERMISSION_USER_PHOTOS)) {
                showAlbums();
            } else {
                // The albums are shown once the session reports the new permission.
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, PERMISSION_USER_PHOTOS));
            }
        } else if (WebServices.isConnectedToInternet(this)) {
            // The albums are shown once the session reports it is open.
            onClickOnFacebookConnection();
        } else {
            Toast.makeText(this, R.string.error_nointernet, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i(TAG, "Facebook state = " + state.name());
        switch (state) {
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                showWaitingLayout(false);
                showAlbums();
                break;

            case CLOSED_LOGIN_FAILED:
                Log.w(TAG, exception);
                showWaitingLayout(false);
                Toast.makeText(this, R.string.error_facebook_connection, Toast.LENGTH_SHORT).show();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * No action bar nor shortcut bar on this screen, and no BaseFragment is pushed.
     */
    @Override
    protected void updateUiVisibility(BaseFragment newFragment, boolean isAnimateVisible) {
    }

    /**
     * Back from an album's photos returns to the albums; back from the albums cancels.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.photosView).getVisibility() == View.VISIBLE) {
            closeAlbum();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the photos of the album tapped in FBAlbumsFragment.
     */
    public void onAlbumSelected(FBAlbum album) {
        if (album == null || album.getAlbumId() == null) {
            return;
        }
        Log.d(TAG, "Album selected: " + album.getAlbumName());

        mPhotos.clear();
        mPhotosAdapter.notifyDataSetChanged();
        mNextPhotosPageRequest = null;

        findViewById(R.id.albumsHolder).setVisibility(View.GONE);
        ListView photosView = (ListView) findViewById(R.id.photosView);
        photosView.setSelection(0);
        photosView.setVisibility(View.VISIBLE);
        findViewById(R.id.photosMessageView).setVisibility(View.GONE);
        findViewById(R.id.photosLoadingView).setVisibility(View.VISIBLE);

        mPhotosRequest = new FBAlbumPhotosRequest(Session.getActiveSession(), album.getAlbumId(), getPhotoWidth());
        mPhotosRequest.startRequest(this);
    }

    @Override
    public void onAlbumPhotosRequestFinished(FBAlbumPhotosRequest albumPhotosRequest) {
        if (albumPhotosRequest != mPhotosRequest || isFinishing()) {
            return;
        }
        mPhotosRequest = null;

        mPhotos.addAll(albumPhotosRequest.getPhotos());
        mPhotosAdapter.notifyDataSetChanged();
        mNextPhotosPageRequest = albumPhotosRequest.getNextPageRequest();

        if (mPhotos.isEmpty() && mNextPhotosPageRequest != null) {
            // A page without any usable photo: nothing to scroll, so the next one is asked at once.
            loadNextPhotosPage();
        } else {
            findViewById(R.id.photosLoadingView).setVisibility(View.GONE);
            findViewById(R.id.photosMessageView).setVisibility(mPhotos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void loadNextPhotosPage() {
        if (mPhotosRequest == null && mNextPhotosPageRequest != null) {
            mPhotosRequest = new FBAlbumPhotosRequest(Session.getActiveSession(), mNextPhotosPageRequest, getPhotoWidth());
            mNextPhotosPageRequest = null;
            mPhotosRequest.startRequest(this);
        }
    }

    /**
     * Ends the selection with the URL of the photo tapped.
     */
    private void onPhotoSelected(FBPhoto photo) {
        Log.d(TAG, "Photo selected: " + photo.getUrl());
        Intent data = new Intent();
        data.putExtra(EXTRA_URL, photo.getUrl());
        setResult(RESULT_OK, data);
        finish();
    }

    private void showAlbums() {
        // The fragment is kept by the fragment manager, e.g. after a rotation or a second "opened"
        // state, so it is added only once.
        if (getSupportFragmentManager().findFragmentById(R.id.albumsHolder) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.albumsHolder, new FBAlbumsFragment())
                    .commitAllowingStateLoss();
        }
    }

    private void closeAlbum() {
        mPhotosRequest = null;
        mNextPhotosPageRequest = null;
        mPhotos.clear();
        mPhotosAdapter.notifyDataSetChanged();

        findViewById(R.id.photosView).setVisibility(View.GONE);
        findViewById(R.id.photosLoadingView).setVisibility(View.GONE);
        findViewById(R.id.photosMessageView).setVisibility(View.GONE);
        findViewById(R.id.albumsHolder).setVisibility(View.VISIBLE);
    }

    /**
     * Photos are shown across the screen width; the size closest to it is shown and returned.
     */
    private int getPhotoWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * One photo per row, across the list width, its height following the photo's proportions
     * (square when they are unknown).
     */
    private class FBPhotosAdapter extends ArrayAdapter<FBPhoto> {

        FBPhotosAdapter(Context context, ArrayList<FBPhoto> photos) {
            super(context, 0, photos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView photoView = (ImageView) convertView;
            if (photoView == null) {
                photoView = new ImageView(getContext());
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            FBPhoto photo = getItem(position);
            int width = getPhotoWidth();
            int height = photo.getWidth() > 0 && photo.getHeight() > 0 ? width * photo.getHeight() / photo.getWidth() : width;
            photoView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

            ImageLoader.getInstance().displayImage(photo.getUrl(), photoView);
            return photoView;
        }
    }
}
