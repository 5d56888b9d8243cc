/*
 * Fills its fields from the launch intent in onCreate, then in onPostCreate chains two permission
 * checks, camera first and microphone second, so a subclass's initUIandEvent runs only once both
 * are granted, and a denial at either step closes the screen. The engine, its configuration and
 * the UI controller are looked up from the application on each call, so every screen shares one
 * engine that outlives any single activity. Cloud recording is a chain of POSTs sharing two
 * fields: acquire stores resourceId, start stores sid, and update and stop use both and return
 * early while sid is empty.
 */
package io.agora.openvcall.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.AGEventHandler;
import io.agora.openvcall.model.EngineConfig;
import io.agora.openvcall.model.EngineHolder;
import io.agora.openvcall.model.LogModel;
import io.agora.propeller.Constant;
import io.agora.propeller.UIController;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Base of the call screens: reads the launch extras, asks for camera and microphone, then lets the
 * screen build its UI (initUIandEvent) and tears it down on destroy (deInitUIandEvent). Offers the
 * engine, the call log and cloud recording to the screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /** Uid the cloud recorder joins the channel with. */
    private static final String RECORD_UID = "88888";
    /** Cloud recording mode: one composite recording of the subscribed streams. */
    private static final String RECORD_MODE = "mix";

    protected Context mContext;
    protected String channelName;
    protected String roomName;
    protected int roomId;
    /**
     * Text of an int extra, so a missing userId becomes "0", never null.
     */
    protected String userId;
    protected String accessToken;
    protected String interviewRecordId;
    protected String interviewerId;
    protected String talkRecordId;
    protected String screenRecording;
    /** Cloud recording session; empty while not recording. */
    protected String sid = "";
    /**
     * Taken from acquire's reply and reused in the start, update and stop URLs; null until an
     * acquire succeeds.
     */
    private String resourceId;
    /**
     * recordId and userId are set in onCreate; message, uid and json stay null until set through
     * logModel's setters.
     */
    protected LogModel logModel = new LogModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        accessToken = getIntent().getStringExtra("accessToken");
        // The channel comes from the "ecHANEL" extra, and roomName starts as the same string.
        channelName = getIntent().getStringExtra("ecHANEL");
        roomName = channelName;
        // A missing roomId reads as 0, which saveRoomIdSid then receives as "0".
        roomId = getIntent().getIntExtra("roomId", 0);
        userId = String.valueOf(getIntent().getIntExtra("userId", 0));
        interviewRecordId = getIntent().getStringExtra("interviewRecordId");
        interviewerId = getIntent().getStringExtra("interviewerId");
        talkRecordId = getIntent().getStringExtra("talkRecordId");
        screenRecording = getIntent().getStringExtra("screenRecording");
        // interviewRecordId wins whenever it is not null, even when empty; talkRecordId is used
        // only when that extra is absent.
        logModel.setRecordId(interviewRecordId != null ? interviewRecordId : talkRecordId);
        logModel.setUserId(userId);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has set its content view by now, so initUIandEvent finds its views.
        BaseActivityPermissionsDispatcher.needCameraWithCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the permissions dispatcher route the result by request code to needCamera,
        // needAudio or their denied counterparts.
        BaseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Camera granted: the microphone is asked for next, so the two prompts never show at once.
     */
    void needCamera() {
        BaseActivityPermissionsDispatcher.needAudioWithCheck(this);
    }

    /**
     * Denying either permission finishes the screen before initUIandEvent runs, yet onDestroy
     * still calls deInitUIandEvent.
     */
    void deniedCamera() {
        showLongToast(getString(R.string.camera_permission_tip));
        finish();
    }

    /**
     * Both permissions held: the hook runs first, then the screen builds its UI.
     */
    void needAudio() {
        permissionGranted();
        initUIandEvent();
    }

    void deniedAudio() {
        showLongToast(getString(R.string.record_permission_tip));
        finish();
    }

    /** Runs once camera and microphone are granted, before initUIandEvent. */
    protected void permissionGranted() {
    }

    /**
     * Called from needAudio once both permissions are granted, never on a denial.
     */
    protected abstract void initUIandEvent();

    /**
     * Called from onDestroy before super.onDestroy, whether or not initUIandEvent ever ran.
     */
    protected abstract void deInitUIandEvent();

    @Override
    protected void onDestroy() {
        deInitUIandEvent();
        super.onDestroy();
    }

    private EngineHolder engine() {
        return ((AGApplication) getApplication()).getEngineHolder();
    }

    private UIController uiController() {
        return ((AGApplication) getApplication()).getUIController();
    }

    protected final void addEventHandler(AGEventHandler handler) {
        engine().eventHandler().addEventHandler(handler);
    }

    protected final void removeEventHandler(AGEventHandler handler) {
        engine().eventHandler().removeEventHandler(handler);
    }

    protected final EngineConfig config() {
        return engine().config();
    }

    protected final RtcEngine rtcEngine() {
        return engine().rtcEngine();
    }

    /**
     * Starting binds the view as the local canvas with hidden, crop-to-fill rendering before the
     * preview starts; stopping only stops the preview and leaves the canvas bound.
     */
    protected final void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            rtcEngine().setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            rtcEngine().startPreview();
        } else {
            rtcEngine().stopPreview();
        }
    }

    /**
     * The channel goes into the shared config before the join, so code reading mChannel sees it
     * before the join callback arrives; uid 0 lets the engine assign one.
     */
    protected final void joinChannel(String channel, int uid) {
        config().mChannel = channel;
        rtcEngine().joinChannel(accessToken, channel, "", uid);
    }

    /**
     * Clears the shared channel before leaving, so mChannel reads null from here on.
     */
    protected final void leaveChannel(String channel) {
        config().mChannel = null;
        rtcEngine().leaveChannel();
    }

    protected final void configEngine(VideoEncoderConfiguration.VideoDimensions dimensions, VideoEncoderConfiguration.FRAME_RATE fps,
                                      String encryptionKey, String encryptionMode) {
        // Encryption is set only when a key is given; a null or empty key leaves the engine's
        // encryption settings, mode included, as they were.
        if (!TextUtils.isEmpty(encryptionKey)) {
            rtcEngine().setEncryptionMode(encryptionMode);
            rtcEngine().setEncryptionSecret(encryptionKey);
        }
        // The bitrate follows the engine's standard for the chosen size and frame rate, and the
        // orientation adapts to capture.
        rtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimensions, fps,
                VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    }

    /**
     * Only updates the shared BeautyOptions; nothing reaches the engine until enablePreProcessor
     * passes them on.
     */
    protected final void setBeautyEffectParameters(float lightening, float smoothness, float redness) {
        BeautyOptions options = config().mBeautyOptions;
        options.lighteningLevel = lightening;
        options.smoothnessLevel = smoothness;
        options.rednessLevel = redness;
    }

    protected final void enablePreProcessor() {
        rtcEngine().setBeautyEffectOptions(true, config().mBeautyOptions);
    }

    /**
     * Passes the same stored options, so a later enablePreProcessor brings back the same levels.
     */
    protected final void disablePreProcessor() {
        rtcEngine().setBeautyEffectOptions(false, config().mBeautyOptions);
    }

    /** Height of the on-screen navigation keys (their width in landscape), 0 when there are none. */
    protected final int virtualKeyHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // Example: real 1080x2340 and usable 1080x2214 give max(126, 0) = 126; in landscape the
        // keys take width instead, and max picks that difference.
        return Math.max(real.heightPixels - usable.heightPixels, real.widthPixels - usable.widthPixels);
    }

    protected final void closeIME(View v) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard attached to v's window, then drops v's focus so it does not reopen.
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

    protected final void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Safe from any thread. */
    protected final void showLongToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast still shows when this activity
                // finishes right after, as in both denied paths.
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected final void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected final void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /** Sends logModel as it is now; flag "dealer" sends it to the dealer interview log. */
    protected final void saveRecordLog(String flag) {
        // logModel is serialized here on the calling thread, so later edits do not change this
        // send; failures are only logged.
        uiController().saveLog(flag, JSON.toJSONString(logModel), new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "saveLog failed", e);
            }
        });
    }

    /** Shows the notice the server keeps for this interview record, if any. */
    protected final void getAlertRecordInfo(String interviewRecordId) {
        uiController().getAlertRecordInfo(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
                JSONObject object = JSON.parseObject(result);
                String info = object.getString("data");
                // The dialog is shown only when code is 0, data is non-empty and the screen is not
                // finishing, since a dialog needs a live window.
                if (object.getIntValue("code") == 0 && !TextUtils.isEmpty(info) && !isFinishing()) {
                    new AlertDialog.Builder(BaseActivity.this)
                            .setMessage(info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "getAlertRecordInfo failed", e);
            }
        });
    }

    /**
     * Builds the cloud recording REST base from the AGORA_RECORD_URL manifest meta-data and the
     * app id, ending in a slash so an action or a resourceid path can follow; reading this app's
     * own package info is not expected to fail, so the checked exception is rethrown unchecked.
     */
    private String recordUrl() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("AGORA_RECORD_URL") + "/v1/apps/" + Constant.AGORA_APP_ID + "/cloud_recording/";
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each recording request carries the channel and the recorder's uid; only clientRequest
     * differs, and acquire and stop send it empty.
     */
    private JSONObject recordBody(JSONObject clientRequest) {
        JSONObject body = new JSONObject();
        body.put("cname", channelName);
        body.put("uid", RECORD_UID);
        body.put("clientRequest", clientRequest);
        return body;
    }

    /**
     * Wraps one value in a JSON array, the shape the uid lists and the file prefix are sent in.
     */
    private static JSONArray uidList(String uid) {
        JSONArray list = new JSONArray();
        list.add(uid);
        return list;
    }

    /**
     * Starts cloud recording of the user uid (acquire, then start) and saves the session id with
     * the room. type ("", "dealer" or "talk") names the recording's files. A meeting launched with
     * screenRecording "0" is not recorded.
     */
    protected final void getResourceId(final String uid, final String type) {
        // Only the exact string "0" skips recording; null or any other value goes on.
        if ("0".equals(screenRecording)) {
            return;
        }
        // start runs only after a non-empty resourceId arrives, so a failed acquire or a reply
        // without one ends the chain with just a log line.
        uiController().postJson(this, recordUrl() + "acquire", recordBody(new JSONObject()).toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
                resourceId = JSON.parseObject(result).getString("resourceId");
                if (!TextUtils.isEmpty(resourceId)) {
                    startRecording(uid, type);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "acquire failed", e);
            }
        });
    }

    /**
     * Example: uid "123" with type "" records video of uid 123 only, audio of all streams via
     * "#allstream#", and names files with the prefix interview.
     */
    private void startRecording(String uid, String type) {
        JSONObject recordingConfig = new JSONObject();
        recordingConfig.put("channelType", 0);
        recordingConfig.put("streamTypes", 2);
        recordingConfig.put("subscribeAudioUids", uidList("#allstream#"));
        recordingConfig.put("subscribeVideoUids", uidList(uid));
        JSONObject storageConfig = new JSONObject();
        storageConfig.put("fileNamePrefix", uidList(TextUtils.isEmpty(type) ? "interview" : type));
        JSONObject clientRequest = new JSONObject();
        clientRequest.put("recordingConfig", recordingConfig);
        clientRequest.put("storageConfig", storageConfig);
        // e.g. base + "resourceid/" + resourceId + "/mode/mix/start".
        String url = recordUrl() + "resourceid/" + resourceId + "/mode/" + RECORD_MODE + "/start";
        uiController().postJson(this, url, recordBody(clientRequest).toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
                String newSid = JSON.parseObject(result).getString("sid");
                // sid is kept only when present, so a reply without one leaves it empty and update
                // and stop stay no-ops; the room id and sid are then sent to the server with no
                // callback.
                if (!TextUtils.isEmpty(newSid)) {
                    sid = newSid;
                    uiController().saveRoomIdSid(String.valueOf(roomId), sid, null);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "start recording failed", e);
            }
        });
    }

    /** Records the user uid instead of the one recorded so far. */
    protected final void updateRecording(String uid) {
        // Without a sid there is no session to change, so the call does nothing.
        if (TextUtils.isEmpty(sid)) {
            return;
        }
        // Switches the video subscription to uid while audio stays on all streams, as
        // startRecording set it.
        JSONObject videoUidList = new JSONObject();
        videoUidList.put("subscribeVideoUids", uidList(uid));
        JSONObject audioUidList = new JSONObject();
        audioUidList.put("subscribeAudioUids", uidList("#allstream#"));
        JSONObject streamSubscribe = new JSONObject();
        streamSubscribe.put("videoUidList", videoUidList);
        streamSubscribe.put("audioUidList", audioUidList);
        JSONObject clientRequest = new JSONObject();
        clientRequest.put("streamSubscribe", streamSubscribe);
        String url = recordUrl() + "resourceid/" + resourceId + "/sid/" + sid + "/mode/" + RECORD_MODE + "/update";
        uiController().postJson(this, url, recordBody(clientRequest).toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "update recording failed", e);
            }
        });
    }

    /** Stops the recording this screen started, if any. */
    protected final void stopRecording() {
        if (TextUtils.isEmpty(sid)) {
            return;
        }
        // The URL is built before sid is cleared because it needs the old value; clearing it
        // before the reply makes any later stopRecording or updateRecording a no-op, even if this
        // stop request then fails.
        String url = recordUrl() + "resourceid/" + resourceId + "/sid/" + sid + "/mode/" + RECORD_MODE + "/stop";
        sid = "";
        uiController().postJson(this, url, recordBody(new JSONObject()).toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "stop recording failed", e);
            }
        });
    }
}
