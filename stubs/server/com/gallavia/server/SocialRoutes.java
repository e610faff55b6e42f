package com.gallavia.server;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import org.json.JSONException;

/**
 * What a member does to another from a profile, kept as the Store's interactions (the lists read
 * them) and told to the other member by a chat alert: Kiss, AddToFavorites / RemoveFromFavorites
 * (men and couples), AddToSelection / RemoveFromSelection (women). All take userIdTo.
 */
final class SocialRoutes {
    private final Store store;
    private final ChatServer chat;

    SocialRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("PUT", "/ws/profile/kiss", Access.PRIVATE, this::kiss);
        server.api("PUT", "/ws/profile/favorite", Access.PRIVATE, request -> add(request, "bookmark"));
        server.api("DELETE", "/ws/profile/favorite", Access.PRIVATE, request -> remove(request, "bookmark"));
        server.api("PUT", "/ws/profile/selection", Access.PRIVATE, request -> add(request, "selection"));
        server.api("DELETE", "/ws/profile/selection", Access.PRIVATE, request -> remove(request, "selection"));
    }

    /** The other member, neither unknown nor oneself; null otherwise. */
    private Member target(Request request) {
        Member to = store.member(request.longParam("userIdTo"));
        return to == request.user ? null : to;
    }

    /** A favourite is a man's or a couple's, a selection a woman's (the app offers each only to them). */
    private static boolean allowed(Member member, String type) {
        return type.equals("selection") == (member.genderId == 1);
    }

    /** Each kiss is kept (the chat shows them all) and alerted. */
    private Reply kiss(Request request) throws JSONException {
        Member to = target(request);
        if (to == null) {
            return Reply.refuse(400, "This member does not exist.");
        }
        chat.alert(store.interact("kiss", request.user, to, null, null));
        return Reply.ok();
    }

    private Reply add(Request request, String type) throws JSONException {
        Member to = target(request);
        if (to == null) {
            return Reply.refuse(400, "This member does not exist.");
        }
        if (!allowed(request.user, type)) {
            return Reply.refuse(403, "Not for your profile.");
        }
        if (store.interaction(type, request.user, to) == null) {
            chat.alert(store.interact(type, request.user, to, null, null));
        }
        return Reply.ok();
    }

    /** RemoveFromFavorites is a TEXT route, RemoveFromSelection a JSON one. */
    private Reply remove(Request request, String type) throws JSONException {
        Member to = target(request);
        if (to == null) {
            return Reply.refuse(400, "This member does not exist.");
        }
        if (!allowed(request.user, type)) {
            return Reply.refuse(403, "Not for your profile.");
        }
        store.removeInteractions(type, request.user, to);
        return type.equals("bookmark") ? Reply.text("true") : Reply.ok();
    }
}
