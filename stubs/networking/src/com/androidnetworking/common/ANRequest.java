// Stand-in for Fast Android Networking's ANRequest and its builders (com.androidnetworking.common),
// which no registry serves.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP request, sent through OkHttp off the main thread; its outcome goes to the listener on the
 * main thread. Parameters and headers are kept in HashMaps: a repeated name is sent once, last value wins.
 */
public class ANRequest {

    private final String url;
    private final Map<String, String> queryParameters = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    /** The form fields of a POST; null for a GET. */
    private final Map<String, String> bodyParameters;
    private OkHttpClient okHttpClient;

    private ANRequest(String url, boolean post) {
        this.url = url;
        this.bodyParameters = post ? new HashMap<>() : null;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        send(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        send(JSONArray::new, listener::onResponse, listener::onError);
    }

    /** Reads the wanted JSON type from the body text. */
    private interface Parser<R> {
        R parse(String text) throws JSONException;
    }

    private <R> void send(Parser<R> parser, Consumer<R> onResponse, Consumer<ANError> onError) {
        OkHttpClient client = okHttpClient != null ? okHttpClient : new OkHttpClient();
        client.newCall(toOkHttpRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> onError.accept(new ANError(e, "connectionError")));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.code() >= 400) {
                    onMainThread(() -> onError.accept(new ANError(response.code(), text)));
                    return;
                }
                try {
                    R result = parser.parse(text);
                    onMainThread(() -> onResponse.accept(result));
                } catch (JSONException e) {
                    onMainThread(() -> onError.accept(new ANError(e, "parseError")));
                }
            }
        });
    }

    private static void onMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * The query parameters go into the URL, the headers as given, and a POST sends its body parameters as a
     * form (empty if there are none). For a POST, OkHttp sends the form's own Content-Type in place of the
     * one the app adds.
     */
    private Request toOkHttpRequest() {
        HttpUrl.Builder fullUrl = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            fullUrl.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        Request.Builder request = new Request.Builder().url(fullUrl.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (bodyParameters != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                if (parameter.getValue() == null) {
                    break; // as the library does, a null value ends the form silently (api.md 0.1)
                }
                form.add(parameter.getKey(), parameter.getValue());
            }
            request.post(form.build());
        }
        return request.build();
    }

    /** Builds a GET request. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class GetRequestBuilder<T extends GetRequestBuilder> {

        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url, false);
        }

        public T addQueryParameter(String name, String value) {
            request.queryParameters.put(name, value);
            return (T) this;
        }

        public T addHeaders(String name, String value) {
            request.headers.put(name, value);
            return (T) this;
        }

        public T setPriority(Priority priority) {
            return (T) this;
        }

        public T setOkHttpClient(OkHttpClient okHttpClient) {
            request.okHttpClient = okHttpClient;
            return (T) this;
        }

        public ANRequest build() {
            return request;
        }
    }

    /** Builds a POST request with a form body. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class PostRequestBuilder<T extends PostRequestBuilder> {

        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(url, true);
        }

        public T addQueryParameter(String name, String value) {
            request.queryParameters.put(name, value);
            return (T) this;
        }

        public T addBodyParameter(String name, String value) {
            request.bodyParameters.put(name, value);
            return (T) this;
        }

        public T addHeaders(String name, String value) {
            request.headers.put(name, value);
            return (T) this;
        }

        public T setPriority(Priority priority) {
            return (T) this;
        }

        public T setOkHttpClient(OkHttpClient okHttpClient) {
            request.okHttpClient = okHttpClient;
            return (T) this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
