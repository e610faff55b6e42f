package com.gallavia.server;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * The server replacement's side of the chat server, Debian's prosody started by
 * stubs/prosody/prosody.sh (VirtualHost localhost, port 5222, TLS required). It signs in as its own
 * account, alerts@localhost (registered in band on first use, an admin in prosody.cfg.lua), and from
 * there creates the members' accounts (XEP-0133 commands) and sends them headline alerts.
 *
 * <p>TLS trusts what the JVM trusts: the run sets javax.net.ssl.trustStore to
 * target/server/truststore.p12, as for the app.
 */
public final class Xmpp implements AutoCloseable {

    public static final String DOMAIN = "localhost";
    public static final String ALERTS = "alerts";
    /** The server only listens on loopback; the account's password is no secret. */
    static final String ALERTS_PASSWORD = "alerts-localhost";

    private static final String ADMIN = "http://jabber.org/protocol/admin#";

    private final String host;
    private final int port;
    private XMPPTCPConnection connection;

    /** prosody on localhost:5222. */
    public Xmpp() {
        this(DOMAIN, 5222);
    }

    public Xmpp(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Signs in as alerts@localhost, registering the account on first use. Again after a drop. */
    public synchronized void connect() throws Exception {
        if (connection != null && connection.isAuthenticated()) {
            return;
        }
        close();
        XMPPTCPConnection c = open();
        try {
            c.login();
        } catch (SASLErrorException unknownAccount) {
            c.disconnect();
            c = open();
            AccountManager.getInstance(c).createAccount(ALERTS, ALERTS_PASSWORD);
            c.login();
        }
        connection = c;
    }

    /**
     * Afterwards localPart@localhost exists with this password and nothing from before: an account
     * of that name (left by an earlier run) is deleted first, with its roster and stored messages.
     */
    public synchronized void createAccount(String localPart, String password) throws Exception {
        if (localPart.equalsIgnoreCase(ALERTS)) {
            throw new IllegalArgumentException("the server's own account");
        }
        connect();
        String jid = localPart + "@" + DOMAIN;
        command("delete-user", form -> form.setAnswer("accountjids", Collections.singletonList(jid)));
        command("add-user", form -> {
            form.setAnswer("accountjid", jid);
            form.setAnswer("password", password);
            form.setAnswer("password-verify", password);
        });
    }

    /** Deletes the account localPart@localhost, if there is one (its sessions end). */
    public synchronized void deleteAccount(String localPart) throws Exception {
        connect();
        command("delete-user", form -> form.setAnswer("accountjids", Collections.singletonList(localPart + "@" + DOMAIN)));
    }

    /**
     * Sends a headline message to the JID (a member's bare JID, "u1x2y_42@localhost") carrying
     * {@code <json xmlns="urn:xmpp:json:0">json</json>}, the element the app's EzJsonExtension
     * reads. A member who is not signed in does not get it (headlines are not stored).
     */
    public synchronized void sendHeadline(String toJid, String json) throws Exception {
        connect();
        Message message = new Message(toJid, Message.Type.headline);
        message.addExtension(new JsonElement(json));
        connection.sendStanza(message);
    }

    /** The local parts of the accounts that have a session on the server now (XEP-0133). */
    public synchronized Set<String> onlineUsers() throws Exception {
        connect();
        RemoteCommand command = command("get-online-users-list",
                form -> form.setAnswer("max_items", Collections.singletonList("all")));
        Set<String> users = new HashSet<>();
        FormField field = command.getForm() == null ? null : command.getForm().getField("onlineuserjids");
        for (String jid : field == null ? Collections.<String>emptyList() : field.getValues()) {
            for (String line : jid.split("\n")) {
                if (line.endsWith("@" + DOMAIN)) {
                    users.add(line.substring(0, line.length() - DOMAIN.length() - 1));
                }
            }
        }
        return users;
    }

    public synchronized void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private XMPPTCPConnection open() throws Exception {
        XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder();
        b.setUsernameAndPassword(ALERTS, ALERTS_PASSWORD);
        b.setServiceName(DOMAIN);
        b.setHost(host);
        b.setPort(port);
        b.setResource("server");
        b.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        b.setHostnameVerifier(CERTIFICATE_NAMES_HOST);
        XMPPTCPConnection c = new XMPPTCPConnection(b.build());
        c.connect();
        return c;
    }

    /** Runs a XEP-0133 command on the server; a note of type error fails. */
    private RemoteCommand command(String name, Consumer<Form> fill) throws Exception {
        RemoteCommand command = AdHocCommandManager.getAddHocCommandsManager(connection)
                .getRemoteCommand(DOMAIN, ADMIN + name);
        command.execute();
        Form answer = command.getForm().createAnswerForm();
        fill.accept(answer);
        command.complete(answer);
        for (AdHocCommandNote note : command.getNotes()) {
            if (note.getType() == AdHocCommandNote.Type.error) {
                throw new IllegalStateException("XMPP " + name + ": " + note.getValue());
            }
        }
        return command;
    }

    /**
     * The TLS certificate must name the host (subject alternative name). Smack's default verifier
     * comes from whichever of its Android/Java 7 initializers ran in this class loader (outside
     * Robolectric's sandbox here); this class brings its own so it does not depend on that.
     */
    private static final HostnameVerifier CERTIFICATE_NAMES_HOST = (hostname, session) -> {
        try {
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            for (List<?> name : names == null ? Collections.<List<?>>emptyList() : names) {
                if (hostname.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no certificate, no names
        }
        return false;
    };

    /** {@code <json xmlns="urn:xmpp:json:0">…</json>}, the JSON text XML-escaped. */
    private static final class JsonElement implements ExtensionElement {
        private final String json;

        JsonElement(String json) {
            this.json = json;
        }

        @Override
        public String getElementName() {
            return "json";
        }

        @Override
        public String getNamespace() {
            return "urn:xmpp:json:0";
        }

        @Override
        public XmlStringBuilder toXML() {
            return new XmlStringBuilder(this).rightAngleBracket().escape(json).closeElement(this);
        }
    }
}
