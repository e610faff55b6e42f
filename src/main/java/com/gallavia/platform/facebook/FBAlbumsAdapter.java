/*
 * Shows Facebook albums in a list, each row with the album name and a cover image. Counts and
 * items are read straight from the list passed in, so albums added to it, or cover URLs set on
 * them later, appear after the next notifyDataSetChanged. Each row first shows a placeholder. If
 * the album already has a cover URL, the row then asks the shared ImageLoader for it and swaps the
 * bitmap in when it arrives.
 */
package com.gallavia.platform.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class FBAlbumsAdapter extends ArrayAdapter<FBAlbum> {

    private ArrayList<FBAlbum> mItems;

    public FBAlbumsAdapter(Context context, ArrayList<FBAlbum> objects) {
        super(context, 0, objects);
        mItems = objects;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FBAlbum getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Matches by reference rather than equals, and returns 0 when the album is not in the list.
     */
    @Override
    public int getPosition(FBAlbum item) {
        for(int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) == item) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fb_albums_item, parent, false);
        }

        final FBAlbum album = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.titleView);
        titleView.setText(album.getAlbumName());

        final ImageView photoView = (ImageView) convertView.findViewById(R.id.photoView);
        // Reset to the placeholder on every bind so that a recycled row never keeps the previous
        // album's cover while the new one loads.
        int resId = ConnectedUser.getInstance(getContext()).getPlaceHolderResourceId(false);
        photoView.setImageResource(resId);

        String coverUrl = album.getCoverUrl();
        if (coverUrl != null) {
            // The URL tag marks which image this view is waiting for, and a newer bind overwrites
            // it.
            photoView.setTag(coverUrl);

            ImageLoader loader = ImageLoader.getInstance();
            ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The view may have been recycled for another album meanwhile
                    if (imageUri.equals(photoView.getTag())) {
                        photoView.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
            // Failures and cancellations leave the placeholder in place.
            loader.loadImage(coverUrl, imageLoadingListener);
        }

        return convertView;
    }

    /**
     * A linear scan that returns the first album with that id, or null when none matches.
     */
    public FBAlbum getAlbumById(String albumId) {
        for (FBAlbum album : mItems) {
            if (album.getAlbumId().equals(albumId)) {
                return album;
            }
        }
        return null;
    }
}
