/*
 * Runs one interview call screen. It joins an RTC video channel, and once that join succeeds it
 * logs into RTM and joins the RTM channel with the same name. There, participants publish their
 * uid and role as user attributes and broadcast JSON messages to learn each other's roles, hand
 * over the owner role and close the room. The role (owner 1, manager 2, member 101) comes from the
 * launch intent, but it drops to manager when another member already holds owner. It rises to
 * owner when, after someone leaves, nobody holds owner and this user has the smallest manager id.
 * Owner and manager devices load tips and questions from a server, step through questions with the
 * next button and score them on a rating bar, while two Timers post countdown ticks to a
 * main-thread Handler. Engine callbacks keep mUidsList, the uid-to-SurfaceView map, in step with
 * one big view plus a docked list of small views, and the static UserStatusData.ROLE_MAP is filled
 * along the way and cleared on teardown.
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
import com.alibaba.fastjson.JSONArray;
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
import io.agora.openvcall.ui.layout.DealerSmallVideoViewAdapter;
import io.agora.openvcall.ui.layout.DealerSmallVideoViewDecoration;
import io.agora.openvcall.ui.layout.GridVideoViewContainer;
import io.agora.openvcall.ui.layout.InChannelMessageListAdapter;
import io.agora.openvcall.ui.layout.MessageListDecoration;
import io.agora.propeller.Constant;
import io.agora.propeller.UIController;
import io.agora.propeller.UserStatusData;
import io.agora.propeller.ui.RecyclerItemClickListener;
import io.agora.rtc.Constants;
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

public class DealerCallActivity extends BaseActivity implements DuringCallEventHandler, BeforeCallEventHandler {

    /**
     * Values of mLayoutType: DEFAULT shows every surface in the grid, SMALL shows one big view
     * plus the docked list of small views; the screen starts in SMALL.
     */
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;

    private static final Logger log = LoggerFactory.getLogger(DealerCallActivity.class);

    private final String TAG = DealerCallActivity.class.getSimpleName();

    /**
     * Request code that links showCallOptions to the matching branch in onActivityResult.
     */
    private static final int CALL_OPTIONS_REQUEST = 3222;

    private GridVideoViewContainer mGridVideoViewContainer;

    private RelativeLayout mSmallVideoViewDock;

    /**
     * Role codes exchanged with other devices through the RTM "role" attribute and the
     * enter_channel message; received values are compared against these constants.
     */
    public static final int VideoCallRoomRole_owner = 1;
    public static final int VideoCallRoomRole_manager = 2;
    public static final int VideoCallRoomRole_member = 101;
    /**
     * Current role: read from the "role" intent extra in initUIandEvent, lowered to manager in
     * channelAttributes when another member is owner, and raised to owner by handler message 7.
     */
    public int VideoCallRoomRole = VideoCallRoomRole_owner;

    /**
     * Per-uid display status (VIDEO_MUTED or DEFAULT_STATUS) passed to the grid and small-view
     * adapters on every re-render, so a mute stays visible across layout switches.
     */
    private HashMap<Integer, Integer> status = new HashMap<>();
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>(); // uid = 0 || uid == EngineConfig.mUid
    /**
     * Position of the small view tapped last; when the adapter already exists,
     * bindToSmallVideoView replaces the item at this position.
     */
    private int mPosition;
    /**
     * uid currently shown in the big view, and therefore left out of mSmallUidsList.
     */
    private int exceptUid;
    public int mLayoutType = LAYOUT_TYPE_SMALL;

    /**
     * Local mute flags, flipped by the mute buttons before the engine call that uses them.
     */
    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;

    private volatile boolean mMixingAudio = false;
    /**
     * Last audio route reported by the engine; -1 until the first route event, which
     * onSwitchSpeakerClicked treats as "not speakerphone".
     */
    private volatile int mAudioRouting = -1; // Default
    private volatile boolean mFullScreen = false;

    private boolean mIsLandscape = false;

    private final Handler mUIHandler = new Handler();

    private InChannelMessageListAdapter mMsgAdapter;
    /**
     * Debug message lines behind mMsgAdapter, capped at 16 entries by notifyMessageChanged.
     */
    private ArrayList<io.agora.openvcall.model.Message> mMsgList;


    /**
     * Created in loginRTM after a successful login; it stays null if channel creation throws, so
     * the methods that use it check for null first.
     */
    RtmChannel mRtmChannel;
    /**
     * Created in initRTM before the RTC join, so it exists by the time onJoinChannelSuccess calls
     * loginRTM.
     */
    RtmClient mRtmClient;


    RelativeLayout cl_question;
    LinearLayout ll_score;
    /**
     * Question countdown: timer ticks recLen down once a second. Each new question only resets
     * recLen, so a running timer simply continues with the new value.
     */
    Timer timer = null;
    int recLen = 0;
    boolean isSkiped = false;
    /**
     * Frozen-time total from the previous remote video stats event, used to see how much it grew
     * since then.
     */
    private int lastTotalFrozenTime;
    /**
     * Interview countdown: call_timer ticks call_recLen down from the interval supplied by
     * getInterviewTime.
     */
    Timer call_timer = null;
    int call_recLen = 0;

    /**
     * Main-thread handler that the Timer threads and RTM callbacks post to, so views and role
     * changes run on the UI thread. Codes: 3 shows recLen, 8 turns the countdown red and pulses
     * it, 4 shows zero, 5 shows the interview time left, and 6 and 7 close the two attribute
     * rounds.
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
                case 8:
                    // Sent by timeCountdown for each of the last ten seconds, so the text turns
                    // red and pulses once per tick.
                    tv_count_down.setTextColor(Color.parseColor("#FF0000"));

                    // Scales from 1.0 to 1.2 about the view's centre, with the pivots given as
                    // absolute pixel offsets of half the width and height. With REVERSE and one
                    // repeat, it grows for 1000 ms and then shrinks back for another 1000 ms.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                            Animation.ABSOLUTE,
                            tv_count_down.getWidth() / 2.0f,
                            Animation.ABSOLUTE,
                            tv_count_down.getHeight() / 2.0f);
                    scaleAnimation.setDuration(1000);
                    scaleAnimation.setFillAfter(false);
                    scaleAnimation.setFillBefore(true);
                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                    scaleAnimation.setRepeatCount(1);
                    tv_count_down.startAnimation(scaleAnimation);
                    break;
                case 4:
                    secondToTime(tv_count_down, 0);
                    break;


                case 5:
                    tv_call_count.setVisibility(View.VISIBLE);
                    tv_call_count.setText(getTime(call_recLen));
                    break;
                case 6:
                    // arg2 holds the counter value before its increment, so the last of arg1
                    // answers carries arg1 - 1. With 3 members the answers carry 0, 1 and 2, and
                    // only the third passes. Attributes are therefore published once, after any
                    // demotion to manager has been applied.
                    if (msg.arg1 == msg.arg2 + 1) {
                        addOrUpdateAttributes();
                    }
                    break;
                case 7:
                    // Here arg2 is taken after the increment, so the round is complete when it
                    // equals arg1; with 4 members, the fourth answer carries 4. If no member then
                    // reported owner and this user's id is the smallest manager id, this device
                    // takes the owner role and republishes.
                    if (msg.arg1 == msg.arg2) {
                        if (!hasOwner && firstManager.equals(userId)) {
                            VideoCallRoomRole = VideoCallRoomRole_owner;
                            addOrUpdateAttributes();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Answers counted in the current channelManagerAttributes round; reset to 0 at the start of
     * each round.
     */
    int managerRoundAnswered = 0;
    int answered;//已答复的成员数，每个成员的属性答复一次
    /**
     * Listener given to createChannel; only text messages are acted on, and every other channel
     * event is ignored.
     */
    private RtmChannelListener mRtmChannelListener = new RtmChannelListener() {

        @Override
        public void onMessageReceived(RtmMessage message, RtmChannelMember fromMember) {
            String text = message.getText();
            try {
                // Each message is expected to be a JSON object with an rtm_type field; text that
                // fails to parse is printed and dropped by the outer catch.
                JSONObject object = JSON.parseObject(text);
                String rtm_type = object.getString("rtm_type");
                if ("enter_channel".equals(rtm_type)) {
                    try {
                        String uid = object.getString("uid");
                        int role = object.getIntValue("role");
                        // Records the sender's uid-to-role pair in the shared ROLE_MAP; a
                        // malformed uid or role is only printed.
                        UserStatusData.ROLE_MAP.put(uid, role);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendQuestionMessage();
                } else if ("close_channel".equals(rtm_type)) {
                    // An owner's close_channel ends the call here too, going through the same
                    // result path as a local hangup.
                    setResult();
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
        public void onMemberCountUpdated(int unused) {

        }


        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> list) {

        }


        @Override
        public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember rtmChannelMember) {

        }


        @Override
        public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember rtmChannelMember) {

        }
    };
    /**
     * States of the question panel. setQuestionStatus maps each state to the next button's label
     * and the score area's visibility, and the button's click handler compares that label to
     * decide what to do.
     */
    private final int NEXT_QUESTION_START = 0;
    private final int NEXT_QUESTION = 1;
    private final int NEXT_QUESTION_END = 2;
    private final int NEXT_QUESTION_SCORE = 3;
    private final int NEXT_QUESTION_HIDDEN = 4;
    private final int NEXT_QUESTION_CANDIDATE = 5;
    private int questionStatus = NEXT_QUESTION_START;
    private Question curQuestion;
    /**
     * Results of the latest channelManagerAttributes round, read by handler message 7 once every
     * member has answered.
     */
    boolean hasOwner;
    String firstManager;
    AndRatingBar ratingBar;
    /**
     * Every surface except the big one (exceptUid), rebuilt on each bindToSmallVideoView call and
     * given to the small-view adapter.
     */
    private HashMap<Integer, SurfaceView> mSmallUidsList = new HashMap<>();
    TextView tv_room_name, tv_count_down, tv_single, tv_sign_status, tv_question, tv_next, tv_resume, tv_point;
    ImageView iv_question_show;
    /**
     * Signal icons for onNetworkQuality; their bounds are set once in initUIandEvent, because
     * setCompoundDrawables draws a drawable at its own bounds.
     */
    Drawable signal_1, signal_2, signal_3, signal_4, signal_5;
    /**
     * Own RTC uid as an unsigned decimal string. It is set in onJoinChannelSuccess before the RTM
     * login, and therefore before the RTM channel that attributes and enter_channel messages need
     * exists.
     */
    private String myUid;
    /**
     * Blocks a second next-question request while one is in flight; both callbacks clear it.
     */
    boolean isLoading = false;
    RelativeLayout rl_score;
    /**
     * Skip point from getInterviewTime, passed into callTimeCountdown.
     */
    int skipPoint;
    TextView tv_call_count;
    /**
     * Interview length in seconds from getInterviewTime; the call countdown starts from it.
     */
    int interval;
    /**
     * Whether the server reports the interview as already started; set by getInterviewTime.
     */
    boolean isStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_call);
        mContext = DealerCallActivity.this;
    }

    @Override
    protected void permissionGranted() {
        super.permissionGranted();

    }

    @Override
    protected void initUIandEvent() {
        // Registers for both callback interfaces this class implements; removeEventHandler in
        // deInitUIandEvent undoes it.
        addEventHandler(this);

        tv_room_name = (TextView) findViewById(R.id.tv_room_name);
        tv_room_name.setText(roomName);

        // Each icon gets bounds equal to its minimum size, because setCompoundDrawables in
        // onNetworkQuality uses the bounds as they are.
        signal_1 = getResources().getDrawable(R.drawable.icon_signal_1, null);
        signal_1.setBounds(0, 0, signal_1.getMinimumWidth(), signal_1.getMinimumHeight());// 一定要设置好图片显示的大小
        signal_2 = getResources().getDrawable(R.drawable.icon_signal_2, null);
        signal_2.setBounds(0, 0, signal_2.getMinimumWidth(), signal_2.getMinimumHeight());// 一定要设置好图片显示的大小
        signal_3 = getResources().getDrawable(R.drawable.icon_signal_3, null);
        signal_3.setBounds(0, 0, signal_3.getMinimumWidth(), signal_3.getMinimumHeight());// 一定要设置好图片显示的大小
        signal_4 = getResources().getDrawable(R.drawable.icon_signal_4, null);
        signal_4.setBounds(0, 0, signal_4.getMinimumWidth(), signal_4.getMinimumHeight());// 一定要设置好图片显示的大小
        signal_5 = getResources().getDrawable(R.drawable.icon_signal_5, null);
        signal_5.setBounds(0, 0, signal_5.getMinimumWidth(), signal_5.getMinimumHeight());// 一定要设置好图片显示的大小
        tv_sign_status = (TextView) findViewById(R.id.tv_sign_status);
        tv_single = (TextView) findViewById(R.id.tv_single);
        cl_question = (RelativeLayout) findViewById(R.id.cl_question);
        ll_score = (LinearLayout) findViewById(R.id.ll_score);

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

        // Local preview surface. preview(true, ..., 0) binds it to uid 0, and it is stored under
        // key 0, which getLocalView and the "0" entry in ROLE_MAP match.
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());

        preview(true, surface, 0);
        // Kept out of the overlay layer, so remote small views, which are put on top, draw over
        // it.
        surface.setZOrderOnTop(false);
        surface.setZOrderMediaOverlay(false);

        mUidsList.put(0, surface); // get first surface view

        // The grid starts with only the local preview, which fills the screen until a remote video
        // is decoded.
        mGridVideoViewContainer.initViewContainer(this, 0, mUidsList, mIsLandscape); // first is now full view

        initMessageList();
        notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), "start join " + channelName + " as " + (config().mUid & 0xFFFFFFFFL)));

        // The RTM client is created now, but login waits for onJoinChannelSuccess, which supplies
        // myUid.
        initRTM();
        // The role is read before joinChannel, so it is known when onJoinChannelSuccess writes it
        // into ROLE_MAP.
        VideoCallRoomRole = getIntent().getIntExtra("role", VideoCallRoomRole_owner);

        joinChannel(channelName, config().mUid);

        optional();


        TextView tv_score_count = (TextView) findViewById(R.id.tv_score_count);
        ratingBar = (AndRatingBar) findViewById(R.id.ratingBar);

        ratingBar.setOnRatingChangeListener(new AndRatingBar.OnRatingChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onRatingChanged(AndRatingBar ratingBar, float rating) {
                // The cast truncates, so a rating of 3.5 is shown as 3.
                tv_score_count.setText(String.format(getString(R.string.rating_score), (int) rating));
            }
        });

        tv_count_down = (TextView) findViewById(R.id.tv_count_down);

        tv_resume = (TextView) findViewById(R.id.tv_resume);

        rl_score = (RelativeLayout) findViewById(R.id.rl_score);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_point = (TextView) findViewById(R.id.tv_point);

        // Members get no countdown, resume, next or inspection point controls; only owners and
        // managers drive questions.
        if (VideoCallRoomRole == VideoCallRoomRole_member) {
            tv_count_down.setVisibility(View.GONE);
            tv_resume.setVisibility(View.GONE);
            tv_next.setVisibility(View.GONE);
            tv_point.setVisibility(View.GONE);
        } else {
            tv_resume.setVisibility(View.VISIBLE);
            tv_next.setVisibility(View.VISIBLE);
            tv_point.setVisibility(View.VISIBLE);
        }
        tv_question = (TextView) findViewById(R.id.tv_question);
        tv_question.setMovementMethod(ScrollingMovementMethod.getInstance());

        iv_question_show = (ImageView) findViewById(R.id.iv_question_show);
        // Tapping the arrow toggles the tips text and flips the arrow icon to match.
        iv_question_show.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                int visibility = tv_question.getVisibility();
                if (visibility == View.VISIBLE) {
                    tv_question.setVisibility(View.GONE);
                    iv_question_show.setImageResource(R.drawable.icon_question_down);
                } else {
                    tv_question.setVisibility(View.VISIBLE);
                    iv_question_show.setImageResource(R.drawable.icon_question_up);
                }
            }
        });

        // The button's current label picks the action. The start label moves to END, starts both
        // countdowns if they are not running, and tells the server that questions begin. The next
        // label asks for the next question. The commit or end label hides the button.
        tv_next.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                String tv_text = tv_next.getText().toString();
                if (tv_text.equals(getString(R.string.tv_start_dealer))) {
                    setQuestionStatus(NEXT_QUESTION_END);
                    if (timer == null) {
                        timeCountdown();
                    }
                    if (call_timer == null) {
                        callTimeCountdown(interval, skipPoint);
                    }
                    beginQuestion();
                } else if (tv_text.equals(getString(R.string.tv_next1))) {
                    // A question whose needStatus is "1" needs a nonzero rating before the next
                    // one can be requested.
                    if (curQuestion.getNeedStatus().equals("1")) {
                        if (ratingBar.getRating() > 0) {
                            getNextQuestion();
                        } else {
                            showToast(mContext, getString(R.string.tv_please_score));
                        }
                    } else {
                        getNextQuestion();
                    }
                } else if (tv_text.equals(getString(R.string.tv_commit_score))
                        || tv_text.equals(getString(R.string.tv_end))) {
                    setQuestionStatus(NEXT_QUESTION_HIDDEN);
                }
            }
        });
        // Read once here and captured by the click listener below.
        String resumeUrl = getIntent().getStringExtra("resumeUrl");
        tv_resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no URL, the tap does nothing; otherwise the resume opens in a web view with
                // its title shown.
                if (!TextUtils.isEmpty(resumeUrl)) {
                    Intent intent = new Intent();
                    intent.putExtra("URL", resumeUrl);
                    intent.putExtra("isShowTitle", true);
                    ((AGApplication) getApplication()).getUIController().startWebViewActivity(DealerCallActivity.this, intent);
                }

            }
        });

        tv_call_count = (TextView) findViewById(R.id.tv_call_count);

    }

    //获取问题提示
    private void getQuestion() {
        ((AGApplication) getApplication()).getUIController().getDictList("dict_interview_tips", new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                // Joins every dictValue of the returned array with a trailing newline, so entries
                // A and B give "A\nB\n", then shows the tips panel.
                JSONArray array = JSON.parseArray(s);
                String str = "";
                for (int i = 0; i < array.size(); i++) {
                    str += array.getJSONObject(i).getString("dictValue") + "\n";
                }
                tv_question.setText(str);
                cl_question.setVisibility(View.VISIBLE);
                // Only the owner resets the panel to the start state here.
                if (VideoCallRoomRole == VideoCallRoomRole_owner) {
                    setQuestionStatus(NEXT_QUESTION_START);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    /**
     * Starts a Timer that fires at once and then every second on its own thread. The first tick
     * already decrements, so recLen 60 shows 59 straight away. When recLen would drop below zero
     * it is held at 0 and no more display messages are sent. The timer runs until deInitUIandEvent
     * cancels it, so a new recLen from the next question restarts the display.
     */
    void timeCountdown() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                recLen--;
                if (recLen > 0 && recLen <= 10) {
                    handler.sendEmptyMessage(8);
                }
                if (recLen >= 0) {
                    handler.sendEmptyMessage(3);
                } else {
                    recLen = 0;
                }
            }
        }, 0, 1000);    //立即开始，循环间隔1秒
    }

    /**
     * Counts call_recLen down from interval once a second, sending 5 before the check so that the
     * final 0 is still shown. The timer then cancels itself; with interval 3 the ticks show 2, 1
     * and 0. call_timer stays non-null afterwards, so the start button does not restart it.
     */
    void callTimeCountdown(int interval, int skipPoint) {
        this.call_recLen = interval;
        call_timer = new Timer();
        call_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                call_recLen--;
                handler.sendEmptyMessage(5);
                if (call_recLen <= 0) {
                    call_timer.cancel();
                } else {
                    if (call_recLen == interval - skipPoint) {

                    }
                }
            }
        }, 0, 1000);    //立即开始，循环间隔1秒
    }

    /**
     * Formats seconds as hh:mm:ss; negatives count as 0. For example, 3725 gives second 5,
     * minuteTemp 62, minute 2 and hour 1, so "01:02:05"; 125 gives "00:02:05"; 45 skips the minute
     * branch and gives "00:00:45".
     */
    public String getTime(int time) {
        if (time < 0) {
            time = 0;
        }
        int second = time % 60;
        int minuteTemp = time / 60;
        String result = "";
        if (second >= 10) {
            result = second + "";
        } else {
            result = "0" + second;
        }
        if (minuteTemp > 0) {
            int minute = minuteTemp % 60;
            int hour = minuteTemp / 60;
            if (minute >= 10) {
                result = minute + ":" + result;
            } else {
                result = "0" + minute + ":" + result;
            }
            if (hour > 0) {
                if (hour >= 10) {
                    result = hour + ":" + result;
                } else {
                    result = "0" + hour + ":" + result;
                }
            } else {
                result = "00:" + result;
            }
        } else {
            result = "00:00:" + result;
        }
        return result;
    }


    /**
     * A failure to create the client is logged and rethrown as an unchecked exception, so RTM
     * setup cannot fail silently.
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
     * Logs in with the RTMToken intent extra and the given id, then creates and joins an RTM
     * channel named like the RTC channel. Only after that join succeeds does channelAttributes
     * start the role exchange, and both join outcomes are written to the record log.
     */
    public void loginRTM(String userId) {
        String rtmToken = getIntent().getStringExtra("RTMToken");
        mRtmClient.login(rtmToken, userId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d("CAllActivity", "login success!");
                // follow these steps if you want to join channel after login.
                // step1.
                try {
                    // If creation throws, the method returns with mRtmChannel still null, so no
                    // attributes are published.
                    mRtmChannel = mRtmClient.createChannel(channelName, mRtmChannelListener); // return instance of RtmChannel
                } catch (RuntimeException e) {
                    Log.e(TAG, "Fails to create channel. Maybe the channel ID is invalid, or already in use. See the API Reference for more information.");
                    return;
                }
                // step 2
                mRtmChannel.join(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void responseInfo) {
                        Log.d(TAG, "Successfully joins the channel!");
                        channelAttributes();
                        logModel.setMessage("加入RTM成功！");
                        saveRecordLog("dealer");
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        Log.d(TAG, "join channel failure! errorCode = " + errorInfo.getErrorCode());
                        logModel.setMessage("加入RTM房间失败：" + errorInfo.getErrorCode());
                        saveRecordLog("dealer");
                    }
                });
            }

            // Login failure is only logged; no channel is created.
            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.d("CAllActivity", "login failure!");
            }
        });
    }

    /**
     * First role round after joining RTM. An owner asks the other members for their attributes,
     * steps down to manager if one of them already holds owner, and publishes through handler
     * message 6 once every member has answered. Any other role publishes at once. A second pass
     * then copies every member's uid and role into ROLE_MAP.
     */
    private void channelAttributes() {
        // step 3. Return a list of RtmChannelMember objects in the channel.
        if (mRtmChannel == null) {
            return;
        }
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
                // With this user counted, a size of 1 means nobody else is in the room yet. The
                // views are changed through runOnUiThread, because this runs in an RTM result
                // callback.
                if (rtmChannelMembers.size() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_single.setVisibility(View.VISIBLE);
                            tv_sign_status.setVisibility(View.GONE);
                        }
                    });

                }
                if (VideoCallRoomRole == VideoCallRoomRole_owner) {
                    // With nobody listed there is nothing to wait for, so the owner publishes
                    // directly.
                    if (rtmChannelMembers.isEmpty()) {
                        setQuestionStatus(NEXT_QUESTION_START);
                        addOrUpdateAttributes();
                    } else {
                        int member_count = rtmChannelMembers.size();
                        // Reset before the loop; every answer below, this user's own entry
                        // included, takes one number from it.
                        answered = 0;
                        for (int i = 0; i < member_count; i++) {
                            RtmChannelMember rtmChannelMember = rtmChannelMembers.get(i);
                            String memberId = rtmChannelMember.getUserId();
                            if (!memberId.equals(userId)) {
                                mRtmClient.getUserAttributes(memberId, new ResultCallback<List<RtmAttribute>>() {
                                    @Override
                                    public void onSuccess(List<RtmAttribute> attributeList) {

                                        String uid = "";
                                        int role = 0;
                                        for (RtmAttribute rtmAttribute : attributeList) {
                                            if (rtmAttribute.getKey().equals("uid")) {
                                                uid = rtmAttribute.getValue();
                                            }
                                            if (rtmAttribute.getKey().equals("role")) {
                                                role = Integer.parseInt(rtmAttribute.getValue());
                                            }
                                            // another member already owns the room, so this one becomes a manager
                                            if (rtmAttribute.getKey().equals("role")) {
                                                // Comparing the parsed value with the owner code
                                                // decides the demotion; the break stops reading this
                                                // member's remaining attributes.
                                                if (VideoCallRoomRole_owner == Integer.parseInt(rtmAttribute.getValue())) {
                                                    VideoCallRoomRole = VideoCallRoomRole_manager;
                                                    break;
                                                }
                                            }
                                        }
                                        UserStatusData.ROLE_MAP.put(uid, role);
                                        Message msg = new Message();
                                        msg.what = 6;
                                        msg.arg1 = member_count;
                                        msg.arg2 = answered++;
                                        handler.sendMessage(msg);

                                    }

                                    @Override
                                    public void onFailure(ErrorInfo errorInfo) {
                                        Message msg = new Message();
                                        msg.what = 6;
                                        msg.arg1 = member_count;
                                        msg.arg2 = answered++;
                                        handler.sendMessage(msg);
                                    }
                                });
                            } else {
                                // This user's own entry counts as an answer without a query, so
                                // the count still reaches member_count.
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = member_count;
                                msg.arg2 = answered++;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } else {
                    // Managers and members publish the role they arrived with, without checking
                    // the others.
                    addOrUpdateAttributes();
                }

                // Second pass over every member, this user included, only to fill ROLE_MAP; failed
                // queries leave the map as it is.
                for (int i = 0; i < rtmChannelMembers.size(); i++) {
                    RtmChannelMember rtmChannelMember = rtmChannelMembers.get(i);
                    String memberId = rtmChannelMember.getUserId();
                    mRtmClient.getUserAttributes(memberId, new ResultCallback<List<RtmAttribute>>() {
                        @Override
                        public void onSuccess(List<RtmAttribute> attributeList) {

                            String uid = "";
                            int role = 0;
                            for (RtmAttribute rtmAttribute : attributeList) {
                                if (rtmAttribute.getKey().equals("uid")) {
                                    uid = rtmAttribute.getValue();
                                }
                                if (rtmAttribute.getKey().equals("role")) {
                                    role = Integer.parseInt(rtmAttribute.getValue());
                                }
                            }
                            UserStatusData.ROLE_MAP.put(uid, role);

                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, errorInfo.toString());
            }
        });
    }

    /**
     * Election run after a user leaves. A manager resets hasOwner, firstManager and the counter,
     * then queries every member, itself included, noting whether anyone still holds owner and
     * which manager id is smallest by String.compareTo. When the last answer arrives, handler
     * message 7 decides whether this device becomes owner. Other roles fetch the list but do
     * nothing with it.
     */
    private void channelManagerAttributes() {
        // step 3. Return a list of RtmChannelMember objects in the channel.
        if (mRtmChannel == null) {
            return;
        }
        mRtmChannel.getMembers(new ResultCallback<List<RtmChannelMember>>() {
            @Override
            public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
                hasOwner = false;
                firstManager = "";
                managerRoundAnswered = 0;
                if (VideoCallRoomRole == VideoCallRoomRole_manager) {
                    int member_count = rtmChannelMembers.size();
                    for (int i = 0; i < member_count; i++) {
                        RtmChannelMember rtmChannelMember = rtmChannelMembers.get(i);
                        String memberId = rtmChannelMember.getUserId();
                        mRtmClient.getUserAttributes(memberId, new ResultCallback<List<RtmAttribute>>() {
                            @Override
                            public void onSuccess(List<RtmAttribute> attributeList) {

                                for (RtmAttribute rtmAttribute : attributeList) {
                                    // Blank role values are skipped before parseInt.
                                    if (rtmAttribute.getKey().equals("role") && !TextUtils.isEmpty(rtmAttribute.getValue())) {
                                        if (VideoCallRoomRole_owner == Integer.parseInt(rtmAttribute.getValue())) {
                                            hasOwner = true;
                                        }
                                        if (VideoCallRoomRole_manager == Integer.parseInt(rtmAttribute.getValue()) && (TextUtils.isEmpty(firstManager) || memberId.compareTo(firstManager) < 0)) {
                                            firstManager = memberId; // the lowest id: every device picks the same manager, whatever order the answers come in
                                        }
                                    }
                                }
                                // Failures are counted too, so a failed query still lets the round
                                // reach member_count.
                                managerRoundAnswered++;
                                Message msg = new Message();
                                msg.what = 7;
                                msg.arg1 = member_count;
                                msg.arg2 = managerRoundAnswered;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                managerRoundAnswered++;
                                Message msg = new Message();
                                msg.what = 7;
                                msg.arg1 = member_count;
                                msg.arg2 = managerRoundAnswered;
                                handler.sendMessage(msg);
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
     * Publishes userId, uid and role as local user attributes, with no result callback, then
     * announces the same role and uid to the channel with enter_channel. An owner also loads the
     * interview time, and owners and managers reload the tips panel; each role round and each
     * promotion repeats these loads.
     */
    private void addOrUpdateAttributes() {
        List<RtmAttribute> attributeList = new ArrayList<>();
        // myUid was set in onJoinChannelSuccess before the RTM login, so it is filled in by the
        // time this runs.
        RtmAttribute attribute = new RtmAttribute("userId", userId);
        RtmAttribute attribute1 = new RtmAttribute("uid", myUid);
        RtmAttribute attribute2 = new RtmAttribute("role", String.valueOf(VideoCallRoomRole));
        attributeList.add(attribute);
        attributeList.add(attribute1);
        attributeList.add(attribute2);
        mRtmClient.addOrUpdateLocalUserAttributes(attributeList, null);
        sendChannelMessage();
        if (VideoCallRoomRole == VideoCallRoomRole_owner) {
            getInterviewTime();
        }
        if (VideoCallRoomRole != VideoCallRoomRole_member) {
            getQuestion();
        }
    }

    /**
     * Sends text to the RTM channel, doing nothing while the channel is null; delivery results are
     * ignored.
     */
    public void sendChannelMessage(String msg) {
        // step 1. create a message
        if (mRtmChannel == null) {
            return;
        }
        RtmMessage message = mRtmClient.createMessage();
        message.setText(msg);
        // step 2
        mRtmChannel.sendMessage(message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
            }
        });
    }

    /**
     * Payload read by the other devices' onMessageReceived, which stores uid to role in ROLE_MAP;
     * user_name carries channelName. It is sent again on every remote join, so newcomers also
     * receive it.
     */
    private void sendChannelMessage() {
        JSONObject object = new JSONObject();
        object.put("rtm_type", "enter_channel");
        object.put("role", VideoCallRoomRole);
        object.put("uid", myUid);
        object.put("user_name", channelName);
        sendChannelMessage(object.toJSONString());
    }

    private void sendQuestionMessage(JSONObject object) {
        object.put("rtm_type", "switch_question");
    }

    private void sendQuestionMessage() {
        if (VideoCallRoomRole == VideoCallRoomRole_owner) {
            if (curQuestion != null && questionStatus != NEXT_QUESTION_START) {
                JSONObject object = JSON.parseObject(JSON.toJSONString(curQuestion));
                object.put("rtm_type", "switch_question");
            }

        }
    }

    /**
     * Tells every device in the channel to end its call, then reports the end of the interview to
     * the server without waiting for the reply. The caller finishes this activity afterwards.
     */
    private void sendCloseChannelMessage() {
        JSONObject object = new JSONObject();
        object.put("rtm_type", "close_channel");
        sendChannelMessage(object.toJSONString());
        ((AGApplication) getApplication()).getUIController().getEndDealerInterviewTime(interviewRecordId, null);

    }

    /**
     * Stores the state at once and applies it to the views on the UI thread, since server
     * callbacks also call it. The label set here is what the next button compares against. HIDDEN
     * also clears curQuestion, so getNextQuestion returns early until a new question is set. The
     * question panel is made visible in every state.
     */
    private void setQuestionStatus(int status) {
        this.questionStatus = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case NEXT_QUESTION_START:
                        tv_next.setText(R.string.tv_start_dealer);
                        rl_score.setVisibility(View.VISIBLE);
                        break;
                    case NEXT_QUESTION:
                        tv_next.setVisibility(View.VISIBLE);
                        tv_next.setText(R.string.tv_next1);
                        rl_score.setVisibility(View.VISIBLE);
                        break;
                    case NEXT_QUESTION_SCORE:
                        tv_next.setVisibility(View.VISIBLE);
                        rl_score.setVisibility(View.VISIBLE);
                        ratingBar.setIsIndicator(false);
                        tv_next.setText(R.string.tv_commit_score);
                        break;
                    case NEXT_QUESTION_END:
                        rl_score.setVisibility(View.VISIBLE);
                        tv_next.setVisibility(View.VISIBLE);
                        tv_next.setText(R.string.tv_end);
                        break;
                    case NEXT_QUESTION_HIDDEN:
                        ratingBar.setIsIndicator(true);
                        tv_next.setVisibility(View.GONE);
                        curQuestion = null;
                        break;
                    case NEXT_QUESTION_CANDIDATE:
                        tv_count_down.setVisibility(View.GONE);
                        rl_score.setVisibility(View.GONE);
                        break;
                }
                cl_question.setVisibility(View.VISIBLE);
            }
        });

    }


    private void onBigVideoViewClicked(View view, int position) {
        log.debug("onItemClick " + view + " " + position + " " + mLayoutType);

        toggleFullscreen();
    }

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

    private void makeActivityContentShownUnderStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.agora_blue));
            }
        }
    }

    private void showOrHideStatusBar(boolean hide) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            if (hide) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void toggleFullscreen() {
        mFullScreen = !mFullScreen;
        showOrHideCtrlViews(mFullScreen);

        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOrHideStatusBar(mFullScreen);
            }
        }, 200); // Delay UI
    }

    private void showOrHideCtrlViews(boolean hide) {
        findViewById(R.id.bottom_action_container).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.msg_list).setVisibility((hide || !Constant.DEBUG_INFO_ENABLED) ? View.INVISIBLE : View.VISIBLE);

    }

    private void relayoutForVirtualKeyPad(int mOrientation) {
        int virtualKeyHeight = virtualKeyHeight();
        final LinearLayout mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        ViewGroup.MarginLayoutParams fmp = (ViewGroup.MarginLayoutParams) mBottomContainer.getLayoutParams();
        if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
            fmp.bottomMargin = 0;
            fmp.rightMargin = virtualKeyHeight;
            fmp.leftMargin = 0;
        } else {
            fmp.bottomMargin = virtualKeyHeight;
            fmp.leftMargin = 0;
            fmp.rightMargin = 0;
        }
    }

    public synchronized void showCallOptions() {
        // hack: will start new activity later, here sync it with onActivityResult()
        Intent i = new Intent(this, CallOptionsActivity.class);
        startActivityForResult(i, CALL_OPTIONS_REQUEST);
    }

    /**
     * On return from call options, the debug message list's visibility is reapplied from
     * Constant.DEBUG_INFO_ENABLED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CALL_OPTIONS_REQUEST) {
            RecyclerView msgListView = (RecyclerView) findViewById(R.id.msg_list);
            msgListView.setVisibility(Constant.DEBUG_INFO_ENABLED ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Closes the keyboard for the message input, hides the input row and shows the action bar
     * again.
     */
    public void onClickHideIME(View view) {
        log.debug("onClickHideIME " + view);

        closeIME(findViewById(R.id.msg_content));
        findViewById(R.id.msg_input_container).setVisibility(View.GONE);
        findViewById(R.id.bottom_action_container).setVisibility(View.VISIBLE);
    }

    /**
     * Stable-id adapter over mMsgList in a vertical list; notifyMessageChanged refreshes it after
     * each append.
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
     * Appends a debug line and caps the list at 16. Each call adds one entry, so an overflow
     * leaves 17 entries, toRemove is 1, and only the oldest entry at index 0 goes. Its callers
     * here run on the UI thread, which the adapter notification needs.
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

    /**
     * Hardware volume keys adjust the voice call stream while this screen is in front.
     */
    private void optional() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void optionalDestroy() {

    }

    private int getVideoEncResolutionIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int index = pref.getInt("pref_profile_index", 3);

        // Sanity check
        if (index > ConstantApp.VIDEO_DIMENSIONS.length - 1) {
            index = 3;

            // Save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_profile_index", index);
            editor.apply();
        }

        return index;
    }

    private int getVideoEncFpsIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int index = pref.getInt("pref_ENC_fps", 3);

        // Sanity check
        if (index > ConstantApp.VIDEO_FPS.length - 1) {
            index = 3;

            // Save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_ENC_fps", index);
            editor.apply();
        }

        return index;
    }

    private void doConfigEngine(String encryptionKey, String encryptionMode) {
        VideoEncoderConfiguration.VideoDimensions videoDimension = ConstantApp.VIDEO_DIMENSIONS[getVideoEncResolutionIndex()];
        VideoEncoderConfiguration.FRAME_RATE videoFps = ConstantApp.VIDEO_FPS[getVideoEncFpsIndex()];

        configEngine(videoDimension, videoFps, encryptionKey, encryptionMode);
    }

    public void onSwitchCameraClicked(View view) {
        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.switchCamera();
    }

    /**
     * Asks for the speakerphone unless the last reported route already is the speakerphone; since
     * mAudioRouting starts at -1, the first tap turns the speaker on. The icon changes only when
     * the engine reports the new route.
     */
    public void onSwitchSpeakerClicked(View view) {
        RtcEngine rtcEngine = rtcEngine();
        rtcEngine.setEnableSpeakerphone(mAudioRouting != Constants.AUDIO_ROUTE_SPEAKERPHONE);
    }

    /**
     * Flips the static beauty flag in Constant and turns the preprocessor on or off to match,
     * setting fixed effect parameters first when turning it on; the icon follows the new flag.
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

    @Override
    public void onBackPressed() {
        // Back key is ignored during the call
    }

    /**
     * Teardown. It logs out of RTM and leaves and releases the channel and client, catching any
     * exception so the RTC teardown still runs. It then leaves the RTC channel, stops the preview,
     * unregisters callbacks, drops the surfaces, cancels both timers and clears the static
     * ROLE_MAP, so the next call starts empty.
     */
    @Override
    protected void deInitUIandEvent() {
        try {
            if (mRtmClient != null) {
                mRtmClient.logout(null);
            }
            if (mRtmChannel != null) {
                mRtmChannel.leave(null);
                mRtmChannel.release();
            }
            if (mRtmClient != null) {
                mRtmClient.release();
            }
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
        UserStatusData.ROLE_MAP.clear();
    }

    /**
     * Leaves the RTC channel named in the engine config and unbinds the local preview.
     */
    private void doLeaveChannel() {
        leaveChannel(config().mChannel);
        preview(false, null, 0);
    }

    /**
     * An owner with at least one remote surface (more than the local one in mUidsList) chooses
     * between ending the interview for everyone and just leaving; everyone else goes straight to
     * the confirmation dialog. The chosen index decides the marker string passed to
     * showHangupDialog.
     */
    public void onHangupClicked(View view) {
        log.info("onHangupClicked " + view);
        if (VideoCallRoomRole == VideoCallRoomRole_owner && mUidsList.size() > 1) {
            final ActionSheetDialog dialog = new ActionSheetDialog(DealerCallActivity.this, new String[]{getString(R.string.finish_dealer_interview), getString(R.string.exit_room)}, null);
            dialog.isTitleShow(false)
                    .layoutAnimation(null).show();

            dialog.setOnOperItemClickL(new OnOperItemClickL() {
                @Override
                public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            logModel.setMessage("主面试官结束访谈！");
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
     * Only a type equal to "sendCloseChannelMessage" closes the channel for everyone; any other
     * value just leaves. Members see a different prompt text from owners and managers.
     */
    private void showHangupDialog(String type) {
        String content;

        if (VideoCallRoomRole == VideoCallRoomRole_member) {
            content = getString(R.string.exit_room_tip_dealer);
        } else {
            content = getString(R.string.exit_room_tip2_dealer);
        }

        final NormalDialog dialog = new NormalDialog(mContext);
        dialog.content(content)
                .style(NormalDialog.STYLE_TWO)
                .titleTextSize(23).show();

        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // The first button only dismisses, so the call continues.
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
                        // Confirm path: an optional close broadcast, then the record log, then
                        // finishing with a result.
                        saveRecordLog("dealer");
                        setResult();
                    }
                }
        );
    }

    /**
     * Shared exit for a local hangup and a received close_channel. Members stop the recording
     * first. interviewRecordId, interviewerId and the current role, which can differ from the
     * launch role after an election, go back to the caller with RESULT_OK.
     */
    private void setResult() {
        if (VideoCallRoomRole == VideoCallRoomRole_member){
            stopRecording();
        }
        Intent intent = new Intent();
        intent.putExtra("interviewRecordId", interviewRecordId);
        intent.putExtra("interviewerId", interviewerId);
        intent.putExtra("role", VideoCallRoomRole);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Needs a local surface attached to a layout; otherwise it logs and changes nothing. Muting
     * stops sending local video and marks the own uid VIDEO_MUTED, so its view is drawn hidden.
     */
    public void onVideoMuteClicked(View view) {
        log.info("onVoiceChatClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);

        if (mUidsList.size() == 0) {
            return;
        }

        SurfaceView surface = getLocalView();
        if (surface == null || surface.getParent() == null) {
            log.warn("onVoiceChatClicked " + view + " " + surface);
            return;
        }

        RtcEngine rtcEngine = rtcEngine();
        // The flag is flipped inside the call, so the engine receives the new value.
        rtcEngine.muteLocalVideoStream(mVideoMuted = !mVideoMuted);
        ImageView iv = (ImageView) view;
        iv.setImageResource(mVideoMuted ? R.drawable.btn_camera_off : R.drawable.btn_camera);

        hideLocalView(mVideoMuted);
    }

    /**
     * The local preview is stored under 0 but may also sit under the own uid, so both keys match;
     * the first match in HashMap order is returned.
     */
    private SurfaceView getLocalView() {
        for (Map.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            if (entry.getKey() == 0 || entry.getKey() == config().mUid) {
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
     * Records the new status, then re-renders whichever view holds the target: the big view when
     * its uid matches, otherwise the small-view list with all current statuses.
     */
    private void doHideTargetView(int targetUid, boolean hide) {
        status.put(targetUid, hide ? UserStatusData.VIDEO_MUTED : UserStatusData.DEFAULT_STATUS);
        UserStatusData bigBgUser = mGridVideoViewContainer.getItem(0);

        if (bigBgUser.mUid == targetUid) {
            HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
            SurfaceView bigUser = mUidsList.get(targetUid);
            // Surfaces exist only for uids whose video has been decoded, so a target without one
            // falls back to the own uid.
            if (bigUser == null) {
                targetUid = config().mUid;
                bigUser = mUidsList.get(targetUid);
            }

            slice.put(targetUid, bigUser);

            // Every surface goes into the overlay layer and the big one back down, so the small
            // views always draw above the big view.
            for (SurfaceView s : mUidsList.values()) {
                s.setZOrderOnTop(true);
                s.setZOrderMediaOverlay(true);
            }

            bigUser.setZOrderOnTop(false);
            bigUser.setZOrderMediaOverlay(false);

            mGridVideoViewContainer.notifyUiChanged(slice, targetUid, status, null);
        } else {
            log.warn("SmallVideoViewAdapter call notifyUiChanged " + mSmallUidsList + " " + (bigBgUser.mUid & 0xFFFFFFFFL)
                    + " target: " + (targetUid & 0xFFFFFFFFL) + "==" + targetUid + " " + status);
            if (mSmallVideoViewAdapter != null) {
                mSmallVideoViewAdapter.notifyUiChanged(mSmallUidsList, exceptUid, status, null);
            }
        }
    }

    /**
     * Does nothing while no surface exists; otherwise it toggles sending local audio and the
     * button icon.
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
     * Toggles playing the bundled asset into the call; the icon follows the flag.
     */
    public void onMixingAudioClicked(View view) {
        log.info("onMixingAudioClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted + " mixing_audio: " + mMixingAudio);

        if (mUidsList.size() == 0) {
            return;
        }

        mMixingAudio = !mMixingAudio;

        RtcEngine rtcEngine = rtcEngine();
        if (mMixingAudio) {
            // the MIC can even be broken actually, here we only play the music
            rtcEngine.startAudioMixing("/assets/qt.mp3", false, false, -1);
        } else {
            rtcEngine.stopAudioMixing();
        }

        ImageView iv = (ImageView) view;
        iv.setImageResource(mMixingAudio ? R.drawable.btn_audio_mixing : R.drawable.btn_audio_mixing_off);
    }

    /**
     * Maps the downlink quality code to an icon at the right of the room name, on the UI thread.
     * Codes 1 and 8 show signal_5, 2 to 5 show signal_4 down to signal_1, and 6, 7 or any other
     * value remove the icon.
     */
    @Override
    public void onNetworkQuality(int uid, int txQuality, final int rxQuality) {
        log.debug("onNetworkQuality: " + rxQuality);
        //网络质量分类
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (rxQuality) {
                    case 1:
                    case 8:

                        tv_room_name.setCompoundDrawables(null, null, signal_5, null);// 设置到右侧
                        break;
                    case 2:
                        tv_room_name.setCompoundDrawables(null, null, signal_4, null);// 设置到右侧
                        break;
                    case 3:
                        tv_room_name.setCompoundDrawables(null, null, signal_3, null);// 设置到右侧
                        break;
                    case 4:
                        tv_room_name.setCompoundDrawables(null, null, signal_2, null);// 设置到右侧
                        break;
                    case 5:
                        tv_room_name.setCompoundDrawables(null, null, signal_1, null);// 设置到右侧
                        break;
                    case 6:
                    case 7:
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
    public void onRemoteAudioStateChanged(int uid, final int state, int reason, int elapsed) {
    }

    /**
     * Re-announces this device's role and uid so the newcomer receives them. A member with no
     * recording session id yet also calls getResourceId.
     */
    @Override
    public void onUserJoined(int uid) {
        log.debug("onUserJoined " + (uid & 0xFFFFFFFFL));

        logModel.setMessage("用户："+ (uid & 0xFFFFFFFFL) + "，加入房间： " + channelName);
        saveRecordLog("dealer");
        sendChannelMessage();
        if (VideoCallRoomRole == VideoCallRoomRole_member && TextUtils.isEmpty(sid)) {
            getResourceId(myUid, "dealer");
        }
    }

    /**
     * Surfaces are created on the first decoded frame rather than on join, so a user who sends no
     * video gets no view.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        log.debug("onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);
        doRenderRemoteUi(uid);
    }

    /**
     * Runs on the UI thread and ignores a finishing activity and uids that already have a surface.
     * It creates a surface, binds the remote stream in fit mode, and rebuilds the small layout
     * around the current big uid (the adapter's excepted uid, or the own uid before the adapter
     * exists). A new arrival therefore joins the small list instead of taking the big view.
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
                // New remote surfaces start in the overlay layer, because they begin as small
                // views.
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);

                rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));

                final int bigBgUid = (mSmallVideoViewAdapter == null) ? config().mUid :
                        mSmallVideoViewAdapter.getExceptedUid();

                switchToSmallVideoView(bigBgUid);

                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), ("video from user " + (uid & 0xFFFFFFFFL) + " decoded")));
            }
        });
    }

    /**
     * Masks the signed uid to unsigned, so -2 becomes "4294967294". The own role is stored under
     * that uid and under "0", the key of the local preview, before the RTM login starts the role
     * exchange.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        myUid = String.valueOf(uid & 0xFFFFFFFFL);
        logModel.setUid(myUid);
        logModel.setMessage("自己："+ myUid + "，加入房间： "+channel+"成功！ " + elapsed);
        saveRecordLog("dealer");
        UserStatusData.ROLE_MAP.put(myUid, VideoCallRoomRole);
        UserStatusData.ROLE_MAP.put("0", VideoCallRoomRole);

        loginRTM(userId);
    }

    /**
     * Removes the view, then re-runs the manager election, since the one who left may have been
     * the owner; only managers act on that round.
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        log.debug("onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
        doRemoveRemoteUi(uid);
        channelManagerAttributes();
        logModel.setMessage("用户退出房间： " + (uid & 0xFFFFFFFFL) + "， " + reason);
        saveRecordLog("dealer");
    }


    /**
     * Engine callbacks are moved to the UI thread and dropped once the activity is finishing.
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

    private void doHandleExtraCallback(int type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case MyEngineEventHandler.EVENT_TYPE_ON_DATA_CHANNEL_MSG: { // data stream message from a peer
                peerUid = (Integer) data[0];
                byte[] content = (byte[]) data[1];
                // The bytes are decoded with the platform default charset.
                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(peerUid, String.valueOf(peerUid)), new String(content)));
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_MUTED: { // peer video muted
                peerUid = (Integer) data[0];
                muted = (Boolean) data[1];

                doHideTargetView(peerUid, muted);
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_AUDIO_MUTED: { // peer audio muted
                peerUid = (Integer) data[0];
                muted = (Boolean) data[1];

                // Audio mute is shown only in the grid layout, using a one-entry status map
                // instead of the shared status field.
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> status = new HashMap<>();
                    status.put(peerUid, muted ? UserStatusData.AUDIO_MUTED : UserStatusData.DEFAULT_STATUS);
                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, status, null);
                }

                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_SPEAKER_STATS: { // audio volume indication
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // Volumes keyed by uid go to the small-view list together with the stored
                // statuses.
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
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_AGORA_MEDIA_ERROR: { // engine error
                int error = (Integer) data[0];
                String description = (String) data[1];
                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), error + " " + description));
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_USER_VIDEO_STATS: { // remote video stats
                IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                int totalFrozenTime = stats.totalFrozenTime;
                // show the weak signal hint when the frozen time grew by more than 500 since the last stats
                if (totalFrozenTime - lastTotalFrozenTime > 500) {
                    tv_sign_status.setVisibility(View.VISIBLE);
                } else {
                    tv_sign_status.setVisibility(View.GONE);
                }
                // Stored for the next difference. Totals of 1200 then 1900 differ by 700 and show
                // the hint; a following 2000 differs by only 100 and hides it.
                lastTotalFrozenTime = totalFrozenTime;
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_APP_ERROR: { // application error
                int subType = (Integer) data[0];
                // Only the no-connection error is shown, as a debug line and a long toast.
                if (subType == MyEngineEventHandler.NO_CONNECTION_ERROR) {
                    String msg = getString(R.string.msg_connection_error);
                    notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), msg));
                    showLongToast(msg);
                }
                break;
            }

            case MyEngineEventHandler.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED: { // audio route changed
                notifyHeadsetPlugged((Integer) data[0]);
                break;
            }
        }
    }

    private void requestRemoteStreamType(final int currentHostCount) {
        log.debug("requestRemoteStreamType " + currentHostCount);
    }

    /**
     * Runs on the UI thread: it removes uid's surface and returns if there was none. It then
     * rebuilds the small layout around the current big uid; if the departing user was the big one,
     * switchToSmallVideoView finds no surface and uses the own uid.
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

                // -1 stands for "no small-view adapter yet" and is replaced by the own uid below.
                int bigBgUid = -1;
                if (mSmallVideoViewAdapter != null) {
                    bigBgUid = mSmallVideoViewAdapter.getExceptedUid();
                }

                log.debug("doRemoveRemoteUi " + (uid & 0xFFFFFFFFL) + " " + (bigBgUid & 0xFFFFFFFFL) + " " + mLayoutType);

                switchToSmallVideoView((bigBgUid == -1) ? config().mUid : bigBgUid);

                notifyMessageChanged(new io.agora.openvcall.model.Message(new User(0, null), ("user " + (0xFFFFFFFFL & uid) + " left")));
            }
        });
    }

    /**
     * Shows every surface in the grid with the own uid first. Among the first five grid items, the
     * first remote gets high priority and the other remotes normal priority.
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
                    log.debug("setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (0xFFFFFFFFL & uid));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, Constants.USER_PRIORITY_NORMAL);
                    log.debug("setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (0xFFFFFFFFL & uid));
                }
            }
        }
    }

    /**
     * Puts bigBgUid in the big view, or the own uid when bigBgUid has no surface, and shows the
     * alone hint when only one surface exists. It puts every surface in the overlay layer except
     * the big one, then rebuilds the small list without it.
     */
    private void switchToSmallVideoView(int bigBgUid) {
        SurfaceView surface = mUidsList.get(bigBgUid);
        if (surface == null) {
            bigBgUid = config().mUid;
            surface = mUidsList.get(bigBgUid);
        }
        // One surface means only the local preview, so the alone hint shows and the weak-signal
        // hint is hidden.
        if (mUidsList.size() <= 1) {
            tv_single.setVisibility(View.VISIBLE);
            tv_sign_status.setVisibility(View.GONE);
        } else {
            tv_single.setVisibility(View.GONE);
        }
        HashMap<Integer, SurfaceView> slice = new HashMap<>(1);
        slice.put(bigBgUid, surface);
        Iterator<SurfaceView> iterator = mUidsList.values().iterator();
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

    /**
     * Created on the first bindToSmallVideoView call; while it is null, callers use the own uid as
     * the big view.
     */
    private DealerSmallVideoViewAdapter mSmallVideoViewAdapter;

    /**
     * Fills mSmallUidsList with every surface except exceptUid, shows scroll hints when there are
     * more than three small views, and builds or updates the adapter. It then sets stream
     * priorities so that only the big remote is high.
     */
    private void bindToSmallVideoView(int exceptUid) {
        // A ViewStub can be inflated only once, so the inflated dock is kept and reused.
        if (mSmallVideoViewDock == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.small_video_view_dealer); // lazy initialize
            mSmallVideoViewDock = (RelativeLayout) stub.inflate();
        }

        mSmallUidsList.clear();
        for (Map.Entry<Integer, SurfaceView> entry : mUidsList.entrySet()) {
            int mapKey = entry.getKey();
            if (mapKey != exceptUid) {
                mSmallUidsList.put(mapKey, entry.getValue());
            }
        }

        boolean twoWayVideoCall = mUidsList.size() == 2;
        this.exceptUid = exceptUid;

        RecyclerView recycler = (RecyclerView) findViewById(R.id.small_video_view_container);
        boolean create = false;

        RelativeLayout ll_up = (RelativeLayout) findViewById(R.id.ll_up);
        RelativeLayout ll_down = (RelativeLayout) findViewById(R.id.ll_down);
        LinearLayout ll_video_bg = (LinearLayout) findViewById(R.id.ll_video_bg);
        // Above three small views the up and down hints and a grey backing show; otherwise they
        // are hidden and the background is cleared.
        if (mSmallUidsList.size() > 3) {
            ll_up.setVisibility(View.VISIBLE);
            ll_down.setVisibility(View.VISIBLE);
            ll_video_bg.setBackgroundResource(R.drawable.half_rounded_bg_grey);
        } else {
            ll_up.setVisibility(View.INVISIBLE);
            ll_down.setVisibility(View.INVISIBLE);
            ll_video_bg.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // The first call builds the adapter and the list wiring, where tapping a small view makes
        // its uid the big one.
        if (mSmallVideoViewAdapter == null) {
            create = true;
            mSmallVideoViewAdapter = new DealerSmallVideoViewAdapter(this, config().mUid, exceptUid, mSmallUidsList);
            mSmallVideoViewAdapter.setHasStableIds(true);
            recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            recycler.addItemDecoration(new DealerSmallVideoViewDecoration(mContext));

            recycler.addOnItemTouchListener(new RecyclerItemClickListener(getBaseContext(), new RecyclerItemClickListener.OnItemClickListener() {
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

            recycler.setDrawingCacheEnabled(true);
            recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            recycler.setHasFixedSize(true);
            DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
            defaultItemAnimator.setAddDuration(1000);
            defaultItemAnimator.setRemoveDuration(1000);
            recycler.setItemAnimator(defaultItemAnimator);
        }
        recycler.setAdapter(mSmallVideoViewAdapter);

        log.debug("bindToSmallVideoView " + twoWayVideoCall + " " + (exceptUid & 0xFFFFFFFFL));

        // Later calls update the existing adapter, replacing the item at the last tapped position
        // with the new set.
        if (!create) {
            mSmallVideoViewAdapter.setLocalUid(config().mUid);
            mSmallVideoViewAdapter.removeItem(mPosition);
            mSmallVideoViewAdapter.addItem(mSmallUidsList, exceptUid, status, null, mPosition);
        }

        // The big remote gets high priority and every other remote normal priority; the own uid is
        // skipped.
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

        recycler.setVisibility(View.VISIBLE);
        mSmallVideoViewDock.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the reported route for onSwitchSpeakerClicked and shows the speaker icon as on only
     * for the speakerphone route.
     */
    public void notifyHeadsetPlugged(final int routing) {
        log.info("notifyHeadsetPlugged " + routing + " " + mVideoMuted);

        mAudioRouting = routing;

        ImageView iv = (ImageView) findViewById(R.id.switch_speaker_id);
        if (mAudioRouting == Constants.AUDIO_ROUTE_SPEAKERPHONE) {
            iv.setImageResource(R.drawable.btn_speaker);
        } else {
            iv.setImageResource(R.drawable.btn_speaker_off);
        }
    }

    //开始答题
    private void beginQuestion() {
        ((AGApplication) getApplication()).getUIController().beginDealerQuestion(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                // Only the server's reply is logged; the panel state already changed when the
                // start button was clicked.
                Log.d("CallActivity", s);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void getFirstQuestion() {
        ((AGApplication) getApplication()).getUIController().getFQuestion(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JSON.parseObject(s);
                JSONObject data = json.getJSONObject("data");
                if (json.getIntValue("code") == 0 && data != null) {
                    curQuestion = JSON.parseObject(data.toJSONString(), Question.class);
                    if (curQuestion != null) {
                        recLen = curQuestion.getQuestionTime();
                        secondToTime(tv_count_down, recLen);
                        tv_count_down.setTextColor(getColor(android.R.color.white));
                        if (notEmpty(curQuestion.getInspectionPoints())) {
                            tv_point.setText(String.format(getString(R.string.text_point), curQuestion.getInspectionPoints()));
                        } else {
                            tv_point.setText("");
                        }
                        if (!isStart) {
                            setQuestionStatus(NEXT_QUESTION_START);
                        } else {
                            if (curQuestion.isFlag()) {

                                if (timer == null) {

                                    timeCountdown();
                                }
                                setQuestionStatus(NEXT_QUESTION_END);
                            } else {
                                if (timer == null) {

                                    timeCountdown();
                                }
                                setQuestionStatus(NEXT_QUESTION);
                            }
                        }

                        if (questionStatus != NEXT_QUESTION_START) {

                            sendQuestionMessage(data);
                        }
                    }
                    logModel.setJson(s);
                    logModel.setMessage("获取第一题访谈题成功：");
                    saveRecordLog("dealer");
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Submits the current question's id, sort, this role and the rating truncated to int (4.5
     * sends 4), and asks for the next question. It returns at once while a request is running or
     * when no question is set. On a code 0 reply with data, it replaces curQuestion, shows its
     * inspection points, resets the countdown and rating, and moves to END when the new question's
     * flag is set. Either callback clears isLoading.
     */
    private void getNextQuestion() {
        if (isLoading || curQuestion == null) {
            return;
        }
        isLoading = true;
        JSONObject object = new JSONObject();
        object.put("interviewRecordId", interviewRecordId);
        object.put("interviewerId", interviewerId);
        object.put("questionId", curQuestion.getId());
        object.put("score", (int) ratingBar.getRating());
        object.put("sort", curQuestion.getSort());
        object.put("role", VideoCallRoomRole);
        logModel.setJson(object.toJSONString());
        logModel.setMessage("获取下一题访谈题！");
        saveRecordLog("dealer");
        ((AGApplication) getApplication()).getUIController().getNQuestion(object.toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JSON.parseObject(s);
                JSONObject data = json.getJSONObject("data");
                if (json.getIntValue("code") == 0 && data != null) {
                    curQuestion = JSON.parseObject(data.toJSONString(), Question.class);
                    sendQuestionMessage(data);
                    if (notEmpty(curQuestion.getInspectionPoints())) {
                        tv_point.setText(String.format(getString(R.string.text_point), curQuestion.getInspectionPoints()));
                    } else {
                        tv_point.setText("");
                    }
                    recLen = curQuestion.getQuestionTime();
                    // A timer that is already running picks up the new recLen; one is created only
                    // if none exists.
                    if (timer == null) {
                        timeCountdown();
                    }
                    ratingBar.setRating(0);
                    if (curQuestion.isFlag()) {

                        isSkiped = true;
                        setQuestionStatus(NEXT_QUESTION_END);
                    }
                    // The score row is shown only when the new question needs a score, matching
                    // the check on the next button.
                    if (curQuestion.getNeedStatus().equals("1")) {
                        ll_score.setVisibility(View.VISIBLE);
                    } else {
                        ll_score.setVisibility(View.INVISIBLE);
                    }
                    // Resets the red colour left from the last ten seconds of the previous
                    // question.
                    tv_count_down.setTextColor(getColor(android.R.color.white));
                    logModel.setJson(s);
                    logModel.setMessage("获取下一题访谈题成功！");
                    saveRecordLog("dealer");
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

    private void saveScore() {
        if (isLoading || curQuestion == null) {
            return;
        }
        isLoading = true;
        JSONObject object = new JSONObject();
        object.put("interviewRecordId", interviewRecordId);
        object.put("interviewerId", interviewerId);
        object.put("questionId", curQuestion.getId());
        object.put("score", (int) ratingBar.getRating());
        object.put("sort", curQuestion.getSort());
        object.put("role", VideoCallRoomRole);
        ((AGApplication) getApplication()).getUIController().getNQuestion(object.toJSONString(), new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JSON.parseObject(s);
                json.getJSONObject("data");
                if (json.getIntValue("code") == 0) {
                    if (VideoCallRoomRole == VideoCallRoomRole_manager){
                        tv_next.setVisibility(View.GONE);
                        ratingBar.setIsIndicator(true);
                        showToast(mContext,getString(R.string.tv_commit_score_success));
                    }
                    if(curQuestion.isFlag()){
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
        logModel.setJson(object.toJSONString());
        logModel.setMessage("副面试官评分！");
        saveRecordLog("dealer");
    }

    /**
     * True unless the value is null, blank, or "null" or "undefined" in any case after trimming;
     * for example "  NULL " gives false and "0" gives true.
     */
    private boolean notEmpty(Object object) {
        if (object != null && !"".equals(object.toString().trim())
                && !"null".equalsIgnoreCase(object.toString().trim())
                && !"undefined".equalsIgnoreCase(object.toString().trim())) {
            return true;
        }
        return false;
    }

    /**
     * Loads the interval, skipPoint and whether the interview has started. A started interview
     * starts the call countdown at once; otherwise the countdown waits for the start button.
     */
    private void getInterviewTime() {
        ((AGApplication) getApplication()).getUIController().getDealerInterviewTime(interviewRecordId, new UIController.CallBack() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JSON.parseObject(s);
                if (json.getIntValue("code") == 0) {
                    JSONObject data = json.getJSONObject("data");
                    interval = data.getInteger("interval");
                    skipPoint = data.getInteger("skipPoint");
                    isStart = data.getBoolean("start");
                    if (isStart) {
                        callTimeCountdown(interval, skipPoint);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Formats seconds as minutes and seconds through the question_count_down resource; 125 gives
     * "02" and "05". Minutes do not wrap at 60, so 3725 gives "62" and "05".
     */
    private void secondToTime(TextView tv_count_down, int recLen) {
        long minutes = recLen / 60;
        long second = recLen % 60;
        tv_count_down.setText(String.format(getString(R.string.question_count_down), unitFormat(minutes), unitFormat(second)));
    }

    /**
     * Pads 0 to 9 with a leading zero; 10 and above, and negatives, are used as they are.
     */
    private String unitFormat(long i) {

        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + i;
        else
            retStr = "" + i;
        return retStr;
    }

}
