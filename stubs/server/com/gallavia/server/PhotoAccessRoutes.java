package com.gallavia.server;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import org.json.JSONException;

/**
 * Access to a member's private photos: PhotoAuthGive (PUT, JSON) and PhotoAuthDelete (DELETE, TEXT)
 * /ws/profile/picturesAuthorization; the User route's pictureAuthorization reads it both ways.
 */
final class PhotoAccessRoutes {
    private final Store store;
    private final ChatServer chat;

    PhotoAccessRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("PUT", "/ws/profile/picturesAuthorization", Access.PRIVATE, this::give);
        server.api("DELETE", "/ws/profile/picturesAuthorization", Access.PRIVATE, this::withdraw);
    }

    private Member other(Request request) {
        Member m = store.member(request.longParam("userIdTo"));
        return m == request.user ? null : m;
    }

    private Reply give(Request request) throws JSONException {
        Member m = other(request);
        if (m == null) {
            return Reply.fail("This member does not exist.");
        }
        if (store.photoAccess(request.user).add(m.id)) {
            chat.alert(store.interact("picture-authorization", request.user, m, null, null));
        }
        return Reply.ok();
    }

    private Reply withdraw(Request request) {
        Member m = other(request);
        if (m == null) {
            return Reply.refuse(400, "This member does not exist.");
        }
        store.photoAccess(request.user).remove(m.id);
        store.removeInteractions("picture-authorization", request.user, m);
        return Reply.text("true");
    }
}
