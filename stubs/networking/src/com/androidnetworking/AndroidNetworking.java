// Stand-in for Fast Android Networking's AndroidNetworking (com.androidnetworking), which no registry serves.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/** Entry point: starts a GET or POST request to a URL. */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    @SuppressWarnings("rawtypes")
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    @SuppressWarnings("rawtypes")
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
