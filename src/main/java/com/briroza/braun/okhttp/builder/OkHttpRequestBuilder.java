package com.briroza.braun.okhttp.builder;

import com.briroza.braun.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * T is the concrete builder, so chains keep its own methods after url() and addHeader().
 */
@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T addHeader(String key, String val) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return (T) this;
    }

    public abstract RequestCall build();
}
