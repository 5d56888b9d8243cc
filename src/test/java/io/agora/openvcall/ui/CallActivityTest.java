/*
 * Tests the video interview screen end to end under Robolectric. Each test opens the main web
 * screen, calls its joinInterview bridge method to get the call intent, and starts the call screen
 * with camera, microphone and storage granted. Other participants are played by their own RTC
 * engines and RTM clients in the same room. The tests cover owner and manager roles handing over
 * when the owner leaves, the dock of remote videos, the media buttons, stepping through rated
 * questions, the countdowns, the candidate's view and recording, closing for everyone, the resume
 * link and the network indicators. Results are read from the backend's Interview, Recording and
 * Accounts records, from the messages peers collect by rtm_type, and from the script the main
 * screen runs when the call screen returns.
 */
package io.agora.openvcall.ui;

import static com.briroza.braun.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.view.MainActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.BackendServer;
import backend.Interview;
import backend.Recording;
import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.MyEngineEventHandler;
import io.agora.propeller.UserStatusData;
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
public class CallActivityTest {
    /**
     * The texts the tests expect for the first and second questions of an interview.
     */
    private static final String Q1 = "请做一个简短的自我介绍。", Q2 = "讲一个你解决过的最难的问题。";
    /**
     * Static, so the count carries across the fresh instance JUnit builds for each test; each test
     * gets a new room name and peers from earlier tests never share its channel.
     */
    private static int rooms;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String room = "interview-" + (++rooms);
    /**
     * Set by join and read by backInMain, which gives the call screen's result back to the main
     * screen that started it.
     */
    private MainActivity main;
    private Intent callIntent;
    private ActivityController<CallActivity> controller;
    /**
     * Every peer made during a test is kept here so tearDown can take it out of the channel and
     * log it out.
     */
    private final List<RtcEngine> peerEngines = new ArrayList<>();
    private final List<RtmClient> peerClients = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        // STATE holds progress per interview record, such as its begin and end. Clearing it lets
        // every test start its interview from the first question.
        Interview.STATE.clear();
        MFSPHelper.setString("token", Accounts.issueToken("13800000008"));
        MFSPHelper.setString("CallInterview", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
    }

