package com.gallavia.testing;

import cz.msebera.android.httpclient.protocol.HttpContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The HTTP library's user-token lookup, less its race: loopj's client hands one HttpContext to all
 * its concurrent requests, so the lookup may read the connection of another request, released
 * meanwhile, and fail its own ("Connection has been shut down"). With no client certificate and no
 * HTTP authentication here, the token it finds is null, as returned here (robolectric.properties
 * registers this shadow and instruments the handler).
 */
@Implements(className = "cz.msebera.android.httpclient.impl.client.DefaultUserTokenHandler", isInAndroidSdk = false)
public class ShadowUserTokenHandler {

    @Implementation
    protected Object getUserToken(HttpContext context) {
        return null;
    }
}
