package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's photos once uploaded: likes (PhotoLike /ws/album/like and /unlike, PhotoAllLikes),
 * who liked one of mine (ListLikesPhoto), main / public / private (SavePhotoAccess) and
 * DeletePhoto. Uploads and the picture host are in PictureRoutes.
 */
final class AlbumRoutes {
    private final Store store;
    private final ChatServer chat;

    AlbumRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("POST", "/ws/album/like", Access.PRIVATE, this::like);
        server.api("POST", "/ws/album/unlike", Access.PRIVATE, this::unlike);
        server.api("POST", "/ws/album/allLike", Access.PRIVATE, this::allLikes);
        server.api("GET", "/ws/list/getPictureLikes", Access.PRIVATE, this::likers);
        server.api("POST", "/ws/album/setAccess", Access.PRIVATE, this::setAccess);
        server.api("POST", "/ws/album/deletePicture", Access.PRIVATE, this::delete);
    }

    private Photo photo(Request request, String param) {
        Long id = request.longParam(param);
        return id == null ? null : store.photos.get(id);
    }

    /** The photo of the param if the member asking owns it, else null. */
    private Photo mine(Request request, String param) {
        Photo photo = photo(request, param);
        return photo != null && photo.ownerId == request.user.id ? photo : null;
    }

    /**
     * The photo of the param if the member asking may like it: another member's, neither blocking
     * the other, not private unless its owner let him see his private photos.
     */
    private Photo likeable(Request request) {
        Photo photo = photo(request, "id");
        Member owner = photo == null ? null : store.member(photo.ownerId);
        if (owner == null || owner == request.user || store.blockedBetween(owner, request.user)
                || "private".equals(photo.access) && !store.photoAccess(owner).contains(request.user.id)) {
            return null;
        }
        return photo;
    }

    /** TEXT route: "true" once liked. */
    private Reply like(Request request) throws JSONException {
        Photo photo = likeable(request);
        if (photo == null) {
            return Reply.refuse(400, "This photo cannot be liked.");
        }
        if (store.photoLikes(photo).add(request.user.id)) {
            photoLiked(request.user, photo);
        }
        return Reply.text("true");
    }

    /** A member liked another member's photo: kept for the owner's chat and counters, and alerted. */
    private void photoLiked(Member liker, Photo photo) throws JSONException {
        chat.alert(store.interact("picture-like", liker, store.member(photo.ownerId), photo.id, null));
    }

    /** TEXT route: "true" once the like is withdrawn. */
    private Reply unlike(Request request) {
        Photo photo = photo(request, "id");
        if (photo == null || !store.photoLikes(photo).remove(request.user.id)) {
            return Reply.refuse(400, "This photo is not liked.");
        }
        return Reply.text("true");
    }

    /** {"likes":{my photo id:[ids of the members who like it]},"liked":[ids of the photos I like]}. */
    private Reply allLikes(Request request) throws JSONException {
        JSONObject likes = new JSONObject();
        for (Long id : request.user.photoIds) {
            Photo photo = store.photos.get(id);
            if (photo != null && !store.photoLikes(photo).isEmpty()) {
                likes.put(String.valueOf(id), Reply.arr(store.photoLikes(photo)));
            }
        }
        JSONArray liked = new JSONArray();
        for (Photo photo : store.photos.values()) {
            if (store.photoLikes(photo).contains(request.user.id)) {
                liked.put(photo.id);
            }
        }
        return Reply.json(obj("likes", likes, "liked", liked));
    }

    /** The members who like one of my photos, latest first, as list items. */
    private Reply likers(Request request) throws JSONException {
        Photo photo = mine(request, "pictureId");
        if (photo == null) {
            return Reply.fail("This photo is not yours.");
        }
        List<Member> likers = new ArrayList<>();
        for (Long id : store.photoLikes(photo)) {
            Member m = store.member(id);
            if (m != null) {
                likers.add(0, m);
            }
        }
        JSONArray items = new JSONArray();
        for (Member m : likers) {
            items.put(SearchRoutes.listItem(store, m));
        }
        return Reply.json(obj("items", items));
    }

    /** TEXT route, action setDefault / setPublic / setPrivate: "true" once changed. */
    private Reply setAccess(Request request) {
        Photo photo = mine(request, "id");
        String action = request.param("action");
        if (photo == null || "censored".equals(photo.access)) {
            return Reply.refuse(400, "This photo is not yours.");
        }
        if ("setDefault".equals(action)) {
            store.setDefaultPhoto(photo);
        } else if ("setPublic".equals(action)) {
            photo.access = "all";
        } else if ("setPrivate".equals(action)) {
            photo.access = "private";
        } else {
            return Reply.refuse(400, "Unknown action.");
        }
        return Reply.text("true");
    }

    /** TEXT route: "true" once deleted. */
    private Reply delete(Request request) {
        Photo photo = mine(request, "id");
        if (photo == null) {
            return Reply.refuse(400, "This photo is not yours.");
        }
        store.deletePhoto(photo);
        return Reply.text("true");
    }
}