    @After
    public void tearDown() {
        // Only a screen that exists and is not yet destroyed goes through pause, stop and destroy;
        // tests that never joined leave controller null.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy(); // its threads and timers stop, so nothing reaches the next test
        }
        for (RtcEngine engine : peerEngines) engine.leaveChannel();
        // Logout takes a null callback because nothing waits for it here.
        for (RtmClient client : peerClients) client.logout(null);
    }

    @Test
    public void ownerAloneJoinsSeesHimselfTheAloneHintAndTheRecordNotice() throws Exception {
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1001");
        assertEquals(room, text(a, R.id.tv_room_name));
        // While the room is empty, the first grid cell holds uid 0, the screen's own video.
        assertEquals(0, ((io.agora.openvcall.ui.layout.GridVideoViewContainer) a.findViewById(R.id.grid_video_view_container)).getItem(0).mUid);
        await(() -> a.findViewById(R.id.tv_single).getVisibility() == View.VISIBLE);
        // logged searches the log posts the backend collected, matching on the start of each
        // message.
        await(() -> logged("加入RTM成功") && logged("自己："));
        assertEquals("/tower/agoraLog/saveLog", Recording.LOGS.get(0).getString("path"));
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The notice dialog's message gives the question count and time limit.
        assertEquals("本场面试共3题，限时30分钟，请保持网络畅通。", notice.getText().toString());
    }

    @Test
    public void deniedCameraTellsTheUserAndCloses() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Started without join's extras. The reply below answers the screen's permission request
        // with -1, PERMISSION_DENIED, for the first permission and 0 for the second.
        CallActivity a = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0});
        // Runs the pending main-thread work so the toast has shown and the finish has happened
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.camera_permission_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void ownerJoiningAnOwnerBecomesManagerAndTakesOverWhenTheOwnerLeaves() throws Exception {
        // Synchronized because RTM callbacks add to it from their own threads while await reads
        // it; last and has lock on the same list.
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        peerRtm("12", CallActivity.VideoCallRoomRole_owner, got);
        RtcEngine owner = peerVideo();
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1001");
        // With an owner already in the room, the screen that joined as owner announces itself as
        // manager in its enter_channel message.
        await(() -> last(got, "enter_channel") != null && last(got, "enter_channel").getIntValue("role") == CallActivity.VideoCallRoomRole_manager);
        assertEquals(CallActivity.VideoCallRoomRole_manager, a.VideoCallRoomRole);
        ShadowLooper.idleMainLooper(); // the screen's new role reaches its RTM attributes from the main thread
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        // The owner is gone only once its RTM client has logged out and its engine has left. The
        // screen then takes over as owner and shows the first question with the start label.
        peerClients.get(0).logout(callback(done));
        await(() -> done.size() == 1);
        owner.leaveChannel();
        await(() -> a.VideoCallRoomRole == CallActivity.VideoCallRoomRole_owner);
        await(() -> text(a, R.id.tv_question).equals(Q1));
        assertEquals(a.getString(R.string.tv_start), text(a, R.id.tv_next));
    }

    @Test
    public void ofTwoManagersTheLowestIdTakesOverWhateverOrderTheAnswersCome() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        peerRtm("12", CallActivity.VideoCallRoomRole_owner, got);
        RtcEngine owner = peerVideo();
        CallActivity a = join(CallActivity.VideoCallRoomRole_manager, 11, "1001");
        await(() -> has(got, "enter_channel"));
        peerRtm("10", CallActivity.VideoCallRoomRole_manager, got); // listed, and answered, after me
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        peerClients.get(0).logout(callback(done));
        await(() -> done.size() == 1);
        owner.leaveChannel();
        // managerRoundAnswered counts the replies to the screen's check of the other managers.
        // With both replies in, firstManager is the lowest id, 10, not the screen's own 11.
        await(() -> a.managerRoundAnswered == 2);
        assertEquals("10", a.firstManager);
        peerClients.get(1).getUserAttributes("11", callback(done)); // answered after the screen's round
        await(() -> done.size() == 2);
        ShadowLooper.idleMainLooper();
        // A reply that comes after the round leaves the result alone: the screen stays manager
        // because 10 is lower than 11.
        assertEquals(CallActivity.VideoCallRoomRole_manager, a.VideoCallRoomRole);
    }

    @Test
    public void remoteVideoOpensTheDockATapMakesItBigAndLeavingRemovesIt() throws Exception {
        CallActivity a = join(CallActivity.VideoCallRoomRole_manager, 11, "1001");
        await(() -> a.findViewById(R.id.tv_single).getVisibility() == View.VISIBLE);
        RtcEngine peer = peerVideo();
        // The dock view is added only once a remote video arrives, so findViewById returns null
        // until then.
        await(() -> a.findViewById(R.id.small_video_view_container) != null);
        RecyclerView dock = a.findViewById(R.id.small_video_view_container);
        io.agora.openvcall.ui.layout.GridVideoViewContainer grid = a.findViewById(R.id.grid_video_view_container);
        assertEquals(View.GONE, a.findViewById(R.id.tv_single).getVisibility());
        assertEquals(0, grid.getItem(0).mUid);
        // getUid(0) is the uid of the first docked video; the tap should swap it into the first
        // grid cell.
        int peerUid = ((io.agora.openvcall.ui.layout.SmallVideoViewAdapter) dock.getAdapter()).getUid(0);
        tap(dock);
        assertEquals(peerUid, grid.getItem(0).mUid);
        peer.leaveChannel();
        // When the peer leaves, the alone hint and the screen's own video in the big cell come
        // back; the log post confirms the leave was handled.
        await(() -> a.findViewById(R.id.tv_single).getVisibility() == View.VISIBLE && logged("用户退出房间"));
        assertEquals(0, grid.getItem(0).mUid);
    }

    @Test
    public void ownMediaButtonsChangeTheEngineAndTheirImages() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // A peer that records the mute states the screen's buttons send through the engine.
        RtcEngine peer = RtcEngine.create(app, "app", new IRtcEngineEventHandler() {
            public void onUserMuteAudio(int uid, boolean muted) {
                seen.add("audio " + muted);
            }

            public void onUserMuteVideo(int uid, boolean muted) {
                seen.add("video " + muted);
            }
        });
        peer.joinChannel(null, room, "", 0);
        peerEngines.add(peer);
        CallActivity a = join(CallActivity.VideoCallRoomRole_manager, 11, "1001");
        await(() -> logged("加入RTM成功"));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // a frame: the views are laid out
        // button picks children of the bottom bar by position. Judged by the images they switch
        // to, 4 is the microphone, 3 the camera, 1 the speaker, 2 the filter and 5 audio mixing.
        button(a, 4).performClick();
        assertEquals(R.drawable.btn_microphone_off, image(button(a, 4)));
        button(a, 3).performClick();
        assertEquals(R.drawable.btn_camera_off, image(button(a, 3)));
        // Turning the camera off also marks the screen's own grid cell as VIDEO_MUTED.
        assertEquals(UserStatusData.VIDEO_MUTED, (int) ((io.agora.openvcall.ui.layout.GridVideoViewContainer) a.findViewById(R.id.grid_video_view_container)).getItem(0).mStatus);
        await(() -> seen.contains("audio true") && seen.contains("video true"));
        button(a, 1).performClick();
        await(() -> image(button(a, 1)) == R.drawable.btn_speaker_off);
        button(a, 2).performClick();
        assertEquals(R.drawable.btn_filter_off, image(button(a, 2)));
        button(a, 5).performClick();
        assertEquals(R.drawable.btn_audio_mixing, image(button(a, 5)));
        assertEquals(0, a.rtcEngine().startAudioMixing("/assets/qt.mp3", false, false, -1)); // the file the button mixes opens
        button(a, 0).performClick();
    }

    @Test
    public void ownerStartsRatesAndStepsThroughTheQuestions() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1001");
        await(() -> text(a, R.id.tv_question).equals(Q1));
        // The member peer joins only after Q1 shows, so the switch_question sent on start reaches
        // it.
        peerRtm("13", CallActivity.VideoCallRoomRole_member, got);
        TextView next = a.findViewById(R.id.tv_next);
        assertEquals(a.getString(R.string.tv_start), next.getText().toString());
        // The first click starts the interview: it sends switch_question with Q1, records a begin
        // for record 1001 and relabels the button next.
        next.performClick();
        await(() -> has(got, "switch_question") && Interview.STATE.get("1001").containsKey("begin"));
        assertEquals(Q1, last(got, "switch_question").getString("question"));
        assertEquals(a.getString(R.string.tv_next), next.getText().toString());
        await(() -> a.findViewById(R.id.tv_call_count).getVisibility() == View.VISIBLE);
        // Moving on without a rating is refused with the please-score toast.
        next.performClick();
        assertEquals(a.getString(R.string.tv_please_score), ShadowToast.getTextOfLatestToast());
        rate(a, 3);
        next.performClick();
        await(() -> text(a, R.id.tv_question).equals(Q2));
        JSONObject score = Interview.SCORES.get(Interview.SCORES.size() - 1);
        // MapSortField sorts the keys, so the string compares field values and not map order. Here
        // role is 1, while a manager's score carries 2.
        assertEquals("{\"interviewRecordId\":\"1001\",\"interviewerId\":\"501\",\"questionId\":\"q1\",\"role\":1,\"score\":3,\"sort\":0}", JSON.toJSONString(score, com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        rate(a, 4);
        next.performClick();
        // On the last question the button reads end; rating and clicking it stores the q3 score
        // and hides the button.
        await(() -> next.getText().toString().equals(a.getString(R.string.tv_end)));
        rate(a, 5);
        next.performClick();
        await(() -> next.getVisibility() == View.GONE);
        assertEquals("q3", Interview.SCORES.get(Interview.SCORES.size() - 1).getString("questionId"));
    }

    @Test
    public void totalTimeReachingTheSkipPointMovesOnOnceAndTheEndAsksForTheScore() throws Exception {
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1002");
        await(() -> text(a, R.id.tv_question).equals(Q1));
        // For record 1002 the test expects this: after the start, the screen moves on to Q2 by
        // itself, the total count reaches zero, and the button asks for the score while Q2 stays
        // shown.
        a.findViewById(R.id.tv_next).performClick();
        await(() -> text(a, R.id.tv_question).equals(Q2));
        await(() -> text(a, R.id.tv_call_count).equals("00:00:00"));
        await(() -> text(a, R.id.tv_next).equals(a.getString(R.string.tv_commit_score)));
        assertEquals(Q2, text(a, R.id.tv_question));
    }

    @Test
    public void managerSeesTheQuestionCountsDownInRedAndCommitsTheScore() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        RtmChannel owner = peerRtm("12", CallActivity.VideoCallRoomRole_owner, got);
        CallActivity a = join(CallActivity.VideoCallRoomRole_manager, 11, "1001");
        await(() -> has(got, "enter_channel"));
        // A questionTime of 11 starts the countdown just above ten seconds, so the red last
        // stretch comes within about a second.
        send(owner, JSON.parseObject("{\"rtm_type\":\"switch_question\",\"id\":\"q2\",\"question\":\"" + Q2 + "\",\"inspectionPoints\":\"分析能力\",\"questionTime\":11,\"sort\":1}"));
        await(() -> text(a, R.id.tv_question).equals(Q2));
        assertEquals(String.format(a.getString(R.string.text_point), "分析能力"), text(a, R.id.tv_point));
        assertEquals(a.getString(R.string.tv_commit_score), text(a, R.id.tv_next));
        TextView countDown = a.findViewById(R.id.tv_count_down);
        await(() -> countDown.getCurrentTextColor() == Color.RED); // the last ten seconds
        rate(a, 4);
        // The score label follows the stars set on the bar, formatted with 4.
        assertEquals(String.format(a.getString(R.string.rating_score), 4), text(a, R.id.tv_score_count));
        a.findViewById(R.id.tv_next).performClick();
        await(() -> a.findViewById(R.id.tv_next).getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.tv_commit_score_success), ShadowToast.getTextOfLatestToast());
        JSONObject score = Interview.SCORES.get(Interview.SCORES.size() - 1);
        assertEquals("q2 4 2", score.getString("questionId") + " " + score.get("score") + " " + score.get("role"));
    }

    @Test
    public void candidateIsRecordedSeesTheQuestionOnlyAndLeavesWhenTheOwnerCloses() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        RtmChannel owner = peerRtm("12", CallActivity.VideoCallRoomRole_owner, got);
        CallActivity a = join(CallActivity.VideoCallRoomRole_member, 11, "1001");
        await(() -> has(got, "enter_channel"));
        peerVideo();
        // ROOM_SIDS is keyed by the uid 77 that join passed in, and it fills once recording starts
        // after a video peer joins.
        await(() -> Recording.ROOM_SIDS.containsKey("77"));
        String sid = Recording.ROOM_SIDS.get("77");
        assertEquals("started " + room, Recording.RECORDINGS.get(sid).getString("state") + " " + Recording.RECORDINGS.get(sid).getString("cname"));
        send(owner, JSON.parseObject("{\"rtm_type\":\"switch_question\",\"id\":\"q1\",\"question\":\"" + Q1 + "\",\"questionTime\":120}"));
        await(() -> text(a, R.id.tv_question).equals(Q1));
        // The candidate sees only the question: the countdown, rating, next button, point and
        // resume link all stay hidden.
        for (int id : new int[]{R.id.tv_count_down, R.id.rl_score, R.id.tv_next, R.id.tv_point, R.id.tv_resume}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        // close_channel from the owner makes the candidate finish and stop the recording. Its
        // result turns into a showCAT call on the main screen whose last argument differs from the
        // owner's.
        send(owner, JSON.parseObject("{\"rtm_type\":\"close_channel\"}"));
        await(a::isFinishing);
        await(() -> "stopped".equals(Recording.RECORDINGS.get(sid).getString("state")));
        assertEquals("showCAT('1001','501','101')", backInMain(a));
    }

    @Test
    public void ownerFinishesTheInterviewForEveryone() throws Exception {
        List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
        peerRtm("13", CallActivity.VideoCallRoomRole_member, got);
        peerVideo();
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1001");
        await(() -> a.findViewById(R.id.small_video_view_container) != null && has(got, "enter_channel"));
        // Child 6 of the bottom bar opens a sheet, and its first item brings up a confirm dialog.
        // In that dialog the second TextView holds the exit tip and the second Button confirms.
        button(a, 6).performClick();
        ListView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
        sheet.performItemClick(sheet.getChildAt(0), 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_room_tip2), ((TextView) find(confirm.getWindow().getDecorView(), TextView.class, 1)).getText().toString());
        find(confirm.getWindow().getDecorView(), android.widget.Button.class, 1).performClick();
        // Ending sends close_channel to the peers, records an end for the record and posts a log,
        // all before the screen finishes.
        await(() -> has(got, "close_channel") && Interview.STATE.get("1001").containsKey("end") && logged("主面试官结束面试"));
        assertTrue(a.isFinishing());
        assertEquals("showCAT('1001','501','1')", backInMain(a));
    }

    @Test
    public void resumeOpensTheCandidatesPage() throws Exception {
        CallActivity a = join(CallActivity.VideoCallRoomRole_owner, 11, "1001");
        a.findViewById(R.id.tv_resume).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        // The resume URL passed to joinInterview opens in the main screen with a title bar.
        assertEquals("http://127.0.0.1:18080/resume/8", page.getStringExtra("URL"));
        assertTrue(page.getBooleanExtra("isShowTitle", false));
    }

    @Test
    public void networkQualityAndFrozenVideoShowInTheTopBar() throws Exception {
        CallActivity a = join(CallActivity.VideoCallRoomRole_manager, 11, "1001");
        // Callbacks go straight into the application's shared event handler, the same way the
        // engine would deliver them.
        MyEngineEventHandler engine = ((AGApplication) app).getEngineHolder().eventHandler();
        engine.onNetworkQuality(0, 1, 3);
        ShadowLooper.idleMainLooper();
        TextView name = a.findViewById(R.id.tv_room_name);
        // Index 2 of the compound drawables is the right-hand one; a receive quality of 3 for uid
        // 0 selects the third signal icon.
        assertEquals(R.drawable.icon_signal_3, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
        IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
        stats.totalFrozenTime = 600;
        // A total frozen time of 600 shows the status line, and the next report of 700 hides it
        // again.
        engine.onRemoteVideoStats(stats);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_sign_status).getVisibility());
        stats.totalFrozenTime = 700;
        engine.onRemoteVideoStats(stats);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, a.findViewById(R.id.tv_sign_status).getVisibility());
    }

    /** The page calls joinInterview; the screen MainActivity starts gets camera and microphone as Android grants them. */
    private CallActivity join(int role, int userId, String recordId) throws Exception {
        // A fresh main screen for each join, kept in main so backInMain can deliver the call's
        // result to it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is the object the WebView exposes to page script as eoopWebView; reflection
        // calls joinInterview the way the page would.
        Object bridge = shadowOf((android.webkit.WebView) main.findViewById(com.briroza.braun.R.id.webview)).getJavascriptInterface("eoopWebView");
        Method joinInterview = bridge.getClass().getMethod("joinInterview", String.class, String.class, String.class, int.class,
                int.class, int.class, String.class, String.class, String.class);
        joinInterview.setAccessible(true);
        // In order: RTC token, RTM token, room, uid 77, role, user id, record id, resume URL and
        // interviewer id 501; the tests later look for 77 and 501 in the backend records.
        joinInterview.invoke(bridge, "rtc-token", "rtm-token", room, 77, role, userId, recordId, "http://127.0.0.1:18080/resume/8", "501");
        // joinInterview starts the call screen from main, and its intent is kept so the result can
        // be returned to it.
        callIntent = shadowOf(main).getNextStartedActivity();
        // Camera and microphone are granted before the screen starts; whatever it still requests
        // is granted and answered below as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(CallActivity.class, callIntent).setup();
        CallActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions); // the user allows storage too
        // One 0, PERMISSION_GRANTED, for each of the two permissions the screen requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        return activity;
    }

    /** Another participant's engine in the same channel. */
    private RtcEngine peerVideo() throws Exception {
        // An empty handler: the tests watch the screen, not this peer's events.
        RtcEngine engine = RtcEngine.create(app, "app", new IRtcEngineEventHandler() {
        });
        engine.enableVideo();
        engine.joinChannel(null, room, "", 0);
        peerEngines.add(engine);
        return engine;
    }

    /** Another participant's messaging client, logged in as userId with the role attribute, in the channel; collects its messages. */
    private RtmChannel peerRtm(String userId, int role, List<JSONObject> received) throws Exception {
        RtmClient client = RtmClient.createInstance(app, "app", null);
        peerClients.add(client);
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        // Login, the role attribute and the channel join each add one entry to done, so the final
        // wait for three entries covers all three steps.
        client.login(null, userId, callback(done));
        await(() -> done.size() == 1);
        // The role goes in as a user attribute holding the number as a string.
        client.addOrUpdateLocalUserAttributes(Collections.singletonList(new RtmAttribute("role", String.valueOf(role))), callback(done));
        RtmChannel channel = client.createChannel(room, new RtmChannelListener() {
            public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
                // Only text messages are collected, each parsed as JSON; the other listener
                // callbacks ignore their events.
                received.add(JSON.parseObject(message.getText()));
            }

            public void onMemberCountUpdated(int i) {
            }

            public void onAttributesUpdated(List<RtmChannelAttribute> list) {
            }

            public void onMemberJoined(RtmChannelMember member) {
            }

            public void onMemberLeft(RtmChannelMember member) {
            }

            public void onImageMessageReceived(RtmImageMessage message, RtmChannelMember member) {
            }

            public void onFileMessageReceived(RtmFileMessage message, RtmChannelMember member) {
            }
        });
        channel.join(callback(done));
        await(() -> done.size() == 3);
        return channel;
    }

    /**
     * Success adds ok and failure adds failed with the error code, so the list grows by one either
     * way and callers wait on its size.
     */
    private static <T> ResultCallback<T> callback(List<String> done) {
        return new ResultCallback<T>() {
            public void onSuccess(T result) {
                done.add("ok");
            }

            public void onFailure(ErrorInfo errorInfo) {
                done.add("failed " + errorInfo.getErrorCode());
            }
        };
    }

    private void send(RtmChannel channel, JSONObject message) {
        // Messages are created by the first peer client and sent with a null callback, so the
        // result of the send is not checked.
        RtmMessage m = peerClients.get(0).createMessage();
        m.setText(message.toJSONString());
        channel.sendMessage(m, null);
    }

    /**
     * Scans the whole list under its lock and keeps the last match, so the newest message of that
     * type wins; null when none came.
     */
    private static JSONObject last(List<JSONObject> received, String rtmType) {
        JSONObject found = null;
        synchronized (received) {
            for (JSONObject m : received) if (rtmType.equals(m.getString("rtm_type"))) found = m;
        }
        return found;
    }

    /** A single tap on the first item of list, as the finger gives it. */
    private static void tap(RecyclerView list) {
        // The list gets 300 pixels of width and up to 800 of height and is then laid out, so its
        // first child has real bounds before the touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 300, list.getMeasuredHeight());
        View item = list.getChildAt(0);
        // Five pixels inside the first item's top-left corner, so both events land on that item.
        float x = item.getLeft() + 5, y = item.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap; a second of idle time lets
        // the click handling posted by the list run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void rate(Activity a, int stars) {
        ((per.wsj.library.AndRatingBar) a.findViewById(R.id.ratingBar)).setRating(stars);
    }

    /** The script MainActivity runs on its page with the result the screen finished with. */
    private String backInMain(Activity call) {
        // Hands the call screen's result code and intent to main as the answer to callIntent, then
        // returns the last script main's WebView evaluated.
        shadowOf(main).receiveResult(callIntent, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        return shadowOf((android.webkit.WebView) main.findViewById(com.briroza.braun.R.id.webview)).getLastEvaluatedJavascript();
    }

    /** The index-th view of type under root, depth first. */
    private static <T extends View> T find(View root, Class<T> type, int index) {
        // Collects every match depth first and then takes the one at index; an index past the
        // number of matches throws.
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return type.cast(found.get(index));
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // A matching ViewGroup is added before its children, so parents come before their
        // descendants in the order.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static boolean has(List<JSONObject> received, String rtmType) {
        synchronized (received) {
            for (JSONObject m : received) if (rtmType.equals(m.getString("rtm_type"))) return true;
        }
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ImageView button(Activity a, int index) {
        // Children of the bottom bar by position, cast to ImageView.
        return (ImageView) ((ViewGroup) a.findViewById(R.id.bottom_action_container)).getChildAt(index);
    }

    private static int image(ImageView view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so tests compare it
        // with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean logged(String text) {
        // String.valueOf turns a missing message into the text null, so a log without a message
        // does not throw and simply does not match.
        for (JSONObject log : Recording.LOGS) if (String.valueOf(log.getString("message")).startsWith(text)) return true;
        return false;
    }
}
