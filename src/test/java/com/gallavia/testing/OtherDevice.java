package com.gallavia.testing;

import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.webservices.PAIHeader;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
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
        chat.connect();
        chat.login();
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
