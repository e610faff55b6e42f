/*
 * Feeds a RecyclerView with square images from a list of drawable resource ids. It repeats the
 * images so the list appears endless, and reports taps through an optional listener.
 */
package com.gallavia.platform.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;

import java.util.ArrayList;

public class PhotoScrollerAdapter extends RecyclerView.Adapter<PhotoScrollerAdapter.ViewHolder> {

    public interface PhotoScrollerAdapterListener {
        void onClickOnItem(Integer position);
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        EZSquareImage mImageView;

        public ViewHolder(View view) {
            super(view);
            mImageView = (EZSquareImage) view.findViewById(R.id.imageView);
        }
    }
    
    /**
     * Held by reference, not copied. It must be non-empty, since binding takes the position modulo
     * its size.
     */
    private ArrayList<Integer> mPictureIds;
    private PhotoScrollerAdapterListener mListener;

    public PhotoScrollerAdapter(ArrayList<Integer> pictureIds, PhotoScrollerAdapterListener listener) {
        mPictureIds = pictureIds;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.welcome_photo, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        // Click handling is only attached when a listener was given at construction. The listener
        // receives the adapter position of the tapped item.
        if (mListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClickOnItem(viewHolder.getAdapterPosition());
                    }
                }
            });
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // The list is endless, pictures are repeated
        int realIndex = i % mPictureIds.size();
        int pictureId = mPictureIds.get(realIndex);
        viewHolder.mImageView.setImageResource(pictureId);
        // The square's side is taken from the height, so the row height sets each tile's size.
        viewHolder.mImageView.setDirection(EZSquareImage.Direction.WIDTH_FOLLOWS_HEIGHT);
    }

    @Override
    public int getItemCount() {
        // Reporting Integer.MAX_VALUE items makes the list effectively endless; onBindViewHolder
        // maps each position back into the real list.
        return Integer.MAX_VALUE;
    }
}
