package com.gallavia.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply and the JSON helpers of the routes. The app reads a server message only from a 2xx
 * JSON body ({"success":false,"message":…}); any other status reaches it as a bare error code.
 */
public final class Reply {
    final int status;
    private final String type;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public static Reply json(Object jsonObjectOrArray) {
        return new Reply(200, "application/json; charset=UTF-8", jsonObjectOrArray.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"success":true} */
    public static Reply ok() throws JSONException {
        return json(obj("success", true));
    }

    /** 200 {"success":false,"message":…}: a refusal the app shows. */
    public static Reply fail(String message) {
        return json(objUnchecked("success", false, "message", message));
    }

    /** A refusal by status code (the app ignores the body and shows its generic error). */
    public static Reply refuse(int status, String message) {
        return new Reply(status, "application/json; charset=UTF-8",
                objUnchecked("success", false, "message", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Body of the app's TEXT routes, e.g. "true". */
    public static Reply text(String text) {
        return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String type, byte[] data) {
        return new Reply(200, type, data);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void send(HttpExchange exchange) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A JSON object from key, value pairs; a null value is written as JSON null. */
    public static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
        }
        return json;
    }

    public static JSONArray arr(Iterable<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    private static JSONObject objUnchecked(Object... keysAndValues) {
        try {
            return obj(keysAndValues);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
