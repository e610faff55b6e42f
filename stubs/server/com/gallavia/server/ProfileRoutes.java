package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.City;
import com.gallavia.server.Store.Member;
import com.gallavia.server.Store.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Profiles: User (full profile), UserMini (alert item), Welcome (registration description), SaveLocation. */
final class ProfileRoutes {
    private final Store store;
    private final ChatServer chat;

    ProfileRoutes(ServerReplacement server) {
        store = server.store();
        chat = server.chat();
        server.api("GET", "/f/profile/", Access.PRIVATE, this::user);
        server.api("GET", "/f/profile/mini", Access.PRIVATE, this::userMini);
        server.api("POST", "/ws/registration/welcome", Access.PRIVATE, this::welcome);
        server.api("POST", "/ws/profile/location", Access.PRIVATE, this::saveLocation);
    }

    private Reply user(Request request) throws JSONException {
        Member m = store.member(request.longParam("id"));
        if (m == null) {
            return Reply.fail("This member does not exist.");
        }
        if (m != request.user) {
            visited(request.user, m);
        }
        JSONObject models = obj("user", obj("id", m.id, "gender_id", m.genderId, "age", m.age()),
                "uhc", obj("displayName", m.displayName),
                "baseSearch", obj(
                        "from", obj("1", m.searchGenders.contains(1) ? 1 : 0, "2", m.searchGenders.contains(2) ? 1 : 0,
                                "3", m.searchGenders.contains(3) ? 1 : 0),
                        "data", obj("ageMin", m.ageMin, "ageMax", m.ageMax, "heightMin", null, "heightMax", null,
                                "weightMin", null, "weightMax", null)),
                "locationSearch", new JSONArray().put(obj("range", m.searchRange)),
                "pictures", pictures(m));
        City city = store.city(m.cityId);
        if (city != null) {
            models.put("location", place(city.id, city.name));
            models.put("country", place(city.countryId, store.countries.get(city.countryId)));
            models.put("locationExtra", obj("latitude", city.latitude, "longitude", city.longitude));
        }
        City searchCity = m.searchCityId != null ? store.city(m.searchCityId) : city;
        if (searchCity != null) {
            models.put("locationSearchModel", place(searchCity.id, searchCity.name));
            models.put("locationSearchModelCountry", place(searchCity.countryId, store.countries.get(searchCity.countryId)));
        }
        if (m.description != null) {
            models.put("description", obj("description", m.description, "status", m.descriptionStatus));
        }
        // Between me and this member: my favourite or selection, theirs of me; whether I kissed them.
        JSONObject psc = new JSONObject();
        for (String key : store.pscKeys(request.user, m)) {
            psc.put(key, obj("psc", obj("selected", true)));
        }
        return Reply.json(obj("models", models, "psc", psc, "kissed", store.interaction("kiss", request.user, m) != null,
                "pictureAuthorization", obj("given", store.photoAccess(request.user).contains(m.id),
                        "granted", store.photoAccess(m).contains(request.user.id))));
    }

    /**
     * A member opened another member's profile: the visit is kept (once per pair, with its date)
     * and the visited member alerted, unless the visit was already waiting to be seen.
     */
    private void visited(Member visitor, Member visited) throws JSONException {
        Store.Interaction visit = store.interaction("visit", visitor, visited);
        if (visit == null) {
            chat.alert(store.interact("visit", visitor, visited, null, null));
        } else {
            visit.at = System.currentTimeMillis() / 1000;
            if (visit.viewed) {
                visit.viewed = false;
                chat.alert(visit);
            }
        }
    }

    /** The "alert user item" of in-app notifications. */
    private Reply userMini(Request request) throws JSONException {
        Member m = store.member(request.longParam("id"));
        if (m == null) {
            return Reply.fail("This member does not exist.");
        }
        return Reply.json(alertItem(store, m, request.user));
    }

    /** A member as alerts and UserMini show them to the viewer; userStatus: the PSC keys between the two. */
    static JSONObject alertItem(Store store, Member m, Member viewer) throws JSONException {
        City city = store.city(m.cityId);
        Photo photo = store.defaultPhoto(m);
        String url = "//" + store.pictureHost + (photo != null ? "/p/" + photo.id : "/g/" + m.id) + "/" + store.channelId + "/{SIZE}";
        JSONObject status = new JSONObject();
        for (String key : store.pscKeys(viewer, m)) {
            status.put(key, true);
        }
        return obj("user", obj("id", m.id, "gender_id", m.genderId, "age", m.age()),
                "user_has_channel", obj("displayName", m.displayName),
                "location", city == null ? null : place(city.id, city.name),
                "userStatus", status,
                "picture_default_with_size_url", url,
                "picture_default_with_size_size", "{SIZE}");
    }

    /** The description women write at registration (51 to 999 characters). TEXT route. */
    private Reply welcome(Request request) {
        String message = request.param("message");
        if (message == null || message.trim().length() < 51 || message.length() > 999) {
            return Reply.refuse(400, "The description must be 51 to 999 characters long.");
        }
        request.user.description = message.trim();
        request.user.descriptionStatus = "approved"; // no moderation here
        return Reply.text("true");
    }

    private Reply saveLocation(Request request) throws JSONException {
        City city = store.city(request.longParam("locationId"));
        if (city == null) {
            return Reply.fail("This town is not known.");
        }
        request.user.cityId = city.id;
        return Reply.json(obj("success", true, "location", place(city.id, city.name),
                "country", place(city.countryId, store.countries.get(city.countryId)),
                "locationExtra", obj("latitude", city.latitude, "longitude", city.longitude)));
    }

    private JSONArray pictures(Member m) throws JSONException {
        JSONArray array = new JSONArray();
        for (Long id : m.photoIds) {
            array.put(PictureRoutes.photoJson(store.photos.get(id)));
        }
        return array;
    }

    static JSONObject place(long id, String name) throws JSONException {
        return obj("id", id, "name", name);
    }
}
