/*
 * Runs the in-meeting screen of a video call: it joins an RtcEngine channel for media and an RTM
 * channel for signalling, then keeps video tiles, member details and roles in step with both. RTC
 * callbacks such as join, user joined or offline, first decoded frame, mute and stats events add
 * or remove SurfaceViews in mUidsList. One of those views goes into the large grid container and
 * the rest go into a horizontal small-view strip. RTM messages carry JSON whose rtm_type selects
 * the action, and user attributes published by addOrUpdateAttributes let peers rebuild userInfo
 * and UserStatusData.ROLE_MAP. Work from SDK and timer threads reaches views through runOnUiThread
 * or the Handler, and deInitUIandEvent releases screen sharing, RTM, the RTC channel and both
 * timers.
 */
package io.agora.openvcall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sinping.iosdialog.dialog.listener.OnBtnClickL;
import com.sinping.iosdialog.dialog.listener.OnOperItemClickL;
import com.sinping.iosdialog.dialog.widget.ActionSheetDialog;
import com.sinping.iosdialog.dialog.widget.NormalDialog;

import io.agora.openvcall.R;
import io.agora.openvcall.model.BeforeCallEventHandler;
import io.agora.openvcall.model.ConstantApp;
import io.agora.openvcall.model.DuringCallEventHandler;
import io.agora.openvcall.model.From;
import io.agora.openvcall.model.ImContent;
import io.agora.openvcall.model.ImMessage;
import io.agora.openvcall.model.MeetingCallEventHandler;
import io.agora.openvcall.model.MyEngineEventHandler;
import io.agora.openvcall.model.RtmModel;
import io.agora.openvcall.model.UserInfoData;
import io.agora.openvcall.ui.fragment.BaseFragment;
import io.agora.openvcall.ui.fragment.ChatFragment;
import io.agora.openvcall.ui.fragment.MaterialFragment;
import io.agora.openvcall.ui.fragment.MembersFragment;
import io.agora.openvcall.ui.layout.MeetingSmallVideoViewAdapter;
import io.agora.openvcall.ui.layout.MeetingSmallVideoViewDecoration;
import io.agora.openvcall.ui.layout.MeetingVideoViewContainer;
import io.agora.propeller.Constant;
import io.agora.propeller.UserStatusData;
import io.agora.propeller.ui.RecyclerItemClickListener;
import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.screencapture.ScreenShareClient;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmAttribute;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the three event-handler interfaces so that the RTC callbacks below, registered in
 * initUIandEvent and removed in deInitUIandEvent, drive the meeting UI.
 */
public class MeetingCallActivity extends BaseActivity implements DuringCallEventHandler, BeforeCallEventHandler, MeetingCallEventHandler {

    private final String TAG = MeetingCallActivity.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(MeetingCallActivity.class);
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;

    // 会议中角色
    public int VideoCallRoomRole = VideoCallRoomRole_owner;
    /**
     * Role codes that are published as the "role" attribute and in enter_channel messages (1
     * owner, 2 manager, 101 member, per the sendChannelMessage doc). VideoCallRoomRole holds the
     * local user's current code and can change during the call.
     */
    public static final int VideoCallRoomRole_owner = 1;
    public static final int VideoCallRoomRole_manager = 2;
    public static final int VideoCallRoomRole_member = 101;

    /**
     * Video state per RTC uid, holding UserStatusData.VIDEO_MUTED or DEFAULT_STATUS. It is passed
     * to both the grid container and the small-view adapter on every refresh.
     */
    private HashMap<Integer, Integer> status = new HashMap<>();

    /**
     * Audio state per RTC uid, holding AUDIO_MUTED or DEFAULT_STATUS. It is shared with the video
     * views and the members fragment through notifyMembersAudio.
     */
    public final HashMap<Integer, Integer> audioStatus = new HashMap<>();
    /**
     * Display data keyed by RTC uid as an unsigned decimal string. The local user sits under "0",
     * and a screen share, whether local or remote, sits under String.valueOf(SCREEN_SHARE_UID).
     */
    public final HashMap<String, UserInfoData> userInfo = new HashMap<>();
    FrameLayout main_frame;

    private MeetingVideoViewContainer mGridVideoViewContainer;
    private RelativeLayout mSmallVideoViewDock;

    /**
     * Renderer view for every uid on screen. The local preview is stored under key 0, so size()
     * counts the local user as well; a value of 1 means nobody else is shown.
     */
    public final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>(); // uid = 0 || uid == EngineConfig.mUid

    /**
     * Set to LAYOUT_TYPE_SMALL by switchToSmallVideoView and to LAYOUT_TYPE_DEFAULT by
     * switchToDefaultVideoView.
     */
    public int mLayoutType = LAYOUT_TYPE_SMALL;
    private MeetingSmallVideoViewAdapter mSmallVideoViewAdapter;
    private volatile boolean mMuted = false;
    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;

    private volatile boolean mMixingAudio = false;
    private volatile boolean mShareScreen = false;
    private volatile boolean mIsSharingScreen = false;

    private volatile boolean mFullScreen = false;

    private boolean mIsLandscape = false;
    /**
     * RTC uid used both when this client starts screen sharing and to recognise a remote screen
     * share. A stream with this uid is rendered only after its first frame decodes, and it becomes
     * the large view.
     */
    public static final Integer SCREEN_SHARE_UID = 10000;
    Timer timer = null;

    TextView tv_single;

    TextView tv_sign_status;

    TextView tv_room_name;

    /**
     * Seconds since the screen opened. It is incremented on the Timer thread and read on the main
     * thread when message 5 is handled.
     */
    int recLen = 0;
    Timer call_timer = null;

    /**
     * Countdown value set by callTimeCountdown; message 5 renders recLen, not this field.
     */
    int call_recLen = 0;

    Drawable signal_1;
    Drawable signal_2;
    Drawable signal_3;
    Drawable signal_4;
    Drawable signal_5;

    RtmClient mRtmClient;
    RtmChannel mRtmChannel;
    // Cloud recording is asked for once: sid only arrives after the start call returns.
    private boolean recordRequested;

    /**
     * Created on the main thread, so the no-argument Handler binds to the main looper and
     * handleMessage can touch views. Its messages: 5 is a timer tick, 6 is one reply in the
     * channelAttributes round, and 7 is one reply in the owner re-election round.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Posted once per second by timeCountdown; it reveals the counter and formats
                // recLen as hh:mm:ss.
                case 5:
                    // [总计时器]：
                    tv_call_count.setVisibility(View.VISIBLE);
                    tv_call_count.setText(getTime(recLen));
                    break;

                case 6:
                    // [成员属性获取完成]：
                    int memberCount = msg.arg1;
                    int curCount = msg.arg2;
                    // arg2 is the pre-increment value of answered, so replies carry 0, 1, 2 and so
                    // on. With 3 members the reply carrying 2 satisfies 3 == 2 + 1 and marks the
                    // round complete; earlier replies are ignored here.
                    if(memberCount == curCount+1){
                        notifyAdapterView();
                        // Only an owner who sees at least one other participant asks for
                        // recording, and recordRequested keeps this to a single request even if
                        // doRenderRemoteUi or later rounds hit the same condition.
                        if(VideoCallRoomRole == VideoCallRoomRole_owner && userInfo.size() > 1 && !recordRequested){
                            recordRequested = true;
                            String recordUid;
                            // A screen-share entry in userInfo means a share is running, so the
                            // recording is pointed at the share uid instead of the local uid.
                            if (userInfo.containsKey(String.valueOf(SCREEN_SHARE_UID))) {
                                recordUid = String.valueOf(SCREEN_SHARE_UID);
                            } else {
                                recordUid = myUid;
                            }
                            getResourceId(recordUid, "talk");
                        }
                    }
                    break;
                case 7:
                    int memberCount_manager = msg.arg1;
                    int curCount_manager = msg.arg2;
                    // managerRoundAnswered is incremented before sending, so the round ends when
                    // arg2 equals the member count, e.g. 4 == 4 after the fourth reply.
                    if(memberCount_manager == curCount_manager){
                        // [通话状态判断]：
                        memberIdList.addAll(memberIdList_dealer);
                        // Plain members come first in memberIdList and managers are appended after
                        // them, so the first candidate is the first member queried, or the first
                        // manager if no members remain.
                        if(!hasOwner && memberIdList.size() > 0){
                            String memberInfo = memberIdList.get(0);
                            String[] strings = memberInfo.split(",");
                            // Each entry is "memberId,uid". Only the client whose own userId
                            // matches the first entry promotes itself, and notifyAdapterView then
                            // republishes the new role to the channel.
                            if(strings[0].equals(userId)){
                                // 设置主持人
                                VideoCallRoomRole = VideoCallRoomRole_owner;
                                notifyAdapterView();
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the views are bound in initUIandEvent.
        setContentView(R.layout.activity_meeting_call);
        mContext = this;
    }

    @Override
    protected void permissionGranted() {
        super.permissionGranted();
    }

    TextView tv_call_count, tv_user_count, chat_red_point;

    RelativeLayout rl_share_screen;

    Fragment currentFragment;
    MembersFragment membersFragment;
    ChatFragment chatFragment;
    MaterialFragment materialFragment;

    @Override
    protected void initUIandEvent() {
        // Registers this activity for the RTC callbacks it implements, before joinChannel is
        // called below, so join and user events are not missed.
        addEventHandler(this);

        tv_room_name = findViewById(R.id.tv_room_name);
        tv_room_name.setText(roomName);

        // setCompoundDrawables draws nothing for a drawable without bounds, so each signal icon
        // gets its intrinsic size here once and is reused by onNetworkQuality.
        signal_1 = getResources().getDrawable(R.drawable.icon_signal_1, null);
        signal_1.setBounds(0, 0, signal_1.getMinimumWidth(), signal_1.getMinimumHeight());

        signal_2 = getResources().getDrawable(R.drawable.icon_signal_2, null);
        signal_2.setBounds(0, 0, signal_2.getMinimumWidth(), signal_2.getMinimumHeight());

        signal_3 = getResources().getDrawable(R.drawable.icon_signal_3, null);
        signal_3.setBounds(0, 0, signal_3.getMinimumWidth(), signal_3.getMinimumHeight());

        signal_4 = getResources().getDrawable(R.drawable.icon_signal_4, null);
        signal_4.setBounds(0, 0, signal_4.getMinimumWidth(), signal_4.getMinimumHeight());

        signal_5 = getResources().getDrawable(R.drawable.icon_signal_5, null);
        signal_5.setBounds(0, 0, signal_5.getMinimumWidth(), signal_5.getMinimumHeight());

        tv_sign_status = findViewById(R.id.tv_sign_status);
        tv_single = findViewById(R.id.tv_single);
        evaluateStatus = getIntent().getStringExtra("evaluateStatus");
        // The caller can start the user in any role; owner is assumed when the extra is absent.
        // The RTM attribute round may later demote this to member.
        VideoCallRoomRole = getIntent().getIntExtra("role", VideoCallRoomRole_owner);
        rl_share_screen = findViewById(R.id.rl_share_screen);

        main_frame = findViewById(R.id.main_frame);

        // init surface view
        mGridVideoViewContainer = findViewById(R.id.grid_video_view_container);
        mGridVideoViewContainer.setItemEventHandler(new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemDoubleClick(View view, int position) {

            }
        });

        // Starts the local camera preview on a fresh renderer placed behind other surfaces;
        // because its z-order is not raised, remote small views can overlay it.
        SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
        preview(true, surfaceV, 0);
        surfaceV.setZOrderOnTop(false);
        surfaceV.setZOrderMediaOverlay(false);

        mUidsList.put(0, surfaceV); // get first surface view
        // The grid container starts with uid 0, the local preview, as its only and full-size item.
        mGridVideoViewContainer.initViewContainer(this, 0, mUidsList, mIsLandscape); // first is now full view

        // Registers the local user under "0" with the localized "me" label, so the local tile
        // shows it before any RTM data arrives.
        userInfo.put("0", new UserInfoData(userId, getString(R.string.meeting_me), Constant.avatar));
        tv_invite = findViewById(R.id.tv_invite);

        chat_red_point = findViewById(R.id.chat_red_point);
        // The RTM client must exist before joining, because onJoinChannelSuccess calls loginRTM,
        // which uses mRtmClient.
        initRTM();
        joinChannel(channelName, config().mUid);
        optional();

        tv_call_count = findViewById(R.id.tv_call_count);
        tv_user_count = findViewById(R.id.tv_user_count);
        // Starts the elapsed-time counter shown in tv_call_count; it is cancelled in
        // deInitUIandEvent.
        timeCountdown();

        // 初始化屏幕分享客户端
        mSSClient = ScreenShareClient.getInstance();
        // The listener receives onStarted once sharing runs, which flips the sharing flags and
        // republishes attributes.
        mSSClient.setListener(mListener);
    }

    /**
     * 计时器
     */
    void timeCountdown() {
        // TimerTask runs on the Timer's own thread, so it only bumps the counter and lets the
        // Handler do the view update on the main thread.
        timer = new Timer();
        // 实例化Timer类，设置0毫秒之后开始调用TimerTask这个类的run方法。
        timer.schedule(new TimerTask() {
            public void run() {
                recLen++;
                handler.sendEmptyMessage(5);
            }
        }, 0, 1000); // 每1000毫秒执行一次
    }

