package io.agora.openvcall.ui;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.util.MFSPHelper;

import backend.Accounts;
import backend.BackendServer;
import backend.Recording;
import backend.Talk;
import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.propeller.Constant;
import io.agora.propeller.UserStatusData;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtm.RtmAttribute;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeetingCallActivityTest {
    private static final String HOST = "13900000001", GUEST = "13900000002", OTHER = "13900000003";
    private static int seq;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Guest> guests = new ArrayList<>();
    private String room, record;
    private ActivityController<MeetingCallActivity> controller;

    /** Another participant: an RTC engine and an RTM client of its own on the meeting's channel. */
    private class Guest implements RtmChannelListener {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        final RtcEngine rtc;
        final RtmClient rtm;
        RtmChannel channel;

        Guest(String phone, int uid, int role) throws Exception {
            JSONObject user = Accounts.user(phone);
            rtc = RtcEngine.create(app, Constant.AGORA_APP_ID, new IRtcEngineEventHandler() {
            });
            rtc.enableVideo();
            rtc.joinChannel("", room, "", uid);
            rtm = RtmClient.createInstance(app, Constant.AGORA_APP_ID, null);
            rtm.login("", user.getString("id"), null);
            rtm.addOrUpdateLocalUserAttributes(Arrays.asList(new RtmAttribute("userId", user.getString("id")),
                    new RtmAttribute("uid", String.valueOf(uid)), new RtmAttribute("displayName", user.getString("empName")),
                    new RtmAttribute("role", String.valueOf(role)), new RtmAttribute("avatar", ""),
                    new RtmAttribute("isShareScreen", "0")), null);
            channel = rtm.createChannel(room, this);
            channel.join(null);
            guests.add(this);
        }

        void send(String json) {
            RtmMessage message = rtm.createMessage();
            message.setText(json);
            channel.sendMessage(message, null);
        }

        void leave() {
            rtc.leaveChannel();
            rtm.logout(null);
        }

        boolean got(String type) {
            return received.stream().anyMatch(m -> type.equals(m.getString("rtm_type")));
        }

        @Override
        public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
            received.add(JSON.parseObject(message.getText()));
        }

        @Override
        public void onMemberCountUpdated(int memberCount) {
        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> attributeList) {
        }

        @Override
        public void onImageMessageReceived(RtmImageMessage message, RtmChannelMember fromMember) {
        }

        @Override
        public void onFileMessageReceived(RtmFileMessage message, RtmChannelMember fromMember) {
        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {
        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
        }
    }

    @Before
    public void setUp() {
        BackendServer.start();
        seq++;
        room = "meeting-room-" + seq + "-" + System.nanoTime();
        record = "talk-" + seq + "-" + System.nanoTime();
        Talk.create(record, room, HOST, GUEST);
        JSONObject host = Accounts.user(HOST);
        MFSPHelper.setString("token", Accounts.issueToken(HOST));
        MFSPHelper.setString("id", host.getString("id"));
        MFSPHelper.setString("empName", host.getString("empName"));
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Guest guest : guests) {
            guest.leave();
        }
    }

    /** Opens the meeting as MainActivity's bridge joinMeetingInterview does, answering the permission requests. */
    private MeetingCallActivity open(int role) {
        JSONObject host = Accounts.user(HOST);
        Constant.userId = host.getString("id");
        Constant.displayName = host.getString("empName");
        Constant.avatar = "defaultAvatar";
        Intent intent = new Intent(app, MeetingCallActivity.class);
        intent.putExtra("accessToken", "rtc-token");
        intent.putExtra("RTMToken", "rtm-token");
        intent.putExtra("ecHANEL", room);
        intent.putExtra("roomId", seq);
        intent.putExtra("role", role);
        intent.putExtra("userId", host.getIntValue("id"));
        intent.putExtra("talkRecordId", record);
        intent.putExtra("evaluateStatus", "0");
        intent.putExtra("screenRecording", "1");
        intent.putExtra("sceneCode", "talk");
        controller = Robolectric.buildActivity(MeetingCallActivity.class, intent).setup();
        MeetingCallActivity activity = controller.get();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            // The system's permission screen answers "allow" to what was asked.
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertTrue(Arrays.asList(asked).contains(permission));
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        }
        return activity;
    }

    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static View action(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.bottom_action_container)).getChildAt(index);
    }

    @Test
    public void joinShowsRoomOthersTimerAndSignal() throws Exception {
        Guest guest = new Guest(GUEST, 2001, 101);
        MeetingCallActivity activity = open(1);
        TextView roomName = activity.findViewById(R.id.tv_room_name);
        assertEquals(room, roomName.getText().toString());
        await(() -> UserStatusData.ROLE_MAP.containsKey("0") && texts(activity.findViewById(R.id.small_video_meeting_container)).contains(Accounts.user(GUEST).getString("empName")));
        assertTrue(((TextView) activity.findViewById(R.id.tv_user_count)).getText().toString().contains("2"));
        await(() -> ((TextView) activity.findViewById(R.id.tv_call_count)).getText().toString().startsWith("00:00:0"));
        await(() -> guest.got("enter_channel"));

        ((AGApplication) app).getEngineHolder().eventHandler().onNetworkQuality(0, 1, 5);
        await(() -> roomName.getCompoundDrawables()[2] != null);
        IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
        stats.totalFrozenTime = 2000;
        ((AGApplication) app).getEngineHolder().eventHandler().onRemoteVideoStats(stats);
        await(() -> activity.findViewById(R.id.tv_sign_status).getVisibility() == View.VISIBLE);
        await(() -> Recording.ROOM_SIDS.containsKey(String.valueOf(seq)));
    }
}
