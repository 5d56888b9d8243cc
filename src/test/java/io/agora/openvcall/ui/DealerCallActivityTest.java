package io.agora.openvcall.ui;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.R;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.view.MainActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.BackendServer;
import backend.DealerInterview;
import backend.Recording;
import io.agora.openvcall.AGApplication;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmAttribute;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;

@RunWith(RobolectricTestRunner.class)
public class DealerCallActivityTest {

    private final String channel = "dealer-" + System.nanoTime();
    private final String record = "dr" + System.nanoTime();
    private final List<RtcEngine> engines = new ArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MainActivity main;
    private ActivityController<DealerCallActivity> controller;
    private DealerCallActivity call;

    @Before
    public void setUp() {
        BackendServer.start();
        MFSPHelper.setString("token", Accounts.issueToken("13900000008"));
        MFSPHelper.setString("CallInterview", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (controller != null && !call.isDestroyed()) {
            controller.destroy();
        }
        for (RtcEngine engine : engines) {
            engine.leaveChannel();
        }
    }

    /** MainActivity's bridge opens the screen; Android asks for camera and storage, the user allows. */
    private void open(int role, boolean allow) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).getJavascriptInterface("eoopWebView");
        JSONObject json = new JSONObject();
        json.put("rtctoken", "rtc-token");
        json.put("rtmtoken", "rtm-token");
        json.put("roomName", channel);
        json.put("roomId", 801);
        json.put("role", role);
        json.put("uid", 3001);
        json.put("interviewRecordId", record);
        json.put("resumeUrl", "");
        json.put("interviewerId", "iv8");
        Method join = bridge.getClass().getMethod("joinDealerInterview", String.class);
        join.setAccessible(true);
        join.invoke(bridge, json.toJSONString());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(DealerCallActivity.class, intent).setup();
        call = controller.get();
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        call.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result, result});
    }

    /** Another participant's engine in the same channel. */
    private RtcEngine peerEngine() throws Exception {
        RtcEngine engine = RtcEngine.create(null, "app", new IRtcEngineEventHandler() {
            @Override
            public void onUserMuteAudio(int uid, boolean muted) {
                received.add("audio " + muted);
            }
        });
        engine.enableVideo();
        engine.joinChannel(null, channel, "", 0);
        engines.add(engine);
        return engine;
    }

    /** Another participant's messaging client in the channel; what it receives goes to received. */
    private RtmClient peerRtm(String userId, String role) throws Exception {
        RtmClient client = RtmClient.createInstance(null, "app", null);
        client.login(null, userId, null);
        client.addOrUpdateLocalUserAttributes(java.util.Arrays.asList(new RtmAttribute("userId", userId), new RtmAttribute("role", role)), null);
        RtmChannel rtmChannel = client.createChannel(channel, new RtmChannelListener() {
            public void onMessageReceived(RtmMessage message, RtmChannelMember from) { received.add(message.getText()); }
            public void onMemberJoined(RtmChannelMember member) { }
            public void onMemberLeft(RtmChannelMember member) { }
            public void onMemberCountUpdated(int count) { }
            public void onAttributesUpdated(List<RtmChannelAttribute> list) { }
            public void onImageMessageReceived(RtmImageMessage message, RtmChannelMember from) { }
            public void onFileMessageReceived(RtmFileMessage message, RtmChannelMember from) { }
        });
        rtmChannel.join(null);
        return client;
    }

    private boolean logged(String message) {
        for (JSONObject log : Recording.LOGS) {
            if (record.equals(log.getString("recordId")) && String.valueOf(log.getString("message")).startsWith(message)) {
                return "/interview/agoraLog/saveLog".equals(log.getString("path"));
            }
        }
        return false;
    }

    private TextView text(int id) {
        return call.findViewById(id);
    }

    @Test
    public void joinShowsOwnCameraRoomAloneHintAndLogsToTheDealerLog() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        assertEquals(channel, text(R.id.tv_room_name).getText().toString());
        RecyclerView grid = call.findViewById(R.id.grid_video_view_container);
        assertEquals(0, ((io.agora.openvcall.ui.layout.GridVideoViewContainer) grid).getItem(0).mUid);
        await(() -> text(R.id.tv_single).getVisibility() == View.VISIBLE);
        await(() -> logged("自己：") && logged("加入RTM成功！"));
    }
}
