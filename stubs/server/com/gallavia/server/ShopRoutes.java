package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.StorePurchase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is bought in the app and what it gives. PlaystorePurchase accepts a purchase only as a
 * real server would: the store's signature of the purchase data holds with the app's public key
 * (pf_googleplay_publickey), it is this app's, purchased (state 0), of a product the app sells,
 * made for this member (the developer payload the app derives from his id and the SKU), and its
 * token is no other member's. A subscription lasts a week, month or year from its purchase time
 * (by its SKU), a pole position a week. PlaystoreSubscriptionCheck and PlaystorePolePositionCheck
 * answer from the purchases kept; Spotlight lists the members with a current pole position first
 * (the one bought last first: that is rank 1); ChatKey gives a subscriber the peer's chat key and
 * anyone else an empty one (the app then shows its paywall).
 */
final class ShopRoutes {
    /** The fields of the store's purchase data, which its signature covers (the app adds others). */
    private static final List<String> SIGNED_FIELDS = Arrays.asList("orderId", "packageName", "productId",
            "purchaseTime", "purchaseState", "developerPayload", "purchaseToken", "autoRenewing");
    private static final long POLE_POSITION_DAYS = 7;

    private final Store store;
    private final PublicKey storeKey;
    /** What each SKU gives: the end of a purchase from its start. */
    private final Map<String, UnaryOperator<ZonedDateTime>> products = new HashMap<>();
    private final String poleSku;

    ShopRoutes(ServerReplacement server) {
        store = server.store();
        String billing;
        try {
            billing = new String(Files.readAllBytes(Store.root().resolve("src/main/res/values/billing.xml")), StandardCharsets.UTF_8);
            storeKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(resource(billing, "pf_googleplay_publickey"))));
        } catch (Exception e) {
            throw new IllegalStateException("The app's billing resources can't be read", e);
        }
        products.put(resource(billing, "pf_product_sub_week"), t -> t.plusWeeks(1));
        products.put(resource(billing, "pf_product_sub_month"), t -> t.plusMonths(1));
        products.put(resource(billing, "pf_product_sub_year"), t -> t.plusYears(1));
        poleSku = resource(billing, "pf_product_poleposition");
        products.put(poleSku, t -> t.plusDays(POLE_POSITION_DAYS));
        server.api("POST", "/ws/mobile/playstorePurchase", Access.PRIVATE, this::purchase);
        server.api("GET", "/ws/mobile/playstoreSubscriptionCheck", Access.PRIVATE,
                request -> Reply.json(obj("success", true, "subscribed", store.isSubscribed(request.user))));
        server.api("GET", "/ws/mobile/playstorePolePositionCheck", Access.PRIVATE, this::polePositionCheck);
        server.api("GET", "/f/list/spotlight", Access.PRIVATE, this::spotlight);
        server.api("GET", "/ws/chat/sendMessageKey", Access.PRIVATE, this::chatKey);
    }

    /** data: the store's purchase data with the SKU details, itemType, signature (and duration) added. */
    private Reply purchase(Request request) throws Exception {
        Member me = request.user;
        String data = request.param("data");
        JSONObject json;
        String signed;
        try {
            json = new JSONObject(data);
            signed = signedPart(data);
        } catch (Exception e) {
            return Reply.fail("This purchase can't be read.");
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(storeKey);
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        boolean signatureHolds;
        try {
            signatureHolds = verifier.verify(Base64.getDecoder().decode(json.optString("signature")));
        } catch (Exception e) {
            signatureHolds = false;
        }
        String sku = json.optString("productId");
        String token = json.optString("purchaseToken");
        if (!signatureHolds) {
            return Reply.fail("The store's signature of this purchase does not hold.");
        }
        if (!store.appId.equals(json.optString("packageName")) || json.optInt("purchaseState", -1) != 0
                || !products.containsKey(sku) || token.isEmpty()) {
            return Reply.fail("This is not a purchase of this app.");
        }
        long uid = me.id;
        if (!String.valueOf((sku + (uid ^ (uid / 7 + 42))).hashCode()).equals(json.optString("developerPayload"))) {
            return Reply.fail("This purchase was made for another member.");
        }
        StorePurchase known = store.purchase(token);
        if (known != null) {
            return known.memberId == me.id ? Reply.ok() : Reply.fail("This purchase was made for another member.");
        }
        long time = json.optLong("purchaseTime");
        long end = products.get(sku).apply(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC)).toInstant().toEpochMilli();
        store.purchases.add(new StorePurchase(me.id, sku, !sku.equals(poleSku), token, time, end));
        return Reply.ok();
    }

    private Reply polePositionCheck(Request request) throws JSONException {
        int rank = store.polePositions().indexOf(request.user) + 1;
        return Reply.json(rank == 0 ? obj("success", true, "subscribed", false)
                : obj("success", true, "subscribed", true, "rank", rank));
    }

    /**
     * The members the viewer may meet (not himself, none blocked either way, of the genders he
     * searches): those in pole position first, by rank, then the others, the newest first.
     */
    private Reply spotlight(Request request) throws JSONException {
        Member me = request.user;
        List<Member> members = new ArrayList<>(store.polePositions());
        List<Member> others = new ArrayList<>(store.members.values());
        others.sort((a, b) -> Long.compare(b.id, a.id));
        others.removeAll(members);
        members.addAll(others);
        members.removeIf(m -> m == me || store.blockedBetween(me, m) || m.bornDate == null
                || (!me.searchGenders.isEmpty() && !me.searchGenders.contains(m.genderId)));
        return SearchRoutes.page(store, request, members, 1);
    }

    /** The key the app puts in each text to userId: the peer's own chat key, for subscribers only. */
    private Reply chatKey(Request request) throws JSONException {
        Member peer = store.member(request.longParam("userId"));
        if (peer == null) {
            return Reply.fail("This member does not exist.");
        }
        return Reply.json(obj("success", true, "key", store.isSubscribed(request.user) ? peer.chatKey : ""));
    }

    /**
     * The text the store signed: the object of its own fields, as the app sent them (same order,
     * same text), without the fields the app added.
     */
    private static String signedPart(String json) {
        StringBuilder signed = new StringBuilder("{");
        int i = skipSpaces(json, 0);
        if (json.charAt(i) != '{') {
            throw new IllegalArgumentException("Not a JSON object");
        }
        i = skipSpaces(json, i + 1);
        while (json.charAt(i) != '}') {
            int keyEnd = endOfValue(json, i);
            String key = json.substring(i, keyEnd);
            int valueStart = skipSpaces(json, skipSpaces(json, keyEnd) + 1);
            int valueEnd = endOfValue(json, valueStart);
            if (SIGNED_FIELDS.contains(key.substring(1, key.length() - 1))) {
                signed.append(signed.length() > 1 ? "," : "").append(key).append(':').append(json, valueStart, valueEnd);
            }
            i = skipSpaces(json, valueEnd);
            if (json.charAt(i) == ',') {
                i = skipSpaces(json, i + 1);
            }
        }
        return signed.append('}').toString();
    }

    /** The end of the JSON value (string, number, literal, object or array) starting at i. */
    private static int endOfValue(String json, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    return i;
                }
                if (--depth == 0) {
                    return i + 1;
                }
            } else if (depth == 0 && (c == ',' || c == ':' || Character.isWhitespace(c))) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unfinished JSON");
    }

    private static int skipSpaces(String json, int i) {
        while (Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String resource(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException("No string resource " + name);
        }
        return m.group(1).trim();
    }
}
