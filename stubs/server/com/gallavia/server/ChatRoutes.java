package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Interaction;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversations: the messages members send each other over the chat server, which prosody's
 * mod_chat_relay (stubs/prosody) hands to POST /xmpp/message and which are kept as "message"
 * interactions (counted and alerted like the others); ChatConversation and ChatEvents (one
 * conversation as the viewer sees it), ListMessage and ListMessagePretender (his conversations,
 * by filter), DeleteConversation (gone for him, not for the other).
 */
final class ChatRoutes {
    private static final int MESSAGES_PER_PAGE = 20;
    private static final int CONVERSATIONS_PER_PAGE = 20;
    /** Interactions the chat shows as events (a favourite is not shown). */
    private static final List<String> EVENTS = Arrays.asList("kiss", "picture-like", "picture-authorization", "selection");

    private final Store store;
    private final ChatServer chat;

    ChatRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        store.onReset(store.conversationsDeleted::clear);
        server.api("POST", "/xmpp/message", Access.PUBLIC, this::relayed);
        server.api("GET", "/ws/chat/conversation", Access.PRIVATE, this::conversation);
        server.api("GET", "/ws/chat/events", Access.PRIVATE, this::events);
        server.api("POST", "/ws/list/remove/messages", Access.PRIVATE, this::delete);
        server.api("GET", "/f/list/messages", Access.PRIVATE, this::conversations);
        server.api("GET", "/f/list/messagesPretendant", Access.PRIVATE, this::conversations);
    }

    /** The member of a JID of this realm ("u1x2y_42@localhost/android-1"), or null. */
    private Member member(String jid) {
        String bare = jid == null ? "" : jid.replaceAll("/.*", "");
        String id = bare.replaceAll("^[^_]*_|@.*$", "");
        Member m = id.matches("\\d{1,18}") ? store.member(Long.valueOf(id)) : null;
        return m != null && chat.jid(m.id).equals(bare) ? m : null;
    }

    /**
     * A chat message from prosody (from, to, id, body, json: the sender's JSON extension). Kept only
     * with the key the recipient's app accepts (ChatKey gives it to subscribers), between members
     * who don't block each other; the recipient is alerted, as for any message.
     */
    private Reply relayed(Request request) throws JSONException {
        Member from = member(request.param("from"));
        Member to = member(request.param("to"));
        String body = request.param("body");
        JSONObject json;
        try {
            json = new JSONObject(String.valueOf(request.param("json")));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        if (from == null || to == null || from == to || body == null || body.isEmpty()
                || !to.chatKey.equals(json.optString("key")) || store.blockedBetween(from, to)) {
            return Reply.refuse(403, "Not a message between members");
        }
        Interaction message = store.interact("message", from, to, null, body);
        message.stanzaId = request.param("id");
        message.viewed = store.readMessages.getOrDefault(to.id, Collections.emptySet()).contains(message.stanzaId);
        chat.alert(message);
        return Reply.ok();
    }

    /** The interactions between the viewer and the other of these types, oldest first, less those he deleted. */
    private List<Interaction> between(Member me, Member other, List<String> types) {
        long deleted = store.conversationsDeleted.getOrDefault(me.id, new HashMap<>()).getOrDefault(other.id, 0L);
        List<Interaction> found = new ArrayList<>();
        for (Interaction i : store.interactions) {
            if (types.contains(i.type) && i.id > deleted
                    && (i.fromId == me.id && i.toId == other.id || i.fromId == other.id && i.toId == me.id)) {
                found.add(i);
            }
        }
        return found;
    }

    private Member other(Request request) {
        Member other = store.member(request.longParam("userId"));
        return other == request.user ? null : other;
    }

    /** userId, page (0, the newest, when not sent): {"items":[{id,content,createdAt,direction,openedAt}],"page","pageMax"}. */
    private Reply conversation(Request request) throws JSONException {
        Member other = other(request);
        if (other == null) {
            return Reply.fail("This member does not exist.");
        }
        List<Interaction> messages = between(request.user, other, Arrays.asList("message"));
        Long asked = request.longParam("page");
        int page = asked == null ? 0 : (int) Math.max(0, asked);
        int pageMax = Math.max(0, (messages.size() - 1) / MESSAGES_PER_PAGE);
        JSONArray items = new JSONArray();
        int end = messages.size() - page * MESSAGES_PER_PAGE;
        for (int n = Math.max(0, end - MESSAGES_PER_PAGE); n < end; n++) {
            Interaction i = messages.get(n);
            boolean mine = i.fromId == request.user.id;
            items.put(obj("id", i.id, "content", i.text, "createdAt", i.at, "direction", mine ? "from" : "to",
                    "openedAt", mine || i.viewed ? i.at : null));
        }
        return Reply.json(obj("items", items, "page", page, "pageMax", pageMax));
    }

    /** userId: [{type,createdAt,direction,viewed(,pictureId,src)}], what each did to the other. */
    private Reply events(Request request) throws JSONException {
        Member other = other(request);
        JSONArray events = new JSONArray();
        for (Interaction i : other == null ? new ArrayList<Interaction>() : between(request.user, other, EVENTS)) {
            boolean mine = i.fromId == request.user.id;
            JSONObject event = obj("type", mine ? i.type : i.key(request.user), "createdAt", i.at,
                    "direction", mine ? "from" : "to", "viewed", mine || i.viewed);
            Photo photo = i.pictureId == null ? null : store.photos.get(i.pictureId);
            if (photo != null) {
                event.put("pictureId", photo.id);
                event.put("src", "//" + store.pictureHost + PictureRoutes.mediaPath(photo));
            }
            events.put(event);
        }
        return Reply.json(events);
    }

    /** idsTo[] (listType messages): the conversations are gone for the member; what he had not seen counts no more. */
    private Reply delete(Request request) throws JSONException {
        List<String> ids = request.values("idsTo[]");
        if (!"messages".equals(request.param("listType")) || ids.isEmpty()) {
            return Reply.fail("Nothing to delete.");
        }
        for (String id : ids) {
            Member other = store.member(id.matches("\\d{1,18}") ? Long.valueOf(id) : null);
            if (other != null) {
                for (Interaction i : between(request.user, other, Arrays.asList("message"))) {
                    i.viewed |= i.toId == request.user.id;
                }
                store.conversationsDeleted.computeIfAbsent(request.user.id, m -> new HashMap<>())
                        .put(other.id, store.interactions.isEmpty() ? 0 : store.interactions.get(store.interactions.size() - 1).id);
            }
        }
        return Reply.ok();
    }

    /**
     * The member's conversations, the latest first (page from 1): messages "all", or only with the
     * members of a PSC key between the two ("selection", "conquest", "bookmark"). Each one is a list
     * user item with item_id (the other's id), item_date (last message) and item_count_unread (as Counters counts it).
     */
    private Reply conversations(Request request) throws JSONException {
        Member me = request.user;
        String filter = String.valueOf(request.param("messages"));
        Map<Long, Interaction> last = new LinkedHashMap<>();
        for (Member other : store.members.values()) {
            List<Interaction> messages = other == me ? new ArrayList<>() : between(me, other, Arrays.asList("message"));
            if (!messages.isEmpty() && !store.blockedBetween(me, other)
                    && (filter.equals("all") || store.pscKeys(me, other).contains(filter))) {
                last.put(other.id, messages.get(messages.size() - 1));
            }
        }
        List<Long> others = new ArrayList<>(last.keySet());
        others.sort((a, b) -> Long.compare(last.get(b).id, last.get(a).id));
        Long asked = request.longParam("page");
        int page = asked == null ? 1 : (int) Math.max(1, asked);
        JSONArray items = new JSONArray();
        for (int n = (page - 1) * CONVERSATIONS_PER_PAGE; n < others.size() && n < page * CONVERSATIONS_PER_PAGE; n++) {
            Member other = store.member(others.get(n));
            JSONObject item = SearchRoutes.listItem(store, other);
            item.put("item_id", other.id);
            item.put("item_date", last.get(other.id).at);
            int unread = 0;
            for (Interaction i : store.interactions) {
                unread += i.fromId == other.id && i.toId == me.id && !i.viewed && ShellRoutes.CHAT_COUNTERS.contains(i.key(me)) ? 1 : 0;
            }
            item.put("item_count_unread", unread);
            items.put(item);
        }
        return Reply.json(obj("items", items, "pages", Math.max(1, (others.size() + CONVERSATIONS_PER_PAGE - 1) / CONVERSATIONS_PER_PAGE),
                "currentPage", page));
    }
}