    /**
     * 计时器
     */
    void callTimeCountdown(int cuurentCount, int maxCount) {
        // Starts at the given value and counts down by one each second, on a separate Timer that
        // is also cancelled in deInitUIandEvent; maxCount is not read.
        call_recLen = cuurentCount;
        call_timer = new Timer();
        // 实例化Timer类，设置0毫秒之后开始调用TimerTask这个类的run方法。
        call_timer.schedule(new TimerTask() {
            public void run() {
                call_recLen--;
                handler.sendEmptyMessage(5);
            }
        }, 0, 1000); // 每1000毫秒执行一次
    }

    // 通知更新Adapter
    private void notifyAdapterView(){
        // Records the local role under "0" before publishing. onInviteClicked and the recording
        // check in doRenderRemoteUi both wait for this key to exist.
        UserStatusData.ROLE_MAP.put("0", VideoCallRoomRole);
        addOrUpdateAttributes();
        notifyAdapterViewWithMemberJoin();
    }

    // 更新Adapter
    private void notifyAdapterViewWithMemberJoin() {
        // Called from the Handler and from RTM callbacks, so the adapter refresh is posted to the
        // UI thread; either view may still be null early in the call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGridVideoViewContainer != null) {
                    mGridVideoViewContainer.setUserInfoData(userInfo);
                }
                if (mSmallVideoViewAdapter != null) {
                    mSmallVideoViewAdapter.setUserInfoData(userInfo);
                }
                notifyMembers();
            }
        });
    }

    /**
     * Formats seconds as hh:mm:ss with two-digit fields. For example, 3725 gives second 5,
     * minuteTemp 62, minute 2 and hour 1, so the result is "01:02:05", while 59 gives "00:00:59".
     */
    public String getTime(int recLenParam) {
        // Negative counts, such as those a countdown can reach, are shown as 00:00:00.
        if (recLenParam < 0) {
            recLenParam = 0;

        }
        int second = recLenParam % 60;
        int minuteTemp = recLenParam / 60;
        String secondStr = "";
        if (second >= 10) {
            secondStr = second + "";
        } else {
            secondStr = "0" + second;
        }

        // Hours are not wrapped, so 100 hours or more prints three digits, e.g. 360000 seconds
        // gives "100:00:00".
        if (minuteTemp > 0) {
            String minuteStr = "";
            int hour = 0;
            int minute = minuteTemp % 60;
            hour = minuteTemp / 60;

            if (minute >= 10) {
                minuteStr = minute + "";
            } else {
                minuteStr = "0" + minute;
            }

            String hourStr = "";
            if (hour > 0) {
                if (hour >= 10)
                    hourStr = hour + "";
                else
                    hourStr = "0" + hour;

                return hourStr + ":" + minuteStr + ":" + secondStr;
            } else {
                return "00:" + minuteStr + ":" + secondStr;
            }
        } else {
            return "00:00:" + secondStr;
        }
    }

    /**
     * Any failure creating the RTM client is rethrown as a RuntimeException, so the meeting cannot
     * run without signalling.
     */
    private void initRTM() {
        try {
            mRtmClient = RtmClient.createInstance(mContext, Constant.AGORA_APP_ID, mRtmClientListener);
        } catch (Exception e) {
            Log.d(TAG, "RTM SDK init fatal error!");
            throw new RuntimeException("You need to check the RTM init process.");
        }
    }

    /***************************************
     mRtmClient.login()参数1：RTM token，从启动Intent中获取
     登录成功后创建并加入RTM频道
     * @param userId*/
    public void loginRTM(String userId) {
        // Called only from onJoinChannelSuccess, so myUid is already set when the RTM join leads
        // to attribute publishing. The token comes from the launching Intent's "RTMToken" extra.
        String  token  =  getIntent()  .getStringExtra("RTMToken");
        mRtmClient.login(token, userId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d("CAllActivity", "login success!");

                try {
                    // The channel id is the same channelName used for the RTC channel, so RTM
                    // members and RTC users share one room name.
                    mRtmChannel = mRtmClient.createChannel(channelName, mRtmChannelListener);
                } catch (RuntimeException e) {
                    // Returns null with invalid parameter
                    Log.e(TAG, "Fails to create channel. Maybe the channel ID is invalid, " +
                            "or already in use. See the API Reference for more information.");
                    // On failure the method stops without joining, and mRtmChannel stays null;
                    // channelAttributes and sendChannelMessage then return early.
                    return;
                }

                mRtmChannel.join(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void responseInfo) {
                        Log.d(TAG, "Successfully joins the channel!");
                        // The first member round runs as soon as the RTM join succeeds; its
                        // completion in message 6 publishes the local attributes.
                        channelAttributes();
                        logModel.setMessage("加入RTM成功！");
                        saveRecordLog("");
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        Log.d(TAG, "join channel failure! errorCode = " + errorInfo.getErrorCode());
                        logModel.setMessage("加入RTM房间失败：" + errorInfo.getErrorCode());
                        saveRecordLog("");
                    }
                });
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d("CAllActivity", "login failure!");
            }
        });
    }

    /**
     * Set when the RTM connection reports state 4 and cleared on the following state 3, so a
     * member refresh happens after a reconnect but not on the first connect.
     */
    private boolean isReConnecting = false;

    private final RtmClientListener mRtmClientListener = new RtmClientListener() {
        @Override
        public void onConnectionStateChanged(int state, int reason) {
            // 4：重连中，3：已连接
            if (state == 4)
                isReConnecting = true;
            // After a reconnect, attributes may have changed while offline, so the whole member
            // round is repeated.
            if (isReConnecting &&
                    state == 3) {
                isReConnecting = false;
                channelAttributes();
            }
        }

        @Override
        public void onMessageReceived(RtmMessage message, String peerId) {

        }

        @Override
        public void onImageMessageReceivedFromPeer(RtmImageMessage rtmImageMessage, String s) {

        }

        @Override
        public void onFileMessageReceivedFromPeer(RtmFileMessage rtmFileMessage, String s) {

        }

        @Override
        public void onMediaUploadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

        }

        @Override
        public void onMediaDownloadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

        }

        @Override
        public void onTokenExpired() {

        }

        @Override
        public void onPeersOnlineStatusChanged(Map<String, Integer> map) {

        }
    };

    /**
     * Only onMessageReceived has behaviour; member join, leave and attribute callbacks are left
     * empty, and member changes arrive instead through RTC events and enter_channel messages.
     */
    private final RtmChannelListener mRtmChannelListener = new RtmChannelListener() {
        @Override
        public void onMemberCountUpdated(int i) {

        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> list) {

        }

        @Override
        public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember fromMember) {
            // Every channel message is treated as a JSON object; any parse or field error falls to
            // the outer catch and is only printed.
            final String msg = rtmMessage.getText();
            // 消息类型，0：进入房间，1：关闭房间，2：设置静音，3：聊天消息，4：设置主讲人，5：邀请成员
            try {
                JSONObject jsonObject = JSON.parseObject(msg);
                // A missing rtm_type makes the string switch throw a NullPointerException, which
                // the outer catch logs; unknown types leave type_int at -1 and match no case.
                String rtm_type = jsonObject.getString("rtm_type");
                int type_int = -1;
                // invite:邀请成员  set_presenter:主持人转让权限
                switch (rtm_type) {
                    case "enter_channel":
                        type_int = 0;
                        break;
                    case "close_channel":
                        type_int = 1;
                        break;
                    case "muted":
                        type_int = 2;
                        break;
                    case "message":
                        type_int = 3;
                        break;
                    case "set_presenter":
                        type_int = 4;
                        break;
                    case "invite":
                        type_int = 5;
                        break;

                }
                switch (type_int) {
                    case 0:
                        // [进入房间]：
                        // 获取到谁进入房间
                        try {
                            // Adds the sender's role to ROLE_MAP under its RTC uid string, the key
                            // used by onUserOffline to detect an owner leaving.
                            String uid = jsonObject.getString("uid");
                            int role = jsonObject.getIntValue("role");
                            UserStatusData.ROLE_MAP.put(uid, role);
                            String user_id = jsonObject.getString("userId");
                            String displayName = jsonObject.getString("displayName");
                            String avatar = jsonObject.getString("avatar");
                            String shareScreen = jsonObject.getString("isShareScreen");

                            // A sender who is sharing its screen also gets a second userInfo entry
                            // under the share uid, with the screen_sharing suffix on its name, so
                            // the share tile is labelled.
                            if("1".equals(shareScreen)){
                                String shareDisplayName = displayName + getString(R.string.screen_sharing);
                                userInfo.put(String.valueOf(SCREEN_SHARE_UID), new UserInfoData(user_id,shareDisplayName,avatar));
                            }

                            userInfo.put(uid, new UserInfoData(user_id, displayName, avatar));

                            // Refreshes whichever view shows this uid, and always refreshes the
                            // members list.
                            updateUserInfo(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Any client receiving close_channel leaves through setResult, the same path
                    // as hanging up.
                    case 1:
                        // [关闭房间]：
                        setResult();
                        break;

                    case 2:
                        // [设置静音]：
                        doMuted(msg);
                        break;

                    case 3:
                        // [聊天消息]：
                        notifyMessageChanged(msg);
                        break;
                    case 4:
                        // [转为主持人]：
                        setPresenter(msg);
                        break;
                    case 5: //刷新列表
                        notifyAllMembers();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember rtmChannelMember) {
        }

        @Override
        public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember rtmChannelMember) {

        }

        @Override
        public void onMemberJoined(final RtmChannelMember rtmChannelMember) {
        }

        @Override
        public void onMemberLeft(RtmChannelMember rtmChannelMember) {

        }
    };

    TextView tv_invite;

    /**
     * Both are reset at the start of each channelManagerAttributes round; hasOwner becomes true
     * when any remaining member still reports the owner role.
     */
    boolean hasOwner;
    String firstManager;
    /**
     * Shared counter for one channelAttributes round; it is reset to 0 per round and used as arg2
     * of each message 6.
     */
    int answered;// 已答复的成员数，每个成员的属性答复一次

    /**
     * Fetches the RTM member list, updates the count labels, then asks for each other member's
     * attributes in parallel. Each member, including the local user, yields exactly one message 6,
     * so the Handler can tell when the round is over.
     */
    private void channelAttributes() {
        if (mRtmChannel == null) {
            return;
        }
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_user_count.setText(String.format(getString(R.string.meeting_user_count), rtmChannelMembers.size()));
                        tv_invite.setText(String.format(getString(R.string.meeting_invite), rtmChannelMembers.size()));

                        // The single-participant hint is only shown here, never hidden;
                        // switchToSmallVideoView hides it once another view exists.
                        if (rtmChannelMembers.size() == 1) {
                            tv_single.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Captured before the loop so every reply reports the size of the list it belongs
                // to.
                final int memberCount = rtmChannelMembers.size();
                answered = 0;
                for (int i = 0; i < rtmChannelMembers.size(); i++) {
                    RtmChannelMember rtmChannelMember = rtmChannelMembers.get(i);
                    String memberId = rtmChannelMember.getUserId();
                    // The local user is not queried, but it still counts as one reply, so the
                    // round can finish.
                    if (!memberId.equals(userId)) {
                        mRtmClient.getUserAttributes(memberId, new ResultCallback<List<RtmAttribute>>() {
                            @Override
                            public void onSuccess(List<RtmAttribute> attributeList) {
                                String uid = "";
                                String userId = "";
                                String displayName = "";
                                String avatar = "";
                                String isShareScreen = "";

                                int role = 0;

                                for (final RtmAttribute rtmAttribute : attributeList) {
                                    if (rtmAttribute.getKey().equals("userId")) {
                                        userId = rtmAttribute.getValue();
                                    }
                                    if (rtmAttribute.getKey().equals("uid")) {
                                        uid = rtmAttribute.getValue();
                                    }
                                    if (rtmAttribute.getKey().equals("role")) {
                                        role = Integer.parseInt(rtmAttribute.getValue());
                                        // If another member already reports owner while this
                                        // client believes it is owner, this client steps down to
                                        // member, which stops two owners from coexisting.
                                        if (VideoCallRoomRole_owner == role) {
                                            if (VideoCallRoomRole == VideoCallRoomRole_owner) {
                                                VideoCallRoomRole = VideoCallRoomRole_member;
                                            }
                                        }
                                    }
                                    if (rtmAttribute.getKey().equals("displayName")) {
                                        displayName = rtmAttribute.getValue();
                                    }
                                    if (rtmAttribute.getKey().equals("avatar")) {
                                        avatar = rtmAttribute.getValue();
                                    }
                                    if (rtmAttribute.getKey().equals("isShareScreen")){
                                        isShareScreen = rtmAttribute.getValue();
                                    }

                                }

                                // When the attributes lack "uid", the entry is stored under the
                                // empty string rather than skipped.
                                UserStatusData.ROLE_MAP.put(uid, role);
                                userInfo.put(uid, new UserInfoData(userId, displayName, avatar));

                                // Mirrors the enter_channel handling: a sharing member also gets a
                                // labelled entry under the share uid.
                                if("1".equals(isShareScreen)){
                                    String tmpDisplayName = displayName;
                                    tmpDisplayName += (getString(R.string.screen_sharing));
                                    userInfo.put(String.valueOf(SCREEN_SHARE_UID),new UserInfoData(userId,tmpDisplayName,avatar));
                                }

                                // Each callback builds its own Message, because a Message may not
                                // be reused once sent.
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = memberCount;
                                msg.arg2 = answered++;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = memberCount;
                                msg.arg2 = answered++;
                                handler.sendMessage(msg);
                            }
                        });
                    } else {
                        // The local user's own reply is sent at once, so with only one member the
                        // round finishes immediately: 1 == 0 + 1.
                        Message msg = new Message();
                        msg.what = 6;
                        msg.arg1 = memberCount;
                        msg.arg2 = answered++;
                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.toString());
            }
        });
    }

    /***************************
     * @Describe：判断通话逻辑
     */
    int managerRoundAnswered = 0;
    /**
     * Candidates for owner in the current re-election round, stored as "memberId,uid".
     * memberIdList_dealer holds managers until the round ends and is merged after the members.
     */
    ArrayList<String> memberIdList = new ArrayList<>();

    ArrayList<String> memberIdList_dealer = new ArrayList<>();

    /**
     * Starts a re-election round after an owner leaves. oldManage is the departed owner's RTC uid
     * string, and its stale record is excluded from the candidates.
     */
    private void channelManagerAttributes(final String oldManage) {
        if (mRtmChannel == null) {
            return;
        }
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
                // Clears the previous round's state, because these lists and counters are fields
                // that are reused.
                memberIdList.clear();
                memberIdList_dealer.clear();
                hasOwner = false;
                firstManager = "";
                managerRoundAnswered = 0;
                if (rtmChannelMembers.size() > 0) {
                    getUserAttributes(oldManage, rtmChannelMembers, 0);
                }

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.toString());
            }
        });
    }

    /**
     * Queries one member at a time and recurses to the next index only after the current reply or
     * failure, so replies arrive in member order and the candidate lists follow the order returned
     * by getMembers.
     */
    private void getUserAttributes(final String oldManage, final List<RtmChannelMember> rtmChannelMembers, final int position) {
        final int allItemCount = rtmChannelMembers.size();
        RtmChannelMember rtmChannelMember = rtmChannelMembers.get(position);
        String memberId = rtmChannelMember.getUserId();
        mRtmClient.getUserAttributes(memberId, new ResultCallback<List<RtmAttribute>>() {
            @Override
            public void onSuccess(List<RtmAttribute> attributeList) {
                String uid = "";
                int role = 0;
                for (final RtmAttribute rtmAttribute : attributeList) {
                    if (rtmAttribute.getKey().equals("uid")) {
                        uid = rtmAttribute.getValue();
                    }
                    if (rtmAttribute.getKey().equals("role")) {
                        role = Integer.parseInt(rtmAttribute.getValue());
                    }
                }

                // A member whose published uid matches the departed owner is not a candidate; its
                // ROLE_MAP entry is reset to member instead.
                if (!oldManage.equals(uid)) {
                    if (VideoCallRoomRole_owner == role) {
                        hasOwner = true;
                    }
                    if (VideoCallRoomRole_member == role) {
                        memberIdList.add(memberId+","+uid);
                    }

                    if (VideoCallRoomRole_manager == role) {
                        memberIdList_dealer.add(memberId+","+uid);
                    }
                } else {
                    // 原主持人降为普通成员
                    UserStatusData.ROLE_MAP.put(oldManage, VideoCallRoomRole_member);
                }

                // Counted after classification, so message 7 for the last member arrives with the
                // lists complete.
                managerRoundAnswered++;

                Message msg = new Message();
                msg.what = 7;
                msg.arg1 = allItemCount;
                msg.arg2 = managerRoundAnswered;
                handler.sendMessage(msg);

                // This stops at the last index, so a list of n members makes n attribute calls and
                // sends n messages 7.
                if (position + 1 < rtmChannelMembers.size()) {
                    getUserAttributes(oldManage, rtmChannelMembers, position + 1);
                }

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                managerRoundAnswered++;
                Message msg = new Message();
                msg.what = 7;
                msg.arg1 = allItemCount;
                msg.arg2 = managerRoundAnswered;
                handler.sendMessage(msg);

                if (position + 1 < rtmChannelMembers.size()) {
                    getUserAttributes(oldManage, rtmChannelMembers, position + 1);
                }
            }
        });
    }

    /**
     * Publishes the local user's identity as RTM user attributes, the data that channelAttributes
     * reads on other clients, then broadcasts enter_channel so that online peers update at once.
     */
    private void addOrUpdateAttributes() {
        List<RtmAttribute> list = new ArrayList<>();
        list.add(new RtmAttribute("userId", userId)); // 用户ID
        list.add(new RtmAttribute("uid", myUid)); // 声网UUid
        list.add(new RtmAttribute("displayName", Constant.displayName)); // 用户名称
        list.add(new RtmAttribute("role", String.valueOf(VideoCallRoomRole))); // 用户角色
        list.add(new RtmAttribute("avatar", Constant.avatar)); // 头像
        // Sent as "1" or "0" strings; readers compare with "1".
        list.add(new RtmAttribute("isShareScreen", mIsSharingScreen ? "1":"0"));
        mRtmClient.addOrUpdateLocalUserAttributes(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, " addOrUpdateAttributes - success");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d(TAG, " errorInfo : " + errorInfo.toString());
            }
        });
        // Without this broadcast, peers would only learn about changes on their next member round.
        sendChannelMessage();
    }

    /**
     * Sends raw JSON text to the RTM channel, and the message is dropped when the channel was
     * never joined. The chatFragment is told of success or failure only for chat messages.
     */
    public void sendChannelMessage(final String msg) {
        if (mRtmChannel == null) {
            return;
        }
        RtmMessage message = mRtmClient.createMessage();
        message.setText(msg);

        // Only chat messages go on to the chat; control messages (enter, close, muted, invite) do not.
        final boolean chat = "message".equals(JSON.parseObject(msg).getString("rtm_type"));
        mRtmChannel.sendMessage(message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (chatFragment != null && chat) {
                    chatFragment.onSuccess(msg);
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                if (chatFragment != null && chat) {
                    chatFragment.onFailure(errorInfo.getErrorDescription());
                }
            }
        });
    }

    /********************************************************
     * @Describe：进入房间，向频道广播本人信息
     * role 1：房主 2：管理者 101：成员
     */
    private void sendChannelMessage() {
        // Built on the UI thread so VideoCallRoomRole and mIsSharingScreen are read on the same
        // thread that changes them through clicks. The JSON mirrors the attribute set, plus
        // "user_name", so receivers can use either source.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("rtm_type", "enter_channel");
                jsonObject.put("role", VideoCallRoomRole);
                jsonObject.put("uid", myUid);
                jsonObject.put("user_name", channelName);
                jsonObject.put("userId", userId);
                jsonObject.put("displayName", Constant.displayName);
                jsonObject.put("avatar", Constant.avatar);
                jsonObject.put("isShareScreen", mIsSharingScreen ? "1":"0");
                sendChannelMessage(jsonObject.toJSONString());
            }
        });
    }

    /********************************************************
     * @Describe：关闭房间
     */
    private void sendCloseChannelMessage() {
        // The message carries only its type; receivers need nothing more to leave.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rtm_type", "close_channel");
        sendChannelMessage(jsonObject.toJSONString());

    }

    /**
     * Decides which view needs the new names: the grid if the uid is the large view, otherwise the
     * small strip; the member list is refreshed either way.
     */
    private void updateUserInfo(final String uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final UserStatusData user = mGridVideoViewContainer.getItem(0);
                // 获取第一个视频窗口的Uid
                String uid_owner = String.valueOf(user.mUid & 0xFFFFFFFFL);
                // The large view's int uid is masked to an unsigned long so it matches the string
                // form used as userInfo keys; for example, uid -1 becomes "4294967295".
                if (uid_owner.equals(uid)) {
                    mGridVideoViewContainer.setUserInfoData(userInfo);
                } else {
                    if (mSmallVideoViewAdapter != null) {
                        mSmallVideoViewAdapter.setUserInfoData(userInfo);
                    }
                }
                notifyMembers();
            }
        });
    }

    private String evaluateStatus;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPresenter(String msg) {

    }

    /**
     * Applies a remote mute command. The "open" boolean is used directly as the mute flag, so true
     * mutes the local microphone.
     */
    private void doMuted(String msg) {
        JSONObject jsonObject = JSON.parseObject(msg);
        String uid = jsonObject.getString("uid");
        final boolean isMute = jsonObject.getBoolean("open");

        // An empty uid targets everyone, which is how a mute-all request is expressed; otherwise
        // only the client whose myUid matches acts.
        if (TextUtils.isEmpty(uid) || uid.equals(myUid)) {
            mAudioMuted = isMute;
            rtcEngine().muteLocalAudioStream(isMute);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv_VoiceMute = findViewById(R.id.iv_VoiceMute);
                    iv_VoiceMute.setImageResource(isMute ? R.drawable.btn_meeting_microphone_off
                            : R.drawable.btn_meeting_microphone);
                    ((TextView) ((LinearLayout) findViewById(R.id.ll_voice_mute)).getChildAt(1))
                            .setText(isMute ? R.string.meeting_mute_off : R.string.meeting_mute);

                    // Keeps the local tile's audio icon and the members list consistent with the
                    // button updated above.
                    hideLocalAudio(config().mUid, isMute);
                }
            });
        }
    }

    /**
     * Called from the RTM thread; the red dot is posted to the UI thread and stays visible until
     * onChatClicked hides it.
     */
    private void notifyMessageChanged(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chat_red_point.setVisibility(View.VISIBLE);
                if (chatFragment != null) {
                    chatFragment.addData(msg);
                }
            }
        });
    }

    public void onClickHideIME(View view) {
        log.debug("onClickHideIME " + view);
    }

    /**
     * Routes the hardware volume keys to the voice-call stream while this screen is shown.
     */
    private void optional() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void optionalDestroy() {

    }

    /**
     * Returns a stored index into ConstantApp.VIDEO_DIMENSIONS, defaulting to 3. A stored value
     * past the end of the array is replaced by 3 and written back, so the bad value is not read
     * again.
     */
    private int getVideoEncResolutionIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // first launch of the application
        int index = pref.getInt("pref_profile_index", 3);
        // For example, a stored 12 with a shorter array resets to 3; a negative stored value is
        // not checked here.
        if (index > ConstantApp.VIDEO_DIMENSIONS.length - 1) {
            index = 3;

            // save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_profile_index", index);
            editor.apply();
        }

        return index;
    }

    /**
     * Same scheme as the resolution index, applied to ConstantApp.VIDEO_FPS under the
     * "pref_ENC_fps" key.
     */
    private int getVideoEncFpsIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // first launch of the application
        int index = pref.getInt("pref_ENC_fps", 3);
        if (index > ConstantApp.VIDEO_FPS.length - 1) {
            index = 3;

            // save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_ENC_fps", index);
            editor.apply();
        }

        return index;
    }

    /**
     * Combines the two stored indices into one encoder setup and passes the encryption settings
     * through unchanged.
     */
    private void doConfigEngine(String encryptionKey, String encryptionMode) {
        VideoEncoderConfiguration.VideoDimensions dimension = ConstantApp.VIDEO_DIMENSIONS[getVideoEncResolutionIndex()];
        VideoEncoderConfiguration.FRAME_RATE rate = ConstantApp.VIDEO_FPS[getVideoEncFpsIndex()];

        configEngine(
                dimension,
                rate,
                encryptionKey,
                encryptionMode);
    }

    public void onSwitchCameraClicked(View view) {
        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.switchCamera();
    }

    public void onSwitchSpeakerClicked(View view) {
        // mAudioRouting starts at -1 and is updated only through notifyHeadsetPlugged, so before
        // the first route event this always turns the speakerphone on.
        RtcEngine rtcEngine = rtcEngine();
        // 当前为扬声器时切换到听筒，否则切换到扬声器
        rtcEngine.setEnableSpeakerphone(mAudioRouting != Constants.AUDIO_ROUTE_SPEAKERPHONE);
    }

    /**
     * Toggles a static flag that lives beyond this screen, so the choice carries over to later
     * meetings in the same process; the image reflects the new state.
     */
    public void onFilterClicked(View view) {
        Constant.BEAUTY_EFFECT_ENABLED = !Constant.BEAUTY_EFFECT_ENABLED;

        if (Constant.BEAUTY_EFFECT_ENABLED) {
            setBeautyEffectParameters(0.7f, 0.5f, 0.1f);
            enablePreProcessor();
        } else {
            disablePreProcessor();
        }

        ImageView iv = (ImageView) view;
        iv.setImageResource(Constant.BEAUTY_EFFECT_ENABLED ? R.drawable.btn_filter : R.drawable.btn_filter_off);
    }

    /**
     * 屏幕分享
     **/
    private ScreenShareClient mSSClient;

    /**
     * Last audio route reported by the engine, written by notifyHeadsetPlugged and read by
     * onSwitchSpeakerClicked; -1 until the first report.
     */
    private volatile int mAudioRouting = -1; // Default

    /**
     * Only onStarted changes state; errors and token expiry are just logged, and stopping is
     * driven by the confirm dialog or teardown.
     */
    private final ScreenShareClient.IStateListener mListener = new ScreenShareClient.IStateListener() {
        @Override
        public void onError(int error) {
            // 错误报告
            Log.e(TAG, "Screen share service error happened: " + error);
        }

        @Override
        public void onTokenWillExpire() {
            // token使用周期报告
            Log.d(TAG, "Screen share service token will expire");

        }

        @Override
        public void onStarted() {
            Log.e(TAG, "Screen share service started");
            // 通知其他人屏幕分享uid

            mIsSharingScreen = true;
            // mShareScreen tells the click handler and teardown that the share client must be
            // stopped; mIsSharingScreen feeds the published attribute and blocks small-view
            // switching.
            mShareScreen = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rl_share_screen.setVisibility(View.VISIBLE);
                }
            });

            // Republishes attributes with isShareScreen "1" and broadcasts enter_channel, so peers
            // can label the share tile.
            addOrUpdateAttributes();
        }
    };

    /**
     * Left empty so the back key does nothing; the meeting can only be left through hangup, a
     * close_channel message or a failed connection.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Releases in dependency order: screen share, RTM channel before its client, the RTC channel
     * and preview, the event handler, then timers and pending Handler work.
     */
    @Override
    protected void deInitUIandEvent() {
        // Stopped only when this client started it; otherwise there is no share to stop.
        if (mShareScreen) {
            mSSClient.stop(mContext);
        }
        // 释放资源
        try {
            // Leave and logout pass null callbacks, so failures are not reported; the try block
            // only catches synchronous exceptions.
            if (mRtmChannel != null) {
                mRtmChannel.leave(null);
                mRtmChannel.release();
                mRtmChannel = null;
            }
            if (mRtmClient != null) {
                mRtmClient.logout(null);
                mRtmClient.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        optionalDestroy();
        // Leaves the RTC channel and turns off the local preview.
        doLeaveChannel();
        removeEventHandler(this);

        mUidsList.clear();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (call_timer != null) {
            call_timer.cancel();
            call_timer = null;
        }
        handler.removeCallbacksAndMessages(null); // 含延时刷新成员信息的任务

        // ROLE_MAP is static, so clearing it keeps roles from this meeting out of the next one.
        UserStatusData.ROLE_MAP.clear();
    }

    private void doLeaveChannel() {
        leaveChannel(config().mChannel);
        preview(false, null, 0);
    }

    /**
     * An owner with at least one other view gets a choice between ending the meeting for all and
     * leaving alone; everyone else simply leaves.
     */
    public void onHangupClicked(View view) {
        log.info("onHangupClicked " + view);
        // mUidsList includes the local preview, so size() > 1 means someone else is on screen.
        if (VideoCallRoomRole == VideoCallRoomRole_owner && mUidsList.size() > 1) {
            final ActionSheetDialog dialog = new ActionSheetDialog(this, new String[]{
                    getString(R.string.finish_meeting), getString(R.string.exit_room)}, null);
            dialog.isTitleShow(false).layoutAnimation(null).show();
            dialog.setOnOperItemClickL(new OnOperItemClickL() {
                @Override
                public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        // Position 0 ends the meeting: the close_channel broadcast makes every
                        // other client run setResult as well.
                        case 0:
                            logModel.setMessage("主持人结束会议！");
                            showHangupDialog("sendCloseChannelMessage");
                            break;
                        case 1:
                            logModel.setMessage("主持人暂时离开！");
                            showHangupDialog("");
                            break;
                    }
                    dialog.dismiss();
                }
            });
        } else {
            logModel.setMessage("挂断视频，退出房间！");
            showHangupDialog("");
        }
    }

    /**
     * The method argument is a plain string switch: only "sendCloseChannelMessage" broadcasts the
     * close before logging and finishing.
     */
    private void showHangupDialog(String method) {
        if ("sendCloseChannelMessage".equals(method)) {
            sendCloseChannelMessage();
        }
        saveRecordLog("");
        setResult();
    }

    /**
     * Stops recording, then returns talkRecordId, the final role and evaluateStatus to the caller
     * with RESULT_OK and closes the screen. Several paths reach it, including hangup,
     * close_channel and a failed connection.
     */
    private void setResult() {
        stopRecording();
        Intent intent = new Intent();
        intent.putExtra("talkRecordId", talkRecordId);
        intent.putExtra("role", VideoCallRoomRole);
        intent.putExtra("evaluateStatus", evaluateStatus);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Toggles the local camera. It needs at least one view and a local SurfaceView that is still
     * attached, otherwise it returns without changing state.
     */
    public void onVideoMuteClicked(View view) {
        log.info("onVoiceChatClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);
        if (mUidsList.size() == 0) {
            return;
        }

        // The local view is found by key 0 or config().mUid, because mUidsList may hold it under
        // either.
        SurfaceView surfaceV = getLocalView();
        if (surfaceV == null || surfaceV.getParent() == null) {
            log.warn("onVoiceChatClicked " + view + " " + surfaceV);
            return;
        }

        RtcEngine rtcEngine = rtcEngine();
        mVideoMuted = !mVideoMuted;
        rtcEngine.muteLocalVideoStream(mVideoMuted);

        hideLocalView(mVideoMuted);
        // The clicked view is assumed to be a LinearLayout with an icon and a label; any other
        // layout just skips the visual update, and the mute is still applied.
        try {
            LinearLayout ll = (LinearLayout) view;
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setImageResource(mVideoMuted ? R.drawable.btn_meeting_camera_off : R.drawable.btn_meeting_camera);
            TextView tv = (TextView) ll.getChildAt(1);
            tv.setText(getString(mVideoMuted ? R.string.meeting_camera_off : R.string.meeting_camera));
        } catch (Exception e) {

        }
    }

    /**
     * Returns the first entry whose key is 0 or the local uid, or null when neither is present.
     */
    private SurfaceView getLocalView() {
        for (HashMap.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            if (entry.getKey() == 0 || entry.getKey() == config().mUid) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Stores the new audio state, then refreshes only the view that shows this uid: the grid when
     * it is the large view, otherwise the small strip.
     */
    private void hideLocalAudio(int uid, final boolean muted) {
        audioStatus.put(uid, muted ? UserStatusData.AUDIO_MUTED : UserStatusData.DEFAULT_STATUS);
        UserStatusData user = mGridVideoViewContainer.getItem(0);

        // The comparison uses the raw int uid, unlike updateUserInfo, which compares unsigned
        // strings.
        if (user.mUid == uid) {
            mGridVideoViewContainer.setAudioStatus(audioStatus);
        } else {
            if (mSmallVideoViewAdapter != null) {
                mSmallVideoViewAdapter.setAudioStatus(audioStatus);
                mSmallVideoViewAdapter.notifyUiChanged(mSmallUidsList, exceptUid, status, null);
            }
        }

        notifyMembersAudio();
    }

    private void hideLocalView(boolean hide) {

        // 真实Uid
        int uid = config().mUid;
        doHideTargetView(uid, hide);
    }

    /**
     * Records the video state for uid and redraws. When uid is the large view the grid gets a
     * one-entry slice; otherwise the small strip is rebuilt from mSmallUidsList.
     */
    private void doHideTargetView(int uid, final boolean hide) {
        status.put(uid, hide ? UserStatusData.VIDEO_MUTED : UserStatusData.DEFAULT_STATUS);
        UserStatusData user = mGridVideoViewContainer.getItem(0);

        if (user.mUid == uid) {
            HashMap<Integer, SurfaceView> slice = new HashMap<>(1);

            // The local user can be stored under 0 while events use config().mUid, so a missing
            // entry falls back to the local uid's view.
            SurfaceView surfaceV = mUidsList.get(uid);
            if (surfaceV == null) {
                // 把真实Uid设置为主窗口进行展示
                uid = config().mUid;
                surfaceV = mUidsList.get(uid);
            }

            slice.put(uid, surfaceV);

            // Raising every surface and then lowering only the large one keeps the small views
            // drawn above it.
            Iterator<SurfaceView> iterator = mUidsList.values().iterator();
            while (iterator.hasNext()) {
                SurfaceView s = iterator.next();
                s.setZOrderOnTop(true);
                s.setZOrderMediaOverlay(true);
            }

            surfaceV.setZOrderOnTop(false);
            surfaceV.setZOrderMediaOverlay(false);

            mGridVideoViewContainer.notifyUiChanged(slice, uid, status, audioStatus, null);

        } else {
            log.warn("SmallVideoViewAdapter call notifyUiChanged " + mSmallUidsList + " " + (user.mUid & 0xFFFFFFFFL) + " target: " + (uid & 0xFFFFFFFFL) + "==" + uid + " " + status);
            if (mSmallVideoViewAdapter != null) {
                mSmallVideoViewAdapter.setUserInfoData(userInfo);
                mSmallVideoViewAdapter.notifyUiChanged(mSmallUidsList, exceptUid, status, null);
            }
        }
    }

    /**
     * Wraps plain text as an RtmModel with rtm_type "message", the sender taken from Constant, and
     * a local timestamp, then sends it through the channel, where the chat fragment is told of the
     * result.
     */
    private void sendTextMessage(String msg) {
        RtmModel rtmModel = new RtmModel();
        rtmModel.setRtm_type("message");
        From from = new From(Constant.userId, Constant.displayName, Constant.avatar);
        rtmModel.setFrom(from);
        ImContent body = new ImContent(msg);
        // Timestamps use the device time zone and the "yyyy-MM-dd HH:mm:ss" pattern, so peers in
        // other zones see the sender's local time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        String date = formatter.format(calendar.getTime());
        ImMessage imMessage = new ImMessage(body, date, "text");
        rtmModel.setMessage(imMessage);
        sendChannelMessage(JSON.toJSONString(rtmModel));
    }

    /**
     * Same envelope as sendTextMessage, but the content object and its message type come from the
     * chat fragment.
     */
    private void sendFileMessage(ImContent body, String type) {
        RtmModel rtmModel = new RtmModel();
        rtmModel.setRtm_type("message");
        From from = new From(Constant.userId, Constant.displayName, Constant.avatar);
        rtmModel.setFrom(from);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        String date = formatter.format(calendar.getTime());
        ImMessage imMessage = new ImMessage(body, date, type);
        rtmModel.setMessage(imMessage);
        sendChannelMessage(JSON.toJSONString(rtmModel));
    }

    /**
     * Starts sharing on the first tap, or asks for confirmation to stop when already sharing.
     */
    public void onShareScreenClicked(View view) {
        log.info("onShareScreenClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);
        if (mUidsList.size() == 0) {
            return;
        }
        // A share uid in mUidsList while this client is not sharing means another participant is
        // sharing, so a second share is refused with a toast.
        if (mUidsList.containsKey(SCREEN_SHARE_UID) && !mShareScreen) {
            showLongToast(getString(R.string.screen_share_tip));
            return;
        }
        if (!mShareScreen) {
            // The share joins the same RTC channel with the fixed SCREEN_SHARE_UID and a fixed
            // 1280x720, 15 fps encoder setting; the sharing flags are only set once onStarted
            // fires.
            mSSClient.start(mContext, Constant.AGORA_APP_ID, accessToken, channelName, SCREEN_SHARE_UID, new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_1280x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        } else {
            final NormalDialog dialog = new NormalDialog(mContext);
            dialog.content(getString(R.string.meeting_finish_share_tip)).style(NormalDialog.STYLE_TWO).titleTextSize(23).show();
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    // The second button confirms: the flags are cleared before the attributes are
                    // republished, so peers receive isShareScreen "0".
                    dialog.dismiss();
                    mShareScreen = false;
                    mIsSharingScreen = false;
                    mSSClient.stop(mContext);
                    rl_share_screen.setVisibility(View.INVISIBLE);
                    addOrUpdateAttributes();
                }
            });
        }
    }

    /**
     * Half the display size in pixels, e.g. 1080x2340 gives 540x1170; integer division drops odd
     * pixels.
     */
    private VideoEncoderConfiguration.VideoDimensions getScreenDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return new VideoEncoderConfiguration.VideoDimensions(outMetrics.widthPixels / 2, outMetrics.heightPixels / 2);
    }

    /**
     * Sends a mute command to the channel. An empty peerUid reaches every receiver through the
     * empty-uid rule in doMuted, and a specific uid reaches only that client.
     */
    public void onMuteClicked(boolean isMute, String peerUid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rtm_type", "muted");
        jsonObject.put("open", isMute);
        jsonObject.put("uid", peerUid);
        sendChannelMessage(JSON.toJSONString(jsonObject));
    }

    /**
     * Toggles the local microphone and mirrors the new state in the button, the local tile and the
     * members list.
     */
    public void onVoiceMuteClicked(View view) {
        log.info("onVoiceMuteClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);
        if (mUidsList.size() == 0) {
            return;
        }

        RtcEngine rtcEngine = rtcEngine();
        mAudioMuted = !mAudioMuted;
        rtcEngine.muteLocalAudioStream(mAudioMuted);

        try {
            LinearLayout ll = (LinearLayout) view;
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setImageResource(mAudioMuted ? R.drawable.btn_meeting_microphone_off : R.drawable.btn_meeting_microphone);
            TextView tv = (TextView) ll.getChildAt(1);
            tv.setText(getString(mAudioMuted ? R.string.meeting_mute_off : R.string.meeting_mute));
        } catch (Exception e) {

        }

        hideLocalAudio(config().mUid, mAudioMuted);
    }

    /**
     * Toggles playback of a bundled audio file into the call and swaps the button image to match.
     */
    public void onMixingAudioClicked(View view) {
        log.info("onMixingAudioClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted + " mixing_audio: " + mMixingAudio);

        if (mUidsList.size() == 0) {
            return;
        }

        mMixingAudio = !mMixingAudio;

        RtcEngine rtcEngine = rtcEngine();
        if (mMixingAudio) {
            rtcEngine.startAudioMixing("/assets/qt.mp3", false, false, -1);
        } else {
            rtcEngine.stopAudioMixing();
        }

        ImageView iv = (ImageView) view;
        iv.setImageResource(mMixingAudio ? R.drawable.btn_audio_mixing : R.drawable.btn_audio_mixing_off);
    }

    /**
     * Switches the content of main_frame: an already added fragment is shown and the current one
     * hidden, a new one is added, and main_frame is made visible either way.
     */
    private void showFragment(Fragment showFragment) {
        if (currentFragment != showFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (showFragment.isAdded()) {
                transaction.hide(currentFragment).show(showFragment).commit();
            } else {
                transaction.add(R.id.main_frame, showFragment).commit();
            }
            currentFragment = showFragment;
        }
        showView(main_frame);
    }

    /**
     * The member panel stays closed until notifyAdapterView has stored the local role under "0",
     * which happens after the first RTM member round.
     */
    public void onInviteClicked(View view) {
        if (!UserStatusData.ROLE_MAP.containsKey("0")) {
            return;
        }
        if (membersFragment == null) {
            membersFragment = MembersFragment.newInstance(talkRecordId, getIntent().getStringExtra("sceneCode"));
            membersFragment.setOnBackClickListener(new BaseFragment.GoBackClickListener() {
                @Override
                public void goBack() {
                    hideView(main_frame);
                }
            });
            membersFragment.setMuteButtonClickListener(new BaseFragment.MuteButtonClickListener() {
                @Override
                public void muteAll(boolean isMute, String peerUid) {
                    // "0" is the local user's key, so muting self uses the local toggle instead of
                    // a channel message.
                    if ("0".equals(peerUid)) {
                        onVoiceMuteClicked(findViewById(R.id.ll_voice_mute));
                    } else {
                        onMuteClicked(isMute, peerUid);
                        // An empty peerUid is the mute-all case, and only then does the user get
                        // the confirmation toast.
                        if (TextUtils.isEmpty(peerUid)) {
                            showLongToast(getString(R.string.mute_all_tip));
                        }
                    }
                }
            });
        } else {
            // An existing fragment reloads its meeting members each time the panel opens.
            membersFragment.getMeetingMember();
        }
        showFragment(membersFragment);
    }

    // 通知更改成员上下线
    private void notifyAllMembers() {
        if (membersFragment != null) {
            membersFragment.getAllMembers();
        }
    }

    /**
     * These helpers do nothing until the members panel has been opened once.
     */
    private void notifyMembers() {
        if (membersFragment != null) {
            membersFragment.notifyJoinMembers();
        }
    }

    private void notifyMembersAudio() {
        if (membersFragment != null) {
            membersFragment.notifyAudioMuted(audioStatus);
        }
    }

    /**
     * Creates the chat fragment on first use and wires its send callbacks to the RTM senders; it
     * is kept afterwards so that incoming messages can be added to it.
     */
    public void onChatClicked(View view) {
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance(talkRecordId, channelName);
            chatFragment.setOnBackClickListener(new BaseFragment.GoBackClickListener() {
                @Override
                public void goBack() {
                    hideView(main_frame);
                }
            });
            chatFragment.setOnSendMessageListener(new ChatFragment.SendMessageListener() {
                @Override
                public void onTextMessage(String msg) {
                    sendTextMessage(msg);
                }

                @Override
                public void onFileMessage(ImContent body, String fileType) {
                    sendFileMessage(body, fileType);
                }
            });
        }
        showFragment(chatFragment);
        // Opening the chat clears the unread marker set by notifyMessageChanged.
        chat_red_point.setVisibility(View.GONE);
    }


    /**
     * The back listener is set on every open, replacing the previous one.
     */
    public void onMaterialClicked(View view) {
        if (materialFragment == null) {
            materialFragment = MaterialFragment.newInstance(talkRecordId);
        }
        materialFragment.setOnBackClickListener(new BaseFragment.GoBackClickListener() {
            @Override
            public void goBack() {
                hideView(main_frame);
            }
        });
        showFragment(materialFragment);
    }

    /**
     * Sheet positions map in order to chat (0) and material (1); both reuse the same click
     * handlers with a null view.
     */
    public void onMoreClicked(View view) {
        final ActionSheetDialog dialog = new ActionSheetDialog(this, new String[]{
                getString(R.string.meeting_chat), getString(R.string.meeting_material)}, null);
        dialog.isTitleShow(false).layoutAnimation(null).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        onChatClicked(null);
                        break;
                    case 1:
                        onMaterialClicked(null);
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Local RTC uid as an unsigned decimal string, set on join success. It is null before that,
     * and it is used in RTM attributes, messages and mute targeting.
     */
    private String myUid;

    /**
     * Maps the downlink quality code to a signal icon on the room title: 1 uses signal_5, rising
     * codes use lower-numbered icons down to signal_1 at 5, 8 reuses signal_5, and any other code
     * removes the icon.
     */
    @Override
    public void onNetworkQuality(int uid, final int txQuality, final int rxQuality) {
        log.debug("onNetworkQuality: " + rxQuality);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (rxQuality) {
                    case 1:
                        tv_room_name.setCompoundDrawables(null, null, signal_5, null);
                        break;
                    case 2:
                        tv_room_name.setCompoundDrawables(null, null, signal_4, null);
                        break;
                    case 3:
                        tv_room_name.setCompoundDrawables(null, null, signal_3, null);
                        break;
                    case 4:
                        tv_room_name.setCompoundDrawables(null, null, signal_2, null);
                        break;
                    case 5:
                        tv_room_name.setCompoundDrawables(null, null, signal_1, null);
                        break;
                    case 8:
                        tv_room_name.setCompoundDrawables(null, null, signal_5, null);
                        break;
                    default:
                        tv_room_name.setCompoundDrawables(null, null, null, null);
                        break;
                }
            }
        });
    }

    @Override
    public void onLastmileQuality(int quality) {
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {

    }

    /**
     * When a remote audio stream starts, a uid not already at DEFAULT_STATUS is shown as unmuted
     * on the UI thread.
     */
    @Override
    public void onRemoteAudioStateChanged(final int uid, int state, int reason, int elapsed) {
        // 1：远端音频开始
        if (state == Constants.REMOTE_AUDIO_STATE_STARTING) {
            // mute off
            if (audioStatus.get(uid) == UserStatusData.DEFAULT_STATUS) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLocalAudio(uid, false);
                }
            });
        }
    }

    /**
     * Logs the join, rebroadcasts the local enter_channel message so that the newcomer learns who
     * is here, and starts the newcomer as muted in both maps until real media arrives.
     */
    @Override
    public void onUserJoined(final int uid) {
        log.debug("onUserJoined " + (uid & 0xFFFFFFFFL));
        logModel.setMessage("用户：" + (uid & 0xFFFFFFFFL) + "，加入房间： " + channelName);
        saveRecordLog("");
        // 更新成员
        sendChannelMessage();

        status.put(uid, UserStatusData.VIDEO_MUTED);
        audioStatus.put(uid, UserStatusData.AUDIO_MUTED);

        // Regular users get a view at once; a screen share is only rendered when its first frame
        // decodes.
        if (uid != SCREEN_SHARE_UID) {
            doRenderRemoteUi(uid);
        }
    }

    /**
     * First frame from a remote user: creates the share view if needed, then clears the
     * video-muted state set in onUserJoined.
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        log.debug("onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);
        if (uid == SCREEN_SHARE_UID) {
            doRenderRemoteUi(uid);
        }
        // cancel mute
        if (status.get(uid) == UserStatusData.DEFAULT_STATUS) {
            return;
        }

        // Returns early when the uid is already at DEFAULT_STATUS, so the view is only redrawn on
        // a real change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 置为正常状态
                doHideTargetView(uid, false);
            }
        });
    }

    /**
     * Adds a view for a new remote uid and rebuilds the layout on the UI thread. It returns
     * without change when the activity is finishing or the uid already has a view, so repeated
     * calls are harmless.
     */
    private void doRenderRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (mUidsList.containsKey(uid)) {
                    return;
                }

                SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
                mUidsList.put(uid, surfaceV); // add a new <uid, surface> pair in local array

                int bigBgUid = -1;
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                }

                // New remote views start raised so they draw as small overlays;
                // switchToSmallVideoView lowers whichever becomes the large view.
                surfaceV.setZOrderOnTop(true);
                surfaceV.setZOrderMediaOverlay(true);

                rtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_FIT, uid));

                // Keeps the current large view across joins: the adapter remembers which uid it
                // excludes, and before the strip exists the local user is large.
                if (mSmallVideoViewAdapter == null) {
                    bigBgUid = config().mUid;
                } else {
                    bigBgUid = mSmallVideoViewAdapter.getExceptedUid();
                }

                // 屏幕分享画面显示为主窗口
                if (uid == SCREEN_SHARE_UID) {
                    bigBgUid = uid;
                }

                switchToSmallVideoView(bigBgUid);

                // 如果是房主，开始录制或切换录制画面
                if (UserStatusData.ROLE_MAP.containsKey("0") && VideoCallRoomRole == VideoCallRoomRole_owner && mUidsList.size() > 1) {
                    // The first qualifying render requests recording, choosing the share uid if
                    // the share triggered it; later, a share arriving only switches the recorded
                    // uid.
                    if (!recordRequested) {
                        recordRequested = true;
                        String recordUid;
                        if (uid == SCREEN_SHARE_UID) {
                            recordUid = String.valueOf(SCREEN_SHARE_UID);
                        } else {
                            recordUid = myUid;
                        }
                        getResourceId(recordUid, "talk");
                    } else if (uid == SCREEN_SHARE_UID) {
                        updateRecording(String.valueOf(SCREEN_SHARE_UID));
                    }
                }

                /* 获取用户信息*/
                if (userInfo.size() < mUidsList.size()) {
                    // More views than known users means some RTM attributes have not arrived, so a
                    // member round is retried after 6 seconds; deInitUIandEvent cancels it if the
                    // screen closes first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelAttributes();
                        }
                    }, 6000);
                }
            }
        });
    }

    /**
     * RTC state 5 with reason 4 (a failed join, per the comment) leaves the meeting through
     * setResult.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
        // 5：连接失败，4：加入频道失败
        if (state == 5 && reason == 4) {
            setResult();
        }
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        log.debug("onRejoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
    }

    /**
     * Stores the local uid before logging in to RTM, so that every attribute and message published
     * from then on carries the correct uid.
     */
    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        // Masking with 0xFFFFFFFFL gives the unsigned value, so a negative int uid such as -2 is
        // stored as "4294967294".
        myUid = String.valueOf(uid & 0xFFFFFFFFL);

        logModel.setUid(myUid);
        logModel.setMessage("自己：" + myUid + "，加入房间： " + channel + "成功！ " + elapsed);
        saveRecordLog("");
        loginRTM(userId);
    }

    /**
     * Removes the departed user's view, then either re-elects an owner or, for the share uid,
     * switches recording back to the local uid.
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        log.debug("onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
        doRemoveRemoteUi(uid);
        logModel.setMessage("用户退出房间： " + (uid & 0xFFFFFFFFL) + "， " + reason);
        saveRecordLog("");
        if (uid != SCREEN_SHARE_UID) {
            // 主持人离开时重新确定主持人
            if (Integer.valueOf(VideoCallRoomRole_owner).equals(UserStatusData.ROLE_MAP.get(String.valueOf(uid & 0xFFFFFFFFL)))) {
                // ROLE_MAP is keyed by the unsigned uid string; the Integer.equals form also
                // handles a uid with no entry without an exception.
                channelManagerAttributes(String.valueOf(uid & 0xFFFFFFFFL));
            }
            notifyMembers();
        } else {
            updateRecording(myUid);
        }

    }

    /**
     * Engine extras arrive off the main thread; handling is posted to the UI thread and skipped
     * once the activity is finishing.
     */
    @Override
    public void onExtraCallback(final int type, final Object... data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                doHandleExtraCallback(type, data);
            }
        });
    }

    /**
     * Frozen time from the previous video stats event, used to find how much freezing happened
     * since then.
     */
    private int lastTotalFrozenTime;

    /**
     * Dispatches engine extras by type. data is cast by position, so each case assumes the types
     * sent for that event.
     */
    private void doHandleExtraCallback(int type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case MyEngineEventHandler.EVENT_TYPE_ON_DATA_CHANNEL_MSG: {
                peerUid = (Integer) data[0];
                byte[] bs = (byte[]) data[1];
                break;
            }

            // 远端视频静音
            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_MUTED:
                // A remote user's camera mute or unmute updates that user's view through the same
                // path as the local toggle.
                peerUid = (Integer) data[0];
                muted = (Boolean) data[1];
                doHideTargetView(peerUid, muted);
                break;

            // 远端音频静音
            case MyEngineEventHandler.EVENT_TYPE_ON_USER_AUDIO_MUTED:
                peerUid = (Integer) data[0];
                muted = (Boolean) data[1];
                hideLocalAudio(peerUid, muted);
                break;

            // 音量提示
            case MyEngineEventHandler.EVENT_TYPE_ON_SPEAKER_STATS:
                // Volumes are collected per uid into a local map, which goes out of scope when the
                // method returns.
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];
                HashMap<Integer, Integer> volume = new HashMap<>();
                for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
                    peerUid = each.uid;
                    int peerVolume = each.volume;
                    volume.put(peerUid, peerVolume);
                }
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_AGORA_MEDIA_ERROR: {
                peerUid = (Integer) data[0];
                String mode = (String) data[1];
                break;
            }

            // 远端视频统计，卡顿时提示信号差
            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_STATS:
                IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                int totalFrozenTime = stats.totalFrozenTime;
                // Shows the weak-signal label when more than 500 ms of new freezing was reported.
                // For example, a previous total of 1000 and a new total of 1700 gives 700, so the
                // label appears; a gain of 500 or less hides it.
                if (totalFrozenTime - lastTotalFrozenTime > 500) {
                    tv_sign_status.setVisibility(View.VISIBLE);
                } else {
                    tv_sign_status.setVisibility(View.GONE);
                }
                lastTotalFrozenTime = totalFrozenTime;

                break;

            // 网络类型变化
            case MyEngineEventHandler.EVENT_TYPE_ON_APP_ERROR: {
                // Only the no-connection subtype is handled, and it only logs the localized
                // message.
                int subType = (Integer) data[0];
                if (subType == MyEngineEventHandler.NO_CONNECTION_ERROR) {
                    String msg = getString(R.string.msg_connection_error);
                    Log.d(TAG, msg);
                }
                break;
            }

            // 耳机插拔
            case MyEngineEventHandler.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED:
                // Records the new audio route so the speaker button knows what to switch to.
                notifyHeadsetPlugged((Integer) data[0]);
                break;
        }
    }

    private void requestRemoteStreamType(int currentHostCount) {
        log.debug("requestRemoteStreamType " + currentHostCount);
    }

    /**
     * Removes a departed uid's state and view on the UI thread; if the uid had no view, the layout
     * is left alone.
     */
    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                status.remove(uid);
                audioStatus.remove(uid);
                // Status maps are cleared before this check, so a uid without a view still loses
                // its stale mute state.
                Object target = mUidsList.remove(uid);
                if (target == null) {
                    return;
                }

                int bigBgUid = -1;
                if (mSmallVideoViewAdapter != null) {
                    bigBgUid = mSmallVideoViewAdapter.getExceptedUid();
                }

                log.debug("doRemoveRemoteUi " + (uid & 0xFFFFFFFFL) + " " + (bigBgUid & 0xFFFFFFFFL) + " " + mLayoutType);

                // Keeps the current large view when one exists, else the local uid;
                // switchToSmallVideoView itself falls back to the local view if the remembered uid
                // was the one removed.
                switchToSmallVideoView(bigBgUid == -1 ? config().mUid : bigBgUid);
            }
        });
    }

    /**
     * Rebuilds the grid with all views and hides the small strip, then gives the first remote user
     * among the first five grid items high stream priority and normal priority to the rest.
     */
    private void switchToDefaultVideoView() {
        if (mSmallVideoViewDock != null) {
            mSmallVideoViewDock.setVisibility(View.GONE);
        }
        mGridVideoViewContainer.initViewContainer(this, config().mUid, mUidsList, mIsLandscape);
        mLayoutType = LAYOUT_TYPE_DEFAULT;

        boolean setRemoteUserPriorityFlag = false;
        int sizeLimit = mUidsList.size();
        if (sizeLimit > 5) {
            sizeLimit = 5;
        }
        for (int i = 0; i < sizeLimit; i++) {
            int uid = mGridVideoViewContainer.getItem(i).mUid;
            if (config().mUid != uid) {
                if (!setRemoteUserPriorityFlag) {
                    setRemoteUserPriorityFlag = true;
                    rtcEngine().setRemoteUserPriority(uid, Constants.USER_PRIORITY_HIGH);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, Constants.USER_PRIORITY_NORMAL);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                }
            }
        }
    }

    /**
     * Makes bigBgUid the large view and puts every other view in the small strip; it also updates
     * the participant labels and sets stream priorities through bindToSmallVideoView.
     */
    private void switchToSmallVideoView(int bigBgUid) {
        SurfaceView bigSurfaceV = mUidsList.get(bigBgUid);
        // An unknown uid, such as one that has just left, falls back to the local uid.
        if (bigSurfaceV == null) {
            // 真实UID
            bigBgUid = config().mUid;
            bigSurfaceV = mUidsList.get(bigBgUid);
        }

        // mUidsList counts the local user, so 1 or fewer means the user is alone and no signal
        // warning applies.
        if (mUidsList.size() <= 1) {
            tv_single.setVisibility(View.VISIBLE);
            tv_sign_status.setVisibility(View.GONE);
        } else {
            tv_single.setVisibility(View.GONE);
        }

        int size = mUidsList.size();

        // The share view is not a person, so it is left out of the count: for example, local, one
        // remote and a share give 3 views but show 2.
        if(mUidsList.containsKey(SCREEN_SHARE_UID)){
            size -= 1;
        }
        tv_user_count.setText(String.format(getString(R.string.meeting_user_count), size));
        tv_invite.setText(String.format(getString(R.string.meeting_invite), size));

        HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
        slice.put(bigBgUid, bigSurfaceV); // 扔进去一个全屏的视图

        Iterator<SurfaceView> iterator = mUidsList.values().iterator(); // getFirst the renderer SurfaceView
        while (iterator.hasNext()) {
            SurfaceView s = iterator.next();
            s.setZOrderOnTop(true);
            s.setZOrderMediaOverlay(true);
        }

        bigSurfaceV.setZOrderOnTop(false);
        bigSurfaceV.setZOrderMediaOverlay(false);

        // A full rebuild happens only when the large uid changes; otherwise only the status data
        // is pushed, which avoids reattaching the surface.
        if (bigBgUid != mGridVideoViewContainer.getItem(0).mUid) {
            mGridVideoViewContainer.notifyUiChanged(slice, bigBgUid, status, audioStatus, null);
        } else {
            mGridVideoViewContainer.notifyUiChangedOnlyData(slice, bigBgUid, status, audioStatus, null);
        }

        // Must follow the grid update so the strip excludes the same uid the grid now shows.
        bindToSmallVideoView(bigBgUid);

        mLayoutType = LAYOUT_TYPE_SMALL;

        requestRemoteStreamType(mUidsList.size());
    }

    /**
     * Every view except the large one; rebuilt from mUidsList on each bindToSmallVideoView call.
     */
    private HashMap<Integer, SurfaceView> mSmallUidsList = new HashMap<>();
    /**
     * The uid shown large and left out of mSmallUidsList; reused by hideLocalAudio and
     * doHideTargetView when they redraw the strip.
     */
    private int exceptUid;
    /**
     * Adapter position of the last tapped small view; later rebinds remove and re-add the item at
     * this position.
     */
    private int mPosition;

    /**
     * Fills the small strip with every view except exceptUid. The dock, adapter and recycler setup
     * are created once; later calls refresh the existing adapter in place.
     */
    private void bindToSmallVideoView(int exceptUid) {
        // The ViewStub can only be inflated once, so the inflated dock is kept in a field.
        if (mSmallVideoViewDock == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.small_video_meeting);
            mSmallVideoViewDock = (RelativeLayout) stub.inflate();
        }

        // Cleared and refilled each time, because the adapter holds this same map.
        mSmallUidsList.clear();
        for (HashMap.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            int uid = entry.getKey();
            if (uid != exceptUid) {
                mSmallUidsList.put(uid, entry.getValue());
            }
        }
        this.exceptUid = exceptUid;

        boolean twoWayVideoCall = (mUidsList.size() == 2);

        final RecyclerView recycler = findViewById(R.id.small_video_meeting_container);

        final ImageView imageView = findViewById(R.id.iv_arrow);
        // The arrow rotates and toggles the strip's visibility; the listener is replaced on every
        // bind, which is harmless because it reads the current views.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recycler.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate2);
                    LinearInterpolator linearInterpolator = new LinearInterpolator();
                    animation.setInterpolator(linearInterpolator);
                    animation.setFillAfter(true);
                    imageView.startAnimation(animation);
                    hideView(recycler);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
                    LinearInterpolator linearInterpolator = new LinearInterpolator();
                    animation.setInterpolator(linearInterpolator);
                    animation.setFillAfter(true);
                    imageView.startAnimation(animation);
                    showView(recycler);
                }
            }
        });

        boolean create = false;
        // Only the first bind creates the adapter, layout manager, decoration, touch listener and
        // animator; repeating them would stack decorations and listeners.
        if (mSmallVideoViewAdapter == null) {
            create = true;
            mSmallVideoViewAdapter = new MeetingSmallVideoViewAdapter(this, config().mUid, exceptUid, mSmallUidsList);
            mSmallVideoViewAdapter.setHasStableIds(true);
            recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
            recycler.addItemDecoration(new MeetingSmallVideoViewDecoration());
            recycler.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (position >= 0) {
                        // 获取当前位置view
                        mPosition = position;
                        // click small video view
                        final int clickUid = mSmallVideoViewAdapter.getUid(position);

                        // While this client shares its screen, tapping a small view does not
                        // change the large view.
                        if (mIsSharingScreen) {
                            return;
                        }

                        switchToSmallVideoView(clickUid);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onItemDoubleClick(View view, int position) {
                }
            }));
            recycler.setDrawingCacheEnabled(true);
            recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            recycler.setHasFixedSize(true);
            DefaultItemAnimator animator = new DefaultItemAnimator();
            animator.setAddDuration(1000);
            animator.setRemoveDuration(1000);
            recycler.setItemAnimator(animator);
        }
        recycler.setAdapter(mSmallVideoViewAdapter);
        log.debug("bindToSmallVideoView " + twoWayVideoCall + " " + (exceptUid & 0xFFFFFFFFL));

        // On later binds the item at the last tapped position is replaced with current data,
        // rather than rebuilding the whole adapter.
        if (!create) {
            mSmallVideoViewAdapter.setLocalUid(config().mUid);
            mSmallVideoViewAdapter.removeItem(mPosition);
            mSmallVideoViewAdapter.addItem(mSmallUidsList, this.exceptUid, status, null, mPosition);
        }

        // The remote user shown large gets high stream priority and every other remote user normal
        // priority; the local uid is skipped.
        for (Integer tempUid : mUidsList.keySet()) {
            if (config().mUid != tempUid) {
                if (tempUid == exceptUid) {
                    rtcEngine().setRemoteUserPriority(tempUid, Constants.USER_PRIORITY_HIGH);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (tempUid & 0xFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(tempUid, Constants.USER_PRIORITY_NORMAL);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (tempUid & 0xFFFFFFFFL));
                }
            }
        }

        mSmallVideoViewDock.setVisibility(View.VISIBLE);
    }

    /**
     * Called for the audio route event; it stores the route for onSwitchSpeakerClicked and logs
     * it.
     */
    public void notifyHeadsetPlugged(final int routing) {
        log.info("notifyHeadsetPlugged " + routing + " " + mVideoMuted);
        mAudioRouting = routing;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * True only for a non-null value whose trimmed text is not empty, "null" or "undefined" in any
     * case; for example, " NULL " and "" both give false.
     */
    private boolean notEmpty(Object s) {
        return s != null && !"".equals(s.toString().trim()) && !"null".equalsIgnoreCase(s.toString().trim()) && !"undefined".equalsIgnoreCase(s.toString().trim());
    }

    /**
     * Splits seconds into minutes and seconds for the count-down string. For example, 125 gives 2
     * and 5, shown as "02" and "05"; minutes are not wrapped into hours.
     */
    private void secondToTime(TextView textView, int times) {
        long minutes, second;

        minutes = times / 60;
        second = times % 60;

        textView.setText(String.format(getString(R.string.question_count_down), unitFormat(minutes), unitFormat(second)));
    }

    /**
     * 时间改为00格式(不够补零)
     */
    private String unitFormat(long i) {
        // Pads only 0 to 9 to two digits, e.g. 7 becomes "07"; 10 and above, and negative values,
        // are printed unchanged.
        String retStr = "";
        if (i >= 0 && i < 10)
            retStr = "0" + i;
        else
            retStr = "" + i;
        return retStr;
    }
}
