package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.City;
import com.gallavia.server.Store.Member;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search (POST /f/, pages from 0): the members the searcher may meet, filtered by the search[...]
 * params or, where one is missing, by his base search (genders, ages, range around his search town
 * or his town). With search[latitude]/[longitude] (search around me) the centre is that position
 * and no range applies unless search[location] is sent. Nearest first (by their towns); members
 * without a town are out of any range, else last. Neither the searcher nor members blocked either
 * way are found.
 * Also the list-user item and the paging every member list answers with.
 */
final class SearchRoutes {
    private static final int ITEMS_PER_PAGE = 20;
    private static final Pattern GENDER = Pattern.compile("search\\[gender\\]\\[(\\d+)\\]");
    private static final Pattern CRITERIA = Pattern.compile("search\\[criterias\\]\\[(\\d+)\\]\\[\\d+\\]");

    private final Store store;

    SearchRoutes(ServerReplacement server) {
        store = server.store();
        server.api("POST", "/f/", Access.PRIVATE, this::search);
    }

    private Reply search(Request request) throws JSONException {
        Member me = request.user;
        Set<Integer> genders = new HashSet<>();
        Map<Integer, Set<Integer>> criteria = new HashMap<>();
        for (String name : request.names()) {
            Matcher g = GENDER.matcher(name);
            Matcher c = CRITERIA.matcher(name);
            if (g.matches() && "1".equals(request.param(name))) {
                genders.add(Integer.valueOf(g.group(1)));
            } else if (c.matches() && request.longParam(name) != null) {
                criteria.computeIfAbsent(Integer.valueOf(c.group(1)), k -> new HashSet<>()).add(request.longParam(name).intValue());
            }
        }
        if (genders.isEmpty()) {
            genders.addAll(me.searchGenders);
        }
        Long ageMin = request.longParam("search[age][0]");
        Long ageMax = request.longParam("search[age][1]");
        boolean withPhoto = "1".equals(request.param("search[validPicture]"));
        Long range = request.longParam("search[location]");
        Double lat = request.doubleParam("search[latitude]");
        Double lon = request.doubleParam("search[longitude]");
        if (lat == null || lon == null) {
            City centre = store.city(request.longParam("search[locationId]"));
            if (centre == null) {
                centre = store.city(me.searchCityId != null ? me.searchCityId : me.cityId);
            }
            lat = centre == null ? null : centre.latitude;
            lon = centre == null ? null : centre.longitude;
            if (range == null) {
                range = (long) me.searchRange;
            }
        }

        List<Member> found = new ArrayList<>();
        Map<Long, Double> distance = new HashMap<>();
        for (Member m : store.members.values()) {
            if (m == me || store.blockedBetween(me, m) || m.bornDate == null
                    || (!genders.isEmpty() && !genders.contains(m.genderId))
                    || m.age() < (ageMin != null ? ageMin : me.ageMin) || m.age() > (ageMax != null ? ageMax : me.ageMax)
                    || (withPhoto && store.defaultPhoto(m) == null) || !hasOneOfEach(m, criteria)) {
                continue;
            }
            City city = store.city(m.cityId);
            if (lat != null) {
                double d = city == null ? Double.MAX_VALUE : PlaceRoutes.distanceKm(lat, lon, city.latitude, city.longitude);
                if (range != null && d > range) {
                    continue;
                }
                distance.put(m.id, d);
            }
            found.add(m);
        }
        found.sort(Comparator.comparingDouble((Member m) -> distance.getOrDefault(m.id, 0.0)).thenComparingLong(m -> m.id));
        return page(store, request, found, 0);
    }

    /** For each criteria asked, the member has one of the values asked. */
    private static boolean hasOneOfEach(Member m, Map<Integer, Set<Integer>> criteria) {
        for (Set<Integer> values : criteria.values()) {
            if (values.stream().noneMatch(m.criteria::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One page of a member list: {"items":[…],"pages":last page,"currentPage":page}. The page is
     * the "page" param, else the first (0 for Search, 1 for the other lists); itemPerPage, else 20.
     */
    static Reply page(Store store, Request request, List<Member> members, int firstPage) throws JSONException {
        Long asked = request.longParam("itemPerPage");
        int perPage = asked == null ? ITEMS_PER_PAGE : (int) Math.max(1, Math.min(100, asked));
        Long pageParam = request.longParam("page");
        int page = pageParam == null ? firstPage : pageParam.intValue();
        int lastPage = firstPage + Math.max(0, (members.size() - 1) / perPage);
        JSONArray items = new JSONArray();
        int from = (page - firstPage) * perPage;
        for (int i = Math.max(0, from); i >= 0 && i < members.size() && i < from + perPage; i++) {
            items.put(listItem(store, members.get(i)));
        }
        return Reply.json(obj("items", items, "pages", lastPage, "currentPage", page));
    }

    /** The "list user item" of member lists and Search (with the member's criteria values). */
    static JSONObject listItem(Store store, Member m) throws JSONException {
        JSONArray pictures = new JSONArray();
        for (Long id : m.photoIds) {
            pictures.put(PictureRoutes.photoJson(store.photos.get(id)));
        }
        JSONObject item = obj("user", obj("id", m.id, "age", m.age(), "gender_id", m.genderId),
                "user_has_channel", obj("displayName", m.displayName),
                "pictures", pictures,
                "criterias", new JSONArray(m.criteria));
        City city = store.city(m.cityId);
        if (city != null) {
            item.put("location", ProfileRoutes.place(city.id, city.name));
            item.put("locationExtra", obj("latitude", city.latitude, "longitude", city.longitude));
        }
        if (m.description != null) {
            item.put("user_description", obj("description", m.description, "status", m.descriptionStatus));
        }
        return item;
    }
}
