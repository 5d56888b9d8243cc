/*
 * Receives an upload's parsed result or its error.
 */
package com.briroza.braun.task;

import org.json.JSONException;

public abstract class UploadCallback<T> {
    public abstract void onError(Exception e);

    public abstract void onResponse(T response) throws JSONException;
}
