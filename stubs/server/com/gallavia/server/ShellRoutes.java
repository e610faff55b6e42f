package com.gallavia.server;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Interaction;
import com.gallavia.server.Store.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the main screen asks: Counters (the badges, from the interactions not yet seen) and
 * marking them seen (SetViewed, SetMessageRead, SetEventRead); WelcomeMessage, the timers'
 * messages to men without a subscription (a public route: the member is known by the session
 * cookie).
 */
final class ShellRoutes {
    /** Alert types counted under their own key (the app's counter-update types). */
    private static final Set<String> LIST_COUNTERS = new HashSet<>(Arrays.asList("visit", "pretender", "selection-to", "conquest", "bookmark-to"));
    /** Alert types counted in the conversation with their author ("messages/<id>"). */
    static final Set<String> CHAT_COUNTERS = new HashSet<>(Arrays.asList("kiss", "picture-like", "picture-authorization", "selection-to", "conquest", "message"));

    private final Store store;
    private final ChatServer chat;

    ShellRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("GET", "/ws/ui/counters", Access.PRIVATE, this::counters);
        server.api("POST", "/ws/list/viewed", Access.PRIVATE, this::setViewed);
        server.api("POST", "/ws/chat/setMessageRead", Access.PRIVATE, this::setMessageRead);
        server.api("POST", "/f/chat/viewEvent", Access.PRIVATE, this::setEventRead);
        server.api("GET", "/f/mailbox/nfMsg", Access.PUBLIC, this::welcomeMessage);
    }

    /** {"visit":2,"conquest":1,"messages":{"<authorId>":3}}: what was done to me and I have not seen. */
    private Reply counters(Request request) throws JSONException {
        Member me = request.user;
        JSONObject counters = new JSONObject();
        JSONObject messages = new JSONObject();
        for (Interaction i : store.interactions) {
            if (i.toId != me.id || i.viewed || store.member(i.fromId) == null) {
                continue;
            }
            String type = i.key(me);
            if (LIST_COUNTERS.contains(type)) {
                counters.put(type, counters.optInt(type) + 1);
            }
            if (CHAT_COUNTERS.contains(type)) {
                String from = String.valueOf(i.fromId);
                messages.put(from, messages.optInt(from) + 1);
            }
        }
        counters.put("messages", messages);
        return Reply.json(counters);
    }

    /** Marks seen what the member of userId did to me that the list listType (a counter name) shows. */
    private Reply setViewed(Request request) throws JSONException {
        Member from = store.member(request.longParam("userId"));
        if (from == null || request.param("listType") == null) {
            return Reply.fail("Nothing to mark as seen.");
        }
        view(request.user, from.id, request.param("listType"), null);
        return Reply.ok();
    }

    /** A message of the conversation with userId was read (messageId / jabberMessageId). */
    private Reply setMessageRead(Request request) throws JSONException {
        Set<String> read = store.readMessages.computeIfAbsent(request.user.id, id -> new HashSet<>());
        for (String name : new String[] {"messageId", "jabberMessageId"}) {
            String id = request.param(name);
            if (id != null && !id.isEmpty() && !id.equals("null")) {
                read.add(id);
                seen(request.user, id, "message");
            }
        }
        return Reply.ok();
    }

    /** An event of the chat was seen: eventId (the alert's id), else type, userId and, for a photo like, pictureId. */
    private Reply setEventRead(Request request) throws JSONException {
        String eventId = request.param("eventId");
        if (eventId == null || !seen(request.user, eventId, null)) {
            Member from = store.member(request.longParam("userId"));
            if (from == null || request.param("type") == null) {
                return Reply.fail("Nothing to mark as seen.");
            }
            view(request.user, from.id, request.param("type"), request.longParam("pictureId"));
        }
        return Reply.ok();
    }

    private void view(Member me, long fromId, String type, Long pictureId) {
        for (Interaction i : store.interactions) {
            if (i.toId == me.id && i.fromId == fromId && i.key(me).equals(type)
                    && (pictureId == null || pictureId.equals(i.pictureId))) {
                i.viewed = true;
            }
        }
    }

    /** The interaction to me of this id (of this type, if given), now seen; false if there is none. */
    private boolean seen(Member me, String id, String type) {
        for (Interaction i : store.interactions) {
            if (i.toId == me.id && (String.valueOf(i.id).equals(id) || id.equals(i.stanzaId)) && (type == null || i.type.equals(type))) {
                i.viewed = true;
                return true;
            }
        }
        return false;
    }

    /**
     * One welcome message to a man without a subscription, from a woman who has not written him one
     * yet, alerted like any message. TEXT: "true" if one was sent.
     */
    private Reply welcomeMessage(Request request) throws JSONException {
        Member man = request.user;
        if (man == null || man.genderId != 2 || store.isSubscribed(man)) {
            return Reply.text("false");
        }
        List<Member> women = new ArrayList<>(store.members.values());
        women.sort((a, b) -> Long.compare(a.id, b.id));
        for (Member woman : women) {
            if (woman.genderId == 1 && store.interaction("message", woman, man) == null) {
                chat.alert(store.interact("message", woman, man, null,
                        "Hello " + man.displayName + ", your profile caught my eye. Write to me?"));
                return Reply.text("true");
            }
        }
        return Reply.text("false");
    }
}
