/*
 * Robolectric tests that drive the dealer video-call screen end to end. Each test starts the
 * backend, stores a token and today's date in MFSPHelper, and grants camera and microphone. It
 * then opens the screen through MainActivity's JavaScript bridge with a chosen role, and joins
 * peer RtcEngine and RtmClient instances to the same channel to watch or trigger behaviour. Peer
 * callbacks append to the shared received list, which tests poll with await; backend effects are
 * read from the static maps in Recording and DealerInterview. tearDown destroys the activity if it
 * is still alive and makes every peer engine leave.
 */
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
import android.webkit.WebView;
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
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.BackendServer;
import backend.DealerInterview;
import backend.Recording;
import io.agora.openvcall.AGApplication;
import io.agora.openvcall.model.MyEngineEventHandler;
import io.agora.openvcall.ui.layout.GridVideoViewContainer;
import io.agora.openvcall.ui.layout.SmallVideoViewAdapter;
import io.agora.propeller.Constant;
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

@RunWith(RobolectricTestRunner.class)
public class DealerCallActivityTest {

    /**
     * JUnit builds a fresh instance per test, so nanoTime gives each test its own channel name and
     * peers from one test never share a channel with another.
     */
    private final String channel = "dealer-" + System.nanoTime();
    /**
     * Interview record id sent to the screen; logged() and the DealerInterview assertions match on
     * it.
     */
    private final String record = "dr" + System.nanoTime();
    private final List<RtcEngine> engines = new ArrayList<>();
    /**
     * Copy-on-write so tests can stream over it while engine and RTM callbacks append, without a
     * ConcurrentModificationException.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private MainActivity main;
    private ActivityController<DealerCallActivity> controller;
    private DealerCallActivity call;
    private Intent callIntent;
    /**
     * Holds only the channel from the most recent peerRtm call; a later call replaces it, so the
     * close message in the recording test goes out on the last peer created.
     */
    private RtmChannel peerChannel;

