/*
 * Shows the first user of the inherited mItems list as a single card, and left or right actions
 * use up the list from its front. onViewCreated binds the views and draws at once if results are
 * already loaded. onResultsLoaded draws once they arrive. Each left or right click reports the
 * front user through sendAction, drops it with removeFirst and redraws, so the card always shows
 * mItems.get(0).
 */
package com.gallavia.platform.speedflirt;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SpeedFlirtFragmentLegacy extends SpeedFlirtFragment {

    CardView mCardView;
    TextView mTvPseudo;
    TextView mTvAge;
    ImageView mImageView;
    TextView mTvPictureCount;
    ViewGroup mVgPictureCountWrapper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImageView = (ImageView)view.findViewById(R.id.iv_user_picture);
        mTvPseudo = (TextView)view.findViewById(R.id.tv_pseudo);
        mTvAge = (TextView)view.findViewById(R.id.tv_age);
        mTvPictureCount = (TextView)view.findViewById(R.id.tv_photos_count);

        mCardView = (CardView)view.findViewById(R.id.cv_wrapper);
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on an empty list are ignored; otherwise the front user, the one on
                // screen, goes to the shared click handling.
                if (mItems.size() > 0) {
                    SpeedFlirtFragmentLegacy.super.onUserClicked(mItems.get(0));
                }
            }
        });

        mVgPictureCountWrapper = (ViewGroup)view.findViewById(R.id.vg_photos_count_wrapper);

        // The views must be bound above before drawing, since updateSpeedFlirtView writes into all
        // of them.
        if (super.isLoaded()) {
            updateSpeedFlirtView();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onLeftClicked() {
        // Left sends true and right sends false for the same front user; the user is read before
        // removeFirst drops it.
        super.sendAction(true, mItems.get(0));
        super.removeFirst();
        updateSpeedFlirtView();
    }

    @Override
    protected void onRightClicked() {
        super.sendAction(false, mItems.get(0));
        super.removeFirst();
        updateSpeedFlirtView();
    }

    private void updateSpeedFlirtView() {
        final int NEW_MIN_SIZE = 500;

        if (mItems != null && mItems.size() > 0) {
            User curUser = mItems.get(0);
            Context context = getActivity();

            if (getActivity() == null || curUser == null) {
                return;
            }

            // The placeholder is set first so the previous user's picture does not stay visible
            // while the new one loads, or at all when this user has no default picture.
            mImageView.setImageResource(curUser.getPlaceHolderResourceId(true));

            //show the picture
            if (curUser.hasDefaultPicture()) {
                int imageWidth = mImageView.getMeasuredWidth();
                // Requests the measured width capped at 500, and 500 when the view is not measured
                // yet: 320 gives 320, 1080 gives 500, 0 gives 500.
                int newSize = ((imageWidth > NEW_MIN_SIZE) || (imageWidth <= 0)) ? NEW_MIN_SIZE : imageWidth;
                String tmpPicUrl = curUser.getDefaultPictureUrl(context, newSize).toString();

                ImageLoader picLoader = ImageLoader.getInstance();
                picLoader.displayImage(tmpPicUrl, mImageView);
            }

            mTvPseudo.setText(curUser.getPseudo());
            // The age is both the plural quantity and the format argument, so the string picks the
            // singular or plural form of the year unit.
            mTvAge.setText(String.format(context.getResources().getQuantityString(R.plurals.year, curUser.getAge()), curUser.getAge()));

            int photoCount = curUser.getPhotos(true).size();
            // The count badge is hidden when the user has no photos and shows the number
            // otherwise.
            int visibility = (photoCount <= 0 ? View.GONE : View.VISIBLE);
            mVgPictureCountWrapper.setVisibility(visibility);
            mTvPictureCount.setText(Integer.toString(photoCount));
        }
    }

    @Override
    protected void onResultsLoaded() {
        updateSpeedFlirtView();
    }
}
