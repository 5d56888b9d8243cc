/*
 * Runs a camera QR scanner and routes each decoded result. A JSON payload whose action is login is
 * handed back to the caller through setResult, and so is any result when the screen was launched
 * with type callBack. Any other text goes to a server lookup that may return a redirect URL. The
 * camera starts in onStart, spotting starts in onResume and the camera stops in onStop. The lookup
 * opens either an ACTION_VIEW intent or MainActivity's web view, and falls back to the raw scanned
 * text when it fails.
 */
package com.briroza.braun.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.HttpManager;

import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {
    private static final String TAG = ScanActivity.class.getSimpleName();


    private QRCodeView mQRCodeView;

    /**
     * Launch mode read from the intent; only the value callBack changes how results other than
     * login are handled.
     */
    String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        type = getIntent().getStringExtra("type");

        final ImageView back = (ImageView) findViewById(R.id.common_top_left);
        TextView title = (TextView) findViewById(R.id.common_top_title);
        ImageView right = (ImageView) findViewById(R.id.common_top_right);
        right.setVisibility(View.GONE);
        title.setText(getResources().getString(R.string.scan));

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
        mQRCodeView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQRCodeView.startSpot();
    }

    @Override
    protected void onStop() {
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mQRCodeView.onDestroy();
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String resultString) {
        // Spotting stops after the first result, so each launch handles a single scan.
        vibrate();
        mQRCodeView.stopSpot();
        if (resultString.equals("")) {
            BaseApplication.showToast(mContext, getResources().getString(R.string.scan_error));
        } else {
            JSONObject object = null;
            // Text that is not JSON makes parseObject throw; the exception is only logged and
            // object stays null, which sends the result to the branches other than login.
            try {
                object = JSON.parseObject(resultString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (object != null && object.containsKey("action") && object.getString("action").equals("login")) {

                // Reuses the launching intent to carry the result, adding the raw text and a login
                // flag of Y.
                Intent intent = getIntent();
                intent.putExtra("result", resultString);
                intent.putExtra("login", "Y");
                setResult(RESULT_OK, intent);
                finish();
            } else if ("callBack".equals(type)) {
                Intent intent = getIntent();
                intent.putExtra("result", resultString);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                getQRSSOUrl(resultString);
            }
        }
        // Ends the screen on every path, including the empty result and the case where the
        // asynchronous lookup has just been started.
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, getString(R.string.camera_error));
    }

    /**
     * Appends the scanned text, URL-encoded as UTF-8, to the lookup endpoint. With code 0 the url
     * field of data is opened: browserOpen false sends it to an ACTION_VIEW intent, and true loads
     * it in the in-app web view. A nonzero code, a request error or an encoding failure opens the
     * raw scanned text in the web view instead.
     */
    private void getQRSSOUrl(final String resultString) {
        try {
            HttpManager.getJsonWithToken(CommConstants.URL_QRSSOURL + URLEncoder.encode(resultString, "utf-8"), new StringCallback() {
                @Override
                public void onResponse(String response) throws JSONException {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                    if(jsonObject.optInt("code")==0){
                        org.json.JSONObject data = jsonObject.optJSONObject("data");
                        final String url = data.optString("url");
                        final boolean browserOpen = data.optBoolean("browserOpen");
                        if(!browserOpen){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }else{
                            openWebView(url);
                        }

                    }else{
                        openWebView(resultString);
                    }
                }
                @Override
                public void onError(Call call,Exception e){
                    super.onError(call, e);
                    openWebView(resultString);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            openWebView(resultString);
        }
    }

    /**
     * Starts MainActivity with the extras URL and isShowTitle set to true.
     */
    private void openWebView(String url){
        Intent intent = new Intent(ScanActivity.this, MainActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("isShowTitle", true);
        startActivity(intent);
    }
}
