package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Account;
import com.gallavia.server.Store.City;
import com.gallavia.server.Store.Member;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Editing my profile: EditGeneral (what may change), UpdateDisplayName, UpdateBirthday,
 * SaveDescription, and my base search, the one searches start from (Member.searchGenders, ageMin,
 * ageMax, searchCityId, searchRange): SaveGenderSearch, SaveAgeSearch, SaveLocationSearch.
 */
final class ProfileEditRoutes {
    private static final int DESCRIPTION_MIN = 20;
    private static final int RANGE_MIN = 10;
    private static final int RANGE_MAX = 100;

    private final Store store;

    ProfileEditRoutes(ServerReplacement server) {
        store = server.store();
        server.api("GET", "/f/profile/editGeneral", Access.PRIVATE, this::editGeneral);
        server.api("POST", "/ws/profile/displayname", Access.PRIVATE, this::updateDisplayName);
        server.api("POST", "/ws/profile/borndate", Access.PRIVATE, this::updateBirthday);
        server.api("POST", "/ws/profile/description", Access.PRIVATE, this::saveDescription);
        server.api("POST", "/ws/profile/searchGenders", Access.PRIVATE, this::saveGenderSearch);
        server.api("PUT", "/ws/profile/ageRange", Access.PRIVATE, this::saveAgeSearch);
        server.api("PUT", "/ws/profile/searchLocation", Access.PRIVATE, this::saveLocationSearch);
    }

    /** The display name may always change (to a free one); the birth date once. */
    private Reply editGeneral(Request request) throws JSONException {
        return Reply.json(obj("canChangeDisplayName", true,
                "canChangeBornDate", !store.account(request.user).bornDateChanged));
    }

    private Reply updateDisplayName(Request request) throws JSONException {
        Member m = request.user;
        String name = request.param("displayname") == null ? "" : request.param("displayname").trim();
        Member other = store.memberByLogin(name);
        if (!AuthRoutes.PSEUDO.matcher(name).matches()) {
            return Reply.json(obj("usernameUpdated", false, "message", "The username must be 3 to 15 letters, digits, - or _."));
        }
        if (other != null && other != m) {
            return Reply.json(obj("usernameUpdated", false, "message", "This username is already taken."));
        }
        m.displayName = name;
        return Reply.json(obj("usernameUpdated", true, "displayName", name));
    }

    /** The app takes any JSON answer as done: a refusal goes by status. */
    private Reply updateBirthday(Request request) throws JSONException {
        Account account = store.account(request.user);
        if (account.bornDateChanged) {
            return Reply.refuse(403, "The birth date can be changed once only.");
        }
        LocalDate born;
        try {
            born = LocalDate.of(request.longParam("borndate-year").intValue(),
                    request.longParam("borndate-month").intValue(), request.longParam("borndate-day").intValue());
        } catch (DateTimeException | NullPointerException e) {
            return Reply.refuse(400, "This is not a date.");
        }
        if (born.plusYears(18).isAfter(LocalDate.now())) {
            return Reply.refuse(400, "You must be 18 or over.");
        }
        if (!born.equals(request.user.bornDate)) {
            request.user.bornDate = born;
            account.bornDateChanged = true;
        }
        return Reply.json(obj("success", true, "age", request.user.age()));
    }

    private Reply saveDescription(Request request) throws JSONException {
        String description = request.param("description") == null ? "" : request.param("description").trim();
        if (description.length() < DESCRIPTION_MIN) {
            return Reply.json(obj("added", false, "message", "The description must be at least " + DESCRIPTION_MIN + " characters long."));
        }
        request.user.description = description;
        request.user.descriptionStatus = "approved"; // no moderation here
        return Reply.json(obj("added", true, "description", description));
    }

    /** genderIds[i] = 1, 2 or 3, at least one. */
    private Reply saveGenderSearch(Request request) throws JSONException {
        Set<Integer> genders = new LinkedHashSet<>();
        for (String name : request.names()) {
            if (name.equals("genderIds") || name.startsWith("genderIds[")) {
                for (String value : request.values(name)) {
                    Long gender = parse(value);
                    if (gender == null || gender < 1 || gender > 3) {
                        return Reply.refuse(400, "Unknown gender " + value);
                    }
                    genders.add(gender.intValue());
                }
            }
        }
        if (genders.isEmpty()) {
            return Reply.fail("Choose whom you are looking for.");
        }
        request.user.searchGenders.clear();
        request.user.searchGenders.addAll(genders);
        return Reply.json(obj("success", true, "genderIds", Reply.arr(genders)));
    }

    /** ageRange = "min,max", 18 &lt;= min &lt;= max &lt;= 99. */
    private Reply saveAgeSearch(Request request) throws JSONException {
        String[] range = String.valueOf(request.param("ageRange")).split(",");
        Long min = range.length == 2 ? parse(range[0]) : null;
        Long max = range.length == 2 ? parse(range[1]) : null;
        if (min == null || max == null || min < 18 || max > 99 || min > max) {
            return Reply.refuse(400, "The ages must be from 18 to 99, the first not above the second.");
        }
        request.user.ageMin = min.intValue();
        request.user.ageMax = max.intValue();
        return Reply.json(obj("success", true, "ageMin", request.user.ageMin, "ageMax", request.user.ageMax));
    }

    /** searchLocationId (a town, optional: else the one before, else mine), searchLocationRange (km). */
    private Reply saveLocationSearch(Request request) throws JSONException {
        Member m = request.user;
        Long range = parse(request.param("searchLocationRange"));
        City city = request.has("searchLocationId") ? store.city(request.longParam("searchLocationId"))
                : store.city(m.searchCityId != null ? m.searchCityId : m.cityId);
        if (request.has("searchLocationId") && city == null) {
            return Reply.refuse(400, "This town is not known.");
        }
        if (range == null || range < RANGE_MIN || range > RANGE_MAX) {
            return Reply.refuse(400, "The distance must be from " + RANGE_MIN + " to " + RANGE_MAX + " km.");
        }
        if (request.has("searchLocationId")) {
            m.searchCityId = city.id;
        }
        m.searchRange = range.intValue();
        return Reply.json(obj("result", obj(
                "searchLocation", obj("searchLocationRange", m.searchRange),
                "searchLocationModel", city == null ? null : ProfileRoutes.place(city.id, city.name),
                "searchLocationCountry", city == null ? null
                        : ProfileRoutes.place(city.countryId, store.countries.get(city.countryId)))));
    }

    private static Long parse(String value) {
        try {
            return Long.valueOf(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
