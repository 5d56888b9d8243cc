/*
 * Robolectric tests that drive MeetingCallActivity end to end against the in-process
 * BackendServer, using real Agora RTC and RTM client calls on a per-test room. setUp creates a
 * talk record and room, then stores the host's token and identity in MFSPHelper. Each test then
 * opens the activity with open(), or through MainActivity's JavaScript bridge, and answers its
 * permission prompts with allow(). Guest objects join the same channel as other participants, both
 * to act on the screen and to record what it sends. Because engine and RTM callbacks arrive on
 * other threads, results are polled with await. tearDown destroys the activity and makes every
 * registered guest leave.
 */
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
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.braun.util.MFSPHelper;
import com.briroza.braun.view.MainActivity;

import backend.Accounts;
import backend.BackendServer;
import backend.Recording;
import backend.Talk;
import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.ui.fragment.ChatFragment;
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
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeetingCallActivityTest {
    /**
     * Phone numbers used as keys for Accounts.user. Talk.create lists HOST, GUEST and ABSENT on
     * the record, and HOST is the local user. OTHER is not on the record, so tests use it for
     * search and invite. ABSENT is on the record but never joins.
     */
    private static final String HOST = "13900000001", GUEST = "13900000002", OTHER = "13900000003", ABSENT = "13900000004";
    /**
     * Static counter bumped in each setUp. Combined with System.nanoTime it gives every test its
     * own room and record names. It is also sent as roomId, which is why Recording.ROOM_SIDS is
     * keyed by String.valueOf(seq).
     */
    private static int seq;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each Guest adds itself here at the end of its constructor, so tearDown can make it leave.
     */
    private final List<Guest> guests = new ArrayList<>();
    private String room, record;
    /**
     * Stays null in tests that never open the activity through open() or build it themselves,
     * hence the null check in tearDown.
     */
    private ActivityController<MeetingCallActivity> controller;

    /** Another participant: an RTC engine and an RTM client of its own on the meeting's channel. */
    private class Guest implements RtmChannelListener {
        /**
         * Copy-on-write because RTM delivers messages on its own thread while await reads the list
         * from the test thread.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        /**
         * Filled from RTC callbacks with remote uids. mutedAudio is added to and removed from.
         * mutedVideo is only ever added to.
         */
        final Set<Integer> joined = ConcurrentHashMap.newKeySet(), left = ConcurrentHashMap.newKeySet(), mutedAudio = ConcurrentHashMap.newKeySet(), mutedVideo = ConcurrentHashMap.newKeySet();
        final RtcEngine rtc;
        final RtmClient rtm;
        RtmChannel channel;

        /**
         * Joins RTC with the given uid, then logs into RTM under the account id and publishes the
         * same fields as user attributes. It then creates and joins the RTM channel named after
         * the room and announces itself with enter_channel. The channel must exist before send, so
         * this order is required.
         */
        Guest(String phone, int uid, int role) throws Exception {
            JSONObject user = Accounts.user(phone);
            rtc = RtcEngine.create(app, Constant.AGORA_APP_ID, new IRtcEngineEventHandler() {
                @Override
                public void onUserJoined(int uid, int elapsed) {
                    joined.add(uid);
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    left.add(uid);
                }

                @Override
                public void onUserMuteAudio(int uid, boolean muted) {
                    if (muted) mutedAudio.add(uid);
                    else mutedAudio.remove(uid);
                }

                @Override
                public void onUserMuteVideo(int uid, boolean muted) {
                    if (muted) mutedVideo.add(uid);
                }
            });
            rtc.enableVideo();
            // The fixed uid is the key the activity uses in mUidsList, audioStatus and ROLE_MAP,
            // for example 2001.
            rtc.joinChannel("", room, "", uid);
            rtm = RtmClient.createInstance(app, Constant.AGORA_APP_ID, null);
            rtm.login("", user.getString("id"), null);
            rtm.addOrUpdateLocalUserAttributes(Arrays.asList(new RtmAttribute("userId", user.getString("id")),
                    new RtmAttribute("uid", String.valueOf(uid)), new RtmAttribute("displayName", user.getString("empName")),
                    new RtmAttribute("role", String.valueOf(role)), new RtmAttribute("avatar", ""),
                    new RtmAttribute("isShareScreen", "0")), null);
            // Passing this as the listener routes every channel text message into received.
            channel = rtm.createChannel(room, this);
            channel.join(null);
            // The shape of this announcement follows the attributes above: uid, userId and
            // displayName as strings, role as a bare number.
            send("{\"rtm_type\":\"enter_channel\",\"uid\":\"" + uid + "\",\"role\":" + role + ",\"userId\":\"" + user.getString("id")
                    + "\",\"displayName\":\"" + user.getString("empName") + "\",\"avatar\":\"\",\"isShareScreen\":\"0\"}");
            guests.add(this);
        }

        /**
         * Sends plain text with no result callback, so a failed send only shows up as a later
         * await timing out.
         */
        void send(String json) {
            RtmMessage message = rtm.createMessage();
            message.setText(json);
            channel.sendMessage(message, null);
        }

        /**
         * Leaving RTC is what fires onUserOffline for the others, for example left.add(uid) in
         * another Guest. Logging out ends RTM presence.
         */
        void leave() {
            rtc.leaveChannel();
            rtm.logout(null);
        }

        /**
         * Returns the most recent received message with that rtm_type, or null if none has
         * arrived. reduce((a, b) -> b) keeps the last match, so after muted messages with open
         * true and then open false it returns the false one. That is how tests read the current
         * state.
         */
        JSONObject got(String type) {
            return received.stream().filter(m -> type.equals(m.getString("rtm_type"))).reduce((a, b) -> b).orElse(null);
        }

        @Override
        public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
            received.add(JSON.parseObject(message.getText()));
        }

        /**
         * The remaining listener callbacks are deliberately empty: the tests only inspect text
         * messages.
         */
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
        // Started first, because Talk.create, Accounts and Accounts.issueToken below all go
        // through the backend.
        BackendServer.start();
        seq++;
        room = "meeting-room-" + seq + "-" + System.nanoTime();
        record = "talk-" + seq + "-" + System.nanoTime();
        Talk.create(record, room, HOST, GUEST, ABSENT);
        Accounts.user(OTHER);
        JSONObject host = Accounts.user(HOST);
        // Stores the host's issued token, id and name under the keys token, id and empName.
        MFSPHelper.setString("token", Accounts.issueToken(HOST));
        MFSPHelper.setString("id", host.getString("id"));
        MFSPHelper.setString("empName", host.getString("empName"));
    }

    @After
    public void tearDown() {
        // Skips destruction when a test has already destroyed the activity itself, as
        // remoteMuteAndCloseActAsCodedAndAMemberLeaves does.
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
        allow(activity, Manifest.permission.CAMERA);
        allow(activity, Manifest.permission.RECORD_AUDIO);
        return activity;
    }

    /** The system's permission screen answers "allow" to the last request, which asked for permission. */
    private void allow(Activity activity, String permission) {
        // Permission requests are started as an activity for result. This asserts that the latest
        // request includes the expected permission and grants every permission asked in it. It
        // then delivers the result intent with the platform's extra keys and idles the main
        // looper. For example, two names asked give granted = {PERMISSION_GRANTED,
        // PERMISSION_GRANTED}.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(permission));
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the on-screen text of a view tree depth first, appending "|" after each TextView. A
     * null, INVISIBLE or GONE view, and its whole subtree, contributes "", so a hidden row drops
     * out. For example, a row with visible text A and a hidden B yields "A|".
     */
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

    /** A finger tap on the item of a RecyclerView (its listener waits out the double-tap time). */
    private static void tap(View item) {
        ViewGroup list = (ViewGroup) item.getParent();
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The item of a list whose texts contain text. */
    private static View item(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * Resource id the current drawable was inflated from, compared against R.drawable constants.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the item of the action sheet on screen. */
    private static void sheet(int position) {
        // The first child of the latest dialog's content is taken as the sheet's ListView. The
        // click passes a null view with position and id both equal to the index, then idles so the
        // handler runs.
        ListView items = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(String phone) {
        return Accounts.user(phone).getString("empName");
    }

    /**
     * Bottom bar child by position. The tests below use 0 mic, 1 camera, 2 screen share, 3
     * members, 4 chat and 6 more.
     */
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
        await(() -> guest.got("enter_channel") != null);

        ((AGApplication) app).getEngineHolder().eventHandler().onNetworkQuality(0, 1, 5);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which appears once a network
        // quality event has been fed through the app's engine event handler.
        await(() -> roomName.getCompoundDrawables()[2] != null);
        IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
        // A remote video stats event with 2000 ms of frozen time must make the signal status text
        // visible.
        stats.totalFrozenTime = 2000;
        ((AGApplication) app).getEngineHolder().eventHandler().onRemoteVideoStats(stats);
        await(() -> activity.findViewById(R.id.tv_sign_status).getVisibility() == View.VISIBLE);
        // The host's opening also starts a cloud recording, registered under seq.
        await(() -> Recording.ROOM_SIDS.containsKey(String.valueOf(seq)));
    }

    @Test
    public void videoShowsOthersSwapsOnTapAndFoldsTheStrip() throws Exception {
        new Guest(GUEST, 2001, 101);
        Guest second = new Guest(OTHER, 2002, 101);
        MeetingCallActivity activity = open(1);
        // The order of the two guests in the strip is not fixed, so either order is accepted.
        await(() -> texts(activity.findViewById(R.id.small_video_meeting_container)).contains(name(GUEST) + "|" + name(OTHER))
                || texts(activity.findViewById(R.id.small_video_meeting_container)).contains(name(OTHER) + "|" + name(GUEST)));
        View strip = activity.findViewById(R.id.small_video_meeting_container);
        View big = activity.findViewById(R.id.grid_video_view_container);
        assertTrue(texts(big).contains(activity.getString(R.string.meeting_me)));

        // Tapping a strip item swaps it with the big view: the other person goes big and the local
        // user ("me") moves into the strip.
        tap(item(strip, name(OTHER)));
        await(() -> texts(big).contains(name(OTHER)) && texts(strip).contains(activity.getString(R.string.meeting_me)));

        second.leave();
        // When the person shown big leaves, the big view falls back to the local user and the
        // remaining guest stays in the strip.
        await(() -> !texts(strip).contains(name(OTHER)) && texts(big).contains(activity.getString(R.string.meeting_me)));
        assertTrue(texts(strip).contains(name(GUEST)));

        // The arrow toggles the strip between GONE and VISIBLE synchronously, so no await is
        // needed.
        activity.findViewById(R.id.iv_arrow).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        activity.findViewById(R.id.iv_arrow).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void ownMediaAndScreenShare() throws Exception {
        Guest guest = new Guest(GUEST, 2001, 101);
        MeetingCallActivity activity = open(1);
        await(() -> !guest.joined.isEmpty() && UserStatusData.ROLE_MAP.containsKey("0"));
        // The guest's only remote peer is the activity, so the single joined uid is the local
        // user's RTC uid.
        int me = guest.joined.iterator().next();
        ViewGroup mic = (ViewGroup) action(activity, 0), camera = (ViewGroup) action(activity, 1);
        mic.performClick();
        // The label under the icon changes at once. The guest sees the mute only after the engine
        // propagates it, hence the await.
        assertEquals(activity.getString(R.string.meeting_mute_off), ((TextView) mic.getChildAt(1)).getText().toString());
        await(() -> guest.mutedAudio.contains(me));
        await(() -> activity.findViewById(R.id.grid_video_view_container).findViewById(R.id.iv_voice).getVisibility() == View.GONE);
        camera.performClick();
        assertEquals(activity.getString(R.string.meeting_camera_off), ((TextView) camera.getChildAt(1)).getText().toString());
        await(() -> guest.mutedVideo.contains(me));
        await(() -> activity.findViewById(R.id.grid_video_view_container).findViewById(R.id.default_avatar).getVisibility() == View.VISIBLE);

        ViewGroup top = activity.findViewById(R.id.top_bar);
        List<ImageView> buttons = new ArrayList<>();
        // Top-bar ImageViews in child order: 0 switch camera, 1 speakerphone, 2 beauty filter, 3
        // audio mixing.
        for (int i = 0; i < top.getChildCount(); i++) {
            if (top.getChildAt(i) instanceof ImageView) buttons.add((ImageView) top.getChildAt(i));
        }
        buttons.get(0).performClick(); // switch camera: the engine keeps no state for it
        buttons.get(1).performClick();
        RtcEngine engine = ((AGApplication) app).getEngineHolder().rtcEngine();
        // Reads the engine's private speakerphone flag by reflection. One tap is expected to turn
        // it off.
        await(() -> !(Boolean) ReflectionHelpers.getField(engine, "speakerphone"));
        boolean beauty = Constant.BEAUTY_EFFECT_ENABLED;
        buttons.get(2).performClick();
        // The expected icon depends on the beauty flag before the tap: if it was false, the tap
        // shows btn_filter, otherwise btn_filter_off.
        assertEquals(!beauty ? R.drawable.btn_filter : R.drawable.btn_filter_off, icon(buttons.get(2)));
        buttons.get(3).performClick();
        assertEquals(R.drawable.btn_audio_mixing, icon(buttons.get(3)));

        action(activity, 2).performClick();
        // Screen sharing joins as uid 10000, which the guest sees as a new user while the share
        // panel becomes visible.
        await(() -> guest.joined.contains(10000) && activity.findViewById(R.id.rl_share_screen).getVisibility() == View.VISIBLE);
        action(activity, 2).performClick();
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // A second tap asks for confirmation. The third child of the dialog's first child holds
        // the buttons, and the one with that text is clicked.
        item(((ViewGroup) dialog.getChildAt(0)).getChildAt(2), "确定").performClick();
        await(() -> guest.left.contains(10000) && activity.findViewById(R.id.rl_share_screen).getVisibility() != View.VISIBLE);
    }

    /**
     * Returns null when the pager is absent or not yet built. texts(null) is then "", so awaits
     * keep polling instead of failing.
     */
    private static View page(Activity activity, int index) {
        ViewGroup pager = activity.findViewById(R.id.contentViewPager);
        return pager == null ? null : pager.getChildAt(index);
    }

    @Test
    public void membersPanelListsSearchesInvitesAndMutes() throws Exception {
        Guest guest = new Guest(GUEST, 2001, 101);
        MeetingCallActivity activity = open(1);
        // Waits until the screen has recorded the guest's audio state (0) before opening the
        // members panel.
        await(() -> UserStatusData.ROLE_MAP.containsKey("0") && activity.audioStatus.get(2001) != null && activity.audioStatus.get(2001) == 0);
        action(activity, 3).performClick();
        // Page 0 lists joined members and page 1 those on the record who have not joined, such as
        // ABSENT.
        await(() -> texts(page(activity, 0)).contains(name(HOST)) && texts(page(activity, 0)).contains(name(GUEST))
                && texts(page(activity, 1)).contains(name(ABSENT)));

        ((TextView) activity.findViewById(R.id.et_search)).setText(name(OTHER));
        // Advances 700 ms so a delayed search on the typed text gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        await(() -> texts(activity.findViewById(R.id.rv_search_member_list)).contains(name(OTHER)));
        item(activity.findViewById(R.id.rv_search_member_list), name(OTHER)).findViewById(R.id.tv_invite).performClick();
        // Inviting sends an invite message over the channel and moves OTHER onto the not-joined
        // page.
        await(() -> guest.got("invite") != null && texts(page(activity, 1)).contains(name(OTHER)));
        assertEquals(activity.getString(R.string.invite_success), ShadowToast.getTextOfLatestToast());

        View row = item(page(activity, 0).findViewById(R.id.rv_member_list), name(GUEST));
        row.findViewById(R.id.iv_voice).performClick();
        // Tapping a member's mic sends muted with that member's uid and open true.
        await(() -> guest.got("muted") != null && "2001".equals(guest.got("muted").getString("uid")) && guest.got("muted").getBoolean("open"));
        guest.rtc.muteLocalAudioStream(true); // the muted participant's microphone follows
        await(() -> icon(item(page(activity, 0).findViewById(R.id.rv_member_list), name(GUEST)).findViewById(R.id.iv_voice)) == R.drawable.btn_meeting_microphone_off);
        item(page(activity, 0).findViewById(R.id.rv_member_list), name(GUEST)).findViewById(R.id.iv_voice).performClick();
        // A second tap on the same row sends muted again with open false.
        await(() -> !guest.got("muted").getBoolean("open"));
        page(activity, 0).findViewById(R.id.mute_btn).performClick();
        // The mute-all button sends muted with an empty uid and open true, followed by the
        // mute_all_tip toast.
        await(() -> "".equals(guest.got("muted").getString("uid")) && guest.got("muted").getBoolean("open"));
        await(() -> activity.getString(R.string.mute_all_tip).equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.common_top_img_left).performClick();
        // The back button in the panel's top bar hides the whole side frame.
        assertEquals(View.GONE, activity.findViewById(R.id.main_frame).getVisibility());
    }

    /**
     * Builds a text chat message in the same JSON shape the screen exchanges. The text is inserted
     * unescaped, so callers pass plain text.
     */
    private static String chat(String userId, String name, String text) {
        return "{\"rtm_type\":\"message\",\"from\":{\"userId\":\"" + userId + "\",\"displayName\":\"" + name
                + "\",\"avatar\":\"\"},\"message\":{\"content\":{\"text\":\"" + text + "\"},\"sendTime\":\"2024-05-06 09:00:00\",\"type\":\"text\"}}";
    }

    @Test
    public void chatShowsHistorySendsReceivesAndSharesAnImage() throws Exception {
        String guestId = Accounts.user(GUEST).getString("id");
        JSONObject saved = new JSONObject();
        saved.put("message", chat(guestId, name(GUEST), "早上好"));
        // Seeds the backend's history under record + "/" + room, which the chat loads when it
        // opens.
        Talk.MESSAGES.put(record + "/" + room, new CopyOnWriteArrayList<>(Arrays.asList(saved)));
        Guest guest = new Guest(GUEST, 2001, 101);
        MeetingCallActivity activity = open(1);
        await(() -> UserStatusData.ROLE_MAP.containsKey("0"));
        guest.send(chat(guestId, name(GUEST), "有人吗"));
        // A message arriving while the chat is closed shows the red dot, and opening the chat
        // clears it.
        await(() -> activity.findViewById(R.id.chat_red_point).getVisibility() == View.VISIBLE);
        action(activity, 4).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.chat_red_point).getVisibility());
        await(() -> texts(activity.findViewById(R.id.rv_message_list)).contains("早上好"));

        TextView input = activity.findViewById(R.id.chat_input_text);
        input.setText("草稿");
        new Guest(OTHER, 2002, 101); // someone joins while I type: my draft stays
        await(() -> guest.got("enter_channel") != null && activity.mUidsList.containsKey(2002));
        input.setText("大家好");
        activity.findViewById(R.id.chat_send).performClick();
        await(() -> texts(activity.findViewById(R.id.rv_message_list)).contains("大家好") && input.getText().length() == 0);
        assertEquals("大家好", guest.got("message").getJSONObject("message").getJSONObject("content").getString("text"));
        // Two entries: the seeded history plus the message just sent. The guest's incoming message
        // is not in the count.
        assertEquals(2, Talk.MESSAGES.get(record + "/" + room).size());

        activity.findViewById(R.id.menu_img).performClick();
        // The storage prompt is the latest request. allow consumes that result, so the next
        // started activity is the image picker.
        allow(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        File png = new File(app.getCacheDir(), "photo.png");
        // Writes a 40 by 20 PNG into the cache directory and returns its file Uri as the picker's
        // result.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await(() -> guest.got("message") != null && "image".equals(guest.got("message").getJSONObject("message").getString("type")));
        // Three stored messages (history, text, image) and a closed loading dialog mark the upload
        // as finished.
        await(() -> Talk.MESSAGES.get(record + "/" + room).size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup rows = activity.findViewById(R.id.rv_message_list);
        // The newest message is the last row, and tapping its image opens the document viewer.
        View image = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.iv_pic);
        await(() -> image.getVisibility() == View.VISIBLE);
        image.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertTrue(viewer.getStringExtra("URL").startsWith(Constant.IDOCVIEWURL));
    }

    @Test
    public void anUploadThatSendsNothingEndsItsLoadingDialog() throws Exception {
        MeetingCallActivity activity = open(1);
        // Built without a send listener, so this covers an upload whose result is never sent over
        // the channel.
        ChatFragment chat = ChatFragment.newInstance(record, room); // no send listener set
        activity.getSupportFragmentManager().beginTransaction().add(chat, "chat").commitNow();
        File png = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Request code 2 is the one this fragment's picker result arrives with; calling
        // onActivityResult directly skips the picker.
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moreMenuOpensMaterialsAndTheDocumentViewer() throws Exception {
        // Attaches a file to the record. The backend assigns its fileUrl, which is read back
        // below.
        Talk.addFile(record, "议程.pdf", "%PDF-1.4".getBytes());
        MeetingCallActivity activity = open(1);
        action(activity, 6).performClick();
        // The more menu opens an action sheet, and item 1 lists the meeting materials.
        sheet(1);
        await(() -> texts(activity.findViewById(R.id.rv_meeting_list)).contains("议程.pdf"));
        item(activity.findViewById(R.id.rv_meeting_list), "议程.pdf").performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), viewer.getComponent().getClassName());
        String fileUrl = Talk.RECORDS.get(record).getJSONArray("files").getJSONObject(0).getString("fileUrl");
        // The viewer URL must begin with IDOCVIEWURL followed by the UTF-8 URL-encoded
        // concatenation of DMS_BASE_URL and the stored fileUrl.
        assertTrue(viewer.getStringExtra("URL").startsWith(Constant.IDOCVIEWURL + URLEncoder.encode(Constant.DMS_BASE_URL + fileUrl, "UTF-8")));
        activity.findViewById(R.id.common_top_img_left).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.main_frame).getVisibility());
    }

    @Test
    public void hostEndsForEveryoneAndThePageGetsTheResult() throws Exception {
        Guest guest = new Guest(GUEST, 2001, 101);
        // Sets the CallInterview preference to today's date in yyyyMMdd form before MainActivity
        // starts.
        MFSPHelper.setString("CallInterview", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webview);
        // Fetches the bridge object the WebView exposes to JavaScript as eoopWebView and calls
        // joinMeetingInterview with the page's JSON. The meeting is then built from the intent the
        // bridge started, so the extras come from MainActivity rather than open().
        Object bridge = shadowOf(web).getJavascriptInterface("eoopWebView");
        JSONObject json = new JSONObject();
        json.put("rtctoken", "rtc-token");
        json.put("rtmtoken", "rtm-token");
        json.put("roomName", room);
        json.put("roomId", seq);
        json.put("role", 1);
        json.put("uid", Accounts.user(HOST).getIntValue("id"));
        json.put("talkRecordId", record);
        json.put("evaluateStatus", "0");
        json.put("screenRecording", "1");
        json.put("sceneCode", "talk");
        Method join = bridge.getClass().getMethod("joinMeetingInterview", String.class);
        join.setAccessible(true);
        join.invoke(bridge, json.toJSONString());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MeetingCallActivity.class, intent).setup();
        MeetingCallActivity activity = controller.get();
        allow(activity, Manifest.permission.CAMERA);
        allow(activity, Manifest.permission.RECORD_AUDIO);
        await(() -> UserStatusData.ROLE_MAP.containsKey("0") && activity.mUidsList.size() == 2);

        item(activity.findViewById(R.id.top_bar), activity.getString(R.string.meeting_leave)).performClick();
        // Sheet item 0 ends the meeting for everyone, which the guest sees as close_channel.
        sheet(0);
        await(() -> guest.got("close_channel") != null && activity.isFinishing());
        // Hands the meeting's result back to MainActivity, which must then evaluate showMeetingCAT
        // with the record id followed by '1' and '0'.
        shadowOf(main).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("showMeetingCAT('" + record + "','1','0')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void remoteMuteAndCloseActAsCodedAndAMemberLeaves() throws Exception {
        // Role 1 makes this guest the host, while the activity opens with role 101.
        Guest host = new Guest(GUEST, 2001, 1);
        MeetingCallActivity activity = open(101);
        await(() -> UserStatusData.ROLE_MAP.containsKey("0") && !host.joined.isEmpty());
        int me = host.joined.iterator().next();
        // Masking with 0xFFFFFFFFL sends the uid as its unsigned value, so a uid Java holds as
        // negative is written as the unsigned number. For example, -1 becomes 4294967295.
        host.send("{\"rtm_type\":\"muted\",\"open\":true,\"uid\":\"" + (me & 0xFFFFFFFFL) + "\"}");
        ViewGroup mic = (ViewGroup) action(activity, 0);
        // A remote mute with open true mutes the local microphone and shows the meeting_mute_off
        // label.
        await(() -> host.mutedAudio.contains(me) && activity.getString(R.string.meeting_mute_off).equals(((TextView) mic.getChildAt(1)).getText().toString()));
        mic.performClick(); // one tap speaks again
        await(() -> !host.mutedAudio.contains(me));

        host.send("{\"rtm_type\":\"close_channel\"}");
        await(activity::isFinishing);
        // close_channel finishes the screen with RESULT_OK and returns the role it was opened
        // with.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(101, shadowOf(activity).getResultIntent().getIntExtra("role", 0));
        // Destroying the activity is what takes it out of RTC, so the host sees the local uid
        // leave.
        controller.pause().stop().destroy();
        await(() -> host.left.contains(me));
    }

    @Test
    public void hostHandOverAndRtmReconnect() throws Exception {
        Guest host = new Guest(GUEST, 2001, 1);
        MeetingCallActivity activity = open(101);
        // ROLE_MAP holds the local role under "0" and remote roles under the uid text, here 101
        // and 1.
        await(() -> Integer.valueOf(101).equals(UserStatusData.ROLE_MAP.get("0")) && Integer.valueOf(1).equals(UserStatusData.ROLE_MAP.get("2001")));
        host.leave();
        // When the only host leaves, the local user's role becomes 1 and the role badge appears in
        // the big view.
        await(() -> Integer.valueOf(1).equals(UserStatusData.ROLE_MAP.get("0")));
        await(() -> activity.findViewById(R.id.grid_video_view_container).findViewById(R.id.tv_role).getVisibility() == View.VISIBLE);

        Guest other = new Guest(OTHER, 2002, 101);
        await(() -> texts(activity.findViewById(R.id.small_video_meeting_container)).contains(name(OTHER)));

        // Only the RTM attribute changes. No new enter_channel is sent, so the new name shows only
        // after the screen refetches attributes on reconnect.
        other.rtm.addOrUpdateLocalUserAttributes(Arrays.asList(new RtmAttribute("displayName", "新名字")), null);
        RtmClientListener listener = ReflectionHelpers.getField(activity, "mRtmClientListener");
        listener.onConnectionStateChanged(4, 0); // reconnecting
        listener.onConnectionStateChanged(3, 0); // connected again
        await(() -> texts(activity.findViewById(R.id.small_video_meeting_container)).contains("新名字"));
    }

    @Test
    public void aUserWhoseRoleWasNeverFetchedLeaves() throws Exception {
        open(1);
        await(() -> UserStatusData.ROLE_MAP.containsKey("0"));
        // An RTC-only participant with an empty handler.
        RtcEngine videoOnly = RtcEngine.create(app, Constant.AGORA_APP_ID, new IRtcEngineEventHandler() {
        });
        videoOnly.joinChannel("", room, "", 3001); // not on RTM: its role is never fetched
        Guest guest = new Guest(GUEST, 2001, 101);
        // The guest is created after the RTC-only participant, so its join callback arrives from
        // the engine like any other.
        await(() -> guest.joined.contains(3001));
        videoOnly.leaveChannel();
        await(() -> guest.left.contains(3001)); // the screen's offline callback returned, so the engine told the next one
    }

    @Test
    public void hostRecordsTheMeetingAndLogsTheCall() throws Exception {
        MeetingCallActivity activity = open(1);
        // The guest comes in once the RTM login is logged: the screen's one log model is shared by the
        // engine's and RTM's threads, so two events at the same moment can log one message twice.
        await(() -> logged().contains("加入RTM成功！"));
        new Guest(GUEST, 2001, 101);
        await(() -> Recording.ROOM_SIDS.containsKey(String.valueOf(seq)));
        // The recording id for this room, looked up by seq.
        String sid = Recording.ROOM_SIDS.get(String.valueOf(seq));
        assertEquals("started", Recording.RECORDINGS.get(sid).getString("state"));

        RtcEngine share = RtcEngine.create(app, Constant.AGORA_APP_ID, new IRtcEngineEventHandler() {
        });
        share.enableVideo();
        // Screen-share uid 10000 joining must update the recording so that its layout includes
        // "10000".
        share.joinChannel("", room, "", 10000);
        await(() -> Recording.RECORDINGS.get(sid).containsKey("update") && Recording.RECORDINGS.get(sid).toJSONString().contains("\"10000\""));
        ((RtmClientListener) ReflectionHelpers.getField(activity, "mRtmClientListener")).onConnectionStateChanged(4, 0);
        ((RtmClientListener) ReflectionHelpers.getField(activity, "mRtmClientListener")).onConnectionStateChanged(3, 0);

        item(activity.findViewById(R.id.top_bar), activity.getString(R.string.meeting_leave)).performClick();
        // Sheet item 1 leaves and stops the recording; the test expects the stopped state.
        sheet(1);
        await(() -> activity.isFinishing() && "stopped".equals(Recording.RECORDINGS.get(sid).getString("state")));
        share.leaveChannel();
        // Exactly one recording exists for this room, so the reconnect above did not start a
        // second one.
        assertEquals(1, Recording.RECORDINGS.values().stream().filter(r -> room.equals(r.getString("cname"))).count());
        await(() -> logged().containsAll(Arrays.asList("加入RTM成功！", "用户：2001，加入房间： " + room, "主持人暂时离开！")));
    }

    /**
     * Messages the screen logged to the backend for this record, in the order received.
     */
    private List<String> logged() {
        return Recording.LOGS.stream().filter(l -> record.equals(l.getString("recordId"))).map(l -> l.getString("message"))
                .collect(Collectors.toList());
    }
}
