package com.gallavia.testing;

import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.webservices.PAIHeader;
import com.gallavia.webservices.jabber.EzJsonExtension;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.robolectric.RuntimeEnvironment;

/**
 * Another member's device, beside the app under test (the app is one signed-in member at a time):
 * it calls the server replacement's routes as the app would, with the app's PAI header and its own
 * session, and can be on the chat server.
 */
public final class OtherDevice {
    private final String apiHost;
    private final String token;
    private final Store.Member member;
    private XMPPTCPConnection chat;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    public OtherDevice(Store store, Store.Member member) {
        apiHost = store.apiHost;
        token = store.openSession(member);
        this.member = member;
    }

    /** Signs the member in to the chat server from this device, as the app does with its Config. */
    public void joinChat() throws Exception {
        String jid = ServerReplacement.shared().chat().jid(member.id);
        chat = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid.substring(0, jid.indexOf('@')), member.xmppPassword)
                .setServiceName("localhost").setHost("localhost")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        chat.addAsyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) {
                heard.add(((Message) stanza).getBody());
            }
        }, MessageTypeFilter.CHAT);
        chat.connect();
        chat.login();
    }

    /** Writes to the member from this device's chat, with the key the member's app accepts (ChatKey's, for a subscriber). */
    public void say(Store.Member to, String text) throws Exception {
        Message message = new Message(ServerReplacement.shared().chat().jid(to.id), Message.Type.chat);
        message.setBody(text);
        message.addExtension(new EzJsonExtension("{\"key\":\"" + to.chatKey + "\"}"));
        chat.sendStanza(message);
    }

    /** The texts of the chat messages this device received, in order. */
    public List<String> heard() {
        return heard;
    }

    public void leaveChat() {
        if (chat != null) {
            chat.disconnect();
            chat = null;
        }
    }

    /** The HTTP status of a route called with form params ("userIdTo=12"): in the query for GET and DELETE, else in the body. */
    public int call(String method, String path, String params) throws Exception {
        boolean inQuery = method.equals("GET") || method.equals("DELETE");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + apiHost + path
                + (inQuery ? "?" + params : "")).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("PAI", PAIHeader.getPAIHeader(RuntimeEnvironment.getApplication()));
        connection.setRequestProperty("X-Token", token);
        if (!inQuery) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }
}
