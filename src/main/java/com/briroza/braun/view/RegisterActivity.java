/*
 * Drives a sign-up screen in two network steps. A click on the code label checks phone, name and
 * mail and posts them to request an SMS code. The register button then checks all four fields,
 * including that code, and posts the registration. A successful code request starts a 60-second
 * countdown on a Timer whose ticks reach the UI through a Handler. The shared recLen counter also
 * decides whether editing the phone field may re-enable the code label. A successful registration
 * opens the login screen with the phone number and closes this one, while the login link forwards
 * task and pushMessage instead.
 */
package com.briroza.braun.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private EditText name_input;
    private EditText code_input;
    private View register_btn;
    private EditText mail_input;
    /**
     * Set to this activity in onCreate and used as the toast context by the click handlers and
     * network callbacks below.
     */
    protected Context context;
    private TextView tv_get_sms;
    private EditText account_input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;
        initViews();
    }

    private void initViews() {
        TextView tv_login = (TextView) findViewById(R.id.tv_login);
        String prompt = getString(R.string.register_to_login);
        String link = getString(R.string.register_to_login2);
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(prompt);
        style.append(link);
        // Colours only the appended link text, because the span starts at total length minus link
        // length; with a 10-character prompt and a 5-character link it covers indices 10 to 15.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.login_bt_color)), style.length() - link.length(), style.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_login.setText(style);
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // Passes task and pushMessage on to the login screen so switching from sign-up to
                // login keeps them.
                intent.putExtra("task", task);
                intent.putExtra("pushMessage", pushMessage);
                startActivity(intent);
                finish();
            }
        });
        register_btn = findViewById(R.id.register_btn);
        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        name_input = (EditText) findViewById(R.id.name_input);
        account_input = (EditText) findViewById(R.id.phone_input);
        code_input = (EditText) findViewById(R.id.code_input);
        mail_input = (EditText) findViewById(R.id.mail_input);
        tv_get_sms = (TextView) findViewById(R.id.tv_code);
        tv_get_sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks phone, then name, then mail; unlike register() the SMS code is not
                // required yet, and the mail check only looks for an '@'.
                String phone = account_input.getText().toString().trim();
                String name = name_input.getText().toString().trim();
                String mail = mail_input.getText().toString().trim();
                if (StringUtils.empty(phone)) {
                    BaseApplication.showToast(context, getString(R.string.user_input_phone));
                } else if (StringUtils.empty(name)) {
                    BaseApplication.showToast(context, getString(R.string.login_input_name));
                } else if (StringUtils.empty(mail)) {
                    BaseApplication.showToast(context, getString(R.string.login_input_mail));
                } else if (!mail.contains("@")) {
                    BaseApplication.showToast(context, getString(R.string.login_input_mail_error));
                } else {
                    getSMSCode(phone, name, mail);
                }
            }
        });
        account_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the code label only when the phone has at least 11 characters and no
                // countdown is running; typing the 11th digit at recLen 0 enables it, while at
                // recLen 42 it stays disabled.
                if (s.length() >= 11 && recLen <= 0) {
                    tv_get_sms.setEnabled(true);
                } else {
                    tv_get_sms.setEnabled(false);
                }
            }
        });
    }

    /**
     * Checks name, phone, SMS code and mail in that order and stops at the first failure with its
     * own toast, then posts the registration with fixed officeCode and roleCode values.
     */
    private void register() {
        String name = name_input.getText().toString().trim();
        String phone = account_input.getText().toString().trim();
        String code = code_input.getText().toString().trim();
        String mail = mail_input.getText().toString().trim();
        if (StringUtils.empty(name)) {
            BaseApplication.showToast(context, getString(R.string.login_input_name));
            return;
        }
        if (StringUtils.empty(phone)) {
            BaseApplication.showToast(context, getString(R.string.login_input_phone));
            return;
        }
        if (StringUtils.empty(code)) {
            BaseApplication.showToast(context, getString(R.string.login_input_sms));
            return;
        }
        if (StringUtils.empty(mail)) {
            BaseApplication.showToast(context, getString(R.string.login_input_mail));
            return;
        }
        if (!mail.contains("@")) {
            BaseApplication.showToast(context, getString(R.string.login_input_mail_error));
            return;
        }
        // Kept disabled behind a non-cancelable loading dialog until a callback re-enables it, so
        // repeated taps cannot send a second registration while one is pending.
        register_btn.setEnabled(false);
        DialogUtils.getInstants().showLoadingDialog(this, getString(R.string.loading), false);
        OkHttpUtils.postWithToken()
                .url(CommConstants.URL_REG)
                .addParams("loginCode", phone)
                .addParams("regValidCode", code)
                .addParams("userName", name)
                .addParams("mail", mail)
                .addParams("officeCode", "HX001")
                .addParams("roleCode", "candidate")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        register_btn.setEnabled(true);
                        DialogUtils.getInstants().dismiss();
                        String failReason = "";
                        try {
                            // The exception message is parsed as a JSON body. A nonzero code shows
                            // msg, or message when msg is absent or empty, and a code of 0 shows
                            // nothing. If the text is not JSON or lacks code, the catch shows the
                            // server-unavailable toast.
                            JSONObject result = new JSONObject(e.getMessage());
                            int resultCode = result.getInt("code");
                            if (resultCode != 0) {
                                if (result.has("msg")) {
                                    failReason = result.getString("msg");
                                }
                                if (TextUtils.isEmpty(failReason)) {
                                    failReason = result.getString("message");
                                }
                                BaseApplication.showToast(context, failReason);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            BaseApplication.showToast(context, getString(R.string.message_server_unavailable));
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        DialogUtils.getInstants().dismiss();
                        register_btn.setEnabled(true);
                        try {
                            JSONObject result = new JSONObject(response);

                            // getInt and getString throw when code or message is missing, which
                            // lands in the catch and shows the server-unavailable toast.
                            int resultCode = result.getInt("code");
                            String message = result.getString("message");

                            // Only code 0 moves on to login, passing the phone captured before the
                            // request; the server message is toasted in both cases.
                            if (resultCode == 0) {
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                intent.putExtra("phone", phone);
                                startActivity(intent);
                                finish();
                            }
                            BaseApplication.showToast(context, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseApplication.showToast(context, getString(R.string.message_server_unavailable));
                        }
                    }
                });
    }

    /**
     * Only one countdown runs at a time, because timeCountdown cancels any previous timer before
     * replacing it.
     */
    Timer timer = null;
    /**
     * Seconds left in the SMS countdown. A value of 0 means no countdown is running, and the phone
     * watcher requires that before it re-enables the code label.
     */
    int recLen = 0;

    void timeCountdown() {
        if (timer != null) {
            timer.cancel();
        }
        recLen = 60;
        timer = new Timer();
        // Fires at once and then every second. The first tick takes recLen from 60 to 59, and the
        // 60th tick reaches 0, sends message 4 and cancels the timer. Ticks run on the Timer's own
        // thread, so label changes go through handler.
        timer.schedule(new TimerTask() {
            public void run() {
                recLen--;
                handler.sendEmptyMessage(3);
                if (recLen <= 0) {
                    timer.cancel();
                    handler.sendEmptyMessage(4);
                }
            }
        }, 0, 1000);
    }

    /**
     * Handles the countdown ticks: what 3 shows the remaining seconds, and what 4 restores the
     * send-code text and re-enables the label.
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
     * True while a code request is pending; getSMSCode ignores further clicks until either
     * callback resets it.
     */
    boolean isGetSMS = false;

    private void getSMSCode(String phone, String userName, String mail) {
        if (isGetSMS) {
            return;
        }
        isGetSMS = true;
        DialogUtils.getInstants().showLoadingDialog(this, getString(R.string.loading), false);
        OkHttpUtils.postWithToken()
                .url(CommConstants.URL_REG_CODE)
                .addParams("validType", "mobile")
                .addParams("loginCode", phone)
                .addParams("userName", userName)
                .addParams("mobile", phone)
                .addParams("userType", "employee")
                .addParams("email", mail)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        BaseApplication.showToast(context, getString(R.string.get_sms_verification_fail));
                        DialogUtils.getInstants().dismiss();
                        isGetSMS = false;
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        isGetSMS = false;
                        DialogUtils.getInstants().dismiss();
                        // An empty body only closes the dialog, with no toast and no countdown.
                        if (StringUtils.empty(response)) {
                            return;
                        }
                        try {
                            com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
                            String message = object.getString("message");
                            // Only code 0 disables the label and starts the countdown, and the
                            // server message is toasted either way. Parse failures are only
                            // logged.
                            if (object.getIntValue("code") == 0) {
                                tv_get_sms.setEnabled(false);
                                timeCountdown();
                            }
                            BaseApplication.showToast(context, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
