// Stand-in for Fast Android Networking's JSONArrayRequestListener (com.androidnetworking.interfaces),
// which no registry serves.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

/** Told on the main thread how a request that expects a JSON array ended. */
public interface JSONArrayRequestListener {

    void onResponse(JSONArray response);

    void onError(ANError anError);
}
