/*
 * Builds the pages of a swipeable photo list for one user, where each page is either a zoomable
 * photo or a locked page asking for permission. The photo list is taken from the user and sorted
 * at construction and again on each notifyDataSetChanged. Each page view carries a tag holding its
 * photo and its position, and getItemPosition checks that tag against the refreshed list so the
 * pager keeps, moves or drops existing pages. Taps and permission requests go to the optional
 * listener.
 */
package com.gallavia.platform.profile.photolist;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

class PhotoListPagerAdapter extends PagerAdapter
{
    private static final String TAG = "PhotoListAdapter";

    /**
     * Sorted list taken from the user and replaced on every notifyDataSetChanged; the page
     * positions passed in by the pager index into it.
     */
    ArrayList<Photo> mPhotos;
    User mUser;
    Context mContext;
    /**
     * When true, private and unreviewed photos are loaded at full image, with no permission page
     * and no blur.
     */
    boolean mIsInEditMode;
    /**
     * May be null; each callback below checks it before use.
     */
    PhotoListListener mListener;

    public PhotoListPagerAdapter(Context context, User user, boolean isInEditMode, PhotoListListener listener)
    {
        mUser = user;

        mPhotos = user.getPhotos(true);
        Collections.sort(mPhotos);

        mContext = context;
        mIsInEditMode = isInEditMode;

        mListener = listener;
    }

    @Override
    public int getCount()
    {
        return mPhotos.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position)
    {
        Photo photo = mPhotos.get(position);
        ViewGroup viewGroup;

        // The photo page is built in edit mode, for a photo that is not private, or when the user
        // has granted picture access; any other case gets the locked page with the ask-permission
        // button.
        if (mIsInEditMode || !photo.isPrivate() || mUser.hasPictureAuthGranted())
        {
            viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.photolist_item, container, false);

            PhotoView photoView = (PhotoView) viewGroup.findViewById(R.id.pv_photo);

            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
            {
                @Override
                public void onPhotoTap(View view, float x, float y)
                {
                    if (mListener != null)
                    {
                        mListener.onContentClicked(view);
                    }
                }
            });

            View reviewView = viewGroup.findViewById(R.id.vg_review);
            // An unreviewed photo gets the review overlay and loses zoom, in edit mode as well.
            if (!photo.hasPassedReview())
            {
                reviewView.setVisibility(View.VISIBLE);
                photoView.setZoomable(false);
            }

            // Lets the parent pager take the swipe once the image is panned to its edge, so a
            // zoomed photo can still be paged away.
            photoView.setAllowParentInterceptOnEdge(true);
            // The placeholder stays visible until the image loader replaces it.
            photoView.setImageResource(mUser.getPlaceHolderResourceId(true));

            // Outside edit mode an unreviewed photo loads from the sized URL with the blur
            // options; every other case loads the plain photo URL.
            if (!mIsInEditMode && !photo.hasPassedReview())
            {
                ImageLoader.getInstance().displayImage(photo.getSizedUrl(mContext, 10).toString(), photoView, ImageLoaderTools.getBlurImageOptions(mContext, 4));
            }
            else
            {
                ImageLoader.getInstance().displayImage(photo.getUrl(mContext).toString(), photoView);
            }
        }
        else
        {
            viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.photolist_item_private, container, false);

            Button askPermissionButton = (Button) viewGroup.findViewById(R.id.btn_ask_permission);
            askPermissionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null)
                    {
                        mListener.onPermissionAskClicked();
                    }
                }
            });
        }

        // Set for both layouts, so a click anywhere on the page reports a content click.
        viewGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                {
                    mListener.onContentClicked(v);
                }
            }
        });

        // The page must be in the container before it is returned, and isViewFromObject relies on
        // the returned object being this same view.
        container.addView(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The tag keeps the photo and its last known position; getItemPosition compares them
        // against the current list and records any new position.
        viewGroup.setTag(new PhotoListItem(position, photo));

        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The list is refetched and resorted before calling super, so the getItemPosition calls
        // that follow see the new order.
        mPhotos = mUser.getPhotos(true);
        Collections.sort(mPhotos);
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object)
    {
        try
        {
            // Photos are matched by reference (==), so a refreshed list holding different Photo
            // objects makes every page count as removed. Example: a page tagged at 2 whose photo
            // is now at index 0 gets its tag set to 0 and returns 0; if the photo is still at 2 it
            // returns POSITION_UNCHANGED.
            PhotoListItem photoListItem = (PhotoListItem) ((View)object).getTag();
            if (photoListItem != null)
            {
                for (int i = 0; i < mPhotos.size(); i++)
                {
                    if (mPhotos.get(i) == photoListItem.getPhoto())
                    {
                        if (i == photoListItem.getPosition())
                        {
                            return POSITION_UNCHANGED;
                        }
                        photoListItem.setPosition(i);
                        return i;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Nothing to do
        }

        // A missing tag, a photo no longer in the list, or any exception, such as a tag that is
        // not a PhotoListItem, ends here, and the pager destroys and rebuilds that page.
        return POSITION_NONE;
    }

    /**
     * Tag stored on each page view; the position is mutable because getItemPosition rewrites it
     * after the photo moves.
     */
    private class PhotoListItem
    {
        int mPosition;
        Photo mPhoto;

        public PhotoListItem(int position, Photo photo)
        {
            mPosition = position;
            mPhoto = photo;
        }

        public int getPosition()
        {
            return mPosition;
        }

        public void setPosition(int position)
        {
            mPosition = position;
        }

        public Photo getPhoto()
        {
            return mPhoto;
        }

        public void setPhoto(Photo photo)
        {
            mPhoto = photo;
        }
    }

    /**
     * onContentClicked receives the tapped PhotoView or page view; onPermissionAskClicked comes
     * only from the locked page's button.
     */
    public interface PhotoListListener
    {
        void onContentClicked(View view);
        void onPermissionAskClicked();
    }
}
