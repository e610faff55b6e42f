package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.FacebookIdentity;
import com.gallavia.server.Store.Member;

import java.text.Normalizer;
import java.time.LocalDate;

import org.json.JSONException;

/**
 * Getting in with Facebook: FacebookConnect (on SignIn's endpoint, told apart by FBAuth[accessToken])
 * and FacebookRegister. The access token is checked against the identities registered in the
 * Store (standing in for Facebook's token check).
 */
final class FacebookRoutes {
    private final Store store;

    FacebookRoutes(ServerReplacement server) {
        store = server.store();
        server.api("POST", "/ws/public/auth", Access.PUBLIC, this::connect).when(request -> request.has("FBAuth[accessToken]"));
        server.api("POST", "/ws/registration/facebook", Access.PUBLIC, this::register);
    }

    /** A refusal (success false) makes the app register with the same token. */
    private Reply connect(Request request) throws JSONException {
        FacebookIdentity identity = store.facebookIdentity(request.param("FBAuth[accessToken]"));
        if (identity == null) {
            return Reply.fail("Facebook did not accept this session; please log in to Facebook again.");
        }
        Member m = store.member(identity.memberId);
        if (m == null) {
            return Reply.fail("No member is linked to this Facebook account.");
        }
        return Reply.json(obj("success", true, "token", store.openSession(m), "user", AuthRoutes.authUser(m)));
    }

    /** A new member from what Facebook tells: e-mail, gender, birth date, and a pseudo made from the first name. */
    private Reply register(Request request) throws JSONException {
        FacebookIdentity identity = store.facebookIdentity(request.param("accessToken"));
        if (identity == null) {
            return Reply.fail("Facebook did not accept this session; please log in to Facebook again.");
        }
        if (store.member(identity.memberId) != null) {
            return Reply.fail("This Facebook account is already registered.");
        }
        if (identity.email == null || store.memberByLogin(identity.email) != null) {
            return Reply.fail("Your Facebook e-mail address is missing or already used by a member.");
        }
        if (identity.bornDate == null || identity.bornDate.plusYears(18).isAfter(LocalDate.now())) {
            return Reply.fail("You must be 18 or over to register.");
        }
        Member m = store.newMember();
        m.email = identity.email;
        m.displayName = pseudo(identity.firstName);
        m.genderId = identity.genderId;
        m.bornDate = identity.bornDate;
        // Base search as for Register: the other sex, ten years around one's age.
        m.searchGenders.add(m.genderId == 1 ? 2 : 1);
        m.ageMin = Math.max(18, m.age() - 10);
        m.ageMax = Math.min(99, m.age() + 10);
        identity.memberId = m.id;
        return Reply.json(obj("success", true, "token", store.openSession(m), "user", AuthRoutes.authUser(m)));
    }

    /** "Léa" → "Lea", then "Lea2", "Lea3"… while taken; 3 to 15 letters or digits. */
    private String pseudo(String firstName) {
        String base = Normalizer.normalize(firstName == null ? "" : firstName, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9]", "");
        base = base.length() < 3 ? (base + "fb1").substring(0, 3) : base.substring(0, Math.min(12, base.length()));
        String pseudo = base;
        for (int i = 2; store.memberByLogin(pseudo) != null; i++) {
            pseudo = base + i;
        }
        return pseudo;
    }
}
