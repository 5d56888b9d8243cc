/*
 * Drives the SMS-code login screen. initViews wires the phone field, the get-code button, the
 * register link and the login button. getSMSCode posts the phone to URL_SMS_CODE, and on code 0
 * starts a 60-second countdown: a Timer thread lowers recLen and the handler shows it on the
 * button. login fills URL_LOGIN_VERIFY with the URL-encoded phone, code and device details, and on
 * a token saves the user fields in MFSPHelper. The task and pushMessage values are passed on to
 * whichever screen opens next.
 */
package com.briroza.braun.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.help.MFHelper;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS login: asks for a code for the phone number, signs in with it, stores the token and the
 * user's fields and opens the main screen with task and pushMessage.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Passed unencoded as the last format argument of URL_LOGIN_VERIFY.
     */
    private static final String GRANT_TYPE = "mobile";
    private EditText phone_input;
    private EditText code_input;
    private TextView tv_get_sms;
    private View login_btn;
    /**
     * Set to this activity in onCreate; the anonymous listeners and callbacks use it for their
     * toasts.
     */
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        initViews();
    }

    private void initViews() {
        phone_input = (EditText) findViewById(R.id.phone_input);
        code_input = (EditText) findViewById(R.id.code_input);
        tv_get_sms = (TextView) findViewById(R.id.tv_code);
        login_btn = findViewById(R.id.login_btn);
        TextView tv_register = (TextView) findViewById(R.id.tv_register);

        String prompt = getString(R.string.login_to_register);
        String link = getString(R.string.login_to_register2);
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(prompt);
        style.append(link);
        // Only the link part is coloured: the span starts at the total length minus the link's
        // length, so a 10-character prompt and a 4-character link give the range 10 to 14.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_bt_color)), style.length() - link.length(), style.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_register.setText(style);
        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register replaces this screen: task and pushMessage go along, and finish() keeps
                // Back from returning here.
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("task", task);
                intent.putExtra("pushMessage", pushMessage);
                startActivity(intent);
                finish();
            }
        });
        phone_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code button is enabled only for 11 or more characters and while no countdown
                // runs (recLen 0 or below), so typing cannot re-enable it mid-countdown.
                tv_get_sms.setEnabled(s.length() >= 11 && recLen <= 0);
            }
        });
        // A phone passed by the caller prefills the field; setText also fires the watcher above,
        // which enables the code button when the number is long enough.
        String phone = getIntent().getStringExtra("phone");
        if (StringUtils.notEmpty(phone)) {
            phone_input.setText(phone);
        }
        tv_get_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the watcher's length rule keeps the button
                // disabled for short numbers.
                String phone = phone_input.getText().toString().trim();
                if (StringUtils.empty(phone)) {
                    BaseApplication.showToast(context, getString(R.string.login_input_phone));
                } else {
                    getSMSCode(phone);
                }
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String phone = phone_input.getText().toString().trim();
        String code = code_input.getText().toString().trim();
        if (StringUtils.empty(phone)) {
            BaseApplication.showToast(context, getString(R.string.login_input_phone));
            return;
        }
        if (StringUtils.empty(code)) {
            BaseApplication.showToast(context, getString(R.string.login_input_sms));
            return;
        }
        // Every value except GRANT_TYPE is URL-encoded because it is placed into the URL; an
        // encoding failure aborts before the button is disabled or any dialog shows.
        String url;
        try {
            // Model and version as MainActivity.postDeviceType sends them.
            url = String.format(CommConstants.URL_LOGIN_VERIFY, encode(phone), encode(code),
                    encode(MFHelper.getDeviceId(context)), encode(Build.BRAND + " " + Build.MODEL),
                    encode(Build.VERSION.RELEASE), GRANT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The button stays disabled until one of the callbacks below re-enables it, so a second
        // tap cannot send another login request.
        login_btn.setEnabled(false);
        DialogUtils.getInstants().showLoadingDialog(this, getString(R.string.loading), false);
        OkHttpUtils.postWithToken()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        e.printStackTrace();
                        login_btn.setEnabled(true);
                        DialogUtils.getInstants().dismiss();
                        String failReason = getString(R.string.login_fail);
                        // The exception message is tried as JSON: its msg, or failing that its
                        // message, replaces the generic text; a null or non-JSON message lands in
                        // the catch and leaves login_fail.
                        try {
                            JSONObject result = new JSONObject(e.getMessage());
                            if (result.has("msg")) {
                                failReason = result.getString("msg");
                            } else if (result.has("message")) {
                                failReason = result.getString("message");
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        BaseApplication.showToast(context, failReason);
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        DialogUtils.getInstants().dismiss();
                        login_btn.setEnabled(true);
                        JSONObject result = new JSONObject(response);
                        String token = result.optString("access_token");
                        // A reply without access_token counts as a failure even though the request
                        // succeeded; its message field, or login_fail, is shown.
                        if (TextUtils.isEmpty(token)) {
                            BaseApplication.showToast(context, result.optString("message", getString(R.string.login_fail)));
                            return;
                        }
                        // Saved before MainActivity starts so the next screen finds the token and
                        // user fields; optString stores an empty string for any missing field.
                        MFSPHelper.setString(CommConstants.TOKEN, token);
                        MFSPHelper.setString(CommConstants.USERID, result.optString("id"));
                        MFSPHelper.setString(CommConstants.USERNAME, result.optString("username"));
                        MFSPHelper.setString(CommConstants.EMPNAME, result.optString("empName"));
                        MFSPHelper.setString(CommConstants.USERTYPE, result.optString("userType"));
                        MFSPHelper.setString(CommConstants.NICKNAME, result.optString("nickname"));
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("task", task);
                        intent.putExtra("pushMessage", pushMessage);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Form encoding as used in query strings: spaces become '+', so "Brand Model 9" becomes
     * "Brand+Model+9", and non-ASCII text becomes UTF-8 percent escapes.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Countdown state: recLen is the seconds left, read by the phone watcher and the handler, and
     * timer is kept so onDestroy can cancel it.
     */
    Timer timer = null;
    int recLen = 0;

    /**
     * The first run is immediate and then one each second, so the button shows 59s at once; when
     * recLen reaches 0 the timer cancels itself and message 4 restores the button.
     */
    void timeCountdown() {
        recLen = 60;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                recLen--;
                // The TimerTask runs on the Timer's own thread, so the view changes go through
                // handler messages to the main thread.
                handler.sendEmptyMessage(3);
                if (recLen <= 0) {
                    timer.cancel();
                    handler.sendEmptyMessage(4);
                }
            }
        }, 0, 1000);
    }

    /**
     * Created with the main thread's looper; message 3 shows the seconds left on the code button,
     * and message 4 restores its label and enables it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    tv_get_sms.setText(recLen + "s");
                    break;
                case 4:
                    tv_get_sms.setText(getString(R.string.login_send_sms));
                    tv_get_sms.setEnabled(true);
                    break;
            }
        }
    };
    /**
     * Blocks a second code request while one is in flight; both callbacks clear it.
     */
    boolean isGetSMS = false;

    private void getSMSCode(String phone) {
        if (isGetSMS) {
            return;
        }
        isGetSMS = true;
        DialogUtils.getInstants().showLoadingDialog(this, getString(R.string.loading), false);
        OkHttpUtils.postWithToken()
                .url(CommConstants.URL_SMS_CODE)
                .addParams("validType", "mobile")
                .addParams("loginCode", phone)
                .addParams("mobile", phone)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        e.printStackTrace();
                        BaseApplication.showToast(context, getString(R.string.get_sms_verification_fail));
                        DialogUtils.getInstants().dismiss();
                        isGetSMS = false;
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        isGetSMS = false;
                        DialogUtils.getInstants().dismiss();
                        // An empty reply only closes the dialog, leaving the button as it was.
                        if (StringUtils.empty(response)) {
                            return;
                        }
                        try {
                            com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
                            // Only code 0 disables the button and starts the countdown; the
                            // server's message is shown on success and on failure alike.
                            if (object.getIntValue("code") == 0) {
                                tv_get_sms.setEnabled(false);
                                timeCountdown();
                            }
                            BaseApplication.showToast(context, object.getString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so the Timer thread stops posting messages once the screen is
        // gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
