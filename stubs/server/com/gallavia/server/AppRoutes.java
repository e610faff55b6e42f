package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's set-up: Colors (the colours table), Config (the member's chat account), PairDevice (push id). */
final class AppRoutes {
    private final Store store;
    private final ChatServer chat;

    AppRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        // The app's own res/raw/embedded_colors.json table (its look stays the same) unless changed.
        server.api("GET", "/ws/mobile/style/", Access.PUBLIC, this::colors);
        server.api("GET", "/ws/ui/config", Access.PRIVATE, this::config);
        server.api("POST", "/ws/mobile/devicepairing", Access.PRIVATE, this::pairDevice).encrypted();
    }

    /** The colours table, with the colours changed on this server (Store.colorChanges) over it. */
    private Reply colors(Request request) throws JSONException {
        JSONObject colors = new JSONObject(store.colors);
        for (Map.Entry<String, String> change : store.colorChanges.entrySet()) {
            colors.put("@" + change.getKey(), change.getValue());
        }
        return Reply.json(colors);
    }

    /** The device's push (GCM) registration id, kept for the member. */
    private Reply pairDevice(Request request) throws JSONException {
        String id = request.param("registrationId");
        if (id == null || id.isEmpty()) {
            return Reply.fail("No registration id.");
        }
        request.user.pushIds.add(id);
        return Reply.ok();
    }

    private Reply config(Request request) throws JSONException {
        Member m = request.user;
        // The chat server: prosody on this machine, where ChatServer opened the member's account.
        return Reply.json(obj("jabber", obj(
                "hostname", Xmpp.DOMAIN,
                "userIdToJidPattern", chat.jidPattern(),
                "chatKey", m.chatKey,
                "account", obj("jid", chat.jid(m.id), "password", m.xmppPassword))));
    }
}
