package com.gallavia.server;

import static com.gallavia.server.Reply.obj;

import com.gallavia.server.ServerReplacement.Access;
import com.gallavia.server.Store.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The criteria dictionary (stubs/server/data/criteria.json) and each member's answers:
 * CriteriaData, Criterias (the member's form, mandatory=1 for registration), CriteriaValue,
 * SaveCriterias. A value given as [id, label, [genders]] only exists for those genders.
 */
final class CriteriaRoutes {
    private static final Pattern KEY = Pattern.compile("(criteria|searchCriteria)\\[(\\d+)\\](\\[\\d+\\])?");

    private final Store store;
    private final JSONArray groups;
    private final Map<Integer, JSONObject> criteriaById = new LinkedHashMap<>();
    private final Map<Integer, Integer> criteriaOfValue = new HashMap<>();

    CriteriaRoutes(ServerReplacement server) {
        store = server.store();
        try {
            groups = store.criteriaData.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONArray criterias = groups.getJSONObject(g).getJSONArray("criterias");
                for (int c = 0; c < criterias.length(); c++) {
                    JSONObject criteria = criterias.getJSONObject(c);
                    criteriaById.put(criteria.getInt("id"), criteria);
                    JSONArray values = criteria.getJSONArray("values");
                    for (int v = 0; v < values.length(); v++) {
                        criteriaOfValue.put(values.getJSONArray(v).getInt(0), criteria.getInt("id"));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("criteria.json", e);
        }
        server.api("GET", "/ws/public/criterias", Access.PUBLIC, this::criteriaData);
        server.api("GET", "/ws/profile/criteria", Access.PRIVATE, this::criterias);
        server.api("GET", "/ws/profile/criterias", Access.PRIVATE, this::criteriaValue);
        server.api("POST", "/ws/profile/saveCriteria", Access.PRIVATE, this::saveCriterias);
    }

    private static boolean forGender(JSONArray value, int genderId) throws JSONException {
        if (value.length() < 3) {
            return true;
        }
        JSONArray genders = value.getJSONArray(2);
        for (int i = 0; i < genders.length(); i++) {
            if (genders.getInt(i) == genderId) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject criteriaFields(JSONObject criteria) throws JSONException {
        return obj("id", criteria.getInt("id"), "label", criteria.getString("label"),
                "type", criteria.getString("type"), "isEditable", true);
    }

    /** The whole dictionary, and which values each gender can have. */
    private Reply criteriaData(Request request) throws JSONException {
        JSONObject sexValues = new JSONObject();
        for (int gender = 1; gender <= 3; gender++) {
            JSONArray ids = new JSONArray();
            for (JSONObject criteria : criteriaById.values()) {
                JSONArray values = criteria.getJSONArray("values");
                for (int v = 0; v < values.length(); v++) {
                    if (forGender(values.getJSONArray(v), gender)) {
                        ids.put(values.getJSONArray(v).getInt(0));
                    }
                }
            }
            sexValues.put(String.valueOf(gender), ids);
        }
        JSONObject groupsJson = new JSONObject();
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            JSONArray criterias = new JSONArray();
            JSONArray source = group.getJSONArray("criterias");
            for (int c = 0; c < source.length(); c++) {
                JSONArray values = new JSONArray();
                JSONArray sourceValues = source.getJSONObject(c).getJSONArray("values");
                for (int v = 0; v < sourceValues.length(); v++) {
                    JSONArray value = sourceValues.getJSONArray(v);
                    values.put(obj("criteriaValue", obj("id", value.getInt(0), "label", value.getString(1), "order", v, "selected", false)));
                }
                criterias.put(obj("criteria", criteriaFields(source.getJSONObject(c)), "values", values));
            }
            groupsJson.put(String.valueOf(group.getInt("id")), obj("id", group.getInt("id"), "label", group.getString("label"), "criterias", criterias));
        }
        return Reply.json(obj("sex_criteria_value", sexValues, "criteria_group", groupsJson));
    }

    /** The member's own form: the criteria of the groups (only mandatory ones with mandatory=1), values for the member's gender, answers selected. */
    private Reply criterias(Request request) throws JSONException {
        boolean mandatoryOnly = "1".equals(request.param("mandatory"));
        Member m = request.user;
        JSONArray result = new JSONArray();
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            JSONArray criterias = new JSONArray();
            JSONArray source = group.getJSONArray("criterias");
            for (int c = 0; c < source.length(); c++) {
                JSONObject criteria = source.getJSONObject(c);
                if (mandatoryOnly && !criteria.optBoolean("mandatory")) {
                    continue;
                }
                Set<Integer> answers = criteria.optBoolean("search") ? m.searchCriteria : m.criteria;
                JSONArray values = new JSONArray();
                JSONArray sourceValues = criteria.getJSONArray("values");
                for (int v = 0; v < sourceValues.length(); v++) {
                    JSONArray value = sourceValues.getJSONArray(v);
                    if (forGender(value, m.genderId)) {
                        values.put(obj("id", value.getInt(0), "label", value.getString(1), "order", v,
                                "selected", answers.contains(value.getInt(0))));
                    }
                }
                criterias.put(criteriaFields(criteria).put("values", values));
            }
            if (criterias.length() > 0) {
                result.put(obj("id", group.getInt("id"), "label", group.getString("label"), "criterias", criterias));
            }
        }
        return Reply.json(obj("groups", result));
    }

    /** A member's answers: "user" (about them) and "search" (what they look for), as value ids. */
    private Reply criteriaValue(Request request) throws JSONException {
        Member m = store.member(request.longParam("user_id"));
        if (m == null) {
            return Reply.fail("This member does not exist.");
        }
        return Reply.json(obj("user", Reply.arr(m.criteria), "search", Reply.arr(m.searchCriteria)));
    }

    /** criteria[id][i]=valueId (criteria[id]= clears it), searchCriteria[id][i]=… for the search. TEXT route. */
    private Reply saveCriterias(Request request) {
        Map<String, List<Integer>> answers = new LinkedHashMap<>();
        for (String name : request.names()) {
            Matcher key = KEY.matcher(name);
            if (!key.matches()) {
                continue;
            }
            int criteriaId = Integer.parseInt(key.group(2));
            if (!criteriaById.containsKey(criteriaId)) {
                return Reply.refuse(400, "Unknown criteria " + criteriaId);
            }
            List<Integer> ids = answers.computeIfAbsent(key.group(1) + ":" + criteriaId, k -> new ArrayList<>());
            for (String value : request.values(name)) {
                if (value == null || value.isEmpty()) {
                    continue;
                }
                Integer valueId;
                try {
                    valueId = Integer.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    valueId = null;
                }
                if (valueId == null || !Integer.valueOf(criteriaId).equals(criteriaOfValue.get(valueId))) {
                    return Reply.refuse(400, "Value " + value + " is not one of criteria " + criteriaId);
                }
                ids.add(valueId);
            }
        }
        Member m = request.user;
        for (Map.Entry<String, List<Integer>> answer : answers.entrySet()) {
            String[] kind = answer.getKey().split(":");
            Set<Integer> set = kind[0].equals("criteria") ? m.criteria : m.searchCriteria;
            int criteriaId = Integer.parseInt(kind[1]);
            set.removeIf(id -> Integer.valueOf(criteriaId).equals(criteriaOfValue.get(id)));
            set.addAll(answer.getValue());
        }
        return Reply.text("true");
    }
}
