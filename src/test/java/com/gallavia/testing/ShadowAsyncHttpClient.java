package com.gallavia.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * loopj's client less its race: it hands one HttpContext to all its concurrent requests, where each
 * puts its own connection, so a request may read another one's, released meanwhile, and fail
 * ("Connection has been shut down"). Here each request gets a context of its own over the shared
 * one (whose cookie store it still reads). robolectric.properties registers this shadow and
 * instruments the class.
 */
@Implements(value = AsyncHttpClient.class, isInAndroidSdk = false)
public class ShadowAsyncHttpClient {
    @RealObject
    private AsyncHttpClient client;

    @Implementation
    protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request,
                                        String contentType, ResponseHandlerInterface handler, Context context) {
        return reflector(Client.class, client).sendRequest(httpClient, new BasicHttpContext(httpContext), request,
                contentType, handler, context);
    }

    @ForType(AsyncHttpClient.class)
    interface Client {
        @Direct
        RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request,
                                  String contentType, ResponseHandlerInterface handler, Context context);
    }
}
