/*
 * Builds a POST whose body is the content string with the chosen media type, sent through
 * OtherRequest without query params.
 */
package com.briroza.braun.okhttp.builder;

import com.briroza.braun.okhttp.request.OtherRequest;
import com.briroza.braun.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * POST of a string body (callers send JSON).
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {
    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * The body is created here, so a null content throws in the caller's build call, before
     * execute; a null mediaType yields a body with no Content-Type.
     */
    @Override
    public RequestCall build() {
        return new OtherRequest(RequestBody.create(mediaType, content), null, "POST", url, tag, null, headers).build();
    }
}
