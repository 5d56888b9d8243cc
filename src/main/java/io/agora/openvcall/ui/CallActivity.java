/*
 * Runs one video interview room: an RTC call shows the local preview and remote videos as one
 * large view plus a dock of small views, while an RTM channel carries role and question messages
 * between devices. Start-up runs in a chain: initUIandEvent joins the RTC channel,
 * onJoinChannelSuccess records the local uid and logs into RTM, joining the RTM channel reads the
 * members' role attributes, and addOrUpdateAttributes publishes this device's attributes. The
 * owner then loads the interview time and the first question. The question text, both countdowns
 * and the score bar follow questionStatus through setQuestionStatus, and owner broadcasts keep
 * managers and candidates on the same question. Timer threads post numbered messages to the
 * main-thread handler, and deInitUIandEvent tears down RTM, RTC and both timers.
 */
package io.agora.openvcall.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sinping.iosdialog.dialog.listener.OnBtnClickL;
import com.sinping.iosdialog.dialog.listener.OnOperItemClickL;
import com.sinping.iosdialog.dialog.widget.ActionSheetDialog;
import com.sinping.iosdialog.dialog.widget.NormalDialog;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.R;
import io.agora.openvcall.model.BeforeCallEventHandler;
import io.agora.openvcall.model.ConstantApp;
import io.agora.openvcall.model.DuringCallEventHandler;
import io.agora.openvcall.model.MyEngineEventHandler;
import io.agora.openvcall.model.Question;
import io.agora.openvcall.model.User;
import io.agora.openvcall.ui.layout.GridVideoViewContainer;
import io.agora.openvcall.ui.layout.InChannelMessageListAdapter;
import io.agora.openvcall.ui.layout.MessageListDecoration;
import io.agora.openvcall.ui.layout.SmallVideoViewAdapter;
import io.agora.openvcall.ui.layout.SmallVideoViewDecoration;
import io.agora.propeller.Constant;
import io.agora.propeller.UIController;
import io.agora.propeller.UserStatusData;
import io.agora.propeller.ui.RecyclerItemClickListener;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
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
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import per.wsj.library.AndRatingBar;

/**
 * Implements both engine callback interfaces, so RTC events (own join, user join and leave,
 * network quality, extra events) reach this class after addEventHandler(this) and stop after
 * removeEventHandler in teardown.
 */
public class CallActivity extends BaseActivity implements DuringCallEventHandler, BeforeCallEventHandler {
    private final String TAG = CallActivity.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(CallActivity.class);
    /**
     * Request code that onActivityResult matches, so it reacts only to the return from
     * CallOptionsActivity.
     */
    private static final int CALL_OPTIONS_REQUEST = 3222;
    /**
     * Values of mLayoutType: DEFAULT is the grid built by switchToDefaultVideoView, and SMALL is
     * one large view plus the small dock built by switchToSmallVideoView.
     */
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;
    /**
     * This device's role. It starts as owner and is replaced from the "role" intent extra in
     * initUIandEvent. It can change at run time: channelAttributes demotes an owner to manager
     * when another member already holds owner, and handler message 7 promotes a manager to owner.
     * It is published as the "role" RTM attribute and sent with every score request.
     */
    public int VideoCallRoomRole = VideoCallRoomRole_owner;
    /**
     * These integers are written to, and parsed from, the "role" user attribute, so every device
     * in a room must use the same codes.
     */
    public static final int VideoCallRoomRole_owner = 1;
    public static final int VideoCallRoomRole_manager = 2;
    public static final int VideoCallRoomRole_member = 101;

    TextView tv_room_name;
    /**
     * Signal icons, bounded once in initUIandEvent so setCompoundDrawables in onNetworkQuality can
     * draw them; signal_5 goes with quality 1 and signal_1 with quality 5.
     */
    Drawable signal_1, signal_2, signal_3, signal_4, signal_5;

    TextView tv_single;//单面试间信息
    TextView tv_sign_status;//信号强弱情况

    /**
     * Per-uid view status (default or video muted), filled by doHideTargetView and passed to both
     * the grid and the small-view adapter on every refresh.
     */
    private HashMap<Integer, Integer> status = new HashMap<>();
    /**
     * Maps uid to rendering surface for every video shown. Key 0 holds the local preview created
     * in initUIandEvent. Remote uids are added on their first decoded frame and removed when the
     * user goes offline. Its size drives the single-person tip and whether the mute buttons act.
     */
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();

    public int mLayoutType = LAYOUT_TYPE_SMALL;
    private GridVideoViewContainer mGridVideoViewContainer;
    private RelativeLayout mSmallVideoViewDock;

    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;
    private volatile boolean mMixingAudio = false;
    /**
     * Last audio route reported by the engine, -1 until the first route event;
     * onSwitchSpeakerClicked compares it with the speakerphone route to choose the direction of
     * the switch.
     */
    private volatile int mAudioRouting = -1; // Default

    private volatile boolean mFullScreen = false;
    private boolean mIsLandscape = false;

    /**
     * Used only to delay the status-bar change in toggleFullscreen.
     */
    private final Handler mUIHandler = new Handler();

