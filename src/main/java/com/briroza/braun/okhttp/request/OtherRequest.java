/*
 * The one concrete request type used by every builder, which differ only in method and body.
 * buildRequest sets Request.Builder.method after the base class has set URL, tag and headers.
 */
package com.briroza.braun.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request of any method: the given body, or else content as plain text, or no body (GET, HEAD).
 */
public class OtherRequest extends OkHttpRequest {
    private final RequestBody requestBody;
    private final String content;
    private final String method;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        Map<String, String> params, Map<String, String> headers) {
        super(url, tag, params, headers);
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
    }

    @Override
    protected Request.Builder buildRequest(Request.Builder builder) {
        RequestBody body = requestBody;
        // A requestBody takes precedence over content; with neither, body stays null, which OkHttp
        // accepts for GET and rejects for POST.
        if (body == null && content != null) {
            body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), content);
        }
        return builder.method(method, body);
    }
}
