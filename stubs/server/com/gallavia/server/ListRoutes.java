package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Interaction;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member lists, read from the Store's interactions, newest first, one row per member, pages
 * from 1 ({"items","pages","currentPage"}): what others did to me (ListVisitors, ListFans,
 * ListLesbianFans, ListGayFans; "item_viewed_status" 0 while I have not seen it), what I keep
 * (ListFavorites, ListWomanFavorites) and my activity (ListActivity and its four filters).
 * Speed flirt (/ws/list/fanlist): a man or a couple gets cards of the members he searches and has
 * not voted on yet (exclude[…] left out), a woman the men who said yes to her ("pretender") she
 * has not answered; each vote (SpeedFlirtYes / SpeedFlirtNo, userIdTo) is kept as a "speedflirt"
 * interaction (text "yes" or "no"): a man's yes makes him her pretender, a woman's yes selects him.
 * Without a subscription a member has FREE_VOTES a day; past them a vote is refused with 402.
 */
final class ListRoutes {
    static final int FREE_VOTES = 10;
    private static final int CARDS = 10;
    /** My activity: the interaction type, its item_activity_type and its status line. */
    private static final Map<String, String[]> ACTIVITY = Map.of(
            "visit", new String[] {"visit", "You visited this profile"},
            "kiss", new String[] {"kiss", "You sent a kiss"},
            "picture-like", new String[] {"picture_like", "You liked a photo"},
            "picture-authorization", new String[] {"picture_authorization", "You showed your private photos"});

    private final Store store;
    private final ChatServer chat;

    ListRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("GET", "/f/list/visitTo", Access.PRIVATE, request -> toMe(request, "visit"));
        server.api("GET", "/f/list/conquest", Access.PRIVATE, request -> toMe(request, "conquest"));
        server.api("GET", "/f/list/selectionTo", Access.PRIVATE, request -> toMe(request, "selection-to"));
        server.api("GET", "/f/list/favoritesTo", Access.PRIVATE, request -> toMe(request, "bookmark-to"));
        server.api("GET", "/f/list/favoritesFrom", Access.PRIVATE, request -> fromMe(request, "bookmark"));
        server.api("GET", "/f/list/selectionFrom", Access.PRIVATE, request -> fromMe(request, "selection"));
        server.api("GET", "/f/list/myActivity", Access.PRIVATE, request -> fromMe(request, ACTIVITY.keySet().toArray(new String[0])));
        server.api("GET", "/f/list/visitFrom", Access.PRIVATE, request -> fromMe(request, "visit"));
        server.api("GET", "/f/list/kissFrom", Access.PRIVATE, request -> fromMe(request, "kiss"));
        server.api("GET", "/f/list/pictureLike", Access.PRIVATE, request -> fromMe(request, "picture-like"));
        server.api("GET", "/f/list/pictureAuthorizationFrom", Access.PRIVATE, request -> fromMe(request, "picture-authorization"));
        server.api("GET", "/ws/list/fanlist", Access.PRIVATE, this::cards);
        server.api("POST", "/ws/list/fanlist", Access.PRIVATE, request -> vote(request, true));
        server.api("DELETE", "/ws/list/fanlist", Access.PRIVATE, request -> vote(request, false));
    }

    /** What other members did to me, of this type as I see it. */
    private Reply toMe(Request request, String key) throws JSONException {
        Member me = request.user;
        List<Interaction> rows = new ArrayList<>();
        for (Interaction i : store.interactions) {
            if (i.toId == me.id && i.key(me).equals(key)) {
                rows.add(i);
            }
        }
        return page(request, rows, false);
    }

    /** What I did to other members, of these types (a photo like only while it stands). */
    private Reply fromMe(Request request, String... types) throws JSONException {
        Member me = request.user;
        List<String> wanted = Arrays.asList(types);
        List<Interaction> rows = new ArrayList<>();
        for (Interaction i : store.interactions) {
            Photo liked = i.pictureId == null ? null : store.photos.get(i.pictureId);
            if (i.fromId == me.id && wanted.contains(i.type)
                    && (!i.type.equals("picture-like") || (liked != null && store.photoLikes(liked).contains(me.id)))) {
                rows.add(i);
            }
        }
        return page(request, rows, true);
    }

    /** One page of rows, the newest first, one per member (the other one), members blocked either way left out. */
    private Reply page(Request request, List<Interaction> rows, boolean mine) throws JSONException {
        Member me = request.user;
        rows.sort((a, b) -> a.at != b.at ? Long.compare(b.at, a.at) : Long.compare(b.id, a.id));
        Set<Long> shown = new HashSet<>();
        rows.removeIf(i -> {
            Member other = store.member(mine ? i.toId : i.fromId);
            return other == null || store.blockedBetween(me, other) || !shown.add(other.id);
        });
        Long asked = request.longParam("itemPerPage");
        int perPage = asked == null ? 20 : (int) Math.max(1, Math.min(100, asked));
        Long pageParam = request.longParam("page");
        int page = pageParam == null ? 1 : pageParam.intValue();
        JSONArray items = new JSONArray();
        for (int n = Math.max(0, (page - 1) * perPage); n < rows.size() && n < page * perPage; n++) {
            Interaction i = rows.get(n);
            Member other = store.member(mine ? i.toId : i.fromId);
            JSONObject item = SearchRoutes.listItem(store, other);
            item.put("kissed", store.interaction("kiss", me, other) != null);
            if (!mine) {
                item.put("item_viewed_status", i.viewed ? 1 : 0);
            } else if (ACTIVITY.containsKey(i.type)) {
                item.put("item_activity_type", ACTIVITY.get(i.type)[0]);
                item.put("item_date", i.at);
                item.put("status", new JSONArray().put(ACTIVITY.get(i.type)[1]));
                item.put("item_picture_id", i.pictureId);
            }
            items.put(item);
        }
        return Reply.json(obj("items", items, "pages", 1 + Math.max(0, (rows.size() - 1) / perPage), "currentPage", page));
    }

    /** {"listData":[…]}: a woman's pretenders waiting for her answer, else the members a man may meet, not voted on. */
    private Reply cards(Request request) throws JSONException {
        Member me = request.user;
        Set<Long> left = new HashSet<>();
        for (String name : request.names()) {
            if (name.startsWith("exclude")) {
                left.add(request.longParam(name));
            }
        }
        for (Interaction i : store.interactions) {
            if (i.fromId == me.id && i.type.equals("speedflirt")) {
                left.add(i.toId);
            }
        }
        List<Member> cards = new ArrayList<>();
        if (me.genderId == 1) {
            for (Interaction i : store.interactions) {
                Member man = store.member(i.fromId);
                if (i.toId == me.id && i.type.equals("pretender") && man != null && !cards.contains(man)) {
                    cards.add(man);
                }
            }
        } else {
            cards.addAll(store.members.values());
            cards.sort((a, b) -> Long.compare(b.id, a.id));
            cards.removeIf(m -> m.bornDate == null || (!me.searchGenders.isEmpty() && !me.searchGenders.contains(m.genderId)));
        }
        cards.removeIf(m -> m == me || left.contains(m.id) || store.blockedBetween(me, m));
        JSONArray data = new JSONArray();
        for (int n = 0; n < cards.size() && n < CARDS; n++) {
            data.put(SearchRoutes.listItem(store, cards.get(n)));
        }
        return Reply.json(obj("success", true, "listData", data));
    }

    /** TEXT: "true" once the vote is kept; 402 past the free votes of the day without a subscription. */
    private Reply vote(Request request, boolean yes) throws JSONException {
        Member me = request.user;
        Member to = store.member(request.longParam("userIdTo"));
        if (to == null || to == me) {
            return Reply.refuse(400, "This member does not exist.");
        }
        int votes = 0;
        for (Interaction i : store.interactions) {
            votes += i.fromId == me.id && i.type.equals("speedflirt") && i.at > System.currentTimeMillis() / 1000 - 86400 ? 1 : 0;
        }
        if (votes >= FREE_VOTES && !store.isSubscribed(me)) {
            return Reply.refuse(402, "Subscribe to go on.");
        }
        store.interact("speedflirt", me, to, null, yes ? "yes" : "no");
        if (me.genderId == 1) {
            for (Interaction i : store.interactions) {
                if (i.fromId == to.id && i.toId == me.id && i.type.equals("pretender")) {
                    i.viewed = true;
                }
            }
            if (yes && store.interaction("selection", me, to) == null) {
                chat.alert(store.interact("selection", me, to, null, null));
            }
        } else if (yes && store.interaction("pretender", me, to) == null) {
            chat.alert(store.interact("pretender", me, to, null, null));
        }
        return Reply.text("true");
    }
}