    /**
     * Per-question countdown timer. timeCountdown creates it once and it keeps running, so later
     * questions only reset recLen instead of making a new timer. deInitUIandEvent cancels it.
     */
    Timer timer = null;
    /**
     * Seconds left on the current question; written from the main thread and decremented on the
     * timer thread.
     */
    int recLen = 0;
    /**
     * Set once getNextQuestion receives a question with its flag set; after that callTimeCountdown
     * no longer advances to the next question on its own.
     */
    boolean isSkiped = false;
    /**
     * Local RTC uid as an unsigned decimal string, set in onJoinChannelSuccess. loginRTM starts
     * right after it is set, so the RTM attributes and messages that carry it see it filled.
     */
    private String myUid;
    RelativeLayout cl_question;
    LinearLayout ll_score;
    RelativeLayout rl_score;
    TextView tv_call_count;
    /**
     * Whole-interview countdown started by callTimeCountdown; it cancels itself when call_recLen
     * reaches zero.
     */
    Timer call_timer = null;
    /**
     * Seconds left in the whole interview, shown through handler message 5 with getTime.
     */
    int call_recLen = 0;
    TextView tv_point;
    TextView tv_resume;
    TextView tv_next;
    /**
     * Main-thread handler fed by the timer threads and RTM callbacks, which cannot touch views
     * themselves. Message 3 redraws the question countdown, 4 shows it at zero, 5 shows the
     * interview clock, 6 and 7 count replies to attribute lookups, and 8 turns the countdown red
     * and pulses it. It is built with the default looper while the activity is constructed on the
     * main thread, so every case may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    secondToTime(tv_count_down, recLen);
                    break;
                case 4:
                    secondToTime(tv_count_down, 0);
                    break;
                case 5:
                    tv_call_count.setVisibility(View.VISIBLE);
                    tv_call_count.setText(getTime(call_recLen));
                    break;
                case 6:
                    // arg1 is the member count and arg2 is the value of answered before its
                    // increment, so the last reply carries total-1 and makes count6 equal total6.
                    // With three members the replies carry 0, 1 and 2, and only the third
                    // publishes attributes, after any demotion to manager in the earlier
                    // callbacks.
                    int total6 = msg.arg1;
                    int count6 = msg.arg2 + 1;
                    if (total6 == count6) {
                        addOrUpdateAttributes();
                    }
                    break;
                case 7:
                    // Acts once all members' attributes have been read (arg2 is the running reply
                    // count). If no owner was found, only the device whose userId equals
                    // firstManager promotes itself to owner and republishes, which also makes it
                    // load the interview time.
                    int total7 = msg.arg1;
                    int count7 = msg.arg2;
                    if (total7 == count7 && !hasOwner) {
                        if (firstManager.equals(userId)) {//设置此用户为负责人
                            VideoCallRoomRole = VideoCallRoomRole_owner;
                            addOrUpdateAttributes();
                        }
                    }
                    break;
                case 8:
                    tv_count_down.setTextColor(Color.parseColor("#FF0000"));
                    // Scales from 1 to 1.2 around the view's centre over one second, then reverses
                    // once, so each tick in the last ten seconds gives one pulse.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                            1f, 1.2f, 1f, 1.2f,
                            Animation.ABSOLUTE, tv_count_down.getWidth() / 2f,
                            Animation.ABSOLUTE, tv_count_down.getHeight() / 2f);
                    scaleAnimation.setDuration(1000);
                    scaleAnimation.setFillAfter(false);//动画执行完后是否停留在执行完的状态
                    scaleAnimation.setFillBefore(true);//执行前是否应用上初始状态
                    scaleAnimation.setRepeatMode(Animation.REVERSE);//设置重复执行的方式
                    scaleAnimation.setRepeatCount(1);
                    //开始动画
                    tv_count_down.startAnimation(scaleAnimation);
                    break;
            }
        }
    };
    /**
     * Results of the manager poll in channelManagerAttributes; they are reset at the start of each
     * poll and read by handler message 7.
     */
    boolean hasOwner;
    String firstManager;
    int managerRoundAnswered = 0;
    int answered;//已答复的成员数，每个成员的属性答复一次
    /**
     * Client created in initRTM; the channel is created only after a successful login.
     * deInitUIandEvent releases both.
     */
    RtmClient mRtmClient;
    RtmChannel mRtmChannel;
    int interval;//总时间(秒)
    int skipPoint;//准备并切换下一题的时间点(当剩余时间等于该节点时切换下一题)
    /**
     * Listens on the RTM channel; only onMessageReceived acts. Every message is JSON with an
     * "rtm_type" field.
     */
    private RtmChannelListener mRtmChannelListener = new RtmChannelListener() {
        @Override
        public void onMemberCountUpdated(int i) {

        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> list) {

        }

        // Runs on an RTM callback thread. On enter_channel, an owner resends the current question
        // so the newcomer catches up (sendQuestionMessage checks the role). On close_channel, the
        // device leaves through setResult. On switch_question, the UI updates on the main thread.
        // Text that fails to parse is printed and otherwise ignored.
        @Override
        public void onMessageReceived(final RtmMessage message, final RtmChannelMember fromMember) {
            String json = message.getText();
            try {
                JSONObject object = JSON.parseObject(json);
                String rtm_type = object.getString("rtm_type");
                if ("enter_channel".equals(rtm_type)) {//有人进入房间
                    sendQuestionMessage();
                } else if ("close_channel".equals(rtm_type)) {//面试官结束面试间
                    setResult();
                } else if ("switch_question".equals(rtm_type)) {//面试官切题
                    // The whole message body, including rtm_type, is mapped onto Question.
                    curQuestion = JSON.parseObject(json, Question.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_count_down.setTextColor(getColor(android.R.color.white));
                            if (notEmpty(curQuestion.getInspectionPoints())) {
                                tv_point.setText(String.format(getString(R.string.text_point), curQuestion.getInspectionPoints()));
                            } else {
                                tv_point.setText("");
                            }
                            tv_question.setText(curQuestion.getQuestion());
                            // Candidates get only the question text. Managers restart the
                            // per-question countdown from the question time, clear the previous
                            // rating and enter the scoring state. An owner matches neither branch
                            // and gets only the text and inspection points.
                            if (VideoCallRoomRole == VideoCallRoomRole_member) {
                                //隐藏倒计时和评分
                                setQuestionStatus(NEXT_QUESTION_CANDIDATE);
                            } else if (VideoCallRoomRole == VideoCallRoomRole_manager) {//辅面试官
                                recLen = curQuestion.getQuestionTime();
                                if (timer == null) {
                                    timeCountdown();
                                }
                                ratingBar.setRating(0);
                                //评分
                                setQuestionStatus(NEXT_QUESTION_SCORE);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {

        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
        }

        @Override
        public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember rtmChannelMember) {
        }

        @Override
        public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember rtmChannelMember) {
        }
    };
    /**
     * States stored in questionStatus and drawn by setQuestionStatus. What a tv_next click does is
     * decided by the button's text, which these states set, not by reading questionStatus.
     */
    private final int NEXT_QUESTION_START = 0;//面试即将开始
    private final int NEXT_QUESTION = 1;//评分、下一题
    private final int NEXT_QUESTION_END = 2;//评分、结束面试间
    private final int NEXT_QUESTION_SCORE = 3;//评分
    private final int NEXT_QUESTION_HIDDEN = 4;//面试结束
    private final int NEXT_QUESTION_CANDIDATE = 5;//面试者
    private int questionStatus = NEXT_QUESTION_START;

    /**
     * Creates the RTM client with the app id and no client listener. Any failure becomes a
     * RuntimeException, so the activity stops instead of running without messaging.
     */
    private void initRTM() {
        try {
            mRtmClient = RtmClient.createInstance(mContext, Constant.AGORA_APP_ID, null);
        } catch (Exception e) {
            Log.d(TAG, "RTM SDK init fatal error!");
            throw new RuntimeException("You need to check the RTM init process.");
        }
    }

    /**
     * Logs in with the "RTMToken" intent extra, then creates a channel named like the RTC channel
     * and joins it; on a successful join, channelAttributes resolves the roles. A failed login is
     * only logged, which leaves mRtmChannel null so later sends return early.
     */
    public void loginRTM(String userId) {
        String rtmToken = getIntent().getStringExtra("RTMToken");
        mRtmClient.login(rtmToken, userId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d("CAllActivity", "login success!");
                try {
                    // createChannel throws on an invalid or duplicate id. Returning here leaves
                    // mRtmChannel null, so no RTM messages are ever sent from this device.
                    mRtmChannel = mRtmClient.createChannel(channelName, mRtmChannelListener);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Fails to create channel. Maybe the channel ID is invalid, or already in use. See the API Reference for more information.");
                    return;
                }
                mRtmChannel.join(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void responseInfo) {
                        Log.d(TAG, "Successfully joins the channel!");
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
     * Called once the RTM channel is joined; the member list includes this device. An owner checks
     * every other member's "role" attribute before publishing its own, and any other role
     * publishes at once.
     */
    private void channelAttributes() {
        if (mRtmChannel == null)
            return;
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> responseInfo) {
                // Only this device is in the channel, so the single-person tip is shown. The view
                // change is posted to the UI thread because this callback runs on an RTM thread.
                if (responseInfo.size() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_single.setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (VideoCallRoomRole == VideoCallRoomRole_owner) {
                    // With no members reported, the owner publishes at once in the start state.
                    if (responseInfo.isEmpty()) {
                        setQuestionStatus(NEXT_QUESTION_START);
                        addOrUpdateAttributes();
                    } else {
                        int total = responseInfo.size();
                        answered = 0;
                        for (int i = 0; i < total; i++) {
                            RtmChannelMember member = responseInfo.get(i);
                            String id = member.getUserId();
                            // Its own entry needs no lookup, but it still sends a message 6, so
                            // the number of replies always reaches the member count.
                            if (!id.equals(userId)) {
                                final int memberCount = total;
                                mRtmClient.getUserAttributes(id, new ResultCallback<List<RtmAttribute>>() {
                                    @Override
                                    public void onSuccess(List<RtmAttribute> list) {
                                        for (RtmAttribute attribute : list) {
                                            if (attribute.getKey().equals("role")) {
                                                // Another member already holds the owner role, so
                                                // this device becomes a manager before its
                                                // attributes are published.
                                                if (VideoCallRoomRole_owner == Integer.parseInt(attribute.getValue())) {
                                                    VideoCallRoomRole = VideoCallRoomRole_manager;
                                                    break;
                                                }
                                            }
                                        }
                                        Message message = new Message();
                                        message.what = 6;
                                        message.arg1 = memberCount;
                                        message.arg2 = answered++;
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void onFailure(ErrorInfo errorInfo) {
                                        Message message = new Message();
                                        message.what = 6;
                                        message.arg1 = memberCount;
                                        message.arg2 = answered++;
                                        handler.sendMessage(message);
                                    }
                                });
                            } else {
                                Message message = new Message();
                                message.what = 6;
                                message.arg1 = total;
                                message.arg2 = answered++;
                                handler.sendMessage(message);
                            }
                        }
                    }
                } else {
                    // Managers and candidates publish without checking the others.
                    addOrUpdateAttributes();
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.toString());
            }
        });
    }

    /**
     * Runs when an RTC user goes offline, and only managers act. Each member, this device
     * included, is asked for its role; the poll records whether an owner remains and which manager
     * id sorts first as a string. Handler message 7 decides once every reply is in. Example:
     * managers "u20" and "u3" and no owner; "u20" sorts before "u3" because '2' < '3', so "u20"
     * becomes firstManager.
     */
    private void channelManagerAttributes() {
        if (mRtmChannel == null)
            return;
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> responseInfo) {
                hasOwner = false;
                firstManager = "";
                managerRoundAnswered = 0;
                if (VideoCallRoomRole == VideoCallRoomRole_manager) {
                    int memberCount = responseInfo.size();
                    for (int i = 0; i < memberCount; i++) {
                        RtmChannelMember member = responseInfo.get(i);
                        String id = member.getUserId();
                        mRtmClient.getUserAttributes(id, new ResultCallback<List<RtmAttribute>>() {
                            @Override
                            public void onSuccess(List<RtmAttribute> list) {
                                for (RtmAttribute attribute : list) {
                                    // Empty role values are skipped, since Integer.parseInt would
                                    // throw on them.
                                    if (attribute.getKey().equals("role") && !TextUtils.isEmpty(attribute.getValue())) {
                                        if (VideoCallRoomRole_owner == Integer.parseInt(attribute.getValue())) {
                                            hasOwner = true;
                                        }
                                        if (VideoCallRoomRole_manager == Integer.parseInt(attribute.getValue()) && (TextUtils.isEmpty(firstManager) || id.compareTo(firstManager) < 0)) {
                                            firstManager = id;//取ID最小的辅面试官，各端结果相同，与答复顺序无关
                                        }
                                    }
                                }
                                // Failed lookups are counted as well, so the round still reaches
                                // memberCount.
                                managerRoundAnswered += 1;
                                Message message = new Message();
                                message.what = 7;
                                message.arg1 = memberCount;
                                message.arg2 = managerRoundAnswered;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                managerRoundAnswered += 1;
                                Message message = new Message();
                                message.what = 7;
                                message.arg1 = memberCount;
                                message.arg2 = managerRoundAnswered;
                                handler.sendMessage(message);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.toString());
            }
        });
    }

    /**
     * Publishes userId, uid and role as this user's RTM attributes (add or update, with no result
     * callback), then announces itself with enter_channel. For an owner it also starts
     * getInterviewTime, so becoming owner, at join or by promotion, starts the question flow.
     */
    private void addOrUpdateAttributes() {
        List<RtmAttribute> attrList = new ArrayList<>();
        RtmAttribute userIdAttribute = new RtmAttribute("userId", userId);
        RtmAttribute uidAttribute = new RtmAttribute("uid", myUid);
        RtmAttribute roleAttribute = new RtmAttribute("role", String.valueOf(VideoCallRoomRole));
        attrList.add(userIdAttribute);
        attrList.add(uidAttribute);
        attrList.add(roleAttribute);
        mRtmClient.addOrUpdateLocalUserAttributes(attrList, null);
        sendChannelMessage();
        if (VideoCallRoomRole == VideoCallRoomRole_owner) {
            getInterviewTime();
        }
    }

    /**
     * Sends raw text to the RTM channel. It does nothing before the channel exists, and the send
     * result is ignored.
     */
    public void sendChannelMessage(String message) {
        if (mRtmChannel == null)
            return;
        // step 1: create a message
        RtmMessage rtmMessage = mRtmClient.createMessage();
        rtmMessage.setText(message);
        // step 2: send message to channel
        mRtmChannel.sendMessage(rtmMessage, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
            }
        });
    }

    /**
     * Builds the enter_channel announcement with role, uid and the channel name under "user_name".
     * Owners that receive it rebroadcast the current question. It is sent after publishing
     * attributes and again on every RTC user join.
     */
    private void sendChannelMessage() {
        JSONObject object = new JSONObject();
        object.put("rtm_type", "enter_channel");
        object.put("role", VideoCallRoomRole);
        object.put("uid", myUid);
        object.put("user_name", channelName);
        sendChannelMessage(object.toJSONString());
    }

    /**
     * Marks question JSON from the server as switch_question and broadcasts it; the passed object
     * is changed in place.
     */
    private void sendQuestionMessage(JSONObject object) {
        object.put("rtm_type", "switch_question");
        sendChannelMessage(object.toJSONString());
    }

    /**
     * Owner-only rebroadcast of the current question, serialized from curQuestion. Nothing is sent
     * while the interview is still in the start state or before a question is loaded.
     */
    private void sendQuestionMessage() {
        if (VideoCallRoomRole == VideoCallRoomRole_owner) {
            if (curQuestion != null && questionStatus != NEXT_QUESTION_START) {
                JSONObject object = JSON.parseObject(JSON.toJSONString(curQuestion));
                object.put("rtm_type", "switch_question");
                sendChannelMessage(object.toJSONString());
            }
        }
    }

    /**
     * Tells every device in the channel to leave, then reports the end of the interview through
     * getEndInterviewTime with no callback.
     */
    private void sendCloseChannelMessage() {
        JSONObject object = new JSONObject();
        object.put("rtm_type", "close_channel");

        sendChannelMessage(object.toJSONString());
        ((AGApplication) getApplication()).getUIController().getEndInterviewTime(interviewRecordId, null);
    }

    /**
     * Only sets the layout and context; views, engine and RTM are wired in initUIandEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);

        mContext = this;

    }

    @Override
    protected void permissionGranted() {
        super.permissionGranted();
    }

    /**
     * Order matters here. The event handler is registered first. The local preview surface is
     * stored under key 0 before the grid is built. The role is read from the intent before the
     * role-dependent visibility is set. initRTM runs before joinChannel, because join success
     * leads to loginRTM, which uses mRtmClient.
     */
    @Override
    protected void initUIandEvent() {
        addEventHandler(this);
        tv_room_name = (TextView) findViewById(R.id.tv_room_name);
        tv_room_name.setText(roomName);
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

        tv_sign_status = (TextView) findViewById(R.id.tv_sign_status);
        tv_single = (TextView) findViewById(R.id.tv_single);
        cl_question = findViewById(R.id.cl_question);
        ll_score = findViewById(R.id.ll_score);
        //视频窗口
        mGridVideoViewContainer = (GridVideoViewContainer) findViewById(R.id.grid_video_view_container);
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
        // The local preview stays below other surfaces, so small remote views can overlay it.
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        preview(true, surface, 0);
        surface.setZOrderOnTop(false);
        surface.setZOrderMediaOverlay(false);

        mUidsList.put(0, surface); // get first surface view

        mGridVideoViewContainer.initViewContainer(this, 0, mUidsList, mIsLandscape); // first is now full view

        initMessageList();

        // Masking with 0xFFFFFFFFL prints the uid as an unsigned 32-bit number, for example -1 as
        // 4294967295.
        notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), "start join " + channelName + " as " + (config().mUid & 0xFFFFFFFFL)));
        optional();

        initRTM();

        TextView tv_score_count = findViewById(R.id.tv_score_count);
        ratingBar = (AndRatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingChangeListener(new AndRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(AndRatingBar ratingBar, float rating) {
                tv_score_count.setText(String.format(getString(R.string.rating_score), (int) rating));
            }
        });
        // With no "role" extra the device acts as owner.
        VideoCallRoomRole = getIntent().getIntExtra("role", VideoCallRoomRole_owner);
        tv_count_down = (TextView) findViewById(R.id.tv_count_down);
        tv_resume = findViewById(R.id.tv_resume);
        rl_score = findViewById(R.id.rl_score);
        tv_next = findViewById(R.id.tv_next);
        tv_point = findViewById(R.id.tv_point);
        // Candidates never see the countdown, resume link, next button or inspection points.
        if (VideoCallRoomRole == VideoCallRoomRole_member) {
            tv_count_down.setVisibility(View.GONE);
            tv_resume.setVisibility(View.GONE);
            tv_next.setVisibility(View.GONE);
            tv_point.setVisibility(View.GONE);
        } else {
            tv_count_down.setVisibility(View.VISIBLE);
            tv_resume.setVisibility(View.VISIBLE);
            tv_next.setVisibility(View.VISIBLE);
            tv_point.setVisibility(View.VISIBLE);
        }
        tv_question = findViewById(R.id.tv_question);
        // Lets long question text scroll inside its view.
        tv_question.setMovementMethod(ScrollingMovementMethod.getInstance());
        iv_question_show = findViewById(R.id.iv_question_show);
        // Toggles the question text; the icon shows "down" while the text is hidden and "up" while
        // it is shown.
        iv_question_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_question.getVisibility() == View.VISIBLE) {
                    tv_question.setVisibility(View.GONE);
                    iv_question_show.setImageResource(R.drawable.icon_question_down);
                } else {
                    tv_question.setVisibility(View.VISIBLE);
                    iv_question_show.setImageResource(R.drawable.icon_question_up);
                }
            }
        });

        // The action depends on the button text set by setQuestionStatus. Start moves to END if
        // the first question is flagged, or to NEXT otherwise, starts whichever timers are not
        // running, broadcasts the question and tells the server questioning began. Next and
        // commit/end both require a rating above zero, then call getNextQuestion or saveScore.
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tv_text = tv_next.getText().toString();
                if (tv_text.equals(getString(R.string.tv_start))) {
                    //开始面试
                    if (curQuestion.isFlag()) {
                        setQuestionStatus(NEXT_QUESTION_END);
                    } else {
                        setQuestionStatus(NEXT_QUESTION);
                    }
                    if (timer == null) {
                        timeCountdown();
                    }
                    if (call_timer == null) {
                        // interval and skipPoint were loaded earlier by getInterviewTime.
                        callTimeCountdown(interval, skipPoint);
                    }
                    sendQuestionMessage();
                    beginQuestion();
                } else if (tv_text.equals(getString(R.string.tv_next))) {
                    //下一题
                    if (ratingBar.getRating() > 0) {
                        getNextQuestion();
                    } else {
                        showToast(mContext, getString(R.string.tv_please_score));
                    }
                } else if (tv_text.equals(getString(R.string.tv_commit_score)) || tv_text.equals(getString(R.string.tv_end))) {
                    //评分/结束面试间
                    if (ratingBar.getRating() > 0) {
                        saveScore();
                    } else {
                        showToast(mContext, getString(R.string.tv_please_score));
                    }
                }
            }
        });
        // 获取候选者简历
        String resumeUrl = getIntent().getStringExtra("resumeUrl");
        // resumeUrl is read once; a click opens it in the web view only when the intent supplied
        // one.
        tv_resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(resumeUrl)) {
                    Intent intent = new Intent();
                    intent.putExtra("URL", resumeUrl);
                    intent.putExtra("isShowTitle", true);
                    ((AGApplication) getApplication()).getUIController().startWebViewActivity(CallActivity.this, intent);
                }
            }
        });
        tv_call_count = findViewById(R.id.tv_call_count);
        // A successful join reaches onJoinChannelSuccess, which starts the RTM login.
        joinChannel(channelName, config().mUid);
        getAlertRecordInfo(interviewRecordId);
    }

    /**
     * Runs at once and then every second on a Timer thread, sending view updates through the
     * handler. Example with recLen 12: ticks give 11, then 10 (the first pulse) down to 1 with
     * pulses, then 0 shown without a pulse. The next tick gives -1, which is reset to 0 and not
     * shown; the timer keeps idling at 0 until recLen is set again.
     */
    void timeCountdown() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                recLen--;
                if (recLen <= 10 && recLen > 0) {
                    handler.sendEmptyMessage(8);
                }
                if (recLen >= 0) {
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                } else {
                    recLen = 0;
                }
            }
        }, 0, 1000);
    }

    /**
     * Each tick decrements call_recLen and shows it. At zero the timer stops, and for an owner
     * with a question it moves NEXT to SCORE or START to HIDDEN. When the count equals skipPoint
     * exactly, an owner advances on its own unless a flagged question arrived or the state is END.
     * Example: interval 600 and skipPoint 30 call getNextQuestion on the tick that reaches 30.
     * setQuestionStatus may be called from this thread because it posts its view work.
     */
    void callTimeCountdown(int interval, int skipPoint) {
        call_recLen = interval;
        call_timer = new Timer();
        call_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                call_recLen--;
                Message message = new Message();
                message.what = 5;
                handler.sendMessage(message);
                if (call_recLen <= 0) {
                    call_timer.cancel();
                    if (VideoCallRoomRole == VideoCallRoomRole_owner && curQuestion != null) {
                        if (questionStatus == NEXT_QUESTION) {//等待评分
                            setQuestionStatus(NEXT_QUESTION_SCORE);
                        } else if (questionStatus == NEXT_QUESTION_START) {//面试结束
                            setQuestionStatus(NEXT_QUESTION_HIDDEN);
                        }
                    }
                } else if (call_recLen == skipPoint) {//切换下一题
                    if (!isSkiped && VideoCallRoomRole == VideoCallRoomRole_owner && questionStatus != NEXT_QUESTION_END) {
                        getNextQuestion();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Formats seconds as HH:MM:SS, treating negatives as 0. Example: 3725 gives second 5, minute
     * 62, minuteOfHour 2 and hour 1, so "01:02:05"; 45 gives "00:00:45"; hours of 10 or more print
     * unpadded, so 36000 gives "10:00:00".
     */
    public String getTime(int sec) {
        if (sec < 0) {
            sec = 0;
        }
        String s;
        int second = sec % 60;
        int minute = sec / 60;

        if (second >= 10) {
            s = second + "";
        } else {
            s = "0" + second;
        }
        if (minute > 0) {
            String m;
            int minuteOfHour = minute % 60;
            int hour = minute / 60;
            if (minuteOfHour >= 10) {
                m = minuteOfHour + "";
            } else {
                m = "0" + minuteOfHour;
            }
            if (hour > 0) {
                if (hour >= 10) {
                    return hour + ":" + m + ":" + s;
                } else {
                    return "0" + hour + ":" + m + ":" + s;
                }
            } else {
                return "00:" + m + ":" + s;
            }
        } else {
            return "00:00:" + s;
        }
    }

    /**
     * Logs the click and toggles fullscreen.
     */
    private void onBigVideoViewClicked(View view, int position) {
        log.debug("onItemClick " + view + " " + position + " " + mLayoutType);

        toggleFullscreen();
    }

    /**
     * Needs at least two views. From the grid it switches to the small layout centred on the
     * clicked user, mapping uid 0 to the local uid; otherwise it returns to the grid.
     */
    private void onBigVideoViewDoubleClicked(View view, int position) {
        log.debug("onItemDoubleClick " + view + " " + position + " " + mLayoutType);

        if (mUidsList.size() < 2) {
            return;
        }

        UserStatusData user = mGridVideoViewContainer.getItem(position);
        int uid = (user.mUid == 0) ? config().mUid : user.mUid;
        if (mLayoutType == LAYOUT_TYPE_DEFAULT && mUidsList.size() != 1) {
            switchToSmallVideoView(uid);
        } else {
            switchToDefaultVideoView();
        }


    }

    private void onSmallVideoViewDoubleClicked(View view, int position) {
        log.debug("onItemDoubleClick small " + view + " " + position + " " + mLayoutType);

        switchToDefaultVideoView();
    }

    /**
     * Lets content lay out under the status bar on API 16+, and colours the bar on API 21+.
     */
    private void makeActivityContentShownUnderStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.agora_blue));
            }
        }
    }

    /**
     * Adds the fullscreen flag when asked. Otherwise it flips the flag with XOR, which clears it
     * when it was set.
     */
    private void showOrHideStatusBar(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            if (fullscreen) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Hides or shows the controls at once; the status-bar change follows 200 ms later on
     * mUIHandler, reading mFullScreen when it runs.
     */
    private void toggleFullscreen() {
        mFullScreen = !mFullScreen;

        showOrHideCtrlViews(mFullScreen);

        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOrHideStatusBar(mFullScreen);
            }
        }, 200);
    }

    /**
     * The message list stays hidden unless controls are shown and Constant.DEBUG_INFO_ENABLED is
     * true.
     */
    private void showOrHideCtrlViews(boolean hide) {
        findViewById(R.id.bottom_action_container).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

        if (hide || !Constant.DEBUG_INFO_ENABLED) {
            findViewById(R.id.msg_list).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.msg_list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reserves the virtual key height as the right margin in landscape and as the bottom margin in
     * portrait.
     */
    private void relayoutForVirtualKeyPad(int orientation) {
        int virtualKeyHeight = virtualKeyHeight();

        LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        ViewGroup.MarginLayoutParams fmp = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fmp.bottomMargin = 0;
            fmp.rightMargin = virtualKeyHeight;
            fmp.leftMargin = 0;
        } else {
            fmp.bottomMargin = virtualKeyHeight;
            fmp.leftMargin = 0;
            fmp.rightMargin = 0;
        }
    }

    /**
     * Opens the options screen; its return is handled in onActivityResult with
     * CALL_OPTIONS_REQUEST.
     */
    public synchronized void showCallOptions() {
        Intent i = new Intent(this, CallOptionsActivity.class);
        startActivityForResult(i, CALL_OPTIONS_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return, the message list visibility is applied again from
        // Constant.DEBUG_INFO_ENABLED.
        if (requestCode == CALL_OPTIONS_REQUEST) {
            RecyclerView msgListView = (RecyclerView) findViewById(R.id.msg_list);
            msgListView.setVisibility(Constant.DEBUG_INFO_ENABLED ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Closes the keyboard for the message field, hides the input row and restores the action bar.
     */
    public void onClickHideIME(View view) {
        log.debug("onClickHideIME " + view);

        closeIME(findViewById(R.id.msg_content));
        findViewById(R.id.msg_input_container).setVisibility(View.GONE);
        findViewById(R.id.bottom_action_container).setVisibility(View.VISIBLE);
    }

    private InChannelMessageListAdapter mMsgAdapter;
    private ArrayList<io.agora.openvcall.model.Message> mMsgList;

    /**
     * Vertical debug message list with stable ids; notifyMessageChanged appends to mMsgList, which
     * the adapter reads.
     */
    private void initMessageList() {
        mMsgList = new ArrayList<>();

        RecyclerView msgListView = (RecyclerView) findViewById(R.id.msg_list);

        mMsgAdapter = new InChannelMessageListAdapter(this, mMsgList);
        mMsgAdapter.setHasStableIds(true);
        msgListView.setAdapter(mMsgAdapter);

        msgListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        msgListView.addItemDecoration(new MessageListDecoration());
    }

    /**
     * Appends and caps the list at 16. With additions only through here, each call adds one entry,
     * so once full a single entry, the oldest at index 0, is dropped per call.
     */
    private void notifyMessageChanged(io.agora.openvcall.model.Message msg) {
        mMsgList.add(msg);

        int MAX_MESSAGE_COUNT = 16;
        if (mMsgList.size() > MAX_MESSAGE_COUNT) {
            int toRemove = mMsgList.size() - MAX_MESSAGE_COUNT;
            for (int i = 0; i < toRemove; i++) {
                mMsgList.remove(i);
            }
        }
        mMsgAdapter.notifyDataSetChanged();
    }

    private void optional() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void optionalDestroy() {
    }

    /**
     * Encoder resolution index from preferences, default 3. Only an index past the end of
     * VIDEO_DIMENSIONS is reset to 3, and the reset is saved.
     */
    private int getVideoEncResolutionIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int index = pref.getInt("pref_profile_index", 3);
        if (index > ConstantApp.VIDEO_DIMENSIONS.length - 1) {
            index = 3;

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_profile_index", index);
            editor.apply();
        }
        return index;
    }

    /**
     * The same rule for the frame-rate index into VIDEO_FPS, default 3.
     */
    private int getVideoEncFpsIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int index = pref.getInt("pref_ENC_fps", 3);
        if (index > ConstantApp.VIDEO_FPS.length - 1) {
            index = 3;

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_ENC_fps", index);
            editor.apply();
        }

        return index;
    }

    /**
     * Looks up the saved resolution and frame rate and passes them, with the encryption settings,
     * to configEngine.
     */
    private void doConfigEngine(String encryptionKey, String encryptionMode) {
        VideoEncoderConfiguration.VideoDimensions dimension = ConstantApp.VIDEO_DIMENSIONS[getVideoEncResolutionIndex()];
        VideoEncoderConfiguration.FRAME_RATE fps = ConstantApp.VIDEO_FPS[getVideoEncFpsIndex()];

        configEngine(dimension, fps, encryptionKey, encryptionMode);
    }

    public void onSwitchCameraClicked(View view) {
        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.switchCamera();
    }

    /**
     * Turns the speaker on unless the current route is already the speakerphone. The icon changes
     * only when the engine's route event reaches notifyHeadsetPlugged.
     */
    public void onSwitchSpeakerClicked(View view) {
        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.setEnableSpeakerphone(mAudioRouting != io.agora.rtc.Constants.AUDIO_ROUTE_SPEAKERPHONE);
    }

    /**
     * Flips a static flag in Constant, so the setting outlives this activity. It applies fixed
     * beauty parameters and the pre-processor when on, and removes the pre-processor when off.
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
     * Left empty so the back key does not leave the room; leaving goes through the hangup dialog
     * or a close_channel message.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * RTM teardown runs inside its own try, so an RTM error cannot skip leaving the RTC channel.
     * The timers are cancelled last so they stop posting to the handler.
     */
    @Override
    protected void deInitUIandEvent() {
        try {
            if (mRtmClient != null)
                mRtmClient.logout(null);
            if (mRtmChannel != null) {
                mRtmChannel.leave(null);
                mRtmChannel.release();
            }
            if (mRtmClient != null)
                mRtmClient.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        optionalDestroy();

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
    }

    /**
     * Leaves the configured RTC channel and stops the local preview.
     */
    private void doLeaveChannel() {
        leaveChannel(config().mChannel);
        preview(false, null, 0);
    }

    /**
     * An owner with at least one remote video chooses between ending the interview for everyone
     * (position 0) and only leaving (position 1); everyone else gets the plain confirmation.
     */
    public void onHangupClicked(View view) {
        log.info("onHangupClicked " + view);
        if (VideoCallRoomRole == VideoCallRoomRole_owner && mUidsList.size() > 1) {
            ActionSheetDialog dialog = new ActionSheetDialog(this,
                    new String[]{getString(R.string.finish_interview), getString(R.string.exit_room)}, null);
            dialog.isTitleShow(false).layoutAnimation(null).show();
            //设置列表的点击事件
            dialog.setOnOperItemClickL(new OnOperItemClickL() {
                @Override
                public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            logModel.setMessage("主面试官结束面试！");
                            showHangupDialog("sendCloseChannelMessage");
                            break;
                        case 1:
                            logModel.setMessage("主面试官暂时离开！");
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
     * A type of "sendCloseChannelMessage" makes the confirm button broadcast the close first.
     * Candidates see a different tip text. The first button only dismisses.
     */
    private void showHangupDialog(String type) {
        String content;
        if (VideoCallRoomRole == VideoCallRoomRole_member) {
            content = getString(R.string.exit_room_tip);
        } else {
            content = getString(R.string.exit_room_tip2);
        }
        final NormalDialog dialog = new NormalDialog(mContext);
        dialog.content(content)
                .style(NormalDialog.STYLE_TWO)
                .titleTextSize(23)
                .show();
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        if ("sendCloseChannelMessage".equals(type)) {
                            sendCloseChannelMessage();
                        }
                        saveRecordLog("");
                        setResult();
                    }
                });
    }

    /**
     * Ends the activity with RESULT_OK and the record id, interviewer id and current role. The
     * role may differ from the intent's role after a promotion or demotion.
     */
    private void setResult() {
        if (VideoCallRoomRole == VideoCallRoomRole_member) {
            stopRecording();//停止录制
        }
        Intent intent = new Intent();
        intent.putExtra("interviewRecordId", interviewRecordId);
        intent.putExtra("interviewerId", interviewerId);
        intent.putExtra("role", VideoCallRoomRole);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Acts only when the local surface exists and is attached to a parent. It toggles sending
     * local video, swaps the icon and marks the local view muted or default.
     */
    public void onVideoMuteClicked(View view) {
        log.info("onVoiceChatClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);

        if (mUidsList.size() == 0) {
            return;
        }

        SurfaceView surface = getLocalView();
        if (surface != null && surface.getParent() != null) {
            RtcEngine rtcEngine = rtcEngine();
            mVideoMuted = !mVideoMuted;
            rtcEngine.muteLocalVideoStream(mVideoMuted);
            ImageView iv = (ImageView) view;
            iv.setImageResource(mVideoMuted ? R.drawable.btn_camera_off : R.drawable.btn_camera);

            hideLocalView(mVideoMuted);
        } else {
            log.warn("onVoiceChatClicked " + view + " " + surface);
        }
    }

    /**
     * Returns the surface under key 0 or under the local uid, whichever the HashMap iteration
     * meets first, or null.
     */
    private SurfaceView getLocalView() {
        for (Map.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            if ((entry.getKey() == 0) || (entry.getKey() == config().mUid)) {
                return entry.getValue();
            }
        }

        return null;
    }

    private void hideLocalView(boolean hide) {
        int uid = config().mUid;
        doHideTargetView(uid, hide);
    }

    /**
     * Records the status first. If the target is on the large background, only that one surface is
     * re-rendered there, falling back to the local view when the target has none. Every surface is
     * raised and then the target is lowered, so small views stay above it. Otherwise the
     * small-dock adapter is refreshed with the current dock lists.
     */
    private void doHideTargetView(int targetUid, boolean hide) {
        status.put(targetUid, hide ? UserStatusData.VIDEO_MUTED : UserStatusData.DEFAULT_STATUS);

        UserStatusData bigBgUser = mGridVideoViewContainer.getItem(0); // check current big bg
        if (bigBgUser.mUid == targetUid) { // hide target view which is rendered on big background
            HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
            SurfaceView sv = mUidsList.get(targetUid);
            if (sv == null) {
                targetUid = config().mUid;
                sv = mUidsList.get(targetUid); // local view
            }
            slice.put(targetUid, sv);
            for (SurfaceView s : mUidsList.values()) {
                s.setZOrderOnTop(true);
                s.setZOrderMediaOverlay(true);
            }
            sv.setZOrderOnTop(false);
            sv.setZOrderMediaOverlay(false);

            mGridVideoViewContainer.notifyUiChanged(slice, targetUid, status, null);
        } else { // hide small video view, notify the small view adapter know
            log.warn("SmallVideoViewAdapter call notifyUiChanged " + mSmallUidsList + " " + (bigBgUser.mUid & 0xFFFFFFFFL) + " target: " + (targetUid & 0xFFFFFFFFL) + "==" + targetUid + " " + status);
            if (mSmallVideoViewAdapter != null) {
                mSmallVideoViewAdapter.notifyUiChanged(mSmallUidsList, exceptUid, status, null);
            }
        }
    }

    /**
     * The assignment inside the call flips mAudioMuted and passes the new value.
     */
    public void onVoiceMuteClicked(View view) {
        log.info("onVoiceMuteClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);

        if (mUidsList.size() == 0) {
            return;
        }

        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.muteLocalAudioStream(mAudioMuted = !mAudioMuted);
        ImageView iv = (ImageView) view;
        iv.setImageResource(mAudioMuted ? R.drawable.btn_microphone_off : R.drawable.btn_microphone);
    }

    /**
     * Toggles mixing of the bundled qt.mp3 asset into the stream and swaps the icon.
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

    private SmallVideoViewAdapter mSmallVideoViewAdapter;
    /**
     * Dock position last clicked; bindToSmallVideoView replaces the adapter item at this position.
     */
    private int mPosition;

    @Override
    public void onNetworkQuality(int uid, int txQuality, final int rxQuality) {
        log.debug("onNetworkQuality: " + rxQuality);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (rxQuality) {
                    case 1://Constants.QUALITY_EXCELLENT
                        tv_room_name.setCompoundDrawables(null, null, signal_5, null);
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
                    case 2:
                        tv_room_name.setCompoundDrawables(null, null, signal_4, null);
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

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
    }

    /**
     * Logs the join and resends enter_channel so the newcomer learns this device's role. A
     * candidate whose sid is still empty calls getResourceId with its uid.
     */
    @Override
    public void onUserJoined(int uid) {
        log.debug("onUserJoined " + (uid & 0xFFFFFFFFL));
        logModel.setMessage("用户：" + (uid & 0xFFFFFFFFL) + "，加入房间： " + channelName);
        saveRecordLog("");
        //发送频道用户信息
        sendChannelMessage();
        if (VideoCallRoomRole == VideoCallRoomRole_member && TextUtils.isEmpty(sid)) {
            getResourceId(myUid, "");
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        log.debug("onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);

        doRenderRemoteUi(uid);
    }

    /**
     * Runs on the UI thread and ignores the call while finishing or for a uid already shown. The
     * new surface sits on top and renders the remote video in fit mode. The current large view
     * (the adapter's excepted uid, or the local uid before any dock exists) is kept while the dock
     * is rebuilt.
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

                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                mUidsList.put(uid, surface);
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {

                }
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);

                rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));

                int bigBgUid = mSmallVideoViewAdapter == null ? config().mUid : mSmallVideoViewAdapter.getExceptedUid();
                switchToSmallVideoView(bigBgUid);

                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), ("video from user " + (uid & 0xFFFFFFFFL) + " decoded")));
            }
        });
    }

    /**
     * myUid is set before loginRTM, so the RTM attributes and messages carry it.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        myUid = String.valueOf(uid & 0xFFFFFFFFL);
        logModel.setUid(myUid);
        logModel.setMessage("自己：" + myUid + "，加入房间： " + channel + "成功！ " + elapsed);
        saveRecordLog("");
        loginRTM(userId);

    }

    /**
     * Removes the user's view, then polls manager roles again so a manager can take over if the
     * owner left.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        log.debug("onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
        doRemoveRemoteUi(uid);
        channelManagerAttributes();
        logModel.setMessage("用户退出房间： " + (uid & 0xFFFFFFFFL) + "， " + reason);
        saveRecordLog("");
    }

    /**
     * Moves to the UI thread and drops the event while finishing.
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
     * data holds different values per type, as the casts below show.
     */
    private void doHandleExtraCallback(int type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case MyEngineEventHandler.EVENT_TYPE_ON_APP_ERROR: { // connection error
                int subType = (int) data[0];
                if (subType == MyEngineEventHandler.NO_CONNECTION_ERROR) {
                    String msg = getString(R.string.msg_connection_error);
                    notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), msg));

                    showLongToast(msg);
                }
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_MUTED: // remote video muted
                peerUid = (int) data[0];
                muted = (boolean) data[1];

                doHideTargetView(peerUid, muted);
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_AUDIO_MUTED: // remote audio muted

                peerUid = (int) data[0];
                muted = (boolean) data[1];

                // Audio mute status is drawn only in the grid layout; in the small layout this
                // event changes nothing.
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> status = new HashMap<>();
                    status.put(peerUid, muted ? UserStatusData.AUDIO_MUTED : UserStatusData.DEFAULT_STATUS);
                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, status, null);
                }
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_SPEAKER_STATS: // audio volume indication
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // Maps uid to volume for the small dock's speaker indication.
                HashMap<Integer, Integer> volume = new HashMap<>();

                for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
                    peerUid = each.uid;
                    int peerVolume = each.volume;

                    volume.put(peerUid, peerVolume);
                }
                if (mSmallVideoViewAdapter != null) {
                    mSmallVideoViewAdapter.notifyUiChanged(mSmallUidsList, exceptUid, status, volume);
                }
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_STATS: // remote video stats
                IRtcEngineEventHandler.RemoteVideoStats remoteData = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                int totalFrozenTime = remoteData.totalFrozenTime;
                // Compares the cumulative frozen time with the previous report. Example: previous
                // 1000 and now 1700 grow by 700, which is over 500, so the weak-signal text shows;
                // a next report of 1800 grows by 100 and hides it.
                if ((totalFrozenTime - lastTotalFrozenTime) > 500) {
                    tv_sign_status.setVisibility(View.VISIBLE);
                } else {
                    tv_sign_status.setVisibility(View.GONE);
                }
                lastTotalFrozenTime = totalFrozenTime;
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_AGORA_MEDIA_ERROR: // error
                int error = (int) data[0];
                String description = (String) data[1];

                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), error + " " + description));
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_DATA_CHANNEL_MSG: // channel message
                peerUid = (int) data[0];
                byte[] content = (byte[]) data[1];

                // Channel bytes are decoded with the platform default charset.
                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(peerUid, String.valueOf(peerUid)), new String(content)));
                break;

            case MyEngineEventHandler.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED: // audio route changed
                int routing = (int) data[0];
                //扬声器状态恢复
                notifyHeadsetPlugged(routing);
                break;
        }
    }

    /**
     * Only logs the host count.
     */
    private void requestRemoteStreamType(final int currentHostCount) {
        log.debug("requestRemoteStreamType " + currentHostCount);
    }

    /**
     * Runs on the UI thread and does nothing if the uid had no view. The large view stays with the
     * adapter's excepted uid; if that uid was the one removed, switchToSmallVideoView falls back
     * to the local view.
     */
    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                Object target = mUidsList.remove(uid);
                if (target == null) {
                    return;
                }
                int bigBgUid = -1;
                if (mSmallVideoViewAdapter != null) {
                    bigBgUid = mSmallVideoViewAdapter.getExceptedUid();
                }

                log.debug("doRemoveRemoteUi " + (uid & 0xFFFFFFFFL) + " " + (bigBgUid & 0xFFFFFFFFL) + " " + mLayoutType);
                switchToSmallVideoView(bigBgUid == -1 ? config().mUid : bigBgUid);

                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), ("user " + (0xFFFFFFFFL & uid) + " left")));
            }
        });
    }

    /**
     * Hides the dock and rebuilds the grid around the local uid. Among the first five grid items,
     * the first remote uid gets high priority and the other remote uids normal priority.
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
                    rtcEngine().setRemoteUserPriority(uid, io.agora.rtc.Constants.USER_PRIORITY_HIGH);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (0xFFFFFFFFL & uid));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, io.agora.rtc.Constants.USER_PRIORITY_NORMAL);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (0xFFFFFFFFL & uid));
                }
            }
        }
    }

    /**
     * Falls back to the local surface when bigBgUid has none. Every surface is raised and then the
     * large one lowered, so the dock overlays it. The large view renders only that one surface,
     * and the rest go to the dock.
     */
    private void switchToSmallVideoView(int bigBgUid) {
        SurfaceView surface = mUidsList.get(bigBgUid);
        if (surface == null) {
            bigBgUid = config().mUid;
            surface = mUidsList.get(bigBgUid);
        }
        if (mUidsList.size() <= 1) {
            tv_single.setVisibility(View.VISIBLE);
        } else {
            tv_single.setVisibility(View.GONE);
        }
        HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
        slice.put(bigBgUid, surface);

        Iterator<SurfaceView> iterator = mUidsList.values().iterator();

        // Iterator maybe has threading issue when adding items to collection.
        while (iterator.hasNext()) {
            SurfaceView s = iterator.next();
            s.setZOrderOnTop(true);
            s.setZOrderMediaOverlay(true);
        }

        surface.setZOrderOnTop(false);
        surface.setZOrderMediaOverlay(false);

        mGridVideoViewContainer.notifyUiChanged(slice, bigBgUid, status, null);
        bindToSmallVideoView(bigBgUid);

        mLayoutType = LAYOUT_TYPE_SMALL;
        requestRemoteStreamType(mUidsList.size());
    }

    private int exceptUid;

    private HashMap<Integer, SurfaceView> mSmallUidsList = new HashMap<>();

    /**
     * The ViewStub is inflated only on the first call, since a stub can be inflated once.
     * mSmallUidsList gets every view except exceptUid. The adapter and list setup happen once;
     * later calls replace the item at mPosition. The remote user on the large view gets high
     * priority and other remote users normal priority.
     */
    private void bindToSmallVideoView(int exceptUid) {
        if (mSmallVideoViewDock == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.small_video_view_dock);
            mSmallVideoViewDock = (RelativeLayout) stub.inflate();
        }

        mSmallUidsList.clear();
        for (Map.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            int uid = entry.getKey();
            if (uid == exceptUid) {
                continue;
            }

            mSmallUidsList.put(uid, entry.getValue());
        }

        this.exceptUid = exceptUid;
        boolean twoWayVideoCall = mUidsList.size() == 2;
        boolean create = false;
        RecyclerView smallListView = (RecyclerView) findViewById(R.id.small_video_view_container);
        if (mSmallVideoViewAdapter == null) {
            create = true;
            mSmallVideoViewAdapter = new SmallVideoViewAdapter(this, config().mUid, exceptUid, mSmallUidsList);
            mSmallVideoViewAdapter.setHasStableIds(true);
            smallListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            smallListView.addItemDecoration(new SmallVideoViewDecoration());
            // A dock click makes that user the large view; mPosition is stored first because
            // bindToSmallVideoView reads it.
            smallListView.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (position >= 0) {
                        mPosition = position;
                        int clickUid = mSmallVideoViewAdapter.getUid(position);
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

            smallListView.setDrawingCacheEnabled(true);
            smallListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            smallListView.setHasFixedSize(true);
            DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
            defaultItemAnimator.setAddDuration(1000);
            defaultItemAnimator.setRemoveDuration(1000);
            smallListView.setItemAnimator(defaultItemAnimator);
        }
        smallListView.setAdapter(mSmallVideoViewAdapter);

        log.debug("bindToSmallVideoView " + twoWayVideoCall + " " + (exceptUid & 0xFFFFFFFFL));

        if (!create) {
            mSmallVideoViewAdapter.setLocalUid(config().mUid);
            mSmallVideoViewAdapter.removeItem(mPosition);
            mSmallVideoViewAdapter.addItem(mSmallUidsList, exceptUid, status, null, mPosition);
        }

        for (Integer tempUid : mUidsList.keySet()) {
            if (config().mUid != tempUid) {
                if (tempUid == exceptUid) {
                    rtcEngine().setRemoteUserPriority(tempUid, io.agora.rtc.Constants.USER_PRIORITY_HIGH);
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (tempUid & 0xFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(tempUid, io.agora.rtc.Constants.USER_PRIORITY_NORMAL);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (tempUid & 0xFFFFFFFFL));
                }
            }
        }

        smallListView.setVisibility(View.VISIBLE);

        mSmallVideoViewDock.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the reported route and shows the speaker icon as on only for the speakerphone route.
     */
    public void notifyHeadsetPlugged(final int routing) {
        log.info("notifyHeadsetPlugged " + routing + " " + mVideoMuted);

        mAudioRouting = routing;

        ImageView iv = (ImageView) findViewById(R.id.switch_speaker_id);
        if (mAudioRouting == io.agora.rtc.Constants.AUDIO_ROUTE_SPEAKERPHONE) {
            iv.setImageResource(R.drawable.btn_speaker);
        } else {
            iv.setImageResource(R.drawable.btn_speaker_off);
        }
    }

    TextView tv_count_down, tv_question;
    ImageView iv_question_show;
    private Question curQuestion;
    AndRatingBar ratingBar;

    /**
     * Tells the server questioning has begun; the response is only logged.
     */
    private void beginQuestion() {
        ((AGApplication) getApplication()).getUIController().beginQuestion(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                Log.d("CallActivity", response);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads the first question, sets its text, countdown and inspection points, then picks the
     * state. Not started gives START. Started with the flag set gives END. Started otherwise gives
     * NEXT. The countdown timer is started if missing. Responses with a non-zero code or no data
     * change nothing.
     */
    private void getFirstQuestion() {
        ((AGApplication) getApplication()).getUIController().getFirstQuestion(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject object = JSON.parseObject(response);
                JSONObject data = object.getJSONObject("data");
                if (object.getIntValue("code") == 0 && data != null) {
                    curQuestion = JSON.parseObject(data.toJSONString(), Question.class);
                    if (curQuestion != null) {
                        tv_question.setText(curQuestion.getQuestion());
                        recLen = curQuestion.getQuestionTime();
                        secondToTime(tv_count_down, recLen);
                        tv_count_down.setTextColor(getColor(android.R.color.white));
                        if (notEmpty(curQuestion.getInspectionPoints())) {
                            tv_point.setText(String.format(getString(R.string.text_point), curQuestion.getInspectionPoints()));
                        } else {
                            tv_point.setText("");
                        }
                        if (!isStart) {
                            //即将开始
                            setQuestionStatus(NEXT_QUESTION_START);
                        } else if (curQuestion.isFlag()) {
                            if (timer == null) {
                                timeCountdown();
                            }
                            setQuestionStatus(NEXT_QUESTION_END);
                        } else {
                            //显示倒计时
                            if (timer == null) {
                                timeCountdown();
                            }
                            setQuestionStatus(NEXT_QUESTION);
                        }
                        // The question is broadcast only once the interview has started, so a
                        // START state sends nothing.
                        if (questionStatus != NEXT_QUESTION_START) {
                            sendQuestionMessage(data);
                        }
                    }
                    logModel.setJson(response);
                    logModel.setMessage("获取第一题面试题成功：");
                    saveRecordLog("");
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * isLoading keeps getNextQuestion and saveScore from overlapping and is cleared in both of
     * their callbacks; isStart comes from getInterviewTime.
     */
    boolean isLoading = false;
    boolean isStart = false;

    /**
     * Sends the current question's score and asks for the next question. Duplicate calls while a
     * request is open, or calls with no question, return early. On success the new question is
     * broadcast and shown, and its time is loaded into recLen. The rating is cleared before the
     * next round.
     */
    private void getNextQuestion() {
        if (isLoading || curQuestion == null) {
            return;
        }
        isLoading = true;
        JSONObject params = new JSONObject();
        params.put("interviewRecordId", interviewRecordId);
        params.put("interviewerId", interviewerId);
        params.put("questionId", curQuestion.getId());
        params.put("score", (int) ratingBar.getRating());
        params.put("sort", curQuestion.getSort());
        params.put("role", VideoCallRoomRole);

        logModel.setJson(params.toJSONString());
        logModel.setMessage("获取下一题面试题！");
        saveRecordLog("");

        ((AGApplication) getApplication()).getUIController().getNextQuestion(params.toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject object = JSON.parseObject(response);
                JSONObject data = object.getJSONObject("data");
                if (object.getIntValue("code") == 0 && data != null) {
                    curQuestion = JSON.parseObject(data.toJSONString(), Question.class);
                    sendQuestionMessage(data);
                    tv_question.setText(curQuestion.getQuestion());
                    if (notEmpty(curQuestion.getInspectionPoints())) {
                        tv_point.setText(String.format(getString(R.string.text_point), curQuestion.getInspectionPoints()));
                    } else {
                        tv_point.setText("");
                    }
                    recLen = curQuestion.getQuestionTime();
                    if (timer == null) {
                        timeCountdown();
                    }//显示倒计时
                    ratingBar.setRating(0);

                    // A flagged question stops further automatic advancing in callTimeCountdown
                    // and moves to the END state.
                    if (curQuestion.isFlag()) {
                        isSkiped = true;
                        setQuestionStatus(NEXT_QUESTION_END);
                    }
                    tv_count_down.setTextColor(getColor(android.R.color.white));
                    logModel.setJson(response);
                    logModel.setMessage("获取下一题面试题成功！");
                    saveRecordLog("");
                }
                isLoading = false;
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
        });
    }

    /**
     * questionStatus is stored at once because callers on the timer thread read it right after;
     * the view changes run on the UI thread. HIDDEN clears curQuestion, so later getNextQuestion,
     * saveScore and callTimeCountdown's end step skip their work. cl_question is made visible in
     * every state.
     */
    private void setQuestionStatus(int status) {
        questionStatus = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case NEXT_QUESTION_START:
                        tv_next.setText(R.string.tv_start);
                        rl_score.setVisibility(View.VISIBLE);
                        break;
                    case NEXT_QUESTION://答题阶段
                        tv_next.setVisibility(View.VISIBLE);
                        tv_next.setText(R.string.tv_next);
                        ll_score.setVisibility(View.VISIBLE);
                        rl_score.setVisibility(View.VISIBLE);
                        break;
                    case NEXT_QUESTION_END:
                        ll_score.setVisibility(View.VISIBLE);
                        rl_score.setVisibility(View.VISIBLE);
                        tv_next.setVisibility(View.VISIBLE);
                        tv_next.setText(R.string.tv_end);
                        break;
                    case NEXT_QUESTION_SCORE:
                        tv_next.setVisibility(View.VISIBLE);
                        ll_score.setVisibility(View.VISIBLE);
                        rl_score.setVisibility(View.VISIBLE);
                        ratingBar.setIsIndicator(false);
                        tv_next.setText(R.string.tv_commit_score);
                        break;
                    case NEXT_QUESTION_CANDIDATE:
                        tv_count_down.setVisibility(View.GONE);
                        rl_score.setVisibility(View.GONE);
                        break;
                    case NEXT_QUESTION_HIDDEN:
                        ratingBar.setIsIndicator(true);
                        tv_next.setVisibility(View.GONE);
                        curQuestion = null;
                        break;
                }
                cl_question.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Submits the score through the same getNextQuestion endpoint. After a success with code 0, a
     * manager loses the button and the rating locks; a flagged question ends questioning for any
     * role. The log entry is written as soon as the request is sent.
     */
    private void saveScore() {
        if (isLoading || curQuestion == null) {
            return;
        }
        isLoading = true;
        JSONObject params = new JSONObject();
        params.put("interviewRecordId", interviewRecordId);
        params.put("interviewerId", interviewerId);
        params.put("questionId", curQuestion.getId());
        params.put("score", (int) ratingBar.getRating());
        params.put("sort", curQuestion.getSort());
        params.put("role", VideoCallRoomRole);
        ((AGApplication) getApplication()).getUIController().getNextQuestion(params.toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject object = JSON.parseObject(response);
                object.getJSONObject("data");

                if (object.getIntValue("code") == 0) {
                    if (VideoCallRoomRole == VideoCallRoomRole_manager) {
                        tv_next.setVisibility(View.GONE);
                        ratingBar.setIsIndicator(true);
                        showToast(mContext, getString(R.string.tv_commit_score_success));
                    }
                    if (curQuestion.isFlag()) {
                        //调起结束阶段(答题提前结束)
                        setQuestionStatus(NEXT_QUESTION_HIDDEN);
                    }
                }
                isLoading = false;
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
        });
        logModel.setJson(params.toJSONString());
        logModel.setMessage("副面试官评分！");
        saveRecordLog("");
    }

    /**
     * Frozen time from the previous remote video stats report, for the difference in
     * doHandleExtraCallback.
     */
    private int lastTotalFrozenTime;

    /**
     * Called for owners from addOrUpdateAttributes. It reads interval, skipPoint and the started
     * flag, starts the interview countdown only if already started, then loads the first question.
     * A non-zero code does nothing.
     */
    private void getInterviewTime() {
        ((AGApplication) getApplication()).getUIController().getInterviewTime(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String response) {
                JSONObject object = JSON.parseObject(response);
                if (object.getIntValue("code") == 0) {
                    JSONObject data = object.getJSONObject("data");
                    interval = data.getInteger("interval");
                    skipPoint = data.getInteger("skipPoint");
                    isStart = data.getBoolean("start");
                    if (isStart) {
                        callTimeCountdown(interval, skipPoint);
                    }
                    getFirstQuestion();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Treats null, blank text, and "null" or "undefined" in any case as empty; for example " NULL
     * " gives false.
     */
    private boolean notEmpty(Object value) {
        return value != null && !"".equals(value.toString().trim()) && !"null".equalsIgnoreCase(value.toString().trim()) && !"undefined".equalsIgnoreCase(value.toString().trim());
    }

    /**
     * Example: 125 seconds gives minute 2 and second 5, formatted as "02" and "05" into the
     * countdown string.
     */
    private void secondToTime(TextView textView, int totalSeconds) {
        long minute = totalSeconds / 60;//计算分钟
        long second = totalSeconds % 60;//计算秒
        textView.setText(String.format(getString(R.string.question_count_down), unitFormat(minute), unitFormat(second)));
    }

    /**
     * 不足两位时补零
     */
    private String unitFormat(long i) {
        String retStr;
        // Only 0 to 9 are padded. For example, 125 stays "125" and -5 stays "-5".
        if (i >= 0 && i < 10) {
            retStr = "0" + i;
        } else {
            retStr = "" + i;
        }
        return retStr;
    }
}
