package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Interaction;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's side of the chat, on prosody (Xmpp): each member's account, opened when the member
 * is stored (registered, or put there by a test); the headline alerts the app's AlertManager
 * reads, sent from alerts@localhost when a member does something to another (alert, for any
 * route that records an Interaction); IsOnline, from the sessions prosody holds.
 *
 * <p>A member's JID is u&lt;realm&gt;_&lt;id&gt;@localhost (the app reads the id after the "_"). The
 * realm is new at each reset, where member ids start again: prosody outlives the resets (and
 * serves every run on this machine) and keeps a deleted account's roster in its cache, which a
 * new account of the same name would get.
 */
public final class ChatServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final Xmpp xmpp = new Xmpp();
    private final List<String> accounts = new CopyOnWriteArrayList<>();
    private volatile String realm;

    ChatServer(ServerReplacement server) {
        store = server.store();
        store.onNewMember(this::openAccount);
        store.onReset(this::closeAccounts);
        closeAccounts();
        server.api("POST", "/ws/profile/online", Access.PRIVATE, this::isOnline);
    }

    /** The JID of member id %d, for String.format (Config's userIdToJidPattern). */
    public String jidPattern() {
        return "u" + realm + "_%d@" + Xmpp.DOMAIN;
    }

    public String jid(long memberId) {
        return String.format(jidPattern(), memberId);
    }

    private String localPart(long memberId) {
        String jid = jid(memberId);
        return jid.substring(0, jid.indexOf('@'));
    }

    /** The member's account, with the password Config hands the app. Without prosody, the member has no chat. */
    private void openAccount(Member member) {
        try {
            xmpp.createAccount(localPart(member.id), member.xmppPassword);
            accounts.add(localPart(member.id));
        } catch (Exception e) {
            System.err.println("[chat] no account for member " + member.id + ": " + e);
        }
    }

    /** The members are forgotten: their accounts go, and the next ones get a new realm. */
    private void closeAccounts() {
        for (String account : accounts) {
            try {
                xmpp.deleteAccount(account);
            } catch (Exception e) {
                System.err.println("[chat] account " + account + " not deleted: " + e);
            }
        }
        accounts.clear();
        realm = Long.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
    }

    /**
     * Tells the member the interaction was done to, if signed in to the chat (prosody keeps no
     * headline for later): {"eventType":"new","direction":"to","type":…,"userId":{"from":…},
     * "item": the alert user item}, with the photo of a picture-like.
     */
    public void alert(Interaction i) throws JSONException {
        Member from = store.member(i.fromId);
        Member to = store.member(i.toId);
        JSONObject json = obj("id", String.valueOf(i.id), "eventType", "new", "direction", "to",
                "type", i.key(to), "userId", obj("from", from.id, "to", to.id),
                "item", ProfileRoutes.alertItem(store, from, to));
        Photo photo = i.pictureId == null ? null : store.photos.get(i.pictureId);
        if (photo != null) {
            json.put("pictureId", photo.id);
            json.put("src", "//" + store.pictureHost + PictureRoutes.mediaPath(photo));
        }
        try {
            xmpp.sendHeadline(jid(to.id), json.toString());
        } catch (Exception e) {
            System.err.println("[chat] alert to member " + to.id + " not sent: " + e);
        }
    }

    /** list: member ids, comma separated; answer: those with a session on the chat server. */
    private Reply isOnline(Request request) {
        Set<String> online;
        try {
            online = xmpp.onlineUsers();
        } catch (Exception e) {
            online = Collections.emptySet();
        }
        JSONArray ids = new JSONArray();
        for (String id : String.valueOf(request.param("list")).split(",")) {
            Member m = id.trim().matches("\\d{1,18}") ? store.member(Long.valueOf(id.trim())) : null;
            if (m != null && online.contains(localPart(m.id))) {
                ids.put(m.id);
            }
        }
        return Reply.json(ids);
    }

    void close() {
        xmpp.close();
    }
}
