/*
 * Collects URL, headers and query params for a GET and builds an OtherRequest with no body;
 * generateRequest appends the params to the URL query in insertion order.
 */
package com.briroza.braun.okhttp.builder;

import com.briroza.braun.okhttp.request.OtherRequest;
import com.briroza.braun.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET; params go into the URL's query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable {

    @Override
    public RequestCall build() {
        return new OtherRequest(null, null, "GET", url, tag, params, headers).build();
    }

    /**
     * Stores the caller's map itself, so a later addParams writes into that same map.
     */
    @Override
    public GetBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder addParams(String key, String val) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }
}
