/*
 * Wraps org.json parsing for server replies in a JSONObject subclass that carries a validity flag.
 * Top-level arrays are accepted by storing them under the "array" key, and parse failures become
 * an invalid object whose "success" is false instead of an exception. Instance getters and the
 * static helpers for plain JSONObject and JSONArray swallow JSONException and return null, false
 * or a caller default, so callers test results instead of catching. serverSuccess combines the
 * flag with the server's "success" field, and nested objects fetched as EZJson are reparsed from
 * their text.
 */
package com.gallavia.webservices;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.gallavia.platform.R;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZJson extends JSONObject {
    /**
     * Starts true; only setFail clears it, and nothing sets it back.
     */
    private boolean mIsValid = true;

    public EZJson()
    {
    }

    /**
     * Throws on malformed text; createFromString is the public path and turns that failure into an
     * invalid object.
     */
    private EZJson(String textContent) throws JSONException {
        super(textContent);
    }

    public static EZJson createFromString(String textContent) {
        EZJson json;

        // A null input yields null rather than an invalid object, so callers must check for both.
        if (textContent == null) {
            json = null;
        }
        else {
            try {
                // Only a leading [ selects array parsing, so text with whitespace before the [
                // goes to object parsing and comes back invalid; e.g. "[1,2]" becomes
                // {"array":[1,2]}, read back through getJSONArray(Const.ARRAY).
                if (textContent.startsWith("["))
                {
                    ///json array directement.
                    JSONArray jsonArray = JSONArrayInstrumentation.init(textContent);

                    json = new EZJson();
                    json.put(Const.ARRAY, jsonArray);
                }
                else
                {
                    //json object classique.
                    json = new EZJson(textContent);
                }
            } catch (JSONException ex) {
                // On parse failure the result is an empty object with success false and no
                // message, keeping the raw text in mOriginalString so the caller can still inspect
                // the reply.
                json = new EZJson();
                json.setFail(null);
                json.mOriginalString = textContent;
            }
        }

        return json;
    }

    public static EZJson createFromBundle(Bundle bundle) {
        EZJson ezJson = new EZJson();

        // bundle must be non-null. String values that parse as JSON are nested as EZJson; any
        // other value, including plain text, is stored as-is, e.g. a string holding {"x":1}
        // becomes a nested object while "hi" fails to parse and stays a string.
        Set<String> keys = bundle.keySet();
        for(String key : keys){
            Object oKey = bundle.get(key);
            if (oKey instanceof String) {
                try {
                    EZJson ezJsonObject = EZJson.createFromString(bundle.getString(key));
                    if ((ezJsonObject != null) && ezJsonObject.isValid()) {
                        ezJson.put(key, ezJsonObject);
                        continue;
                    }
                } catch (JSONException e) {
                    // falls back to storing the raw value below
                }
            }
            try {
                // JSONObject.wrap, which turns collections, arrays and maps into JSON types,
                // exists from API 19; older devices store the raw bundle value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ezJson.put(key, JSONObject.wrap(bundle.get(key)));
                }
                else {
                    ezJson.put(key, bundle.get(key));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A failing put marks the whole result invalid, but the loop goes on with the
                // remaining keys.
                ezJson.setFail(null);
            }
        }
        return ezJson;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isInvalid() {
        return !mIsValid;
    }

    public boolean serverFail() {
        return !serverSuccess();
    }

    /**
     * Invalid objects report failure; a valid one without a "success" key counts as success,
     * otherwise that field decides, e.g. {"success":false} gives false. A "success" value that
     * cannot be read as a boolean leaves the result true.
     */
    public boolean serverSuccess() {
        boolean result = false;
        if (mIsValid) {
            result = true;
            if (this.has("success")) {
                try {
                    result = super.getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void setFail(String message) {
        try {
            // The flag is cleared before the puts, so the object counts as invalid even if writing
            // the fields throws; a null message leaves any existing "message" untouched.
            mIsValid = false;
            this.put("success", false);
            if (message != null) {
                this.put("message", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////
    //
    // SINGLE CONTENT A L'ORIGINE
    //
    private String mOriginalString;

    public void setOriginalString(String originalString) {
        mOriginalString = originalString;
    }

    public String getOriginalString() {
        return mOriginalString;
    }

    ////////////////////////////////////
    //
    //  INLINE PUT/GET
    //

    @Override
    public Object get(String key) {
        // These overrides return null or false instead of throwing when the key is missing or the
        // value has the wrong type, so a false from getBoolean cannot be told apart from an absent
        // key.
        Object result = null;
        try {
            result = super.get(key);
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public String getString(String key) {
        String result = null;
        try {
            result = super.getString(key);
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public boolean getBoolean(String key) {
        boolean result = false;
        try {
            result = super.getBoolean(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public Integer getIntOrNull(String key) {
        Integer result = null;
        try {
            // The has check gives null for an absent key; a present value that is not numeric also
            // yields null through the caught exception.
            if (this.has(key)) {
                result = super.getInt(key);
            }
        } catch (JSONException e) {
        }

        return result;
    }

    public Long getLongOrNull(String key) {
        Long result = null;
        try {
            if (this.has(key)) {
                result = super.getLong(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    public Double getDoubleOrNull(String key) {
        Double result = null;
        try {
            if (this.has(key)) {
                result = super.getDouble(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    public EZJson getEZJson(String key) {
        EZJson result = null;
        try {
            // The nested object is serialized and reparsed, so the result is a separate object and
            // changes to it do not reach this one. Missing keys and non-object values give null.
            Object object = super.get(key);
            if (object instanceof JSONObject) {
                String objectString = object.toString();
                result = createFromString(objectString);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public JSONArray getJSONArray(String key) {
        JSONArray result = null;

        // Uses the overriding get, which yields null instead of throwing, so absent keys and
        // non-array values both return null.
        Object object = this.get(key);

        if ((object != null) && (object instanceof JSONArray)) {
            result = (JSONArray)object;
        }

        return result;
    }

    //####################################################
    //
    // Message avec public modifiée
    //

    public String getMessage(Context context, boolean useGlobalIfNull) {
        // context is only used when the message is absent and useGlobalIfNull is set; the generic
        // network error text is then returned.
        String result = getString(Const.MESSAGE);
        if ((result == null) && useGlobalIfNull) {
            result = context.getString(R.string.error_network_unknown);
        }
        return result;
    }

    ////////////////////////////////////////////////////////////
    //
    //   déclarations et migrations de fonctions static : JSONOBJECT.
    //
    //

    public static Object get(JSONObject jsonObject, String key) {
        // The static helpers accept a null container and return null, or the caller's default in
        // the Value variants, on missing keys, bad indices or wrong types.
        Object result = null;
        try {
            if (jsonObject != null) {
                result = jsonObject.get(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    public static Object get(JSONArray jsonArray, int index) {
        Object result = null;
        try {
            if (jsonArray != null) {
                result = jsonArray.get(index);
            }
        } catch (JSONException ex) {
        }
        return result;
    }


    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        JSONObject result = null;

        Object object = get(jsonObject, key);

        if ((object != null) && (object instanceof JSONObject)) {
            result = (JSONObject)object;
        }

        return result;
    }

    public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
        JSONObject result = null;

        Object object = get(jsonArray, index);

        if ((object != null) && (object instanceof JSONObject)) {
            result = (JSONObject)object;
        }

        return result;
    }

    public static String getString(JSONObject jsonObject, String key) {
        String result = null;
        try {
            if (jsonObject != null) {
                result = jsonObject.getString(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    public static Long getLong(JSONObject jsonObject, String key) {
        Long result = null;
        try {
            if (jsonObject != null) {
                result = jsonObject.getLong(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    /**
     * e.g. a null object or a missing key with defaultValue -1 gives -1.
     */
    public static long getLongValue(JSONObject jsonObject, String key, long defaultValue) {
        Long longValue = getLong(jsonObject, key);
        return (longValue != null) ? longValue : defaultValue;
    }

    public static Integer getInteger(JSONObject jsonObject, String key) {
        Integer result = null;
        try {
            if (jsonObject != null) {
                result = jsonObject.getInt(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    public static int getIntValue(JSONObject jsonObject, String key, int defaultValue) {
        Integer intValue = getInteger(jsonObject, key);
        return (intValue != null) ? intValue : defaultValue;
    }

    public static boolean getBooleanValue(JSONObject jsonObject, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            if (jsonObject != null) {
                result = jsonObject.getBoolean(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    public static Double getDouble(JSONObject jsonObject, String key) {
        Double result = null;
        try {
            if (jsonObject != null)
            {
                result = jsonObject.getDouble(key);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        JSONArray result = null;

        Object object = get(jsonObject, key);

        if ((object != null) && (object instanceof JSONArray)) {
            result = (JSONArray)object;
        }

        return result;
    }

    public static EZJson getEZJsonInArray(JSONArray jsonArray, int index) {
        EZJson result = null;
        try {
            JSONObject jsonObject = null;
            if (jsonArray != null) {
                // getJSONObject throws for a non-object element or a bad index; that is caught and
                // printed, and null is returned. The element is reparsed, so the result is a
                // separate object.
                jsonObject = jsonArray.getJSONObject(index);
            }
            if (jsonObject != null) {
                String jsonString = (jsonObject instanceof JSONObject) ? JSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString();
                result = EZJson.createFromString(jsonString);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Out-of-range indices and non-numeric elements print a stack trace and return null.
     */
    public static Integer getIntInArrayOrNull(JSONArray jsonArray, int index) {
        Integer result = null;
        try {
            if (jsonArray != null) {
                result = jsonArray.getInt(index);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static Long getLongInArrayOrNull(JSONArray jsonArray, int index) {
        Long result = null;
        if (jsonArray != null) {
            try {
                result = jsonArray.getLong(index);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static String getStringInArrayOrNull(JSONArray jsonArray, int index) {
        String result = null;
        if (jsonArray != null) {
            try {
                result = jsonArray.getString(index);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }


    public static boolean hasObject(JSONArray jsonArray, Object object) {
        boolean result = false;

        // jsonArray must not be null. Matching uses equals, so the types must agree: Integer 5
        // does not equal Long 5 or the string "5".
        for (int i=0;i<jsonArray.length();i++) {
            Object current = get(jsonArray, i);
            if ((current != null) && current.equals(object)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static void put(JSONObject jsonObject, String key, Object value) {
        try {
            // jsonObject must not be null; put errors are printed and swallowed.
            jsonObject.put(key, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //#############################################
    //region //
    // création de tableaux à partir de key-values..
    //

    public static JSONArray createArrayFromValues(JSONObject jsonObject) {
        // Values follow the key iteration order, and any value that is not a JSONObject becomes a
        // null entry, e.g. {"a":{...},"b":3} gives [{...}, null].
        JSONArray result = null;
        ArrayList<JSONObject> array = new ArrayList<>();
        Iterator<String> itGroups = jsonObject.keys();
        while(itGroups.hasNext()) {
            String key = itGroups.next();
            array.add(getJSONObject(jsonObject, key));
        }
        result = new JSONArray(array);
        return result;
    }

    public static ArrayList<Integer> createIntArrayFromValues(JSONObject jsonObject) {
        ArrayList<Integer> array = new ArrayList<>();
        Iterator<String> itGroups = jsonObject.keys();
        while(itGroups.hasNext()) {
            String key = itGroups.next();
            // Every value must be an Integer; any other type, such as a Long or a String, makes
            // the cast throw ClassCastException.
            Integer value = (Integer)get(jsonObject, key);
            array.add(value);
        }

        return array;
    }

    //endregion

    //##############################################
    //region //
    // pour le debug..
    //

    @Override
    public String toString(int indentSpaces) {
        String result;
        try {
            // Returns an explanatory string instead of throwing, so debug logging cannot fail on
            // this call.
            result = super.toString(indentSpaces);
        } catch (JSONException e) {
            result = "invalid json, got exception : " + e.getMessage();
        }
        return result;
    }

    //endregion

}
