package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Getting in: Register, SignIn, LostPassword, Password (chosen at registration), Terms. */
final class AuthRoutes {
    static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    static final Pattern PSEUDO = Pattern.compile("[a-zA-Z0-9_-]{3,15}");
    private static final String SPECIAL = "@#&\"'()?!.,;:/=+-_*$";

    private final Store store;

    AuthRoutes(ServerReplacement server) {
        store = server.store();
        server.api("POST", "/ws/registration/register", Access.PUBLIC, this::register);
        server.api("POST", "/ws/public/auth", Access.PUBLIC, this::signIn).encrypted();
        server.api("POST", "/ws/public/lostPassword", Access.PUBLIC, this::lostPassword);
        server.api("GET", "/f/account/password", Access.PRIVATE, this::choosePassword);
        server.api("GET", "/ws/public/cgu", Access.PUBLIC, request -> Reply.html(store.terms));
    }

    /** The "user" object of SignIn / Register (ConnectedUser keeps it). */
    static JSONObject authUser(Member m) throws JSONException {
        return obj("id", m.id, "display_name", m.displayName, "born_date", m.bornDate.toString(),
                "gender_id", m.genderId, "pictures", m.photoIds.size(), "email", m.email);
    }

    private Reply register(Request request) throws JSONException {
        JSONObject errors = new JSONObject();
        String email = request.param("email");
        String pseudo = request.param("display_name");
        Long genderId = request.longParam("gender_id");
        LocalDate born = null;
        if (email == null || email.trim().isEmpty()) {
            errors.put("email", "Please give your e-mail address.");
        } else if (!EMAIL.matcher(email.trim()).find()) {
            errors.put("email", "This e-mail address is not valid.");
        } else if (store.memberByLogin(email.trim()) != null) {
            errors.put("email", "This e-mail address is already used by a member.");
        }
        if (pseudo == null || !PSEUDO.matcher(pseudo).matches()) {
            errors.put("display_name", "The username must be 3 to 15 letters, digits, - or _.");
        } else if (store.memberByLogin(pseudo) != null) {
            errors.put("display_name", "This username is already taken.");
        }
        try {
            born = LocalDate.parse(String.valueOf(request.param("born_date")));
            if (born.plusYears(18).isAfter(LocalDate.now())) {
                errors.put("born_date", "You must be 18 or over to register.");
            }
        } catch (DateTimeParseException e) {
            errors.put("born_date", "Please give your birth date.");
        }
        if (genderId == null || genderId < 1 || genderId > 3) {
            errors.put("gender_id", "Please say whether you are a man, a woman or a couple.");
        }
        if (errors.length() > 0) {
            return Reply.json(obj("success", false, "errors", errors));
        }
        Member m = store.newMember();
        m.email = email.trim();
        m.displayName = pseudo;
        m.genderId = genderId.intValue();
        m.bornDate = born;
        m.language = request.param("language");
        m.blackbox = request.param("bb");
        // Base search: the other sex (couples: everyone), ten years around one's age.
        m.searchGenders.add(m.genderId == 1 ? 2 : 1);
        if (m.genderId == 3) {
            m.searchGenders.add(2);
            m.searchGenders.add(3);
        }
        m.ageMin = Math.max(18, m.age() - 10);
        m.ageMax = Math.min(99, m.age() + 10);
        store.send(m.email, "Welcome", "Welcome " + m.displayName + ", your account is open.");
        return Reply.json(obj("success", true, "token", store.openSession(m), "user", authUser(m)));
    }

    /** login = display name (what the splash sends) or e-mail (what a member may type). */
    private Reply signIn(Request request) throws JSONException {
        Member m = store.memberByLogin(request.param("login"));
        if (m == null || !m.passwordIs(request.param("password"))) {
            return Reply.fail("Wrong login or password.");
        }
        return Reply.json(obj("success", true, "token", store.openSession(m), "user", authUser(m)));
    }

    /** Success carries no "message": the app takes any message as a failure. */
    private Reply lostPassword(Request request) throws JSONException {
        String email = request.param("email") == null ? "" : request.param("email").trim();
        Member m = store.memberByLogin(email);
        if (m == null || !email.equalsIgnoreCase(m.email)) {
            return Reply.fail("No member uses this e-mail address.");
        }
        store.send(m.email, "Your password", "Hello " + m.displayName
                + ", choose a new password with this code: " + Store.randomHex(6));
        return Reply.ok();
    }

    /** Registration's last step; "errors" is an array of every rule the password breaks. */
    private Reply choosePassword(Request request) throws JSONException {
        String password = request.param("passwordNew");
        List<String> errors = new ArrayList<>();
        if (request.user.hasPassword()) {
            errors.add("Your password is already chosen; change it from your account.");
        } else {
            checkPassword(password, errors);
        }
        if (!errors.isEmpty()) {
            return Reply.json(obj("success", false, "errors", Reply.arr(errors)));
        }
        request.user.setPassword(password);
        return Reply.ok();
    }

    /** Adds each rule a new password breaks (also for UpdatePassword). */
    static void checkPassword(String password, List<String> errors) {
        if (password == null) {
            errors.add("Please choose a password.");
            return;
        }
        if (password.length() < 8 || password.length() > 15) {
            errors.add("The password must be 8 to 15 characters long.");
        }
        if (!password.matches(".*\\p{javaLowerCase}.*") || !password.matches(".*\\p{javaUpperCase}.*")) {
            errors.add("The password must contain lower and upper case letters.");
        }
        if (!password.matches(".*\\d.*")) {
            errors.add("The password must contain a digit.");
        }
        if (password.chars().noneMatch(c -> SPECIAL.indexOf(c) >= 0)) {
            errors.add("The password must contain a special character.");
        }
    }
}
