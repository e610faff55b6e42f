package com.gallavia.testing;

import com.facebook.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Facebook SDK's connections as it opens them (its user agent and the language), less the
 * chunked streaming mode it sets on every one: Android's HTTP stack then sends a GET without a
 * body, the JDK's refuses to read the answer of a GET in that mode (ProtocolException). With this
 * shadow (and com.facebook among the instrumented packages) the SDK's graph requests run on the
 * JVM.
 */
@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + Settings.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
