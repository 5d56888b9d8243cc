/*
 * Runs a hybrid screen: a WebView loads the app's H5 pages and, for pages on the same host as
 * BASE_URL, exposes a JavaScript bridge named eoopWebView through which the page asks for native
 * work such as photos, cropping, voice recording, location, scanning, video calls, file handling,
 * sharing, language and logout. Native results go back to the page as a JavaScript call string run
 * through evaluateJavascript, which always hops to the UI thread. Many requests take two steps: a
 * bridge method stores state in fields (bizKey, isClip, imageUri, jsonString, scanMethod,
 * MAX_COUNT) and starts another activity, and onActivityResult later reads that state, switching
 * on the request code. Calls that need runtime permissions go through the generated
 * MainActivityPermissionsDispatcher. On screens without a title bar it also fetches floating bless
 * buttons and shows the not-yet-seen ones one at a time in popup WebViews.
 */
package com.briroza.braun.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.badge.BadgeUtils;
import com.briroza.braun.broadcast.OffLineReceiver;
import com.briroza.braun.help.MFHelper;
import com.briroza.braun.help.UpgradeManager;
import com.briroza.braun.help.ViewHelper;
import com.briroza.braun.module.BlessMo;
import com.briroza.braun.module.UploadMode;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.Callback;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.task.UpdateDBTask;
import com.briroza.braun.task.UploadCallback;
import com.briroza.braun.util.ActivityUtils;
import com.briroza.braun.util.Audio2Mp3Utils;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.DialogUtils;
import com.briroza.braun.util.FileOpen;
import com.briroza.braun.util.FileUtils;
import com.briroza.braun.util.HttpManager;
import com.briroza.braun.util.MFImageHelper;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.util.StringUtils;
import com.briroza.braun.util.WXShareManager;
import com.umeng.message.PushAgent;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import io.agora.openvcall.ui.CallActivity;
import io.agora.openvcall.ui.DealerCallActivity;
import io.agora.openvcall.ui.MeetingCallActivity;
import io.agora.propeller.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity {

    /**
     * Static handle overwritten by every onCreate, so with several stacked instances
     * (openNewWebView starts new ones) it points at the most recently created screen.
     */
    public static Activity activity;

    /**
     * Intent action that onNewIntent checks before treating the pushMessage extra as a push
     * payload; other actions are ignored there.
     */
    public static String GOTOMESSAGE = "go_to_push_message";

    /**
     * Builds the location client once per activity; it only starts when needLocation runs after a
     * bridge request, and onDestroy stops it. The listener field is created at construction, so it
     * already exists when it is registered at the end.
     */
    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // A 1000 ms scan span makes the client report repeatedly; MyLocationListener stops it
        // after the first successful fix, so each request yields at most one success callback,
        // while failures leave it scanning.
        option.setScanSpan(1000);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // 5 * 60 * 1000 = 300000 ms, five minutes.
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        option.setEnableSimulateGps(false);
        option.setNeedNewVersionRgc(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);
    }

    /** 是否为本应用的页面（与BASE_URL同一主机） */
    private static boolean isAppPage(String url) {
        return Objects.equals(Uri.parse(url).getHost(), Uri.parse(CommConstants.BASE_URL).getHost());
    }

    /**
     * Startup order: user info and push registration are requested first (both skip when no token
     * is stored), then the WebView is configured and loaded, the header is set from intent extras,
     * clients and receivers are attached, and location is prepared last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Asynchronous; its result is only written to preferences as empName and read later by
        // joinMeetingInterview, so nothing here waits for it.
        getUserInfo();
        activity = this;
        PushAgent.getInstance(this).onAppStart();
        // The push registration id may still be empty at this point; postDeviceType sends whatever
        // value it is given.
        postDeviceType(PushAgent.getInstance(mContext).getRegistrationId());
        webview = (MFWebView) findViewById(R.id.webview);
        // Remote WebView debugging is on only in debuggable builds, decided from the
        // ApplicationInfo flag at runtime.
        MFWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        String url = getIntent().getStringExtra("URL");
        // The bridge is attached once, before any load, judged by the launch URL alone; with no
        // URL extra the first page comes from task or the home page below, and it also gets the
        // bridge.
        if (StringUtils.empty(url) || isAppPage(url))
            webview.addJavascriptInterface(new JSInterface(), "eoopWebView");//站外地址不带桥接
        String topTitle = getIntent().getStringExtra("TITLE");
        boolean isShowTitle = getIntent().getBooleanExtra("isShowTitle", false);

        final TextView top_title = (TextView) findViewById(R.id.common_top_title);
        final RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.common_top_layout);
        if (isShowTitle)
            top_layout.setVisibility(View.VISIBLE);
        // Choice of first page: an explicit URL extra wins; otherwise a pending task value is
        // used, a full http(s) address loaded as is and anything else passed as the home page's
        // index parameter (task 3 gives BASE_URL plus the home path plus ?index=3); with neither,
        // the plain home page loads.
        if (StringUtils.notEmpty(url)) {
            webview.loadUrl(url);
        } else {
            if (StringUtils.notEmpty(task)) {
                if (task.startsWith("http")) {
                    webview.loadUrl(task);
                } else {
                    webview.loadUrl(CommConstants.BASE_URL + "/bbraun-tower-h5/home?index=" + task);
                }
                // Clearing task makes it a one-shot value, so a later MainActivity opened from
                // this one does not jump to the same target again.
                task = "";
            } else {
                webview.loadUrl(CommConstants.BASE_URL + "/bbraun-tower-h5/home");
            }
        }
        // The back arrow goes through onBackPressed, which steps back in WebView history before
        // leaving the screen.
        ivLeft = ((ImageView) findViewById(R.id.common_top_img_left));
        ivLeft.setOnClickListener(view -> {
            onBackPressed();
        });
        tvRight = ((TextView) findViewById(R.id.common_top_right));
        ivMore = ((ImageView) findViewById(R.id.iv_more));
        // rlWeb is the parent for the floating bless buttons; they are fetched just below only on
        // screens that hide the title bar.
        rlWeb = ((RelativeLayout) findViewById(R.id.rl_web));
        //请求接口获取气泡
        if (!isShowTitle)
            getBless();

        // Three header states: isShowOption false hides both the more icon and the close text;
        // otherwise isShowMore true shows only the more icon, and false shows only the close text.
        // Defaults are option true and more false, which gives the close text.
        boolean isShowOption = getIntent().getBooleanExtra("isShowOption", true);
        boolean isShowMore = getIntent().getBooleanExtra("isShowMore", false);
        if (!isShowOption) {
            ivMore.setVisibility(View.GONE);
            tvRight.setVisibility(View.GONE);
        } else {
            if (isShowMore) {
                ivMore.setVisibility(View.VISIBLE);
                tvRight.setVisibility(View.GONE);
            } else {
                ivMore.setVisibility(View.GONE);
                tvRight.setVisibility(View.VISIBLE);
            }
        }

        // The close text finishes the activity at once, skipping the WebView history walk that the
        // back arrow does.
        tvRight.setOnClickListener(view -> {
            finish();
        });
        // The menu is built lazily on the first tap and reused; a tap while it is showing
        // dismisses it instead.
        ivMore.setOnClickListener(view -> {
            getPopupWindow();
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                int y = getResources().getDimensionPixelOffset(R.dimen.dp_50);
                // The negative y offset of dp_50 lifts the popup over the title it is anchored to.
                // The dim set next is undone to 1.0 by the dismiss listener in initPopuptWindow,
                // so every way of closing restores it.
                popupWindow.showAsDropDown(top_title, 0, -y);
                ActivityUtils.darkenBackground(this, 0.8f);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            // Routing rule: a non-empty URL on another host is handed to the system with
            // ACTION_VIEW and the WebView does not load it; a same-host URL reaches the inner
            // loadUrl only when there is no hit-test result; every other case falls to the default
            // handling, which lets the WebView load it itself. For example tel:123 has no host and
            // goes to the system handler.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("WebViewActivity", "shouldOverrideUrlLoading: " + url);
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                boolean isAppPage = isAppPage(url);
                if (!TextUtils.isEmpty(url) && (hitTestResult == null || !isAppPage)) {
                    if (!isAppPage) {//拨号和站外地址交给系统处理，不在带桥接的页面中打开
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return false;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Stops any load still running when a request fails; the platform calls this overload
            // for subresource requests as well as the main page. An exception from stopLoading is
            // only logged.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onReceivedError(view, request, error);
            }

            // There is no proceed path, so the load is abandoned without any message on screen.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                //证书无效时拒绝加载
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        WebChromeClient wvcc = new WebChromeClient() {

            // Callback of the custom view currently shown, kept so onHideCustomView can tell the
            // WebView the view is gone.
            CustomViewCallback mCallBack;

            // Full-screen video: fullScreen flips the orientation, the WebView and title bar are
            // hidden and the player view is placed in videoContainer. Because fullScreen toggles
            // instead of setting a fixed orientation, a show followed by a hide returns to the
            // starting orientation.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                fullScreen();
                webview.setVisibility(View.GONE);
                RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.common_top_layout);
                topLayout.setVisibility(View.GONE);
                FrameLayout mVideoContainer = (FrameLayout) findViewById(R.id.videoContainer);
                mVideoContainer.setVisibility(View.VISIBLE);
                mVideoContainer.addView(view);
                mCallBack = callback;
                super.onShowCustomView(view, callback);
            }


            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView; the title bar comes back only if this screen was
                // opened with isShowTitle, and the container is emptied so the next video starts
                // from an empty container.
                fullScreen();
                if (mCallBack != null) {
                    mCallBack.onCustomViewHidden();
                }
                webview.setVisibility(View.VISIBLE);
                RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.common_top_layout);
                topLayout.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
                FrameLayout mVideoContainer = (FrameLayout) findViewById(R.id.videoContainer);
                mVideoContainer.removeAllViews();
                mVideoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A TITLE extra, when given, always wins over the page's own title.
                if (StringUtils.notEmpty(topTitle)) {
                    top_title.setText(topTitle);
                } else {
                    top_title.setText(title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // The openFileChooser overloads are not overrides; older WebView versions call them by
            // name for file inputs and expect a single Uri back. All three just store the callback
            // and start the permission check.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadCallBack = uploadMsg;
                startCameraAndPhoto();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadCallBack = uploadMsg;
                startCameraAndPhoto();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadCallBack = uploadMsg;
                startCameraAndPhoto();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this activity owns the callback and must call
                // onReceiveValue with a Uri array or null; onActivityResult and clearUploadMessage
                // do that, and the WebView opens no further chooser while it stays unanswered.
                mUploadCallBackAboveL = filePathCallback;
                startCameraAndPhoto();
                return true;
            }
        };
        webview.setWebChromeClient(wvcc);
        //设置广播监听网络变化
        IntentFilter mNetworkStateIntentFilter = new IntentFilter();
        // Wi-Fi and connectivity changes all feed mNetworkStateReceiver, which tells the page
        // through onNetWorkChange; onDestroy unregisters it.
        mNetworkStateIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mNetworkStateIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mNetworkStateIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, mNetworkStateIntentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("simple.login.receive");
        offLineReceiver = new OffLineReceiver();
        // Registered through BaseApplication's local broadcast helper rather than the system, and
        // removed through it in onDestroy.
        BaseApplication.registerLocalReceiver(offLineReceiver, filter);

        // The folders are not created here; downloadFileUrl, getImageByUrl and saveToAlbum create
        // them when first needed.
        fileDir = new File(CommConstants.FILE_PATH);
        imageDir = new File(CommConstants.IMAGE_PATH);

        chat_voice_popup = findViewById(R.id.chat_voice_popup);
        voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voice_rcd_hint_cancle = (LinearLayout) findViewById(R.id.voice_rcd_hint_cancle);
        voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        volume = (ImageView) findViewById(R.id.volume);
        scImage = (ImageView) findViewById(R.id.sc_img1);
        // A push payload present at launch is handled here, the same way onNewIntent handles later
        // ones; a missing or unparseable payload ends in goToPushMessage's null check or catch.
        goToPushMessage(pushMessage);
        initLocation();

    }


    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Skipped without a token, since the request is sent with it.
        if (StringUtils.empty(MFSPHelper.getString("token"))) return;
        // URL_USER_INFO is a format string that receives the stored user id.
        String url = String.format(CommConstants.URL_USER_INFO, MFSPHelper.getString("id"));
        HttpManager.getJsonWithToken(url, new StringCallback() {

            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Only refName is kept, stored as empName for joinMeetingInterview's display
                    // name. Parse errors are logged and leave the old value.
                    if (jsonObject.containsKey("refName")) {
                        String empName = jsonObject.getString("refName");
                        MFSPHelper.setString("empName", empName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Toggles instead of choosing: portrait asks for landscape, anything else asks for portrait.
     */
    private void fullScreen() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the activity handles orientation changes itself instead of being
        // recreated. The two window flags exclude each other, so each branch clears one before
        // adding the other: landscape goes full screen, portrait forces the status bar back.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:   //竖屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE: //横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    /**
     * The menu popup is built once per activity and kept in popupWindow.
     */
    private void getPopupWindow() {
        if (null == popupWindow) {
            initPopuptWindow();
        }
    }

    private void initPopuptWindow() {
        // 获取自定义布局文件的视图
        View contactView = LayoutInflater.from(mContext).inflate(
                R.layout.contact_pop_window, null);

        // The three rows are close (finishes this screen), refresh (reloads the WebView) and copy
        // (puts the current page URL on the clipboard); each dismisses the popup first.
        LinearLayout close = (LinearLayout) contactView
                .findViewById(R.id.pop_linearlayout_1);
        LinearLayout refresh = (LinearLayout) contactView
                .findViewById(R.id.pop_linearlayout_2);
        LinearLayout copy = (LinearLayout) contactView
                .findViewById(R.id.pop_linearlayout_3);


        // 控件点击监听
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                finish();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                //执行刷新操作
                webview.reload();
            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                //复制到剪贴板
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("Label", webview.getUrl());
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                BaseApplication.showToast(mContext, getString(R.string.copy_success));
            }
        });

        // The popup is MATCH_PARENT, so its content covers the screen and a tap on the empty area
        // lands on this listener and closes it.
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });


        // 创建一个PopuWidow对象
        popupWindow = new PopupWindow(contactView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A non-focusable popup leaves key events with the activity, so the back key still reaches
        // onBackPressed while the menu is open.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);

        // Every dismissal, whichever row or touch caused it, restores the full brightness that was
        // dimmed when the menu opened.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ActivityUtils.darkenBackground(MainActivity.this, 1.0f);
            }
        });

    }

    /**
     * Builds a chooser whose main entry is a file picker for any type, with camera capture added
     * as an extra option; whichever app answers, the result comes back under
     * FILECHOOSER_RESULTCODE_FOR_INPUT_FILE.
     */
    private void showFileChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        StringBuilder fileName = new StringBuilder();
        fileName.append(CommConstants.SD_DATA_PIC).append(System.currentTimeMillis()).append(".jpg");
        // The capture path is SD_DATA_PIC plus the current millis plus .jpg and is kept in
        // mCameraFilePath, because a camera that writes to EXTRA_OUTPUT may return no data and
        // onActivityResult then falls back to this file.
        mCameraFilePath = fileName.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileUtils.getFileUri(mContext, mCameraFilePath);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(mCameraFilePath)));
        }
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent intentArray[];
        intentArray = new Intent[]{takePictureIntent};

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // If no app can handle the chooser, a toast is the only feedback.
        try {
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_INPUT_FILE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers any pending file-input callback with null so the WebView finishes the current
     * chooser and can open another; both fields are cleared so a callback is not answered twice.
     */
    private void clearUploadMessage() {
        if (null != mUploadCallBackAboveL) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
        if (null != mUploadCallBack) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }

    /**
     * Dispatches on the request code and uses state left in fields by the bridge call that started
     * the other activity. Cases that return early skip the super call at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String path = null;
        switch (requestCode) {
            case CAMERA_RESULTCODE:
                // imageUri was set by needCameraCheck; the result code is not checked, and whether
                // a photo exists is decided by the file check below.
                if (null != imageUri) {
                    if (isClip) {//需要裁剪
                        pictureCropping(imageUri);
                        return;
                    } else {
                        // The local path is rebuilt from the URI's last segment, inside the bizKey
                        // subfolder when one is set: bizKey A1 and segment image_123_temp.jpg give
                        // SD_DATA_PIC + A1/image_123_temp.jpg. needCameraCheck only builds the
                        // path, so when nothing was captured no file exists and the page gets no
                        // callback.
                        String name = imageUri.getLastPathSegment();
                        imageUri = null;
                        String picPath;
                        if (StringUtils.notEmpty(bizKey)) {
                            picPath = CommConstants.SD_DATA_PIC + bizKey + "/" + name;
                        } else {
                            picPath = CommConstants.SD_DATA_PIC + name;
                        }
                        File file = new File(picPath);
                        if (file.exists()) {
                            imageCallBack(picPath);
                        }
                    }
                }
                break;
            case PHOTO_RESULTCODE:
                // A null intent means the picker was cancelled; returning here leaves the page
                // without a callback.
                if (null == intent)
                    return;
                try {
                    if (isClip) {//需要裁剪
                        pictureCropping(intent.getData());
                        return;
                    } else {
                        // The picked image is copied into the app's picture folder under a new
                        // name image_<seconds>_temp.jpg before use; the _temp marker keeps it out
                        // of getLocalImage's folder listing until renameFileNameWithBizkey strips
                        // it.
                        path = io.agora.propeller.FileUtils.getPath(mContext, intent.getData());
                        //保存压缩文件
                        Calendar calendar = Calendar.getInstance();
                        long timeInMillis = calendar.getTimeInMillis() / 1000;
                        StringBuilder sb = new StringBuilder();
                        sb.append("/image").append("_").append(timeInMillis).append("_temp.jpg");
                        String entname = sb.toString();
                        String newFileName;
                        if (StringUtils.notEmpty(bizKey)) {
                            File resultFile = new File(CommConstants.SD_DATA_PIC + bizKey);
                            if (!resultFile.exists()) {
                                resultFile.mkdirs();
                            }
                            newFileName = CommConstants.SD_DATA_PIC + bizKey + "/" + entname;
                        } else {
                            newFileName = CommConstants.SD_DATA_PIC + entname;
                        }
                        if (FileUtils.copyFile(path, newFileName)) {
                            imageCallBack(newFileName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Any return from a child web screen opened by openNewWebView makes this page run
            // reLoad(), whatever the result code.
            case WEB_RESULTCODE:
                //刷新页面
                evaluateJavascript("reLoad()");
                break;
            case FILECHOOSER_RESULTCODE_FOR_INPUT_FILE:
                try {
                    Uri uri = null;
                    // Use RESULT_OK only if you're implementing WebView inside an Activity
                    if (intent != null && resultCode == RESULT_OK)
                        uri = intent.getData();
                    else
                        uri = null;
                    // A camera that wrote to EXTRA_OUTPUT may return no data, so an existing file
                    // at mCameraFilePath is used instead, and the media scanner is told about it
                    // so it appears in the gallery.
                    if (uri == null && !TextUtils.isEmpty(mCameraFilePath)) {
                        // Tip : file url start with  file://
                        File cameraFile = new File(mCameraFilePath);
                        if (cameraFile != null && cameraFile.exists()) {
                            uri = Uri.fromFile(cameraFile);
                            // 通知系统相册刷新
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        }
                    }
                    // The array callback from onShowFileChooser is answered before the single one
                    // from openFileChooser; each return ends the case once a callback has the URI.
                    if (uri != null) {
                        if (null != mUploadCallBackAboveL) {
                            mUploadCallBackAboveL.onReceiveValue(new Uri[]{uri});
                            mUploadCallBackAboveL = null;
                            return;
                        }
                        if (null != mUploadCallBack) {
                            mUploadCallBack.onReceiveValue(uri);
                            mUploadCallBack = null;
                            return;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    BaseApplication.showToast(mContext, getString(R.string.get_file_error));
                }
                // Reached when no URI was found or delivery threw: pending callbacks get null so
                // the file input is released.
                clearUploadMessage();
                break;
            // The values go into single-quoted arguments of showCAT, for example
            // showCAT('r1','u2','1'); role falls back to the owner constant when the extra is
            // missing.
            case CALL_RESULTCODE:
                if (resultCode == RESULT_OK && intent != null) {
                    String interviewRecordId = intent.getStringExtra("interviewRecordId");
                    String interviewerId = intent.getStringExtra("interviewerId");
                    int role = intent.getIntExtra("role", CallActivity.VideoCallRoomRole_owner);
                    evaluateJavascript(String.format("showCAT('%1$s','%2$s','%3$s')",
                            interviewRecordId, interviewerId, role));
                }
                break;
            case CALL_DEALER_RESULTCODE://交易商面试、结束
                if (resultCode == RESULT_OK && intent != null) {
                    String interviewRecordId = intent.getStringExtra("interviewRecordId");
                    String interviewerId = intent.getStringExtra("interviewerId");
                    int role = intent.getIntExtra("role", DealerCallActivity.VideoCallRoomRole_owner);
                    evaluateJavascript(String.format("showDealerCAT('%1$s','%2$s','%3$s')",
                            interviewRecordId, interviewerId, role));
                }
                break;
            // The argument order differs from the read order: talkRecordId, role, evaluateStatus.
            case CALL_MEETING_RESULTCODE://会议结束
                if (resultCode == RESULT_OK && intent != null) {
                    String evaluateStatus = intent.getStringExtra("evaluateStatus");
                    String talkRecordId = intent.getStringExtra("talkRecordId");
                    int role = intent.getIntExtra("role", MeetingCallActivity.VideoCallRoomRole_owner);
                    evaluateJavascript(String.format("showMeetingCAT('%1$s','%2$s','%3$s')",
                            talkRecordId, role, evaluateStatus));
                }
                break;
            // The result is JSON-encoded before insertion, so it arrives quoted and escaped, and a
            // null result becomes the literal null. The page's own callback and gotoScanCallback
            // are independent: both run when scanMethod is set and login is Y.
            case CALL_BACK_SCAN:
                if (intent != null) {
                    String result = intent.getStringExtra("result");
                    if (StringUtils.notEmpty(scanMethod)) {
                        evaluateJavascript(scanMethod + "(" + JSON.toJSONString(result) + ")");
                    }
                    if ("Y".equals(intent.getStringExtra("login"))) {
                        evaluateJavascript("gotoScanCallback(" + JSON.toJSONString(result) + ")");
                    }
                }
                break;
            // The three permission codes come back from CheckPermissionActivity; only RESULT_OK
            // goes on to launch the matching call screen, which reads the fields stored by the
            // bridge call.
            case CALL_MEETING_PERMISSION_RESULTCODE://会议权限申请
                if (resultCode == RESULT_OK) {
                    goMeetingCallActivity();
                }
                break;
            case CALL_DEALER_PERMISSION_RESULTCODE:
                if (resultCode == RESULT_OK) {
                    goDealerCallActivity();
                }
                break;
            case CALL_PERMISSION_RESULTCODE:
                if (resultCode == RESULT_OK) {
                    goCallActivity();
                }
                break;
            // clipPath was chosen in pictureCropping as the crop output; its base64 is passed as a
            // single-quoted argument to getImageBase64. imageUri and isClip are reset only on this
            // success path.
            case PICTURE_CROPPING_CODE:
                if (resultCode == RESULT_OK && intent != null) {
                    try {
                        String imageBase64 = FileUtils.getBase64WithLimit(clipPath, 4);
                        evaluateJavascript(String.format("getImageBase64('%1$s')", imageBase64));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imageUri = null;
                    isClip = false;
                }
                break;

            case MULTIPLE_PHOTO_RESULTCODE:
                if (intent == null)
                    return;
                DialogUtils.getInstants().showLoadingDialog(mContext, "", false);
                // Base64-encoding several images can take a while, so it runs on a new thread;
                // evaluateJavascript may be called from there because it posts to the UI thread,
                // and the loading dialog is dismissed through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray array = new JSONArray();
                        // result holds the file paths chosen in the image selector; the JSON array
                        // keeps their order.
                        List<String> pathList = intent.getStringArrayListExtra("result");
                        for (String item : pathList) {
                            array.add(FileUtils.getBase64WithLimit(item, 4));
                        }
                        evaluateJavascript(String.format("getMultipleImageFormNative(%1$s)", JSON.toJSONString(array)));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.getInstants().dismiss();
                            }
                        });
                    }
                }).start();
                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 选取图片后裁剪
     */
    private void pictureCropping(Uri uri) {
        // The crop action is not present on every device, so availability is checked first;
        // without a crop app the image is sent uncropped through the same getImageBase64 callback.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        //设置裁剪
        intent.putExtra("crop", "true");
        // The crop output name uses the current millis, e.g. image_1234.jpg under SD_DATA_PIC, and
        // is kept in clipPath for the PICTURE_CROPPING_CODE result.
        clipPath = CommConstants.SD_DATA_PIC + "image_" + System.currentTimeMillis() + ".jpg";
        Uri imgUri = Uri.parse("file:///" + clipPath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        if (ActivityUtils.isAvailable(mContext, intent)) {
            startActivityForResult(intent, PICTURE_CROPPING_CODE);
        } else {
            // A non-null imageUri means the image came from the camera and sits directly under
            // SD_DATA_PIC, since the clip flows pass an empty bizKey; otherwise it came from the
            // gallery and is first copied to a temp file.
            if (imageUri != null) {
                String picPath = CommConstants.SD_DATA_PIC + imageUri.getLastPathSegment();
                try {
                    String imageBase64 = FileUtils.getBase64WithLimit(picPath, 4);
                    evaluateJavascript(String.format("getImageBase64('%1$s')", imageBase64));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String path = io.agora.propeller.FileUtils.getPath(mContext, uri);
                Calendar calendar = Calendar.getInstance();
                long timeInMillis = calendar.getTimeInMillis() / 1000;
                StringBuilder sb = new StringBuilder();
                sb.append("/image").append("_").append(timeInMillis).append("_temp.jpg");
                String entname = sb.toString();
                String newFileName = CommConstants.SD_DATA_PIC + entname;
                if (FileUtils.copyFile(path, newFileName)) {
                    try {
                        String imageBase64 = FileUtils.getBase64WithLimit(newFileName, 4);
                        evaluateJavascript(String.format("getImageBase64('%1$s')", imageBase64));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The fallback finishes the clip flow here; with a crop app these fields are reset
            // when the crop result arrives.
            imageUri = null;
            isClip = false;
        }
    }

    protected ImageView scImage;

    @Override
    public void onResume() {
        // Resumes the WebView that onPause paused.
        webview.onResume();
        super.onResume();
        // isWxShare is set when a share is started, so the first resume afterwards shows the
        // success toast once and clears the flag.
        if (isWxShare) {
            BaseApplication.showToast(mContext, getString(R.string.share_succeed));
            isWxShare = false;
        }
        // Runs on every resume, including the first one right after onCreate.
        evaluateJavascript("refreshCalendar()");
    }

    @Override
    public void onPause() {
        webview.onPause();
        super.onPause();
        // Calls the page function registered through addEnterBackgroundNotification with an empty
        // string, e.g. onBg(''); the default empty name means no call.
        if (StringUtils.notEmpty(leaveForeground)) {
            evaluateJavascript(leaveForeground + "('')");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that created
        // the activity.
        setIntent(intent);
        if (null != intent) {
            String actionName = intent.getAction();
            if (GOTOMESSAGE.equals(actionName)) {
                String pushMessage = intent.getStringExtra("pushMessage");
                goToPushMessage(pushMessage);
            }

        }
    }


    /**
     * 前往推送的消息
     */
    private void goToPushMessage(String custom) {
        try {
            // Only mobileUrl leads to navigation: a relative value gets BASE_URL and a slash
            // prepended (msg/1 becomes BASE_URL/msg/1) and opens in a new MainActivity without a
            // title bar.
            JSONObject object = JSON.parseObject(custom);
            if (null != object) {
                String open_type = object.getString("openType");
                String native_access_url = object.getString("nativeAccessUrl");
                String h5_access_url = object.getString("mobileUrl");
                if (StringUtils.notEmpty(h5_access_url)) {
                    if (!h5_access_url.startsWith("http")) {
                        h5_access_url = CommConstants.BASE_URL + "/" + h5_access_url;
                    }
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("URL", h5_access_url);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The location client and WebView are released before the two receivers registered in
        // onCreate are removed.
        mLocationClient.stop();
        webview.destroy();
        super.onDestroy();
        unregisterReceiver(mNetworkStateReceiver);
        BaseApplication.unregisterLocalReceiver(offLineReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only when there is none does the activity close.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 请求使用摄像头照相、选择照相
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needCameraAndPhotoCheck() {
        // Reached once camera and storage are granted, through startCameraAndPhoto.
        showFileChooser();
    }

    //动态申请权限
    public void startCameraAndPhoto() {
        // Entry point from the chrome client's file-chooser hooks; denial ends in onCameraDenied,
        // which releases the pending callback.
        MainActivityPermissionsDispatcher.needCameraAndPhotoCheckWithCheck(MainActivity.this);
    }

    /**
     * 扫一扫
     */
    @NeedsPermission({Manifest.permission.CAMERA})
    public void needCamera() {
        Intent intent = new Intent(this, ScanActivity.class);
        // The type extra tells ScanActivity the page registered its own callback; the result
        // always comes back under CALL_BACK_SCAN.
        if (StringUtils.notEmpty(scanMethod)) {
            intent.putExtra("type", "callBack");
        }
        startActivityForResult(intent, CALL_BACK_SCAN);
    }

    /**
     * 扫一扫
     */
    public void startScan() {
        MainActivityPermissionsDispatcher.needCameraWithCheck(MainActivity.this);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA})
    public void onCameraScanDenied() {
        BaseApplication.showToast(mContext, getString(R.string.camera_permission_tip));
    }

    /**
     * 保存图片
     */

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needDownImageWithCheck(String picUrl, Bitmap bitmap) {
        // Called from saveImage after the download, once storage permission is granted.
        saveToAlbum(picUrl, bitmap);
    }

    /**
     * 保存文件
     */

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needDownFileWithCheck() {
    }

    /**
     * 检查更新
     */

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needStorage() {
        // checkAppVersion routes here through the storage check before asking for updates.
        checkAPKVersion();
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void errorCameraAndPhotoCheck() {
        // Only shows a hint text.
        BaseApplication.showToast(mContext, getString(R.string.photo_permission_tip));
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void onCameraDenied() {
        // A denial must still answer the WebView's file callback with null, otherwise the file
        // input stays blocked.
        clearUploadMessage();
        BaseApplication.showToast(mContext, getString(R.string.camera_permission_tip));
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO})
    public void errorAudio() {
        BaseApplication.showToast(mContext, getString(R.string.record_permission_tip));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher needs the results to call the gated method or the denial handler.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(MainActivity.this, requestCode, grantResults);
    }

    //执行JavaScript方法
    private void evaluateJavascript(String function) {
        // WebView methods must be called on the UI thread while bridge methods run on a WebView
        // background thread, so every script goes through runOnUiThread. The string runs as
        // written: callers quote or JSON-encode arguments themselves, and any return value is
        // discarded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(function, null);
            }
        });
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void needAudioWithCheck() {
        // Shows the recording popup in its recording state; the cancel and too-short hints are
        // hidden.
        chat_voice_popup.setVisibility(View.VISIBLE);
        voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
        voice_rcd_hint_cancle.setVisibility(View.GONE);
        voice_rcd_hint_tooshort.setVisibility(View.GONE);

        // startVoiceT is reused by endRecord to measure the length. Names come from the time to
        // the second, yyyyMMddHHmmss plus .raw and .mp3 under SD_DATA_MP3, so two recordings
        // started in the same second share names.
        startVoiceT = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String fileTime = sdf.format(new Date(startVoiceT));
        voiceFileNameRaw = CommConstants.SD_DATA_MP3 + fileTime + ".raw";
        voiceFileNameMp3 = CommConstants.SD_DATA_MP3 + fileTime + ".mp3";
        start(voiceFileNameRaw, voiceFileNameMp3);
    }

    /**
     * 语音权限申请
     */
    public void startAudio() {
        // Requests audio and storage permission before needAudioWithCheck starts recording.
        MainActivityPermissionsDispatcher.needAudioWithCheckWithCheck(this);
    }

    private void start(String nameraw, String namemp3) {
        // A recorder is created only when none exists; a completed stop nulls it, so the next
        // recording gets a fresh one with the new names.
        if (_2Mp3util == null) {
            _2Mp3util = new Audio2Mp3Utils(null, nameraw, namemp3);
        }
        // Volume polling starts only if recording actually began.
        boolean result = _2Mp3util.startRecording();
        if (result) {
            handler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    }

    /**
     * 停止录制并转码，未取消时上传mp3
     *
     * @param cleanMp3 是否删除mp3文件（取消录音）
     */
    private void stop(boolean cleanMp3) {
        // Nothing to stop when no recording is active.
        if (_2Mp3util == null) {
            return;
        }
        try {
            // Both runnables are removed first so no amplitude poll touches _2Mp3util after it is
            // closed and nulled below.
            handler.removeCallbacks(mSleepTask);
            handler.removeCallbacks(mPollTask);
            boolean result = _2Mp3util.stopRecordingAndConvertFile();
            if (result) {
                // The code stores getFilePath(1) as the raw path and getFilePath(2) as the MP3
                // path; the raw file is then removed and, on cancel, the MP3 as well.
                voiceFileNameRaw = _2Mp3util.getFilePath(1);
                voiceFileNameMp3 = _2Mp3util.getFilePath(2);
                //成功操作，可以不删除源文件 这里我选择删除
                _2Mp3util.cleanFile(1);
                if (cleanMp3) {
                    _2Mp3util.cleanFile(2);
                }
            }
            _2Mp3util.close();
            volume.setImageResource(R.drawable.amp1);
            // Nulling the recorder lets start create a new one next time.
            _2Mp3util = null;
            // Only a kept recording is uploaded; the page receives the file URL, or an empty
            // string on error, through getRecordUrl.
            if (!cleanMp3)
                HttpManager.uploadFile(null, new File(voiceFileNameMp3), new UploadCallback<UploadMode>() {
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        evaluateJavascript("getRecordUrl('')");
                    }

                    @Override
                    public void onResponse(UploadMode response) throws JSONException {
                        String url = response.getFileUrl();
                        // Relative URLs from the upload get DMS_BASE_URL prepended, e.g. /f/a.mp3
                        // becomes DMS_BASE_URL/f/a.mp3.
                        if (!url.startsWith("http"))
                            url = CommConstants.DMS_BASE_URL + url;
                        evaluateJavascript("getRecordUrl('" + url + "')");
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Milliseconds between amplitude polls while recording.
     */
    private static final int POLL_INTERVAL = 300;
    private View chat_voice_popup;
    private LinearLayout voice_rcd_hint_rcding, voice_rcd_hint_cancle, voice_rcd_hint_tooshort;
    protected ImageView volume;
    /**
     * Start and end times in millis; endRecord divides their difference by 1000 to decide whether
     * a recording is too short.
     */
    private long startVoiceT, endVoiceT;
    /**
     * Current recording paths; stop replaces them with the converter's reported paths after a
     * successful conversion, and the MP3 path is the one uploaded.
     */
    private String voiceFileNameRaw, voiceFileNameMp3;
    private File fileDir, imageDir;
    private Audio2Mp3Utils _2Mp3util = null;

    /**
     * Stops and uploads the recording when run; stop removes it from the handler so it cannot fire
     * afterwards.
     */
    private Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            stop(false);
        }
    };

    /**
     * Reposts itself every POLL_INTERVAL ms, so it keeps running until stop removes it; each run
     * maps the recorder amplitude to one of seven volume images.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            int amp = _2Mp3util.getAmplitude();
            updateDisplay_2(amp);

            handler.postDelayed(mPollTask, POLL_INTERVAL);
        }

    };

    /**
     * Created during construction on the main thread, so the no-arg Handler uses the main looper
     * and the runnables it posts may touch views.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * Maps amplitude to images by range: below 30 amp1, 30-59 amp2, 60-99 amp3, 100-149 amp4,
     * 150-199 amp5, 200-269 amp6, 270 and up amp7; e.g. 120 shows amp4. A negative value changes
     * nothing.
     */
    private void updateDisplay_2(int signalEMA) {
        if (signalEMA >= 0 && signalEMA < 30) {
            volume.setImageResource(R.drawable.amp1);
        } else if (signalEMA >= 30 && signalEMA < 60) {
            volume.setImageResource(R.drawable.amp2);
        } else if (signalEMA >= 60 && signalEMA < 100) {
            volume.setImageResource(R.drawable.amp3);
        } else if (signalEMA >= 100 && signalEMA < 150) {
            volume.setImageResource(R.drawable.amp4);
        } else if (signalEMA >= 150 && signalEMA < 200) {
            volume.setImageResource(R.drawable.amp5);
        } else if (signalEMA >= 200 && signalEMA < 270) {
            volume.setImageResource(R.drawable.amp6);
        } else if (signalEMA >= 270) {
            volume.setImageResource(R.drawable.amp7);
        }

    }

    /**
     * 视频面试参数
     */
    int roomId;
    /**
     * Video interview parameters stored by joinInterview and read by goCallActivity, so they
     * survive the round trip through CheckPermissionActivity.
     */
    String token, RTMToken, roomName, recordId, resumeUrl, interviewId;
    int role, userId;

    /**
     * 跳转到视频面试
     */
    private void goCallActivity() {

        // Extra keys must match what CallActivity reads, including the spelling of ecHANEL.
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("accessToken", token);
        intent.putExtra("RTMToken", RTMToken);
        intent.putExtra("ecHANEL", roomName);
        intent.putExtra("roomId", roomId);
        intent.putExtra("role", role);
        intent.putExtra("userId", userId);
        intent.putExtra("interviewRecordId", recordId);
        intent.putExtra("resumeUrl", resumeUrl);
        intent.putExtra("interviewerId", interviewId);
        startActivityForResult(intent, CALL_RESULTCODE);
    }

    /**
     * Raw JSON from joinDealerInterview or joinMeetingInterview, parsed only when the call screen
     * launches, so the latest bridge call wins if two arrive before the permission screen returns.
     */
    String jsonString;

    private void goDealerCallActivity() {
        try {
            Intent intent = new Intent(this, DealerCallActivity.class);
            // JSON keys are renamed for the call screen: rtctoken to accessToken, rtmtoken to
            // RTMToken, roomName to ecHANEL, uid to userId. getIntValue yields 0 for a missing
            // number; a null or invalid jsonString fails inside the try and is only logged.
            JSONObject object = JSON.parseObject(jsonString);
            intent.putExtra("accessToken", object.getString("rtctoken"));
            intent.putExtra("RTMToken", object.getString("rtmtoken"));
            intent.putExtra("ecHANEL", object.getString("roomName"));
            intent.putExtra("roomId", object.getIntValue("roomId"));
            intent.putExtra("role", object.getIntValue("role"));
            intent.putExtra("userId", object.getIntValue("uid"));
            intent.putExtra("interviewRecordId", object.getString("interviewRecordId"));
            intent.putExtra("resumeUrl", object.getString("resumeUrl"));
            intent.putExtra("interviewerId", object.getString("interviewerId"));
            startActivityForResult(intent, CALL_DEALER_RESULTCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goMeetingCallActivity() {
        try {
            Intent intent = new Intent(this, MeetingCallActivity.class);
            // Same mapping as the dealer call plus meeting fields; avatar and sex go into shared
            // static Constant fields instead of extras.
            JSONObject object = JSON.parseObject(jsonString);
            intent.putExtra("accessToken", object.getString("rtctoken"));
            intent.putExtra("RTMToken", object.getString("rtmtoken"));
            intent.putExtra("ecHANEL", object.getString("roomName"));
            intent.putExtra("roomId", object.getIntValue("roomId"));
            intent.putExtra("role", object.getIntValue("role"));
            intent.putExtra("userId", object.getIntValue("uid"));
            intent.putExtra("talkRecordId", object.getString("talkRecordId"));
            intent.putExtra("evaluateStatus", object.getString("evaluateStatus"));
            intent.putExtra("screenRecording", object.getString("screenRecording"));
            intent.putExtra("sceneCode", object.getString("sceneCode"));
            // A present but empty avatar becomes defaultAvatar; when the key is missing, the value
            // left by an earlier meeting stays.
            if (object.containsKey("avatar")) {
                String avatar = object.getString("avatar");
                if (!TextUtils.isEmpty(avatar)) {
                    Constant.avatar = avatar;
                } else {
                    Constant.avatar = "defaultAvatar";
                }
            }
            if (object.containsKey("sex")) {
                Constant.sex = object.getString("sex");
            }
            startActivityForResult(intent, CALL_MEETING_RESULTCODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片回调
     */
    private void imageCallBack(String picPath) {
        // With a bizKey the picture stays on the device and the page gets it inline as base64Str,
        // bizKey and fileName; without one it is uploaded and the page gets the serialized upload
        // response. Both objects are inserted unquoted as script literals, and upload errors are
        // only logged.
        if (StringUtils.notEmpty(bizKey)) {
            JSONObject object = new JSONObject();
            object.put("base64Str", FileUtils.getBase64Pic(picPath));
            object.put("bizKey", bizKey);
            object.put("fileName", new File(picPath).getName());
            evaluateJavascript(String.format("getImageFormNative(%1$s)", JSON.toJSONString(object)));
        } else {
            HttpManager.uploadFile(null, new File(picPath), new UploadCallback<UploadMode>() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(UploadMode response) throws JSONException {
                    evaluateJavascript(String.format("getImageFormNative(%1$s)", JSON.toJSONString(response)));
                }
            });
        }
    }


    /**
     * 临时拍照保存地址
     */
    private Uri imageUri;

    /**
     * Crop output path chosen in pictureCropping and read when the crop result arrives.
     */
    private String clipPath;
    /**
     * 是否需要裁剪
     */
    private boolean isClip = false;
    /**
     * Upper limit for the multi-image picker; starts at 9 and keeps the last count set by
     * multipleImagePicker.
     */
    private int MAX_COUNT = 9;
    /**
     * One-shot switch: multipleImagePicker sets it and needImage clears it when it opens the multi
     * picker.
     */
    private boolean isMultiplePicker = false;


    /**
     * 选择图片
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE})
    public void needImage(String bizKey) {
        // bizKey is stored before the path check, and the method returns without opening any
        // picker when FileUtils.isInside rejects SD_DATA_PIC plus bizKey.
        this.bizKey = bizKey;
        if (!FileUtils.isInside(CommConstants.SD_DATA_PIC, CommConstants.SD_DATA_PIC + bizKey)) return;
        if (isMultiplePicker) {
            isMultiplePicker = false;
            // The selector gets a Glide-backed loader before every use, then is set to
            // multi-select with no crop and no camera tile and at most MAX_COUNT images; its
            // result comes back under MULTIPLE_PHOTO_RESULTCODE.
            ISNav.getInstance().init(new ImageLoader() {
                @Override
                public void displayImage(Context context, String path, ImageView imageView) {
                    Glide.with(context).load(path).into(imageView);
                }
            });
            // 图片选择器配置
            ISListConfig config = new ISListConfig.Builder()
                    // 是否多选
                    .multiSelect(true)
                    // 记住上次选中记录
                    .rememberSelected(false)
                    // “确定”按钮背景色
                    .btnBgColor(Color.TRANSPARENT)
                    // “确定”按钮文字颜色
                    .btnTextColor(Color.WHITE)
                    // 状态栏颜色
                    .statusBarColor(getResources().getColor(R.color.tower_main, null))
                    // 返回图标ResId
                    .backResId(R.drawable.webview_back)
                    .title(getString(R.string.chat_pic))
                    // 标题字体颜色
                    .titleColor(Color.WHITE)
                    // TitleBar背景色
                    .titleBgColor(getResources().getColor(R.color.tower_main, null))
                    // 裁剪大小
                    .cropSize(1, 1, 200, 200)
                    .needCrop(false)
                    // 第一个是否显示相机
                    .needCamera(false)
                    // 最大选择图片数量
                    .maxNum(MAX_COUNT)
                    .build();

            // 跳转到图片选择器
            ISNav.getInstance().toListActivity(this, config, MULTIPLE_PHOTO_RESULTCODE);
        } else {
            // Single selection uses the system image picker; the result is handled under
            // PHOTO_RESULTCODE, where isClip decides between cropping and copying.
            Intent vIntent = new Intent(Intent.ACTION_PICK, null);
            vIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(vIntent, PHOTO_RESULTCODE);
        }
    }

    /**
     * Folder key for the current photo request: a non-empty value selects a subfolder of
     * SD_DATA_PIC and keeps the picture local for the page, an empty value stores at the root and
     * imageCallBack uploads instead.
     */
    private String bizKey;

    /**
     * 拍照
     */
    @NeedsPermission({Manifest.permission.CAMERA})
    public void needCameraCheck(String bizKey) {
        this.bizKey = bizKey;
        if (!FileUtils.isInside(CommConstants.SD_DATA_PIC, CommConstants.SD_DATA_PIC + bizKey)) return;
        Calendar calendar = Calendar.getInstance();
        // Seconds, not millis, go into the name, e.g. 1234567 ms gives image_1234_temp.jpg; the
        // file itself is written by the camera app, and only the folder is made here.
        long timeInMillis = calendar.getTimeInMillis() / 1000;
        String systemFileName;
        if (StringUtils.notEmpty(bizKey)) {
            File filePath = new File(CommConstants.SD_DATA_PIC + bizKey);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            systemFileName = filePath.getAbsolutePath() + "/image" + "_" + timeInMillis + "_temp.jpg";
        } else {
            systemFileName = CommConstants.SD_DATA_PIC + "image" + "_" + timeInMillis + "_temp.jpg";
        }
        imageUri = FileUtils.getFileUri(mContext, systemFileName);
        // Without a usable URI the camera is not opened and the page gets no callback.
        if (null == imageUri) {
            return;
        }
        goToCamera();
    }

    /**
     * 照相
     */
    private void goToCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The read grant lets the camera app open the content URI given as EXTRA_OUTPUT; the
        // capture result arrives under CAMERA_RESULTCODE.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA_RESULTCODE);
    }

    /**
     * 保存网络图片到相册
     *
     * @param picUrl
     */
    private void saveToAlbum(String picUrl, Bitmap bitmap) {
        imageDir = new File(CommConstants.IMAGE_PATH);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        String[] split = picUrl.split("/");
        String cacheFileName = split[split.length - 1];
        if (imageDir != null) {
            //保存路径
            File destFile = new File(imageDir, cacheFileName);
            try {
                //文件输出流对象
                fos = new FileOutputStream(destFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    // Replaces the VM policy with an empty one, which turns off StrictMode VM
                    // checks, including the file URI exposure check, for the whole process from
                    // here on.
                    StrictMode.setVmPolicy(builder.build());
                }
                //数据压缩，将数据写入到fos
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                //刷新数据，否则有可能读取不到
                fos.flush();

                //关闭流
                fos.close();

                String base64 = FileUtils.getBase64Pic(destFile.getPath());
                // After writing, the file is read back as base64 and returned with the original
                // URL, both inside single quotes.
                evaluateJavascript(String.format("getImageByUrlCallback('%1$s','%2$s')", picUrl, base64));
            } catch (IOException e) {
                // The toast is posted to the UI thread because this runs on the bridge thread that
                // called saveImage.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "保存失败" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "授权失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Output stream shared by saveToAlbum calls; each call opens it on its own file.
     */
    private FileOutputStream fos;





    /**
     * Receives fixes from the location client; the page gets one JSON string with longitude and
     * latitude, then the client stops until the next bridge request.
     */
    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
            if (location == null) {
                return;
            }
            //以下只列举部分获取经纬度相关（常用）的结果信息
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            float radius = location.getRadius();
            String coorType = location.getCoorType();

            int errorCode = location.getLocType();

            // Only these four type codes count as a fix; any other code is logged and the client
            // keeps scanning at the one-second span.
            if (errorCode == 161 || errorCode == 61 || errorCode == 65 || errorCode == 66) {//定位成功
                final JSONObject object = new JSONObject();
                try {
                    object.put("longitude", location.getLongitude());
                    object.put("latitude", location.getLatitude());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is wrapped in single quotes, so the page receives a string to
                        // parse, unlike callbacks that insert objects directly.
                        evaluateJavascript("getDeviceLocationCallback('"
                                + JSON.toJSONString(object) + "')");
                    }
                });
                mLocationClient.stop();
            } else {
                Log.d(MainActivity.class.getSimpleName(), "获取位置信息失败");
            }
        }

    }

    /**
     * Created in initLocation during onCreate; null before that.
     */
    public LocationClient mLocationClient = null;

    private final MyLocationListener myListener = new MyLocationListener();

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void needLocation() {
        mLocationClient.start();
    }

    /**
     * Only the GPS provider is checked: with GPS off the user gets a hint and no permission
     * request is made, even when network location is on.
     */
    private void startLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (ok) {
            MainActivityPermissionsDispatcher.needLocationWithCheck(this);
        } else {
            BaseApplication.showToast(mContext, getString(R.string.location_permission_tip1));
        }
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void deniedLocation() {
        BaseApplication.showToast(mContext, getString(R.string.location_permission_tip));
    }

    /**
     * Its methods run on a WebView background thread, not the UI thread, so those that touch views
     * wrap the work in runOnUiThread and results go back through evaluateJavascript. The main
     * WebView and each bless popup get their own instance, but all share this activity's fields.
     */
    private class JSInterface {
        /**
         * 加入视频面试
         *
         * @param _accessToken
         * @param _RTMToken
         * @param _roomName
         * @param _roomId
         */
        @JavascriptInterface
        public void joinInterview(String _accessToken, String _RTMToken, String _roomName, int _roomId, int _role, int _userId, String interviewRecordId, String resumeUrl, String interviewerId) {
            // All values are kept in fields because the call screen may open only after
            // CheckPermissionActivity returns.
            token = _accessToken;
            RTMToken = _RTMToken;
            roomName = _roomName;
            roomId = _roomId;
            role = _role;
            userId = _userId;
            recordId = interviewRecordId;
            MainActivity.this.resumeUrl = resumeUrl;
            interviewId = interviewerId;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = sdf.format(Calendar.getInstance().getTime());
            // The CallInterview preference holds the yyyyMMdd date of the last permission screen;
            // the first join of a day goes through CheckPermissionActivity and later joins that
            // day launch directly. The three join methods share this key.
            if (date.equals(MFSPHelper.getString("CallInterview"))) {
                goCallActivity();
            } else {
                MFSPHelper.setString("CallInterview", date);
                Intent _intent = new Intent(MainActivity.this, CheckPermissionActivity.class);
                startActivityForResult(_intent, CALL_PERMISSION_RESULTCODE);
            }

        }

        /**
         * 加入交易商视频面试
         *
         * @param json
         */
        @JavascriptInterface
        public void joinDealerInterview(String json) {
            jsonString = json;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = sdf.format(Calendar.getInstance().getTime());
            if (date.equals(MFSPHelper.getString("CallInterview"))) {
                goDealerCallActivity();
            } else {
                MFSPHelper.setString("CallInterview", date);
                Intent _intent = new Intent(MainActivity.this, CheckPermissionActivity.class);
                startActivityForResult(_intent, CALL_DEALER_PERMISSION_RESULTCODE);
            }
        }

        /**
         * 会议面试
         *
         * @param json
         */
        @JavascriptInterface
        public void joinMeetingInterview(String json) {
            // Identity for the meeting comes from preferences: id and the empName saved by
            // getUserInfo.
            Constant.userId = MFSPHelper.getString("id");
            Constant.displayName = MFSPHelper.getString("empName");
            jsonString = json;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = sdf.format(Calendar.getInstance().getTime());
            if (date.equals(MFSPHelper.getString("CallInterview"))) {
                goMeetingCallActivity();
            } else {
                MFSPHelper.setString("CallInterview", date);
                Intent _intent = new Intent(MainActivity.this, CheckPermissionActivity.class);
                startActivityForResult(_intent, CALL_MEETING_PERMISSION_RESULTCODE);
            }
        }

        /**
         * 获取定位
         */
        @JavascriptInterface
        public void getDeviceLocation() {
            startLocation();
        }


        /**
         * 注册进入后台时回调的方法
         */
        @JavascriptInterface
        public void addEnterBackgroundNotification(String fun) {
            // Stores only the function name; onPause calls it with an empty string argument.
            leaveForeground = fun;
        }

        /**
         * 设置APP徽章的数量
         *
         * @param num
         */
        @JavascriptInterface
        public void setAppIconNum(int num) {
            // Passes the page's number straight to BadgeUtils for this activity's launcher icon.
            BadgeUtils.setBadgeNum(mContext, MainActivity.class, num);
        }


        /**
         * 扫一扫
         */
        @JavascriptInterface
        public void gotoScan(String method) {
            // The name is kept after the scan so onActivityResult can call it; it also puts
            // ScanActivity in callback mode.
            scanMethod = method;
            startScan();

        }

        @JavascriptInterface
        public void shareWebPage(String title, String description, String webpageUrl, int type) {
            // type 0 uses ShareType FRIENDS, 1 FRIENDSCIRCLE, any other value FAVOURITE. When the
            // share app is missing nothing happens and isWxShare stays false, so no toast appears
            // on resume.
            if (WXShareManager.get().isWeiXinAppInstall()) {
                isWxShare = true;
                if (type == 0) {
                    //分享给好友
                    WXShareManager.get().shareWebPage(webpageUrl, title, description,
                            WXShareManager.ShareType.FRIENDS, null);
                } else if (type == 1) {
                    //分享给朋友圈
                    WXShareManager.get().shareWebPage(webpageUrl, title, description,
                            WXShareManager.ShareType.FRIENDSCIRCLE, null);
                } else {
                    //收藏
                    WXShareManager.get().shareWebPage(webpageUrl, title, description,
                            WXShareManager.ShareType.FAVOURITE, null);
                }
            }

        }

        @JavascriptInterface
        public void sharePicWithBase64(String base64, int type) {
            if (StringUtils.empty(base64)) {
                Toast.makeText(mContext,
                        getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                return;
            }
            // Strips a data URL prefix: data:image/png;base64,AAAA becomes AAAA; with no comma
            // indexOf is -1, the start index is 0 and the whole string is kept.
            String base64Str = base64.substring(base64.indexOf(",") + 1, base64.length());
            Bitmap imageBitmap = FileUtils.base64ToBitmap(base64Str);
            if (WXShareManager.get().isWeiXinAppInstall()) {
                isWxShare = true;
                if (type == 0) {
                    //分享给好友
                    WXShareManager.get().shareImage(imageBitmap,
                            WXShareManager.ShareType.FRIENDS, null);
                } else if (type == 1) {
                    //分享给朋友圈
                    WXShareManager.get().shareImage(imageBitmap,
                            WXShareManager.ShareType.FRIENDSCIRCLE, null);
                } else {
                    //收藏
                    WXShareManager.get().shareImage(imageBitmap,
                            WXShareManager.ShareType.FAVOURITE, null);
                }
            }
        }

        /**
         * 开始录音
         */
        @JavascriptInterface
        public void startRecord() {
            // Permission checks may show dialogs, so they are started from the UI thread rather
            // than the bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //申请动态权限
                    startAudio();
                }
            });
        }

        /**
         * 取消录音
         */
        @JavascriptInterface
        public void cancelRecord() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chat_voice_popup.setVisibility(View.GONE);
                    // Cancel discards the MP3 as well and uploads nothing.
                    stop(true);
                }
            });
        }

        /**
         * 停止录音
         */
        @JavascriptInterface
        public void endRecord() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endVoiceT = System.currentTimeMillis();
                    // Length in whole seconds by integer division: 800 ms gives 0 and counts as
                    // too short, 1500 ms gives 1 and is kept.
                    int time = (int) ((endVoiceT - startVoiceT) / 1000);
                    if (time < 1) {
                        stop(true);
                        voice_rcd_hint_rcding.setVisibility(View.GONE);
                        voice_rcd_hint_cancle.setVisibility(View.GONE);
                        voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                        // The too-short hint stays for 500 ms before the popup closes.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                                chat_voice_popup.setVisibility(View.GONE);
                            }
                        }, 500);
                    } else {
                        stop(false);
                        voice_rcd_hint_rcding.setVisibility(View.GONE);
                        chat_voice_popup.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * 初始化配置环境
         */
        @JavascriptInterface
        public String h5InitConfig() {
            // Returned synchronously as a JSON string, since bridge methods may return String.
            // h5BaseUrl and h5IdocViewUrl both carry BASE_URL, and currentLan gives the same value
            // the page can query directly.
            JSONObject object = new JSONObject();
            object.put("userId", MFSPHelper.getString("id"));
            object.put("h5BaseUrl", CommConstants.BASE_URL);
            object.put("h5IdocViewUrl", CommConstants.BASE_URL);
            object.put("openFireToken", MFSPHelper.getString("token"));
            object.put("version", MFSPHelper.getString("version"));
            object.put("currentLan", currentLan());
            return object.toJSONString();
        }

        /**
         * 清空缓存
         */
        @JavascriptInterface
        public void cleanAppCache() {
            try {
                // Three folders are emptied: the upload folder and TowerDownload with File.delete,
                // which removes files and empty folders only, and SD_DATA_PIC entry by entry
                // through FileUtils.deleteFile. A null listing or other error is logged, and the
                // success toast still appears.
                File savePath = new File(Constant.DMS_UPLOAD_PATH);
                if (savePath.exists() && savePath.isDirectory()) {
                    File[] files = savePath.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                }
                String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "TowerDownload";
                File towerDownload = new File(path);
                if (towerDownload.exists() && towerDownload.isDirectory()) {
                    File[] files = Objects.requireNonNull(towerDownload.listFiles());
                    for (File file : files) {
                        file.delete();
                    }
                }
                File data_pic = new File(CommConstants.SD_DATA_PIC);
                if (data_pic.exists() && data_pic.isDirectory()) {
                    File[] files = Objects.requireNonNull(data_pic.listFiles());
                    for (File file : files) {
                        FileUtils.deleteFile(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showLongToast(getString(R.string.clean_success));

        }

        /**
         * 检查更新
         */
        @JavascriptInterface
        public void checkAppVersion() {
            MainActivityPermissionsDispatcher.needStorageWithCheck(MainActivity.this);
        }

        /**
         * 当前语言
         */
        @JavascriptInterface
        public String currentLan() {
            // Any locale other than English is reported as zh_CN.
            if (BaseApplication.LOCALE.equals(Locale.ENGLISH)) {
                return "en_US";
            } else {
                return "zh_CN";
            }
        }

        /**
         * 切换语言
         */
        @JavascriptInterface
        public void changLan(String lan) {
            // Anything but en_US selects Simplified Chinese; the choice is saved under language as
            // en or zh, and the current screen is not reloaded.
            if (lan.equals("en_US")) {
                BaseApplication.LOCALE = Locale.ENGLISH;
                MFSPHelper.setString("language", "en");
            } else {
                BaseApplication.LOCALE = Locale.SIMPLIFIED_CHINESE;
                MFSPHelper.setString("language", "zh");
            }

        }

        /**
         * SSO登录
         */
        @JavascriptInterface
        public void ssoLogin(String json) {
            // Hands the JSON back to whichever activity started this one for a result, then
            // closes.
            Intent intent = new Intent();
            intent.putExtra("ssoLogin", json);
            setResult(RESULT_OK, intent);
            finish();
        }

        /**
         * 设置状态栏颜色
         */
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for other strings.
            runOnUiThread(() -> getWindow().setStatusBarColor(Color.parseColor(color)));
        }

        /**
         * userLogout
         */
        @JavascriptInterface
        public void userLogout() {
            // Must run while the token is still stored: postDeviceType returns early without one,
            // so calling it first lets the empty push code go out before the token is cleared on
            // the next line.
            postDeviceType("");
            MFSPHelper.setString("token", "");
            // Cookies are cleared and flushed to storage, removing the web session; only this
            // screen is finished after LoginActivity starts.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();

        }


        /**
         * 下载文件
         */
        @JavascriptInterface
        public void downloadFileUrl(String fileUrl, String fileName, String fileExtension, String fileSizeFormat) {
            String downloadUrl = fileUrl;
            if (!fileUrl.startsWith("http")) {
                downloadUrl = CommConstants.DMS_BASE_URL + fileUrl;
            }
            if (!fileDir.exists())
                fileDir.mkdirs();
        }

        /**
         * 打开文件
         *
         * @param fileUrl
         */
        @JavascriptInterface
        public void openDocument(String fileUrl) {
            if (TextUtils.isEmpty(fileUrl))
                return;
            String downloadUrl = fileUrl;
            if (!fileUrl.startsWith("http")) {
                downloadUrl = CommConstants.DMS_BASE_URL + fileUrl;
            }
            // The argument is used as a local file path as given; the file opens only if it
            // already exists.
            File destFile = new File(fileUrl);
            if (destFile.exists()) {
                FileOpen.openFile(mContext, destFile);
            } else {
                Toast.makeText(mContext, "本地文件不存在！", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 删除文件
         *
         * @param fileUrl
         */
        @JavascriptInterface
        public void deleteDocument(String fileUrl) {
            if (TextUtils.isEmpty(fileUrl))
                return;
            String downloadUrl = fileUrl;
            if (!fileUrl.startsWith("http")) {
                downloadUrl = CommConstants.DMS_BASE_URL + fileUrl;
            }
            File destFile = new File(fileUrl);
            // The not-found message also appears when the file exists but could not be deleted.
            if (destFile.exists() && destFile.delete()) {
                Toast.makeText(mContext, "文件删除成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "本地文件不存在！", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 获取当前用户信息
         */
        @JavascriptInterface
        public void getCurrentUserInfo() {
            //userName:姓名 userId:用户id openFireToken:token version:版本信息
            Log.d("getCurrentUserInfo", "----------------------------");
            final JSONObject object = new JSONObject();
            object.put("userName", MFSPHelper.getString("nickname"));
            object.put("userId", MFSPHelper.getString("id"));
            object.put("openFireToken", MFSPHelper.getString("token"));
            object.put("version", MFSPHelper.getString("version"));
            // The object is inserted unquoted as a script literal; userName comes from the
            // nickname preference.
            evaluateJavascript(String.format("getCurrentUserInfoCallback(%s)", JSON.toJSONString(object)));
        }


        /**
         * 获取本地图片
         */
        @JavascriptInterface
        public void getImageByUrl(String picUrl) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            // Looks in the image cache by the last URL segment; a hit returns base64 at once, a
            // miss downloads through saveImage. Two URLs ending in the same file name share one
            // cached file.
            String[] split = picUrl.split("/");
            String cacheFileName = split[split.length - 1];
            if (imageDir != null) {
                //保存路径
                File destFile = new File(imageDir, cacheFileName);
                if (!destFile.exists()) {
                    saveImage(picUrl);
                } else {
                    try {
                        String base64 = FileUtils.getBase64Pic(destFile.getPath());
                        evaluateJavascript(String.format("getImageByUrlCallback('%1$s','%2$s')", picUrl, base64));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @JavascriptInterface
        public void saveImage(String picUrl) {
            //相对路径补全域名
            String downloadUrl = picUrl;
            // Relative paths get DMS_BASE_URL prepended. The download runs on the calling thread,
            // here the bridge thread, not the UI thread.
            if (!picUrl.startsWith("http")) {
                downloadUrl = CommConstants.DMS_BASE_URL + picUrl;
            }
            try {
                //获取网络图片
                URL url = new URL(downloadUrl);
                URLConnection conn = url.openConnection();
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                // The content length sizes the read buffer; when it is unknown (-1) or zero the
                // buffer is 8192 bytes.
                int fileSize = httpConn.getContentLength();
                conn.connect();
                Bitmap bitmap;
                // The stream closes and the connection disconnects whether or not decoding
                // succeeds.
                try (InputStream is = conn.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(is, fileSize > 0 ? fileSize : 8192)) {
                    bitmap = BitmapFactory.decodeStream(bis);
                } finally {
                    httpConn.disconnect();
                }
                // A response that does not decode as an image gives null, and then nothing is
                // saved and the page gets no callback.
                if (bitmap != null) {
                    MainActivityPermissionsDispatcher.needDownImageWithCheckWithCheck(MainActivity.this, picUrl, bitmap);
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                e.printStackTrace();
            }
        }


        /**
         * 检测是否有网络
         */
        @JavascriptInterface
        public void netWorkReachable() {
            // Booleans are inserted bare as true or false, while networkReachabilityStatus quotes
            // its type string.
            evaluateJavascript(String.format("netWorkReachableCallback(%s)", ActivityUtils.isNetworkAvailable(mContext)));
        }

        /**
         * 通过WWAN访问
         */
        @JavascriptInterface
        public void networkReachableViaWWAN() {
            // Compares the type string from ActivityUtils.getNetWorkType with WWAN; the Wi-Fi
            // variant compares with WIFI.
            evaluateJavascript(String.format("networkReachableViaWWANCallback(%s)", ActivityUtils.getNetWorkType(mContext).equals("WWAN")));
        }

        /**
         * 通过Wifi访问
         */
        @JavascriptInterface
        public void networkReachableViaWiFi() {
            evaluateJavascript(String.format("networkReachableViaWiFiCallback(%s)", ActivityUtils.getNetWorkType(mContext).equals("WIFI")));

        }

        /**
         * 网络类型
         */
        @JavascriptInterface
        public void networkReachabilityStatus() {
            evaluateJavascript(String.format("networkReachabilityStatusCallback('%s')", ActivityUtils.getNetWorkType(mContext)));
        }

        /**
         * 拍照
         */
        @JavascriptInterface
        public void showTakePhoto(String bizKey) {
            // bizKey from the page decides the storage folder and whether the photo stays local;
            // the permission check then runs needCameraCheck.
            MainActivityPermissionsDispatcher.needCameraCheckWithCheck(MainActivity.this, bizKey);
        }

        /**
         * 拍照裁剪
         */
        @JavascriptInterface
        public void takePhotoWithClip() {
            // isClip is set before the permission check and the empty bizKey keeps the photo in
            // the root picture folder; cropping starts from the camera result.
            isClip = true;
            MainActivityPermissionsDispatcher.needCameraCheckWithCheck(MainActivity.this, "");
        }

        /**
         * 选择照片
         */
        @JavascriptInterface
        public void showImagePicker(String bizKey) {
            MainActivityPermissionsDispatcher.needImageWithCheck(MainActivity.this, bizKey);
        }

        /**
         * 选取照片裁剪
         */
        @JavascriptInterface
        public void imagePickerWithClip() {
            isClip = true;
            MainActivityPermissionsDispatcher.needImageWithCheck(MainActivity.this, "");
        }

        /**
         * 选择多张图片
         */
        @JavascriptInterface
        public void multipleImagePicker(int count) {
            // The count is kept for later multi-pick calls, and the one-shot flag makes needImage
            // open the multi-select picker.
            MAX_COUNT = count;
            isMultiplePicker = true;
            MainActivityPermissionsDispatcher.needImageWithCheck(MainActivity.this, "");
        }


        @JavascriptInterface
        public void uploadImage(String bizkey, String path) {
            // UpdateDBTask reports failure with the string false; any other name counts as
            // success, tells the page true and removes the local copy.
            UpdateDBTask.getInstance(mContext).uploadFile(bizkey, path, new UpdateDBTask.DataCallBack() {
                @Override
                public void onSuccess(String name) {
                    evaluateJavascript(String.format("uploadImageCallback(%s)", !name.equals("false")));
                    try {
                        if (!name.equals("false")) {
                            deleteImage(bizkey, path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 删除离线数据
         */
        @JavascriptInterface
        public void deleteImage(String bizkey, String name) {
            // The file is removed only if it exists and its path passes FileUtils.isInside against
            // SD_DATA_PIC.
            String filePath = CommConstants.SD_DATA_PIC + bizkey + "/" + name;
            File file = new File(filePath);
            if (file.exists() && FileUtils.isInside(CommConstants.SD_DATA_PIC, filePath)) {
                file.delete();
            }
        }

        /**
         * 获取离线数据
         */
        @JavascriptInterface
        public void getLocalImage(String bizkey, String name) {
            // With a name, one file is returned as a one-element array; without a name, every file
            // in the bizKey folder is returned except names still carrying the _temp. marker. When
            // nothing qualifies, the callback is called with no argument.
            if (StringUtils.notEmpty(name)) {
                String filePath = CommConstants.SD_DATA_PIC + bizkey + "/" + name;
                File file = new File(filePath);
                if (file.exists() && FileUtils.isInside(CommConstants.SD_DATA_PIC, filePath)) {
                    JSONArray json = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("base64Str", FileUtils.getBase64Pic(filePath));
                    object.put("bizKey", bizkey);
                    object.put("fileName", new File(filePath).getName());
                    json.add(object);
                    evaluateJavascript(String.format("getLocalImageCallback(%s)", JSON.toJSON(json)));
                } else {
                    evaluateJavascript("getLocalImageCallback()");
                }
            } else {
                File file = new File(CommConstants.SD_DATA_PIC + bizkey);
                if (file.exists() && FileUtils.isInside(CommConstants.SD_DATA_PIC, file.getPath())) {
                    File[] files = file.listFiles();
                    if (files.length > 0) {
                        JSONArray json = new JSONArray();
                        for (File f : files) {
                            String path = f.getAbsolutePath();
                            if (!path.contains("_temp.")) {
                                JSONObject object = new JSONObject();
                                object.put("base64Str", FileUtils.getBase64Pic(path));
                                object.put("bizKey", bizkey);
                                object.put("fileName", f.getName());
                                json.add(object);
                            }
                        }
                        evaluateJavascript(String.format("getLocalImageCallback(%s)", JSON.toJSON(json)));
                    } else {
                        evaluateJavascript("getLocalImageCallback()");
                    }
                } else {
                    evaluateJavascript("getLocalImageCallback()");
                }
            }
        }


        /**
         * 重命名文件
         */
        @JavascriptInterface
        public void renameFileNameWithBizkey(String bizkey, String name) {
            String filePath = CommConstants.SD_DATA_PIC + bizkey + "/" + name;
            // Confirms a picture by dropping _temp from its name: image_12_temp.jpg becomes
            // image_12.jpg and then shows up in getLocalImage's folder listing. Both paths must
            // pass FileUtils.isInside against SD_DATA_PIC; the page gets the renameTo result or
            // false.
            String newName = name.replace("_temp", "");
            String newFilePath = CommConstants.SD_DATA_PIC + bizkey + "/" + newName;
            File file = new File(filePath);
            if (file.exists() && FileUtils.isInside(CommConstants.SD_DATA_PIC, filePath) && FileUtils.isInside(CommConstants.SD_DATA_PIC, newFilePath)) {
                evaluateJavascript(String.format("renameFileNameCallback(%s)", file.renameTo(new File(newFilePath))));
            } else {
                evaluateJavascript(String.format("renameFileNameCallback(%s)", false));
            }
        }


        /**
         * 打开新的WebView
         *
         * @param url
         * @param title
         * @param isShowTitle
         */
        @JavascriptInterface
        public void openNewWebView(String url, String title, boolean isShowTitle) {
            // Started for a result so that returning from the child screen makes this page run
            // reLoad() through WEB_RESULTCODE. The child gets the bridge only if its URL is on the
            // app host.
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", title);
            intent.putExtra("isShowTitle", isShowTitle);
            startActivityForResult(intent, WEB_RESULTCODE);
        }

        /**
         * 打开新的WebView
         *
         * @param url
         * @param title
         * @param isShowTitle
         * @param showMore
         */
        @JavascriptInterface
        public void openNewWebView(String url, String title, boolean isShowTitle, boolean showMore) {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", title);
            intent.putExtra("isShowTitle", isShowTitle);
            intent.putExtra("isShowMore", showMore);
            startActivityForResult(intent, WEB_RESULTCODE);
        }

        /**
         * 打开新的WebView
         *
         * @param url
         * @param title
         * @param isShowTitle
         */
        @JavascriptInterface
        public void openNewWebViewWithoutOption(String url, String title, boolean isShowTitle) {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", title);
            intent.putExtra("isShowTitle", isShowTitle);
            // isShowOption false hides both the more icon and the close text on the child screen.
            intent.putExtra("isShowOption", false);
            startActivityForResult(intent, WEB_RESULTCODE);
        }

        /**
         * 退出
         */
        @JavascriptInterface
        public void goBack() {
            // onBackPressed touches the WebView, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        /**
         * 关闭弹出框
         */
        @JavascriptInterface
        public void dismiss() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closing one bless popup opens the next queued one, so the unseen ones are
                    // shown in sequence.
                    webViewPopupWindow.dismiss();
                    openWebViewPopupWindow();
                }
            });
        }

        /**
         * 是否显示返回键
         */
        @JavascriptInterface
        public void isShowNavBackItem(final String show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exactly 0 hides the back arrow; any other value, including null, shows it.
                    if ("0".equals(show)) {
                        ivLeft.setVisibility(View.GONE);
                    } else {
                        ivLeft.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        /**
         * 删除本地文件
         */
        @JavascriptInterface
        public void deleteFileWithFileName(String fileName) {
            // TowerDownload under the public Downloads folder is shared by downloadFileUrl,
            // openFileWithFileName and this method; the file is touched only when
            // FileUtils.isInside accepts its path.
            String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "TowerDownload" + File.separator;
            File downloadFile = new File(path, fileName);
            if (downloadFile.exists() && FileUtils.isInside(path, downloadFile.getPath())) {
                boolean delete = downloadFile.delete();
                evaluateJavascript(String.format("deleteFileWithFileNameCallBack(%1$s)", delete));
            } else {
                showLongToast("文件不存在或已删除");
                evaluateJavascript(String.format("deleteFileWithFileNameCallBack(%1$s)", false));
            }
        }

        /**
         * 打开本地文件
         */
        @JavascriptInterface
        public void openFileWithFileName(String fileName) {
            String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "TowerDownload" + File.separator;
            File downloadFile = new File(path, fileName);
            if (downloadFile.exists() && FileUtils.isInside(path, downloadFile.getPath())) {
                FileOpen.openFile(mContext, downloadFile);
            } else {
                showLongToast("打开文件失败");
            }
        }

        @JavascriptInterface
        public void downloadFileUrl(String url, String fileName) {
            String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "TowerDownload" + File.separator;
            File downloadFile = new File(path, fileName);
            // An already downloaded file is reported at once with result 1 and its path; otherwise
            // it is downloaded into the same folder, and a failure reports result 0 without a
            // path.
            if (downloadFile.exists() && FileUtils.isInside(path, downloadFile.getPath())) {
                JSONObject object = new JSONObject();
                object.put("result", "1");
                object.put("url", url);
                object.put("path", downloadFile.getAbsolutePath());
                object.put("fileName", fileName);
                evaluateJavascript(String.format("downloadFileUrlCallBack(%1$s)", JSON.toJSONString(object)));
            } else {
                HttpManager.downloadFile(url, new FileCallBack(path, fileName) {

                    @Override
                    public void inProgress(float progress, long total) {

                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        JSONObject object = new JSONObject();
                        object.put("result", "0");
                        object.put("url", url);
                        object.put("fileName", fileName);
                        evaluateJavascript(String.format("downloadFileUrlCallBack(%1$s)", JSON.toJSONString(object)));
                    }

                    @Override
                    public void onResponse(File response) throws JSONException {
                        JSONObject object = new JSONObject();
                        object.put("result", "1");
                        object.put("url", url);
                        object.put("path", response.getAbsolutePath());
                        object.put("fileName", fileName);
                        evaluateJavascript(String.format("downloadFileUrlCallBack(%1$s)", JSON.toJSONString(object)));
                    }
                });
            }
        }

        @JavascriptInterface
        public void saveImageWithUrl(String url) {
            String fileDirName = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
            // Saves into the public DCIM/Camera folder and tells the media scanner about the file
            // so it shows in the gallery.
            HttpManager.downloadFile(url, new FileCallBack(fileDirName, "") {
                @Override
                public void inProgress(float progress, long total) {

                }

                @Override
                public void onError(Call call, Exception e) {
                    super.onError(call, e);
                    showLongToast("图片保存失败");
                }

                @Override
                public void onResponse(File response) throws JSONException {
                    //通知系统媒体扫描
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(response);
                    intent.setData(uri);
                    sendBroadcast(intent);
                    showLongToast("图片已保存在相册中");
                }
            });

        }

        @JavascriptInterface
        public void saveImageWithBase64(String urlBase64) {
            if (StringUtils.empty(urlBase64)) {
                showLongToast("图片保存失败");
                return;
            }
            String base64Str = urlBase64.substring(urlBase64.indexOf(",") + 1, urlBase64.length());
            String fileDirName = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
            // The name is the current millis with .png, e.g. 1234.png, whatever the image format.
            new File(fileDirName).mkdirs();
            /*创建本地文件*/
            File imageFile = new File(fileDirName, System.currentTimeMillis() + ".png");
            /*得到本地文件路径*/
            String filePath = imageFile.toString();
            byte[] imageByte = Base64.decode(base64Str, Base64.DEFAULT);
            for (int i = 0; i < imageByte.length; i++) {
                if (imageByte[i] < 0) {// 调整异常数据
                    imageByte[i] += 256;
                }
            }
            // try-with-resources closes the stream on both paths; a write error is logged and
            // reported with the failure toast.
            try (OutputStream out = new FileOutputStream(filePath)) {
                out.write(imageByte);
                out.flush();
                //通知系统媒体扫描
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(imageFile);
                intent.setData(uri);
                sendBroadcast(intent);
                showLongToast("图片已保存在相册中");
            } catch (Exception e) {
                e.printStackTrace();
                showLongToast("图片保存失败");
            }
        }


    }

    /**
     * Name of the page function to call in onPause; empty means none.
     */
    String leaveForeground = "";
    /**
     * Created and registered in onCreate, removed in onDestroy.
     */
    private OffLineReceiver offLineReceiver;
    private MFWebView webview;
    /**
     * Pending file-input callbacks: mUploadCallBack for the legacy openFileChooser path,
     * mUploadCallBackAboveL for onShowFileChooser. Each is answered once and then nulled.
     */
    private ValueCallback<Uri> mUploadCallBack;
    private ValueCallback<Uri[]> mUploadCallBackAboveL;
    /**
     * Camera output path of the last file chooser, used when the chooser returns no data.
     */
    private String mCameraFilePath;
    private ImageView ivLeft, ivMore;
    private TextView tvRight;
    private RelativeLayout rlWeb;
    /**
     * Set when a share is started, cleared by the toast in onResume.
     */
    boolean isWxShare = false;

    /**
     * 上拉弹框
     */
    private PopupWindow popupWindow;

    /**
     * Request codes 23 to 35; onActivityResult switches on them, so each value must stay unique.
     */
    public static final int CAMERA_RESULTCODE = 23;
    public static final int PHOTO_RESULTCODE = 24;
    public static final int WEB_RESULTCODE = 25;
    public static final int PICTURE_CROPPING_CODE = 34;
    public static final int MULTIPLE_PHOTO_RESULTCODE = 35;//多选结果

    private final static int FILECHOOSER_RESULTCODE_FOR_INPUT_FILE = 26;

    public static final int CALL_RESULTCODE = 27;//视频结束

    public static final int CALL_BACK_SCAN = 28;//扫描结束
    public static final int CALL_DEALER_RESULTCODE = 29;//交易商面试结束
    public static final int CALL_DEALER_PERMISSION_RESULTCODE = 30;//交易商权限申请
    public static final int CALL_PERMISSION_RESULTCODE = 31;//权限申请
    public static final int CALL_MEETING_RESULTCODE = 32;//会议结束
    public static final int CALL_MEETING_PERMISSION_RESULTCODE = 33;//会议权限申请

    /**
     * Page callback name for scan results, set by gotoScan and kept afterwards.
     */
    public String scanMethod;


    /**
     * 广播监听网络变化
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        // Any connected network makes isConnected true; the LTE check only ends the loop early and
        // does not change the result. The page gets onNetWorkChange(true) or
        // onNetWorkChange(false).
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = false;
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo networkInfo : conn.getAllNetworkInfo()) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    isConnected = true;
                    int nType = networkInfo.getType();
                    if (nType == ConnectivityManager.TYPE_MOBILE && networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE)
                        break;
                }
            }
            evaluateJavascript("onNetWorkChange(" + isConnected + ")");
        }
    };

/////////////////////////////////////////新年气泡Start/////////////////////////////////////////////

    private List<String> webViewUrls = new ArrayList<String>();

    /**
     * Buttons currently added to rlWeb, kept so the next fetch can remove them.
     */
    ArrayList<MoveImageView> bellsViews = new ArrayList<>();

    /**
     * Each button is 60 dp square, 17 dp from the right edge, with a bottom margin of 60 dp times
     * (i + 1): i = 0 gives 60 dp, i = 2 gives 180 dp, so the buttons stack upwards.
     */
    private void addBlessButton(final BlessMo mo, int i) {
        //在页面右下方添加图片，按序号依次向上排列
        MoveImageView moveImageView = new MoveImageView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewHelper.dip2px(mContext,
                60), ViewHelper.dip2px(mContext, 60));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, ViewHelper.dip2px(mContext, 17), ViewHelper.dip2px(mContext, 60 * (i + 1)));
        moveImageView.setLayoutParams(layoutParams);
        moveImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The bubble id becomes the view id.
        moveImageView.setId(mo.getId());
        moveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ends a drag does not open the popup.
                if (!((MoveImageView) v).isDrag()) {
                    getWebViewPopupWindow(mo.getUrl());
                }
            }
        });
        String icon;
        // Relative icon paths get DMS_BASE_URL; the default avatar is the placeholder while
        // loading.
        if (mo.getIcon().startsWith("http")) {
            icon = mo.getIcon();
        } else {
            icon = CommConstants.DMS_BASE_URL + mo.getIcon();
        }
        MFImageHelper.setImageView(icon, moveImageView, R.drawable.icon_default_avatar);
        rlWeb.addView(moveImageView);
        bellsViews.add(moveImageView);
    }

    //请求接口获取气泡
    public void getBless() {
        // Old buttons are removed before the new fetch so repeated calls do not stack duplicates.
        removeBlessViews();
        HttpManager.getJsonWithToken(CommConstants.BASE_URL + "/tower/annual-bless/getBlessFloat  ", new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    // Every returned bubble gets a button, but only those whose key is not in the
                    // saved set are queued for an automatic popup. The key is updateDate and type
                    // joined, e.g. X and 1 give X1, so a changed date shows the bubble again. The
                    // set is saved per user before anything is shown, marking queued ones as seen
                    // at once.
                    if (jsonObject.getBoolean("result")) {
                        List<BlessMo> mos = JSON.parseArray(jsonObject.getString("data"), BlessMo.class);
                        bellsViews.clear();
                        final Set<String> ids = new HashSet<>();
                        //缓存存储气泡数据
                        String empAdname = MFSPHelper.getString("username");
                        // Stored values are copied into a fresh set instead of being changed in
                        // place.
                        ids.addAll(MFSPHelper.getStringSet("key_bless_" + empAdname));
                        for (int i = 0; i < mos.size(); i++) {
                            final BlessMo mo = mos.get(i);
                            if (!ids.contains(mo.getUpdateDate() + mo.getType())) {
                                webViewUrls.add(mo.getUrl());
                                ids.add(mo.getUpdateDate() + mo.getType());
                            }
                            addBlessButton(mo, i);
                        }
                        MFSPHelper.setStringSet("key_bless_" + empAdname, ids);
                        //弹出未展示过的气泡
                        openWebViewPopupWindow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //移除总的气泡views
    private void removeBlessViews() {
        if (!bellsViews.isEmpty()) {
            for (MoveImageView moveImageView : bellsViews) {
                rlWeb.removeView(moveImageView);
            }
        }
    }

    /**
     * 依次弹出各个popupWindow链接地址
     */
    private int webUrlIndex = 0;

    /**
     * Shows webViewUrls[webUrlIndex] if no bless popup is open, then advances: with a and b
     * queued, the first call shows a, the dismiss bridge call shows b, and a third call does
     * nothing.
     */
    private void openWebViewPopupWindow() {
        int size = webViewUrls.size();
        if (webUrlIndex < size) {
            // While a popup is showing the index stays put, so the next call picks the same URL.
            if (webViewPopupWindow != null && webViewPopupWindow.isShowing()) return;
            String url = webViewUrls.get(webUrlIndex);
            getWebViewPopupWindow(url);
            webUrlIndex += 1;
        }
    }

    private PopupWindow webViewPopupWindow;

    /**
     * Builds a fresh transparent WebView popup for each URL and shows it centred over the whole
     * window; it gets its own bridge so the page can call dismiss to move on.
     */
    private void getWebViewPopupWindow(String url) {
        if (StringUtils.empty(url)) return;
        // 获取自定义布局文件的视图
        View myView = LayoutInflater.from(mContext).inflate(
                R.layout.web_pop_window, null);
        MFWebView wv_popup_window = (MFWebView) myView.findViewById(R.id.wv_popup_window);
        wv_popup_window.setBackgroundColor(Color.TRANSPARENT);
        wv_popup_window.getBackground().setAlpha(0);
        MFWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        wv_popup_window.addJavascriptInterface(new JSInterface(), "eoopWebView");
        // 加载url
        wv_popup_window.loadUrl(url);
        // 创建一个PopuWidow对象
        webViewPopupWindow = new PopupWindow(myView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Like the menu popup, it is not focusable and closes on outside touches.
        webViewPopupWindow.setFocusable(false);
        webViewPopupWindow.setOutsideTouchable(true);
        webViewPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

/////////////////////////////////////////新年气泡End/////////////////////////////////////////////

    /**
     * 检查更新
     */
    private void checkAPKVersion() {
        // Passes the installed versionName to UpgradeManager; only doUpgrade acts, handing the
        // download to UpgradeManager, and the other callbacks do nothing.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            final String versionName = pi.versionName;
            UpgradeManager.checkAPKVersion(this, versionName, false, new UpgradeManager.Callback() {
                @Override
                public void onError() {
                }

                @Override
                public void onCancel(String newVersion) {
                }

                @Override
                public void showUpgrade() {
                }

                @Override
                public void doUpgrade(Context context, String downloadurl, String isforceupdate, UpgradeManager.Callback callback, String newVersion) {
                    //下载新版本
                    UpgradeManager.downloadAPP(context, downloadurl, isforceupdate, callback, newVersion);
                }

                @Override
                public void onAfter() {
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传推送需要的接口
     */
    private void postDeviceType(String deviceCode) {
        // No token means no request; userLogout relies on this by calling it before clearing the
        // token.
        if (StringUtils.empty(MFSPHelper.getString("token"))) return;
        String deviceType = "2";
        org.json.JSONObject object = new org.json.JSONObject();
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            String versionName = info.versionName;
            String deviceId = MFHelper.getDeviceId(mContext);
            String userId = MFSPHelper.getString("username");
            final String model = android.os.Build.MODEL; // 手机型号
            final String brand = android.os.Build.BRAND;//手机品牌
            // deviceModel joins brand and model with a space, e.g. Acme and X1 give Acme X1.
            final String phonebrand = brand + " " + model;
            final String phoneversion = Build.VERSION.RELEASE;

            object.put("loginCode", userId);
            object.put("deviceCode", deviceId);
            object.put("deviceType", deviceType);
            object.put("pushDeviceCode", deviceCode);
            object.put("deviceModel", phonebrand);
            object.put("deviceVersion", phoneversion);
            object.put("appVersion", versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This local named JSON hides the fastjson JSON class inside the method, so JSON below
        // means the media type.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpUtils
                .postStringWithToken()
                .url(CommConstants.URL_UPDATE_DEVICE)
                .content(object.toString())
                .mediaType(JSON)
                .build()
                .execute(new Callback<String>() {
                    @Override
                    public String parseNetworkResponse(Response response) throws Exception {
                        // The whole body is read as text and used only for logging in onResponse.
                        return response.body().string();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("CommManager", "onResponse: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String result) throws JSONException {
                        Log.d("CommManager", "onResponse: " + result);
                    }
                });

    }
}
