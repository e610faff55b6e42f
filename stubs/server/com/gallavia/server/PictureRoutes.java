package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos: UploadPicture (multipart, file part uploadPicture), UploadPictureURL (urls[] fetched
 * by the server) and the picture host, which serves what was uploaded: /p/{photoId}/{channel}/{size},
 * /media/{h0}/{h1}/{h2}/{h3}/{hash}.jpg and /g/{memberId}/{channel}/{size} (the main photo).
 * The size is not applied: the uploaded image is served as it is.
 */
final class PictureRoutes {
    private static final int MAX_BYTES = 10 * 1024 * 1024;

    private final Store store;

    PictureRoutes(ServerReplacement server) {
        store = server.store();
        server.api("POST", "/ws/album/uploadPicture", Access.PRIVATE, this::upload);
        server.api("POST", "/ws/album/uploadUrls", Access.PRIVATE, this::uploadUrls);
        server.pictures("/p/", this::sized);
        server.pictures("/media/", this::media);
        server.pictures("/g/", this::memberPicture);
    }

    /** The Photo object of profiles: id, access, hash, status. */
    static JSONObject photoJson(Photo photo) throws JSONException {
        return obj("id", photo.id, "access", photo.access, "hash", photo.hash, "status", photo.status);
    }

    private JSONObject result(Member owner, byte[] data, boolean extended) throws JSONException {
        String type = imageType(data);
        if (type == null) {
            return obj("error", obj("message", "This file is not a picture (JPEG, PNG, GIF or WebP)."));
        }
        if (data.length > MAX_BYTES) {
            return obj("error", obj("message", "This picture is too big."));
        }
        Photo photo = store.addPhoto(owner, type, data);
        JSONObject json = extended ? photoJson(photo) : obj("id", photo.id);
        if (extended) {
            json.put("url", "//" + store.pictureHost + mediaPath(photo));
        }
        return json;
    }

    private Reply upload(Request request) throws JSONException {
        Request.Part part = request.file("uploadPicture");
        JSONObject result = part == null ? obj("error", obj("message", "No picture sent."))
                : result(request.user, part.data, "1".equals(request.param("extendedReturn")));
        return Reply.json(obj("result", result));
    }

    /** One result per URL, in order: the photo, or {"error":{"message":…}}. */
    private Reply uploadUrls(Request request) throws JSONException {
        JSONArray results = new JSONArray();
        for (String name : request.names()) {
            if (!name.startsWith("urls[")) {
                continue;
            }
            for (String url : request.values(name)) {
                byte[] data;
                try {
                    data = fetch(url);
                } catch (Exception e) {
                    results.put(obj("error", obj("message", "This picture cannot be fetched.")));
                    continue;
                }
                results.put(result(request.user, data, "1".equals(request.param("extendedReturn"))));
            }
        }
        if (results.length() == 0) {
            results.put(obj("error", obj("message", "No picture address sent.")));
        }
        return Reply.json(results);
    }

    private static byte[] fetch(String address) throws Exception {
        URL url = new URL(address);
        if (!url.getProtocol().startsWith("http")) {
            throw new IllegalArgumentException(address);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return Request.readAll(in, MAX_BYTES);
        }
    }

    static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "image/webp";
        }
        return null;
    }

    static String mediaPath(Photo photo) {
        String h = photo.hash;
        return "/media/" + h.charAt(0) + "/" + h.charAt(1) + "/" + h.charAt(2) + "/" + h.charAt(3) + "/" + h + ".jpg";
    }

    // ------------------------------------------------------------ picture host

    private static Reply image(Photo photo) {
        return photo == null ? Reply.refuse(404, "No such picture") : Reply.bytes(photo.contentType, photo.data);
    }

    private static Long number(String s) {
        try {
            return Long.valueOf(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply sized(Request request) {
        String[] parts = request.path.split("/"); // "", "p", id, channel, size
        Long id = parts.length == 5 ? number(parts[2]) : null;
        return image(id == null ? null : store.photos.get(id));
    }

    private Reply media(Request request) {
        String[] parts = request.path.split("/"); // "", "media", h0, h1, h2, h3, hash.jpg
        if (parts.length != 7 || !parts[6].endsWith(".jpg")) {
            return image(null);
        }
        Photo photo = store.photosByHash.get(parts[6].substring(0, parts[6].length() - 4));
        return image(photo != null && mediaPath(photo).equals(request.path) ? photo : null);
    }

    private Reply memberPicture(Request request) {
        String[] parts = request.path.split("/"); // "", "g", memberId, channel, size
        Member member = parts.length == 5 ? store.member(number(parts[2])) : null;
        return image(member == null ? null : store.defaultPhoto(member));
    }
}
