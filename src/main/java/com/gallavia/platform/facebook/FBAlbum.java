/*
 * Holds one album's id, name and cover photo id as read from the Graph response. The cover URL
 * starts null and is filled in later through setCoverUrl, which the adapter checks before it loads
 * an image.
 */
package com.gallavia.platform.facebook;

public class FBAlbum {

    private String mAlbumName;
    private String mAlbumId;
    private String mCoverPhotoId;

    private String mCoverUrl = null;

    private FBAlbum() {

    }

    public FBAlbum(String albumId, String name, String coverPhotoId) {
        this();
        mAlbumId = albumId;
        mAlbumName = name;
        mCoverPhotoId = coverPhotoId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getCoverPhotoId() {
        return mCoverPhotoId;
    }

    public void setCoverUrl(String url) {
        mCoverUrl = url;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

}
