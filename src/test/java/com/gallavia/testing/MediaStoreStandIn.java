package com.gallavia.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store as far as picture uploads meet it: files it knows become
 * content://media/external/images/media/{n} (the framework's "scan_file" call, made when an app
 * of an old target SDK hands a file Uri to a camera app), whose DATA column is the file's path.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    /** Registers a new, empty one for the authority "media". */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The content Uri of this file, added if new. */
    public Uri add(File file) {
        if (!files.contains(file)) {
            files.add(file);
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(files.indexOf(file) + 1)).build();
    }

    /** The file of this content Uri. */
    public File file(Uri uri) throws FileNotFoundException {
        int n = Integer.parseInt(uri.getLastPathSegment());
        if (n < 1 || n > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get(n - 1);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
        try {
            cursor.addRow(new Object[] {file(uri).getAbsolutePath()});
        } catch (FileNotFoundException | NumberFormatException e) {
            // no row
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
