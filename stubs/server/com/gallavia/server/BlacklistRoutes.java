package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Blocking and reports: Blacklist (PUT) and Whitelist (DELETE) /ws/profile/blacklist, the member's
 * blacklist (ListBlacklist, latest first, pages from 1) and Abuse (the report is kept and the
 * reported member blocked, as the app tells its user).
 */
final class BlacklistRoutes {
    /** The reasons of the app's report screen, 1 to this. */
    private static final int ABUSE_TYPES = 5;

    private final Store store;

    BlacklistRoutes(ServerReplacement server) {
        store = server.store();
        server.api("PUT", "/ws/profile/blacklist", Access.PRIVATE, this::block);
        server.api("DELETE", "/ws/profile/blacklist", Access.PRIVATE, this::unblock);
        server.api("GET", "/f/list/blacklist", Access.PRIVATE, this::list);
        server.api("POST", "/f/profile/abuse", Access.PRIVATE, this::abuse);
    }

    /** The member of the param, other than the one asking; else null. */
    private Member other(Request request, String param) {
        Member m = store.member(request.longParam(param));
        return m == request.user ? null : m;
    }

    private Reply block(Request request) throws JSONException {
        Member m = other(request, "userIdTo");
        if (m == null) {
            return Reply.fail("This member does not exist.");
        }
        store.blacklist(request.user).add(m.id);
        return Reply.json(obj("result", true));
    }

    private Reply unblock(Request request) throws JSONException {
        Member m = other(request, "userIdTo");
        if (m == null || !store.blacklist(request.user).remove(m.id)) {
            return Reply.fail("This member is not blocked.");
        }
        return Reply.json(obj("result", true));
    }

    private Reply list(Request request) throws JSONException {
        List<Member> blocked = new ArrayList<>();
        for (Long id : store.blacklist(request.user)) {
            Member m = store.member(id);
            if (m != null) {
                blocked.add(0, m);
            }
        }
        return SearchRoutes.page(store, request, blocked, 1);
    }

    /** TEXT route: "true" once kept. */
    private Reply abuse(Request request) {
        Member m = other(request, "abuse[userIdTo]");
        Long type = request.longParam("abuse[type]");
        if (m == null || type == null || type < 1 || type > ABUSE_TYPES) {
            return Reply.refuse(400, "Unknown member or reason.");
        }
        store.report(request.user, m, type.intValue());
        store.blacklist(request.user).add(m.id);
        return Reply.text("true");
    }
}
