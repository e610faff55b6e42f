package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.FacebookAlbum;
import com.gallavia.server.Store.FacebookPhoto;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in of Facebook's graph server for the three calls of the app's Facebook photo picker
 * (the SDK's graph version v2.2): me/albums, {album id}/photos and {photo id} (an album's cover),
 * answered from the albums the Store keeps per access token, one page each. It is served on the
 * API host, where the SDK's Settings.setFacebookDomain(Store.facebookDomain()) points it; the
 * photos themselves ("source" of each size) on the picture host under /fbcdn/, standing in for
 * Facebook's image host.
 */
final class FacebookGraphRoutes {
    private static final String GRAPH = "/v2.2/";
    private static final String IMAGES = "/fbcdn/";

    private final Store store;

    FacebookGraphRoutes(ServerReplacement server) {
        store = server.store();
        server.apiPrefix("GET", GRAPH, Access.PUBLIC, this::graph);
        server.pictures(IMAGES, this::image);
    }

    private Reply graph(Request request) throws JSONException {
        List<FacebookAlbum> albums = store.facebookAlbums.get(String.valueOf(request.param("access_token")));
        if (albums == null) {
            return Reply.refuse(400, "Invalid OAuth access token.");
        }
        String[] path = request.path.substring(GRAPH.length()).split("/");
        if (path.length == 2 && path[0].equals("me") && path[1].equals("albums")) {
            JSONArray data = new JSONArray();
            for (FacebookAlbum album : albums) {
                JSONObject json = obj("id", album.id, "name", album.name, "count", album.photos.size());
                if (!album.photos.isEmpty()) {
                    json.put("cover_photo", album.photos.get(0).id);
                }
                data.put(json);
            }
            return Reply.json(obj("data", data));
        }
        Object object = store.facebookObjects.get(path[0]);
        if (path.length == 2 && path[1].equals("photos") && albums.contains(object)) {
            JSONArray data = new JSONArray();
            for (FacebookPhoto photo : ((FacebookAlbum) object).photos) {
                data.put(photoJson(photo));
            }
            return Reply.json(obj("data", data));
        }
        if (path.length == 1 && object instanceof FacebookPhoto && owned(albums, (FacebookPhoto) object)) {
            return Reply.json(photoJson((FacebookPhoto) object));
        }
        return Reply.refuse(404, "Unsupported get request.");
    }

    private static boolean owned(List<FacebookAlbum> albums, FacebookPhoto photo) {
        for (FacebookAlbum album : albums) {
            if (album.photos.contains(photo)) {
                return true;
            }
        }
        return false;
    }

    /** A photo with its sizes ("images"): here the one it was stored in. */
    private JSONObject photoJson(FacebookPhoto photo) throws JSONException {
        JSONObject size = obj("width", photo.width, "height", photo.height,
                "source", "http://" + store.pictureHost + IMAGES + photo.id + ".jpg");
        return obj("id", photo.id, "images", new JSONArray(Collections.singletonList(size)));
    }

    private Reply image(Request request) {
        String name = request.path.substring(IMAGES.length());
        Object photo = name.endsWith(".jpg") ? store.facebookObjects.get(name.substring(0, name.length() - 4)) : null;
        return photo instanceof FacebookPhoto ? Reply.bytes(((FacebookPhoto) photo).contentType, ((FacebookPhoto) photo).data)
                : Reply.refuse(404, "No such picture");
    }
}
