package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.City;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Towns: CityCompletion (towns of a country whose name starts with the typed text) and
 * LocateCoordinate (the nearest known town of a position), from the countries the app ships and
 * the towns of stubs/server/data/cities.json.
 */
final class PlaceRoutes {
    private static final int MAX_COMPLETIONS = 20;
    /** Farther than this from every known town, a position is not located. */
    private static final double MAX_DISTANCE_KM = 150;

    private final Store store;

    PlaceRoutes(ServerReplacement server) {
        store = server.store();
        server.api("GET", "/f/autocompletion/city", Access.PRIVATE, this::cityCompletion);
        server.api("GET", "/ws/registration/locate", Access.PRIVATE, this::locate);
    }

    private Reply cityCompletion(Request request) throws JSONException {
        Long countryId = request.longParam("countryId");
        String typed = plain(request.param("restrictedName"));
        if (countryId == null || !store.countries.containsKey(countryId)) {
            return Reply.fail("This country is not known.");
        }
        JSONArray result = new JSONArray();
        for (City city : store.cities.values()) {
            if (city.countryId == countryId && plain(city.name).startsWith(typed) && result.length() < MAX_COMPLETIONS) {
                result.put(obj("id", city.id, "value", city.name));
            }
        }
        return Reply.json(result);
    }

    private Reply locate(Request request) throws JSONException {
        Double lat = request.doubleParam("lat");
        Double lon = request.doubleParam("lon");
        if (lat == null || lon == null) {
            return Reply.fail("No position given.");
        }
        City nearest = null;
        double best = Double.MAX_VALUE;
        for (City city : store.cities.values()) {
            double d = distanceKm(lat, lon, city.latitude, city.longitude);
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        if (nearest == null || best > MAX_DISTANCE_KM) {
            return Reply.fail("No known town near your position; please choose it.");
        }
        return Reply.json(obj("country", ProfileRoutes.place(nearest.countryId, store.countries.get(nearest.countryId)),
                "city", ProfileRoutes.place(nearest.id, nearest.name)));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower case without accents: "Saint-Étienne" → "saint-etienne". */
    private static String plain(String s) {
        return s == null ? "" : Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
