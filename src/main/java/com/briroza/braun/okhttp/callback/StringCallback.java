/*
 * Reads each response body as text and logs it. It turns a credential-expiry error into a local
 * broadcast carrying the token_exceed message.
 */
package com.briroza.braun.okhttp.callback;

import android.content.Intent;
import android.util.Log;

import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws IOException {
        // string() consumes the body, so it can be read only once per response.
        String string = response.body().string();
        Log.e("StringCallback", "responseStr:" + string);
        return string;
    }

    @Override
    public void onError(Call call, Exception e) {
        // Subclasses that override onError must call super to keep this broadcast.
        if (e.getMessage() != null && e.getMessage().contains("用户凭证已过期")) {
            Intent intent = new Intent("simple.login.receive");
            intent.putExtra("body", BaseApplication.getInstance().getString(R.string.token_exceed));
            BaseApplication.sendLocalBroadcast(intent);
        }
    }
}
