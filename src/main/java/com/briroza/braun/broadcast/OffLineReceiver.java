package com.briroza.braun.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroza.braun.BaseApplication;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.view.LoginActivity;

/**
 * Receives the token-expiry broadcast (simple.login.receive): shows its body, clears the token and
 * returns to the login screen in a fresh task.
 */
public class OffLineReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseApplication.showToast(context, intent.getStringExtra("body"));
        MFSPHelper.setString(CommConstants.TOKEN, "");
        Intent login = new Intent(context, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }
}
