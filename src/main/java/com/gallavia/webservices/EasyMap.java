package com.gallavia.webservices;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class EasyMap  extends RequestParams {

    /*
        Attention : on ajoute un tableau à ce qu'il semblerait.
     */
    public static String wrapParam(String param) {
        return "[" + param + "]";
    }

    //TODO : auto-détect the type of file, as jpg, png, gif, bmp ..
    public void putJpgFile(String key, File file) {
        try {
            this.put(key, file, "image/jpg");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    ///
    /// Petites fonctionalités manquantes ds la librairie
    ///

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        List<BasicNameValuePair> list = this.getParamsList();
        for (BasicNameValuePair pair : list) {
            EZJson.put(jsonObject, pair.getName(), pair.getValue());
        }
        return jsonObject;
    }


}
