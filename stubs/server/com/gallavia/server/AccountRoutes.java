package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Account;
import com.gallavia.server.Store.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account screens: Account (e-mail and its state, names), the shared POST /ws/account/save
 * (AccountSave: firstname + lastname, UpdateEmail: email, UpdatePassword: oldPassword + password),
 * SendActivationLink, Notifications and SaveNotifications (notifications and the advanced
 * parameters), Unsubscribe (a public route: the member comes from the session cookie).
 */
final class AccountRoutes {
    private final Store store;

    AccountRoutes(ServerReplacement server) {
        store = server.store();
        server.api("GET", "/ws/account/getAccountInformations", Access.PRIVATE, this::account);
        server.api("POST", "/ws/account/save", Access.PRIVATE, this::saveNames)
                .when(r -> r.has("firstname") || r.has("lastname"));
        server.api("POST", "/ws/account/save", Access.PRIVATE, this::updateEmail).when(r -> r.has("email"));
        server.api("POST", "/ws/account/save", Access.PRIVATE, this::updatePassword).when(r -> r.has("oldPassword"));
        server.api("GET", "/ws/account/resendConfirmationEmail", Access.PRIVATE, this::sendActivationLink);
        server.api("GET", "/f/account/parameters", Access.PRIVATE, this::parameters);
        server.api("POST", "/ws/account/saveNotification", Access.PRIVATE, this::saveParameters);
        server.api("POST", "/f/account/unsubscription", Access.PUBLIC, this::unsubscribe);
    }

    private Reply account(Request request) throws JSONException {
        Member m = request.user;
        Account account = store.account(m);
        return Reply.json(obj("email", m.email,
                "emailStatus", obj("validated", account.emailValidated, "bounced", account.emailBounced),
                "detail", obj("firstname", account.firstName, "lastname", account.lastName)));
    }

    /** TEXT route: "true". */
    private Reply saveNames(Request request) {
        String first = trimmed(request.param("firstname"));
        String last = trimmed(request.param("lastname"));
        if (first.isEmpty() || last.isEmpty()) {
            return Reply.refuse(400, "Please give your first and last names.");
        }
        Account account = store.account(request.user);
        account.firstName = first;
        account.lastName = last;
        return Reply.text("true");
    }

    /** The app takes only the bare body "true" as success, and shows the "message" of anything else. */
    private Reply updateEmail(Request request) {
        Member m = request.user;
        String email = trimmed(request.param("email"));
        Member other = store.memberByLogin(email);
        if (!AuthRoutes.EMAIL.matcher(email).find()) {
            return Reply.fail("This e-mail address is not valid.");
        }
        if (other != null && other != m) {
            return Reply.fail("This e-mail address is already used by a member.");
        }
        if (!email.equalsIgnoreCase(m.email)) {
            Account account = store.account(m);
            m.email = email;
            account.emailValidated = false;
            account.emailBounced = false;
            sendActivationMail(m);
        }
        return Reply.text("true");
    }

    private Reply updatePassword(Request request) {
        Member m = request.user;
        String password = request.param("password");
        if (!m.passwordIs(request.param("oldPassword"))) {
            return Reply.fail("Your current password is not this one.");
        }
        List<String> errors = new ArrayList<>();
        AuthRoutes.checkPassword(password, errors);
        if (!errors.isEmpty()) {
            return Reply.fail(errors.get(0));
        }
        m.setPassword(password);
        return Reply.text("true");
    }

    /** TEXT route: "true" once the mail is sent. */
    private Reply sendActivationLink(Request request) {
        Member m = request.user;
        if (store.account(m).emailValidated) {
            return Reply.refuse(409, "Your e-mail address is already validated.");
        }
        sendActivationMail(m);
        return Reply.text("true");
    }

    private void sendActivationMail(Member m) {
        store.send(m.email, "Confirm your e-mail address", "Hello " + m.displayName
                + ", please confirm that " + m.email + " is your e-mail address.");
    }

    /** Notifications (mail and mobile per type), mails a day, reset on connection, and the advanced parameters. */
    private Reply parameters(Request request) throws JSONException {
        Account account = store.account(request.user);
        JSONArray notifications = new JSONArray();
        for (Map.Entry<String, String> type : Account.NOTIFICATIONS.entrySet()) {
            notifications.put(obj("type", type.getKey(), "label", type.getValue(), "values",
                    obj("mail", account.mailNotifications.contains(type.getKey()),
                            "mobile", account.mobileNotifications.contains(type.getKey()))));
        }
        JSONObject perDay = new JSONObject();
        for (int count : Account.EMAILS_PER_DAY) {
            perDay.put(String.valueOf(count), count == account.emailsPerDay);
        }
        JSONArray parameters = new JSONArray();
        for (Map.Entry<String, String> parameter : Account.PARAMETERS.entrySet()) {
            parameters.put(obj("type", parameter.getKey(), "label", parameter.getValue(),
                    "value", account.parameters.contains(parameter.getKey())));
        }
        return Reply.json(obj("notifications", notifications, "emailPerDay", perDay,
                "notificationCountParams", obj("reset_on_connect", account.resetCountersOnConnection ? 1 : 0),
                "parameters", parameters));
    }

    /**
     * Either screen's form: notification[type][email|mobile] = 1 or empty, notification[resetOnConnect],
     * notification[counter] (notifications), or notification[parameter] = 1 or 0 (advanced). Only what
     * is sent changes.
     */
    private Reply saveParameters(Request request) throws JSONException {
        Account account = store.account(request.user);
        String counter = request.param("notification[counter]");
        if (counter != null) {
            if (Arrays.stream(Account.EMAILS_PER_DAY).noneMatch(n -> String.valueOf(n).equals(counter.trim()))) {
                return Reply.fail("Choose one of the numbers of mails a day.");
            }
            account.emailsPerDay = Integer.parseInt(counter.trim());
        }
        if (request.has("notification[resetOnConnect]")) {
            account.resetCountersOnConnection = "1".equals(request.param("notification[resetOnConnect]"));
        }
        for (String type : Account.NOTIFICATIONS.keySet()) {
            set(account.mailNotifications, type, request, "notification[" + type + "][email]");
            set(account.mobileNotifications, type, request, "notification[" + type + "][mobile]");
        }
        for (String parameter : Account.PARAMETERS.keySet()) {
            set(account.parameters, parameter, request, "notification[" + parameter + "]");
        }
        return Reply.json(obj("result", true));
    }

    private static void set(Set<String> on, String key, Request request, String param) {
        if (request.has(param)) {
            if ("1".equals(request.param(param))) {
                on.add(key);
            } else {
                on.remove(key);
            }
        }
    }

    /** cancel=1 closes the account of the session cookie's member; the app then logs out. */
    private Reply unsubscribe(Request request) throws JSONException {
        if (request.user == null) {
            return Reply.refuse(401, "Not signed in");
        }
        if (!"1".equals(request.param("cancel"))) {
            return Reply.refuse(400, "Confirm with cancel=1.");
        }
        store.send(request.user.email, "Your account is closed", "Goodbye " + request.user.displayName
                + ", your account is closed.");
        store.unsubscribe(request.user);
        return Reply.ok();
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
