/*
 * Runs the launch screen: once storage permission is settled, it checks for an app upgrade, then
 * fetches a splash ad description from the server and shows a cached video or image before routing
 * to the main or login screen. Every path ends in completeVideo, which reposts the single
 * completeRunnable on mHandler, so the most recent call decides when goToLogin runs, while a Timer
 * drives the skip button countdown alongside. Ad media not yet on disk is downloaded for a later
 * launch while this launch moves on at once. A tap on an ad with a link stores webLinkUrl so
 * goToLogin opens it.
 */
package com.briroza.braun.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.briroza.braun.BaseApplication;
import com.briroza.braun.R;
import com.briroza.braun.help.UpgradeManager;
import com.briroza.braun.okhttp.OkHttpUtils;
import com.briroza.braun.okhttp.callback.FileCallBack;
import com.briroza.braun.okhttp.callback.StringCallback;
import com.briroza.braun.util.ActivityUtils;
import com.briroza.braun.util.CommConstants;
import com.briroza.braun.util.HttpManager;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.util.StringUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends BaseActivity {
    private Handler mHandler;
    private VideoView vv_splash;
    private GifImageView frame;
    /**
     * Seconds left on the skip button; set on the UI thread in completeVideo and decremented on
     * the Timer thread.
     */
    int countDown;
    private Timer timer;
    private TextView skip_btn;
    /**
     * Set only when the user taps an ad that has a link; goToLogin then opens it in MainActivity
     * after the normal destination.
     */
    public String webLinkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //解决第三方应用跳转的时候有时候会打开多次APP
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);

        // When storage is already granted this calls needStorage synchronously, before mHandler
        // and the views below are assigned; otherwise the outcome arrives later through
        // onRequestPermissionsResult.
        SplashActivityPermissionsDispatcher.needStorageWithCheck(this);
        mHandler = new Handler();
        skip_btn = findViewById(R.id.skip_btn);

        vv_splash = findViewById(R.id.vv_splash);
        // The end of the ad video advances the splash immediately.
        vv_splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completeVideo(0);
            }
        });
        frame = findViewById(R.id.splash_frame);
    }

    /**
     * Called by the dispatcher once both storage permissions are held; the splash ad is only
     * reached through checkAppVersion.
     */
    public void needStorage() {
        checkAppVersion();
        BaseApplication.initImageLoader(getApplicationContext());
    }

    /**
     * Without storage the version check and the ad are skipped and routing happens at once.
     */
    public void deniedStorage() {
        goToLogin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Routes by the stored token. With a token it starts MainActivity unless that is already
     * alive, in which case it only forwards a pending push message to it. Without a token it opens
     * LoginActivity. If MainActivity is alive and there is no push message, nothing is started
     * here.
     */
    public void goToLogin() {

        String token = MFSPHelper.getString("token");
        if (StringUtils.notEmpty(token)) {

            //如果已经活着，就不启动了；有推送消息时交给它打开
            if (!BaseApplication.hasActivity(MainActivity.activity)) {
                startActivity(new Intent(this, MainActivity.class).putExtra("task", task).putExtra("pushMessage", pushMessage));
            } else if (StringUtils.notEmpty(pushMessage)) {
                startActivity(new Intent(this, MainActivity.class).setAction(MainActivity.GOTOMESSAGE).putExtra("pushMessage", pushMessage)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class).putExtra("task", task).putExtra("pushMessage", pushMessage));
        }
        //如果广告图里面有网页跳转，则在识别完之后跳转到相应的网页
        if (StringUtils.notEmpty(webLinkUrl)) {
            Intent intent_web = new Intent(this, MainActivity.class);
            intent_web.putExtra("URL", webLinkUrl);
            intent_web.putExtra("isShowTitle", true);
            intent_web.putExtra("isShowMore", true);
            startActivity(intent_web);
        }
        // Closing the splash keeps it out of the back stack.
        finish();
    }

    //获取app版本号，app版本信息
    public void checkAppVersion() {
        // Stays empty if the package lookup fails, and the upgrade check below still runs with
        // that empty version.
        String version = "";
        try {
            //获取软件版本名，对应AndroidManifest.xml下android:versionName
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
            MFSPHelper.setString("version", version);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the ad is requested here as well as from the upgrade callbacks.
            getSplashPic();
        }
        // onError, onAfter and onCancel continue to the splash ad, so the splash proceeds after an
        // error, after the check or after the user declines. showUpgrade does nothing, and
        // doUpgrade starts the APK download.
        UpgradeManager.checkAPKVersion(SplashActivity.this, version, new UpgradeManager.Callback() {
            @Override
            public void showUpgrade() {
            }

            @Override
            public void onError() {
                getSplashPic();
            }

            @Override
            public void onAfter() {
                getSplashPic();
            }

            @Override
            public void onCancel(String versionName) {
                getSplashPic();
            }

            //确定之后进行的操作方法
            @Override
            public void doUpgrade(Context context, String url, String forcedUpgrade, final UpgradeManager.Callback callback
                    , String versionNo) {
                UpgradeManager.downloadAPP(SplashActivity.this, url, forcedUpgrade, callback, versionNo);
            }
        });
    }

    /**
     * Schedules goToLogin after duration milliseconds, replacing any earlier schedule, so a later
     * call such as a skip tap with 0 overrides a pending countdown. The cast binds to duration
     * before the division: 3000 gives countDown 3, 1500 gives 1, and anything under 1000 gives 0,
     * which shows no countdown. Each call with a positive duration starts a new Timer.
     */
    private void completeVideo(long duration) {
        mHandler.removeCallbacks(completeRunnable);
        mHandler.postDelayed(completeRunnable, duration);

        countDown = (int) duration / 1000;
        if (countDown > 0) {
            skip_btn.setVisibility(View.VISIBLE);
            skip_btn.setText(String.format(getString(R.string.count_down), countDown));
            skip_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeVideo(0);
                }
            });
            timer = new Timer();
            // Ticks each second on a background thread, so label updates go through runOnUiThread.
            // With countDown 3 the label reads 3, then 2, 1 and 0 on the first three ticks. A
            // fourth tick would drive countDown to -1, show the skip text and stop the timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countDown--;
                    if (countDown >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                skip_btn.setText(String.format(getString(R.string.count_down), countDown));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                skip_btn.setText(getString(R.string.splash_skip));
                            }
                        });
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without these, goToLogin could still fire, or the timer keep ticking, after the activity
        // is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(completeRunnable);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    private final Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            goToLogin();
        }
    };

    private void goToLoginWithHandler() {

        // Posts goToLogin after one second without clearing an earlier post, unlike completeVideo.
        mHandler.postDelayed(completeRunnable, 1000);
    }

    protected void getSplashPic() {
        // Expects JSON whose result is "true" and whose data object carries name (a media path or
        // URL), type, link and showTime in seconds. A request error, a missing frame, a non-true
        // result, an empty name or any parse failure ends in completeVideo(0).
        OkHttpUtils.get().url(CommConstants.URL_LOADING_MSG).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                completeVideo(0);
            }

            @Override
            public void onResponse(String response) throws JSONException {
                if (frame == null) {
                    completeVideo(0);
                    return;
                }
                Log.v("getSplashPic", response);
                try {
                    final JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");
                    if ("true".equals(result)) {
                        JSONObject data = json.getJSONObject("data");
                        String url = data.getString("name");
                        if (StringUtils.notEmpty(url)) {
                            // Drops any pending goToLogin; each branch below sets up its own
                            // trigger to advance.
                            mHandler.removeCallbacks(completeRunnable);
                            // Relative names are resolved against URL_DOWN. The resulting URL is
                            // also the preferences key under which the downloaded file's path is
                            // stored.
                            if (!url.startsWith("http")) {
                                url = CommConstants.URL_DOWN + url;
                            }
                            final String type = data.getString("type");
                            final String linkUrl = data.getString("link");
                            final int showTime = data.getIntValue("showTime");
                            if ("mp4".equals(type)) {
                                // Looks up the local path that downLoadFile saved under this URL
                                // on an earlier launch.
                                File video = new File(MFSPHelper.getString(url));
                                // This branch waits for playback to end or a skip tap; showTime is
                                // not used for video.
                                if (video.exists()) {
                                    skip_btn.setVisibility(View.VISIBLE);
                                    skip_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            completeVideo(0);
                                        }
                                    });
                                    vv_splash.setVisibility(View.VISIBLE);
                                    vv_splash.setVideoPath(Uri.fromFile(video).toString());
                                    vv_splash.start();
                                } else {
                                    // The file is fetched for a later launch while this launch
                                    // moves on.
                                    downLoadFile(url, CommConstants.SD_DATA_VIDEO);
                                }
                            } else {
                                File pic = new File(MFSPHelper.getString(url));
                                if (pic.exists()) {
                                    Glide.with(SplashActivity.this).load(Uri.fromFile(pic).toString()).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            completeVideo(0);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            // Keeps the image up for showTime seconds; for example
                                            // 5 gives 5000 ms and a five-second countdown.
                                            completeVideo(showTime * 1000);
                                            return false;
                                        }
                                    }).into(frame);
                                } else {
                                    downLoadFile(url, CommConstants.SD_DATA_PIC);
                                }
                            }
                            if (StringUtils.notEmpty(linkUrl)) {
                                frame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A tap that isFastClick reports as a fast repeat is
                                        // ignored.
                                        if (!ActivityUtils.isFastClick()) {
                                            webLinkUrl = linkUrl;
                                            completeVideo(0);
                                        }
                                    }
                                });
                            }
                        } else {
                            completeVideo(0);
                        }
                    } else {
                        completeVideo(0);
                    }
                } catch (Exception e) {
                    // Any parse or missing-field failure still lets the splash end.
                    e.printStackTrace();
                    completeVideo(0);
                }

            }
        });

    }

    /**
     * Advances the splash at once, then downloads url into destFileDir. On success it saves the
     * absolute path under url as the key, which is what getSplashPic looks up on the next launch.
     */
    private void downLoadFile(final String url, String destFileDir) {
        completeVideo(0);
        HttpManager.downloadFile(url, new FileCallBack(destFileDir, "") {
            @Override
            public void onResponse(File response) throws JSONException {
                MFSPHelper.setString(url, response.getAbsolutePath());
            }

            @Override
            public void inProgress(float progress, long total) {

            }
        });
    }
}
