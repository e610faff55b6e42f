/*
 * Static helpers for bitmap work: decoding an image file downsampled and turned upright by its
 * EXIF orientation, and shrinking a picture file into a new JPEG. Others render a View into a
 * Bitmap, blur with RenderScript and read the GL texture size limit. resizePicture builds on
 * loadBitmapFromFile, which uses calculateInSampleSize. The RenderScript context and the texture
 * size are cached in static fields and reused by later calls. Most failures return null instead of
 * throwing.
 */
package com.gallavia.platform.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.opengl.GLES10;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.gallavia.platform.Log;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapTools {

    private static final String TAG = "BitmapTools";

    private static final int COMPRESSION_QUALITY = 90;

    /*
    ** Public static methods
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (srcHeight > reqHeight || srcWidth > reqWidth) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Double the sample size while both halved dimensions stay above the requested ones
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            inSampleSize *= 2;
        }

        return inSampleSize;
    }


    /**
     * Decodes filename scaled down toward refSize in both dimensions, then rotates it by its EXIF
     * orientation; returns null on any Exception or Error, such as a file that cannot be read or
     * decoded.
     */
    public static Bitmap loadBitmapFromFile(String filename, int refSize) {
        Bitmap bm = null;

        try {
            ExifInterface exif = null;

            exif = new ExifInterface(filename);

            // Missing EXIF dimensions default to refSize, which makes the sample size 1, so the
            // file decodes at full size.
            int w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, refSize);
            int h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, refSize);
            int inSampleSize = calculateInSampleSize(w, h, refSize, refSize);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            bm = BitmapFactoryInstrumentation.decodeFile(filename, opts);
            if (bm != null) {
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int rotationInDegrees = 0;

                // Only the three plain rotations are applied; any other orientation value, such as
                // a mirrored one, leaves the bitmap as decoded.
                if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                    rotationInDegrees = 0;
                }  else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationInDegrees = 90;
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationInDegrees = 180;
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationInDegrees = 270;
                }

                if (rotationInDegrees != 0) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.preRotate(rotationInDegrees);

                        Bitmap bmTmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        // The unrotated source is recycled only after the rotated copy exists; if
                        // the copy runs out of memory, bm still refers to the intact source.
                        bm.recycle();
                        bm = bmTmp;
                    } catch (OutOfMemoryError error) {
                        // Nothing to do here, keep non-rotated bitmap
                        // may be out of memory for really big bitmaps !
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            bm = null;
        }

        return bm;
    }

    /**
     * Returns src itself when EXIF says it already fits reqWidth x reqHeight, a new JPEG in the
     * public Pictures directory when it was shrunk, or null when decoding, scaling or writing
     * fails.
     */
    public static File resizePicture(File src, int reqWidth, int reqHeight) {
        File nFile;

        try {
            ExifInterface exif;

            exif = new ExifInterface(src.getAbsolutePath());

            // Defaults one pixel above each limit, so a file without EXIF dimensions always goes
            // through the resize path.
            int w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, reqWidth + 1);
            int h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, reqHeight + 1);
            Log.i(TAG, "w="+w+", h="+h);

            if (w > reqWidth || h > reqHeight) {
                int bitmapSize = Math.max(reqWidth, reqHeight); //Warning reqHeight or reqWidth may be 0 !
                Bitmap bm = loadBitmapFromFile(src.getAbsolutePath(), bitmapSize);
                if (bm == null) {
                    nFile = null;
                } else {
                    int bmW = bm.getWidth();
                    int bmH = bm.getHeight();
                    if (bmW > reqWidth || bmH > reqHeight) {
                        // Scales to fit both limits with the aspect ratio kept. E.g. 1000x2000
                        // into 800x800: the ratio is 0.5, the width step gives 800x1600, and the
                        // height step then gives 400x800.
                        float ratio = (float)bmW / (float)bmH;

                        int dw = bmW;
                        int dh = bmH;

                        if (dw > reqWidth) {
                            dw = reqWidth;
                            dh = (int)((float)dw / ratio);
                        }
                        if (dh > reqHeight) {
                            dh = reqHeight;
                            dw = (int)((float)dh * ratio);
                        }

                        Bitmap nBm = Bitmap.createScaledBitmap(bm, dw, dh, true);
                        if (nBm != null) {
                            bm = nBm;
                        } else {
                            return null;
                        }
                    }
                    // The timestamped prefix plus createTempFile's own unique part keeps output
                    // names distinct even within the same second.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    String imageFileName = "RESIZED_" + timeStamp + "_";

                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    nFile = File.createTempFile(imageFileName, ".jpg", storageDir);

                    OutputStream oStream = new FileOutputStream(nFile);
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, oStream);
                        oStream.flush();
                    } catch (IOException e) {
                        oStream.close();
                        nFile.delete();
                        throw e;
                    }
                    oStream.close();
                }
            } else {
                nFile = src;
            }
        } catch (IOException e) {
            e.printStackTrace();
            nFile = null;
        }

        return nFile;
    }


    /**
     * Measures the view with no size limit, lays it out at that size, draws it, and returns a
     * mutable ARGB_8888 copy of its drawing cache; returns null when the drawing cache is not
     * available or memory runs out.
     */
    public static Bitmap convertViewToBitmap(View view) throws OutOfMemoryError {
        Bitmap bm = null;

        try {
            // An UNSPECIFIED spec lets the view take whatever size its content wants, in both
            // directions.
            int measureSizeSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // measure & layout
            view.measure(measureSizeSpec, measureSizeSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // create a bitmap and a canvas to draw the layout into
            Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b);

            // draw the layout onto the bitmap
            c.translate(-view.getScrollX(), -view.getScrollY());

            view.draw(c);

            view.setDrawingCacheEnabled(true);

            Bitmap cacheBmp = view.getDrawingCache();
            if (cacheBmp != null) {
                // The cache is copied before it is recycled and destroyed, so the returned bitmap
                // stays valid after the view's cache is gone.
                Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
                cacheBmp.recycle();
                b.recycle();
                bm = viewBmp;
                view.destroyDrawingCache();
            }
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Impossible to convert view to bitmap, out of memory !");
            error.printStackTrace();
            bm = null;
        }

        return bm;
    }

    /**
     * Creating the RenderScript context here also caches it for later blur calls.
     */
    public static boolean isBlurSupported(@NonNull Context context) {
        RenderScript rs = getRenderScript(context);
        return (rs != null);
    }

    /**
     * Blurs bitmapOriginal in place and returns the same object; the allocations and script are
     * destroyed after each call, while the RenderScript context stays cached.
     */
    public static Bitmap blur(Context context, int radius, Bitmap bitmapOriginal) {
        RenderScript rs = getRenderScript(context);
        final Allocation input = Allocation.createFromBitmap(rs, bitmapOriginal);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmapOriginal);
        input.destroy();
        output.destroy();
        script.destroy();

        return bitmapOriginal;
    }

    @Nullable
    private static RenderScript mRenderScriptInstance = null;

    @Nullable
    private static RenderScript getRenderScript(Context context) {
        // A failed creation leaves the cache null, so every later call tries again; the
        // application context keeps the cached instance from holding on to the caller's context.
        if (mRenderScriptInstance == null) {
            RenderScript renderScript = null;
            try {
                mRenderScriptInstance = RenderScript.create(context.getApplicationContext());
            } catch (Exception ex) {
                // return null if RenderScript isn't supported
                return renderScript;
            }
        }
        return mRenderScriptInstance;

    }

    /**
     * A one-element array so glGetIntegerv can write into it; zero means not queried yet.
     */
    static final int[] sMaxBitmapSize = new int[1];

    public static int getMaxBitmapSize() {
        // The query repeats on every call for as long as the stored value stays zero.
        if (sMaxBitmapSize[0] == 0) {
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, sMaxBitmapSize, 0);
        }
        return sMaxBitmapSize[0];
    }

}
