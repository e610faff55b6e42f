/*
 * Builds Universal Image Loader display options from one shared builder that turns on memory and
 * disk caching. The blur variants add a post-processor that runs on each decoded bitmap before it
 * is shown. Two helpers go with these: one tells a reused ImageView whether it needs a new load,
 * and one empties the loader's memory cache.
 */
package com.gallavia.platform.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.gallavia.platform.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageLoaderTools
{
    private static final String TAG = "ImageLoaderTools";

    /**
     * Each call builds a new options object with caching on and every other setting left at the
     * library default.
     */
    public static DisplayImageOptions getDefaultImageOptions()
    {
        return getDefaultImageOptionsBuilder().build();
    }

    /**
     * Every options method here starts from this builder, so blurred and plain images are cached
     * the same way.
     */
    private static DisplayImageOptions.Builder getDefaultImageOptionsBuilder()
    {
        return new DisplayImageOptions.Builder()
                                     .cacheInMemory(true)
                                     .cacheOnDisk(true);
    }

    /**
     * The radius goes straight to the processor without any range check here.
     */
    public static DisplayImageOptions getBlurImageOptions(Context context, int radius)
    {
        return getDefaultImageOptionsBuilder()
               .postProcessor(new BlurBitmapProcessor(context, radius))
               .build();
    }

    /**
     * The one-argument processor keeps its default radius of 14.
     */
    public static DisplayImageOptions getBlurImageOptions(Context context)
    {
        return getDefaultImageOptionsBuilder()
               .postProcessor(new BlurBitmapProcessor(context))
               .build();
    }

    public static class BlurBitmapProcessor implements BitmapProcessor
    {
        /**
         * The one-argument constructor leaves this default in place, and the two-argument
         * constructor overwrites it through setRadius.
         */
        private int	     radius = 14;
        private Context mContext   = null;

        public BlurBitmapProcessor(Context context)
        {
            // Only the application context is kept, so the processor holds no reference to the
            // caller's context.
            mContext = context.getApplicationContext();
        }

        public BlurBitmapProcessor(Context context, int radius)
        {
            setRadius(radius);
            mContext = context.getApplicationContext();
        }

        public void setRadius(int radius)
        {
            this.radius = radius;
        }

        @Override
        public Bitmap process(Bitmap bitmap)
        {
            try
            {
                if (BitmapTools.isBlurSupported(mContext))
                {
                    // The blur runs on a mutable copy with the same config, so the passed bitmap
                    // is not changed; the blurred result replaces it as the return value.
                    Bitmap bitmapToBlur = bitmap.copy(bitmap.getConfig(), true);
                    bitmap = BitmapTools.blur(mContext, radius, bitmapToBlur);
                }
                else
                {
                    // Here the incoming bitmap is returned unblurred.
                    Log.w(TAG, "Impossible to blur the image, RenderScript is not supported…");
                }
            }
            catch(OutOfMemoryError e)
            {
                Log.e(TAG, "Impossible to blur the image, out of memory !");
                e.printStackTrace();
                // When memory runs out, the method returns null instead of the unblurred image.
                bitmap = null;
            }

            return bitmap;
        }
    }

    // Handy method for displaying images in ListView
    // Avoid wrong images with recycled Views
    public static boolean hasToDownloadImage(ImageView recycledImageView, String url)
    {
        // The tag is turned into a string with toString and compared with the URL; a null tag
        // counts as a null URL.
        Object oldTag = recycledImageView.getTag();
        String oldUrl = null;

        if(oldTag != null)
        {
            oldUrl = oldTag.toString();
        }

        // For example, tag "a.jpg" with url "b.jpg" gives true, and the same URL gives false; two
        // nulls give false, because TextUtils.equals treats them as equal.
        return !TextUtils.equals(url, oldUrl);
    }

    public static void emptyMemoryCache()
    {
        int removedImageCount = 0;

        // Each key in the loader's shared memory cache is removed and its bitmap recycled; only
        // non-null removals are counted in the log.
        for(String curCacheKey : ImageLoader.getInstance().getMemoryCache().keys())
        {
            Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().remove(curCacheKey);

            if(null != bitmap)
            {
                bitmap.recycle();
                removedImageCount++;
            }
        }

        Log.d("Memory", "UIL removed " + removedImageCount + " images from memory cache");
    }


    public static void disableMemoryCache()
    {
    }
}
