/*
 * Lazily created singleton that owns the single shared OkHttpClient and a main-thread Handler.
 * Static factories start GET, string-POST and form-POST builders; the WithToken ones add an
 * authorization header built from the stored token. A builder's RequestCall comes back to execute,
 * which builds and enqueues the OkHttp call and posts each callback stage to the main thread.
 * Every path through execute, including failure to build the call, ends with onAfter on the main
 * thread.
 */
package com.briroza.braun.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.briroza.braun.okhttp.builder.GetBuilder;
import com.briroza.braun.okhttp.builder.PostFormBuilder;
import com.briroza.braun.okhttp.builder.PostStringBuilder;
import com.briroza.braun.okhttp.callback.Callback;
import com.briroza.braun.okhttp.request.RequestCall;
import com.briroza.braun.util.MFSPHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry point of the HTTP layer. Requests run on OkHttp's threads; every callback method except
 * parseNetworkResponse runs on the main thread.
 */
public class OkHttpUtils {

    /**
     * Created on the first getInstance; the method is synchronized so concurrent first calls still
     * create only one.
     */
    private static OkHttpUtils instance;

    /**
     * Shared by every request; RequestCall derives per-call clients from it when timeouts are set.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static GetBuilder getWithToken() {
        return new GetBuilder().addHeader("authorization", bearer());
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static PostStringBuilder postStringWithToken() {
        return new PostStringBuilder().addHeader("authorization", bearer());
    }

    public static PostFormBuilder postWithToken() {
        return new PostFormBuilder().addHeader("authorization", bearer());
    }

    /**
     * The token is read each time a builder is created, not cached, so a token stored after login
     * applies to the next request built.
     */
    private static String bearer() {
        return "Bearer " + MFSPHelper.getString("token");
    }

    /**
     * A reply that is not 2xx goes to onError with its body as the exception's message.
     */
    @SuppressWarnings("unchecked")
    public void execute(RequestCall requestCall, final Callback callback) {
        final Call call;
        // If building fails (bad URL), onError receives a null Call and onBefore is never called.
        try {
            call = requestCall.buildCall();
        } catch (Exception e) {
            // e.g. an empty or malformed URL
            sendFailResult(null, e, callback);
            return;
        }
        // Posted before enqueue, so on the main thread it always runs before any result or error
        // posted later.
        delivery.post(() -> callback.onBefore(call.request()));
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResult(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx body becomes the exception message, e.g. a 401 whose body is
                    // "expired" reaches onError with message "expired"; parseNetworkResponse is
                    // skipped.
                    if (!response.isSuccessful()) {
                        sendFailResult(call, new IOException(response.body().string()), callback);
                        return;
                    }
                    // Parsing runs here on OkHttp's thread; the finally block closes the response
                    // right after, so the posted lambda sees only the parsed result.
                    Object result = callback.parseNetworkResponse(response);
                    delivery.post(() -> {
                        // An exception from onResponse, such as a JSONException, goes to onError
                        // and skips onSuccess; onAfter runs either way.
                        try {
                            callback.onResponse(result);
                            callback.onSuccess();
                        } catch (Exception e) {
                            callback.onError(call, e);
                        }
                        callback.onAfter();
                    });
                } catch (Exception e) {
                    // A parse failure, or reading the error body failing, is delivered like a
                    // network failure.
                    sendFailResult(call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * call may be null here when the request could not be built.
     */
    private void sendFailResult(final Call call, final Exception e, final Callback callback) {
        delivery.post(() -> {
            callback.onError(call, e);
            callback.onAfter();
        });
    }

    /**
     * Lets other code, such as FileCallBack's progress updates, run on the main thread.
     */
    public void post(Runnable runnable) {
        delivery.post(runnable);
    }
}
