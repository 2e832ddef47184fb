// Stand-in for Fast Android Networking's JSONObjectRequestListener (com.androidnetworking.interfaces),
// which no registry serves.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/** Told on the main thread how a request that expects a JSON object ended. */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