    @Before
    public void setUp() {
        BackendServer.start();
        MFSPHelper.setString("token", Accounts.issueToken("13900000008"));
        // CallInterview is set to today's date as yyyyMMdd in the default locale.
        MFSPHelper.setString("CallInterview", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Checking controller first keeps call from being dereferenced when open never ran; tests
        // that end with the screen finishing may already have destroyed it.
        if (controller != null && !call.isDestroyed()) {
            controller.destroy();
        }
        // Every engine made by peerEngine leaves, so no participant stays in the channel after the
        // test.
        for (RtcEngine engine : engines) {
            engine.leaveChannel();
        }
    }

    /** MainActivity's bridge opens the screen; Android asks for camera and storage, the user allows. */
    private void open(int role, boolean allow) throws Exception {
        // setup() runs MainActivity through create, start and resume so its WebView and bridge
        // exist.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is fetched by the name it was registered under on the WebView, typed only as
        // Object here.
        Object bridge = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("eoopWebView");
        JSONObject json = new JSONObject();
        json.put("rtctoken", "rtc-token");
        json.put("rtmtoken", "rtm-token");
        json.put("roomName", channel);
        // roomId 801 reappears as the string key "801" in Recording.ROOM_SIDS.
        json.put("roomId", 801);
        json.put("role", role);
        json.put("uid", 3001);
        json.put("interviewRecordId", record);
        json.put("resumeUrl", "");
        json.put("interviewerId", "iv8");
        // Reflection is used because the bridge's class is not referenced statically; the payload
        // goes in as one JSON string.
        Method join = bridge.getClass().getMethod("joinDealerInterview", String.class);
        join.setAccessible(true);
        join.invoke(bridge, json.toJSONString());
        // The intent MainActivity started for a result builds the call screen, and is reused later
        // when the result is delivered back.
        callIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(DealerCallActivity.class, callIntent).setup();
        call = controller.get();
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Request code 2 with both results equal; allow=false reports both permissions denied.
        call.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result, result});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the first frames draw the views
    }

    /** Another participant's engine in the same channel. */
    private RtcEngine peerEngine() throws Exception {
        // The handler records remote mute changes as "audio true" or "audio false" in received.
        RtcEngine engine = RtcEngine.create(null, "app", new IRtcEngineEventHandler() {
            @Override
            public void onUserMuteAudio(int uid, boolean muted) {
                received.add("audio " + muted);
            }
        });
        engine.enableVideo();
        // Joins the test's channel with a null token and uid 0.
        engine.joinChannel(null, channel, "", 0);
        engines.add(engine);
        return engine;
    }

    /** Another participant's messaging client in the channel; what it receives goes to received. */
    private RtmClient peerRtm(String userId, String role) throws Exception {
        RtmClient client = RtmClient.createInstance(null, "app", null);
        client.login(null, userId, null);
        // The role attribute is the string the screen reads; tests pass "1", "2" or "101".
        client.addOrUpdateLocalUserAttributes(Arrays.asList(new RtmAttribute("userId", userId), new RtmAttribute("role", role)), null);
        peerChannel = client.createChannel(channel, new RtmChannelListener() {
            // Only text messages are recorded; the other callbacks ignore their events.
            public void onMessageReceived(RtmMessage message, RtmChannelMember from) { received.add(message.getText()); }
            public void onMemberJoined(RtmChannelMember member) { }
            public void onMemberLeft(RtmChannelMember member) { }
            public void onMemberCountUpdated(int count) { }
            public void onAttributesUpdated(List<RtmChannelAttribute> list) { }
            public void onImageMessageReceived(RtmImageMessage message, RtmChannelMember from) { }
            public void onFileMessageReceived(RtmFileMessage message, RtmChannelMember from) { }
        });
        peerChannel.join(null);
        return client;
    }

    private boolean logged(String message) {
        // The first log matching both the record and the message prefix decides the answer: true
        // only if its path is the saveLog endpoint, even when a later match has that path.
        // String.valueOf turns a missing message into "null".
        for (JSONObject log : Recording.LOGS) {
            if (record.equals(log.getString("recordId")) && String.valueOf(log.getString("message")).startsWith(message)) {
                return "/interview/agoraLog/saveLog".equals(log.getString("path"));
            }
        }
        return false;
    }

    private void clickDialogText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window of the most recently shown dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view holds the text, get(-1) throws and the test fails.
        found.get(found.size() - 1).performClick(); // the button, after any text holding the same words
    }

    private TextView text(int id) {
        return call.findViewById(id);
    }

    @Test
    public void joinShowsOwnCameraRoomAloneHintAndLogsToTheDealerLog() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        assertEquals(channel, text(R.id.tv_room_name).getText().toString());
        RecyclerView grid = call.findViewById(R.id.grid_video_view_container);
        // The local user is the first grid item with uid 0.
        assertEquals(0, ((GridVideoViewContainer) grid).getItem(0).mUid);
        // With no one else present, the alone hint shows.
        await(() -> text(R.id.tv_single).getVisibility() == View.VISIBLE);
        // Both the self-join log and the RTM-join log must reach the dealer log for this record.
        await(() -> logged("自己：") && logged("加入RTM成功！"));
    }

    @Test
    public void anOwnerJoiningAnOwnerBecomesManagerAndTakesOverWhenTheOwnerLeaves() throws Exception {
        // A peer already holds role "1" before the screen joins as owner.
        RtmClient owner = peerRtm("2001", "1");
        RtcEngine ownerEngine = peerEngine();
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        // The screen announces itself to the channel with role 2, which shows it stepped down to
        // manager.
        await(() -> received.stream().anyMatch(m -> m.contains("\"rtm_type\":\"enter_channel\"") && m.contains("\"role\":2")));
        assertEquals(DealerCallActivity.VideoCallRoomRole_manager, call.VideoCallRoomRole);
        // Lets the role change posted to the main thread update the RTM attributes before the
        // owner leaves.
        ShadowLooper.idleMainLooper(); // the screen's new role reaches its RTM attributes from the main thread
        owner.logout(null);
        ownerEngine.leaveChannel();
        // With the owner gone from both RTM and video, the manager takes back the owner role.
        await(() -> call.VideoCallRoomRole == DealerCallActivity.VideoCallRoomRole_owner);
    }

    @Test
    public void ofTwoManagersTheLowestIdIsPickedWhateverOrderTheAnswersCome() throws Exception {
        RtmClient owner = peerRtm("2001", "1");
        RtcEngine ownerEngine = peerEngine();
        open(DealerCallActivity.VideoCallRoomRole_manager, true);
        await(() -> received.stream().anyMatch(m -> m.contains("\"rtm_type\":\"enter_channel\"")));
        // The peer with the lower id joins, and so answers, after the screen.
        peerRtm("2000", "2"); // listed, and answered, after me
        owner.logout(null);
        ownerEngine.leaveChannel();
        // Both managers' answers must be in before the pick is checked.
        await(() -> call.managerRoundAnswered == 2);
        assertEquals("2000", call.firstManager);
    }

    @Test
    public void remoteVideosFillTheDockWithArrowsPastThreeTapMakesBigAndLeaversGo() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        RtcEngine first = peerEngine();
        // The dock does not exist until a remote user appears, so the null check guards the
        // adapter call.
        await(() -> call.findViewById(R.id.small_video_view_container) != null
                && ((RecyclerView) call.findViewById(R.id.small_video_view_container)).getAdapter().getItemCount() == 1);
        RecyclerView dock = call.findViewById(R.id.small_video_view_container);
        // With one remote video the scroll arrows stay hidden.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.ll_up).getVisibility());
        for (int i = 0; i < 3; i++) {
            peerEngine();
        }
        // One plus three peers gives four tiles, past the three that fit, so both arrows show.
        await(() -> dock.getAdapter().getItemCount() == 4);
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_up).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_down).getVisibility());

        SmallVideoViewAdapter adapter = (SmallVideoViewAdapter) dock.getAdapter();
        int tapped = adapter.getUid(0);
        // Lets layout place the tiles before their bounds are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View tile = dock.getChildAt(0);
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the tile's centre 50 ms apart form a tap on the dock's first tile.
        dock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dock.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms covers the tap handling and the view swap it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The tapped uid moves to the big view and is excluded from the dock.
        assertEquals(tapped, adapter.getExceptedUid());
        assertEquals(tapped, ((GridVideoViewContainer) call.findViewById(R.id.grid_video_view_container)).getItem(0).mUid);

        first.leaveChannel();
        // One of four leaving leaves three tiles, and the arrows hide again.
        await(() -> dock.getAdapter().getItemCount() == 3);
        assertEquals(View.INVISIBLE, call.findViewById(R.id.ll_up).getVisibility());
    }

    @Test
    public void ownMediaButtonsChangeTheEngineAndTheirImages() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        peerEngine();
        ViewGroup bar = call.findViewById(R.id.bottom_action_container);
        // The bar's children by position; child 0 is clicked below without a name.
        ImageView speaker = (ImageView) bar.getChildAt(1), filter = (ImageView) bar.getChildAt(2), camera = (ImageView) bar.getChildAt(3),
                mic = (ImageView) bar.getChildAt(4), mixing = (ImageView) bar.getChildAt(5);
        await(() -> shadowOf(speaker.getDrawable()).getCreatedFromResId() == R.drawable.btn_speaker);
        mic.performClick();
        // Muting the mic reaches the peer's engine as a mute event.
        await(() -> received.contains("audio true"));
        assertEquals(R.drawable.btn_microphone_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        camera.performClick();
        assertEquals(R.drawable.btn_camera_off, shadowOf(camera.getDrawable()).getCreatedFromResId());
        // Turning the camera off sets the local grid item's status to 1.
        assertEquals(Integer.valueOf(1), ((GridVideoViewContainer) call.findViewById(R.id.grid_video_view_container)).getItem(0).mStatus);
        bar.getChildAt(0).performClick();
        speaker.performClick();
        await(() -> shadowOf(speaker.getDrawable()).getCreatedFromResId() == R.drawable.btn_speaker_off);
        // Read before the click, since the expected image depends on the flag's state beforehand.
        boolean beauty = Constant.BEAUTY_EFFECT_ENABLED;
        filter.performClick();
        assertEquals(beauty ? R.drawable.btn_filter_off : R.drawable.btn_filter, shadowOf(filter.getDrawable()).getCreatedFromResId());
        mixing.performClick();
        assertEquals(R.drawable.btn_audio_mixing, shadowOf(mixing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ownerSeesTheTipsStartsAndEndsWithTheCallTimerRunning() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        TextView next = text(R.id.tv_next);
        await(() -> text(R.id.tv_question).getText().toString().startsWith("请先做自我介绍"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.cl_question).getVisibility());
        assertEquals(call.getString(R.string.tv_start_dealer), next.getText().toString());
        // Starting is only tried once the interview's times have loaded.
        await(() -> call.interval > 0); // the interview's times have arrived, as a user waits for them
        next.performClick();
        assertEquals(call.getString(R.string.tv_end), next.getText().toString());
        // Starting registers the interview with the backend under this record.
        await(() -> DealerInterview.BEGUN.containsKey(record));
        // The call timer reads between 00:20:00 and 00:29:59.
        await(() -> text(R.id.tv_call_count).getText().toString().matches("00:2\\d:\\d\\d"));
        // The dealer screen has no question of its own: the question count-down stays empty, the rating hidden.
        assertEquals("", text(R.id.tv_count_down).getText().toString());
        assertEquals(View.GONE, call.findViewById(R.id.ll_score).getVisibility());
        next.performClick();
        // The second click ends the interview and hides the button.
        assertEquals(View.GONE, next.getVisibility());
    }

    @Test
    public void networkQualityAndFrozenVideoShowTheirIndicators() throws Exception {
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        await(() -> text(R.id.tv_single).getVisibility() == View.VISIBLE);
        // Events are injected straight into the application's engine handler instead of coming
        // from a peer.
        MyEngineEventHandler engineEvents = ((AGApplication) call.getApplication()).getEngineHolder().eventHandler();
        // Arguments are uid 0, uplink quality 1 and downlink quality 3.
        engineEvents.onNetworkQuality(0, 1, 3);
        IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
        // A nonzero frozen time is what makes the freeze indicator appear.
        stats.totalFrozenTime = 800;
        engineEvents.onRemoteVideoStats(stats);
        // Runs the UI updates the handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        TextView room = text(R.id.tv_room_name);
        // The signal icon is the right-hand compound drawable of the room-name view.
        assertEquals(R.drawable.icon_signal_3, shadowOf(room.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(View.VISIBLE, text(R.id.tv_sign_status).getVisibility());
    }

    @Test
    public void candidateIsRecordedWhenAPeerJoinsAndLeavesWhenTheOwnerEnds() throws Exception {
        RtmClient owner = peerRtm("2003", "1");
        // As a plain member, with a peer already holding role "1".
        open(DealerCallActivity.VideoCallRoomRole_member, true);
        await(() -> logged("加入RTM成功！"));
        peerEngine();
        // The screen starts a recording once a peer's video joins; it is keyed by room id, then by
        // its sid.
        await(() -> Recording.ROOM_SIDS.containsKey("801") && Recording.RECORDINGS.containsKey(Recording.ROOM_SIDS.get("801")));
        JSONObject recording = Recording.RECORDINGS.get(Recording.ROOM_SIDS.get("801"));
        assertEquals(channel, recording.getString("cname"));
        RtmMessage close = owner.createMessage();
        close.setText("{\"rtm_type\":\"close_channel\"}");
        // The owner peer broadcasts close_channel on its RTM channel.
        peerChannel.sendMessage(close, null);
        // The same message stops the recording and finishes the screen.
        await(() -> "stopped".equals(recording.getString("state")) && call.isFinishing());
        // The result handed back to MainActivity carries the member role.
        assertEquals(DealerCallActivity.VideoCallRoomRole_member, shadowOf(call).getResultIntent().getIntExtra("role", 0));
    }

    @Test
    public void ownerFinishesForEveryoneAndThePageGetsTheResult() throws Exception {
        peerRtm("2002", "101");
        peerEngine();
        open(DealerCallActivity.VideoCallRoomRole_owner, true);
        // Waits until the screen has seen the peer: the alone hint has gone and the dock exists.
        await(() -> text(R.id.tv_single).getVisibility() == View.GONE && call.findViewById(R.id.small_video_view_container) != null);
        ((ViewGroup) call.findViewById(R.id.bottom_action_container)).getChildAt(6).performClick();
        // The sheet's list is the first child of the dialog's content view.
        ListView sheet = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(call.getString(R.string.finish_dealer_interview), sheet.getAdapter().getItem(0));
        // The first entry, finishing the interview, is picked and then confirmed in the next
        // dialog.
        sheet.performItemClick(null, 0, 0);
        clickDialogText("确定");
        // Finishing broadcasts close_channel to the peer and marks the interview ended for this
        // record.
        await(() -> received.contains("{\"rtm_type\":\"close_channel\"}") && DealerInterview.ENDED.containsKey(record));
        assertTrue(call.isFinishing());
        // Hands the call screen's result to MainActivity as if it had returned.
        shadowOf(main).receiveResult(callIntent, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity answers by calling the page's showDealerCAT with the record, the
        // interviewer id and '1'.
        assertEquals("showDealerCAT('" + record + "','iv8','1')",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastEvaluatedJavascript());
    }

    @Test
    public void deniedCameraTellsTheUserAndCloses() throws Exception {
        // Camera permission is also denied application-wide, so the screen's own check sees it
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open(DealerCallActivity.VideoCallRoomRole_owner, false);
        assertEquals(call.getString(R.string.camera_permission_tip), ShadowToast.getTextOfLatestToast());
        // The denial shows the camera tip as a toast and closes the screen.
        assertTrue(call.isFinishing());
    }
}
