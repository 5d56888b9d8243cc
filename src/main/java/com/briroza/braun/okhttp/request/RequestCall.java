/*
 * Holds one OkHttpRequest plus optional read and write timeouts. execute hands this object to
 * OkHttpUtils, which calls buildCall to get the OkHttp Call and delivers the results.
 */
package com.briroza.braun.okhttp.request;

import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.Callback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * A built request, with its own timeouts when set; execute is asynchronous.
 */
public class RequestCall {
    private final OkHttpRequest okHttpRequest;
    /**
     * Both timeouts are in milliseconds; 0 or less keeps the shared client's value.
     */
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(OkHttpRequest okHttpRequest) {
        this.okHttpRequest = okHttpRequest;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public Call buildCall() {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // newBuilder leaves the shared client unchanged, so readTimeOut(30000) gives a 30 s read
        // timeout for this call alone.
        if (readTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (readTimeOut > 0) {
                builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        // generateRequest throws on a malformed URL; OkHttpUtils.execute catches that and reports
        // it through onError.
        return client.newCall(okHttpRequest.generateRequest());
    }

    public void execute(Callback callback) {
        OkHttpUtils.getInstance().execute(this, callback);
    }
}
