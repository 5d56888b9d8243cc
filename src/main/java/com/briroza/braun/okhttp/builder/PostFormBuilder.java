/*
 * Collects form fields and files for a POST, and build chooses the body. With no file added, the
 * fields become a URL-encoded FormBody. With at least one file, a multipart/form-data body holds
 * all fields first, then the files in the order they were added. The fields never go into the URL,
 * because OtherRequest gets null params.
 */
package com.briroza.braun.okhttp.builder;

import com.briroza.braun.okhttp.request.OtherRequest;
import com.briroza.braun.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * POST of form fields: url-encoded, or multipart/form-data once a file is added.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> implements HasParamsable {
    /**
     * Parts follow addFile order; the same name added twice gives two parts.
     */
    private final List<FileInput> files = new ArrayList<>();

    private static class FileInput {
        final String name;
        final String filename;
        final File file;

        FileInput(String name, String filename, File file) {
            this.name = name;
            this.filename = filename;
            this.file = file;
        }
    }

    /**
     * filename is sent as the part's file name and also decides its content type; the File is
     * handed to the body, not read here.
     */
    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new FileInput(name, filename, file));
        return this;
    }

    @Override
    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public PostFormBuilder addParams(String key, String val) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    public RequestCall build() {
        RequestBody body;
        // No params and no files still gives a POST, with an empty form body.
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    multipart.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            for (FileInput input : files) {
                // Guessed from the extension, e.g. "a.png" gives image/png; an unrecognised
                // extension falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(input.filename);
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart(input.name, input.filename, RequestBody.create(mediaType, input.file));
            }
            body = multipart.build();
        }
        // Null params keep the fields out of the query string, since they are already in the body.
        return new OtherRequest(body, null, "POST", url, tag, null, headers).build();
    }
}
