package com.briroza.braun.okhttp.callback;

import org.json.JSONException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on OkHttp's thread; the rest on the main thread: onBefore, then
 * onResponse and onSuccess (or onError), then onAfter.
 */
public abstract class Callback<T> {

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /** progress is a fraction from 0 to 1 of total bytes. */
    public void inProgress(float progress, long total) {
    }

    /** Called after onResponse when the reply was handled without an exception. */
    public void onSuccess() {
    }

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response) throws JSONException;
}
