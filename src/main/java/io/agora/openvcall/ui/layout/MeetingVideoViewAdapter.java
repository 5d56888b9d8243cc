/*
 * Shows one video tile per entry of mUsers in a RecyclerView; the list itself is filled by the
 * subclass through customizedInit and notifyUiChanged. Each tile is inflated from a container
 * layout sized to mItemWidth by mItemHeight. On its first bind it receives the user's SurfaceView
 * beneath its other children. Binding then layers state on top: a gray mask and avatar when video
 * is muted, the big or small label block depending on whether the user is mExceptedUid, an owner
 * badge from UserStatusData.ROLE_MAP, a name from userInfoData and a microphone icon from
 * audioStatus. Those maps are replaced from outside through the setters, and only setUserInfoData
 * triggers a redraw itself.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.agora.openvcall.R;
import io.agora.openvcall.model.UserInfoData;
import io.agora.openvcall.ui.MeetingCallActivity;
import io.agora.openvcall.ui.widget.QMUIRadiusImageView;
import io.agora.propeller.Constant;
import io.agora.propeller.UserStatusData;
import io.agora.propeller.VideoInfoData;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于处理会议界面的View
 */
public abstract class MeetingVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final boolean DEBUG = false;
    private static final Logger log = LoggerFactory.getLogger(MeetingVideoViewAdapter.class);
    private int mDefaultChildItem = 0; // 容器的默认子View数量，在onCreateViewHolder中检测，bindView时据此判断是否已添加SurfaceView
    protected final Activity activity;

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final ArrayList<UserStatusData> mUsers;

    protected int mLocalUid;
    protected int mExceptedUid;

    protected int mItemWidth;
    protected int mItemHeight;

    /**
     * Video details by uid, created on the first addVideoInfo call and dropped by cleanVideoInfo,
     * so the next add starts from an empty map.
     */
    protected HashMap<Integer, VideoInfoData> mVideoInfo;

    /**
     * Audio state by uid; a value of 2 hides both microphone icons in onBindViewHolder.
     */
    HashMap<Integer, Integer> audioStatus = new HashMap<>();

    /**
     * User details keyed by the uid as an unsigned decimal string, the same form onBindViewHolder
     * builds for its lookups.
     */
    HashMap<String, UserInfoData> userInfoData = new HashMap<>();

    public void addVideoInfo(int uid, VideoInfoData video) {
        if(mVideoInfo == null) {
            mVideoInfo = new HashMap<>();
        }

        mVideoInfo.put(uid, video);
    }

    public void cleanVideoInfo() {
        this.mVideoInfo = null;
    }

    /**
     * 构造函数
     *
     * @param activity ：上下文Activity。
     * @param localUid ：自己的Uid
     * @param uids     : 用户Uid与SurfaceView的映射
     */
    public MeetingVideoViewAdapter(Activity activity, int localUid, HashMap<Integer, SurfaceView> uids) {
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();
        this.mContext = activity.getApplicationContext();
        this.mLocalUid = localUid;
        this.mUsers = new ArrayList<>();
        // customizedInit is a subclass method called from this constructor, so it runs before the
        // subclass's own field initializers and constructor body.
        init(uids);
    }

    /**
     * Also sets mExceptedUid, which otherwise stays 0; the tile whose uid matches it gets the big
     * label block, a transparent background and the larger avatar.
     */
    public void setLocalUid(int uid) {
        this.mLocalUid = uid;
        mExceptedUid = uid;
    }

    /**
     * Swaps in the map without notifying, so new values show only when tiles are next bound.
     */
    public void setAudioStatus(HashMap<Integer, Integer> status) {
        audioStatus = status;
    }

    public void setUserInfoData(HashMap<String, UserInfoData> userInfo){
        userInfoData = userInfo;
        notifyDataSetChanged();
    }

    /**
     * 初始化存储列表。会存储SurfaceView。
     */
    private void init(HashMap<Integer, SurfaceView> uids) {
        mUsers.clear();
        customizedInit(uids, true);
    }

    public abstract void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int uid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume);

    protected abstract void customizedInit(HashMap<Integer, SurfaceView> uids, boolean init);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The container is sized to mItemWidth and mItemHeight as they stand at inflate time;
        // later changes to those fields do not resize holders already created.
        ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.meeting_video_view_container, parent, false);
        v.getLayoutParams().width = mItemWidth;
        v.getLayoutParams().height = mItemHeight;
        mDefaultChildItem = v.getChildCount();
        return new VideoHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoHolder myHolder = (VideoHolder) holder;

        final UserStatusData user = mUsers.get(position);
        FrameLayout holderView = (FrameLayout) myHolder.itemView;
        // A child count equal to the fresh layout's means no SurfaceView has been added to this
        // holder yet; once one is added, later binds of the same holder keep that view.
        if (holderView.getChildCount() == mDefaultChildItem) {
            SurfaceView target = user.mView;

            if (user.mUid == mExceptedUid) {
                target.setBackgroundColor(mContext.getColor(android.R.color.transparent));
                myHolder.ll_big.setVisibility(View.VISIBLE);
                myHolder.ll_small.setVisibility(View.GONE);
            } else {
                target.setBackground(ContextCompat.getDrawable(mContext, R.drawable.stroke_bg_white));
                myHolder.ll_big.setVisibility(View.GONE);
                myHolder.ll_small.setVisibility(View.VISIBLE);
            }

            VideoViewAdapterUtil.stripView(target);
            // Inserted at index 0 so the FrameLayout draws the video beneath the mask, avatar and
            // labels inflated with the container.
            holderView.addView(target, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // mStatus is a bit mask; a null status skips both mute checks and leaves mask, avatar and
        // indicator tag as the holder last had them.
        if (user.mStatus != null) {
            // 设置视频 / 音频枷锁
            if ((user.mStatus & UserStatusData.VIDEO_MUTED) != 0) {
                myHolder.mAvatar.setVisibility(View.VISIBLE);
                myHolder.mMaskView.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
            } else {
                myHolder.mAvatar.setVisibility(View.GONE);
                myHolder.mMaskView.setBackgroundColor(Color.TRANSPARENT);
            }

            if ((user.mStatus & UserStatusData.AUDIO_MUTED) != 0) {
                // An audio-muted user returns here, before avatar, badge, name and mic icon are
                // updated, and the indicator tag records the time of this bind.
                myHolder.mIndicator.setTag(System.currentTimeMillis());
                return;
            } else {
                myHolder.mIndicator.setTag(null);
            }
        }

        Object tag = myHolder.mIndicator.getTag();
        // A leftover tag reaches this check only when mStatus is null, because an unmuted status
        // clears it; a tag set less than 1500 ms ago, say 1000 ms, still stops the rest of the
        // bind.
        if (tag != null && (System.currentTimeMillis() - (long) tag) < 1500) {
            return;
        }
        String uid = "0";
        if (user.mUid != 0) {
            // Masking with 0xFFFFFFFFL reads the int as unsigned, so a uid of -1 becomes the key
            // "4294967295" rather than "-1".
            uid = String.valueOf(user.mUid & 0xFFFFFFFFL);
        }

        UserInfoData userInfo = userInfoData.get(uid);
        String avatarUrl = "";
        if (userInfo != null) {
            avatarUrl = userInfo.getUserAvatar();
            // Avatar paths without an http prefix are treated as relative and joined to
            // Constant.DMS_BASE_URL.
            if (avatarUrl != null && !avatarUrl.startsWith("http")) {
                avatarUrl = Constant.DMS_BASE_URL + avatarUrl;
            }
        }
        if (user.mUid == mExceptedUid) {
            // The highlighted tile's avatar is a square a quarter of the shorter side: a 1080 by
            // 720 tile gives 180 by 180.
            if (mItemWidth > mItemHeight) {
                myHolder.mAvatar.getLayoutParams().width = mItemHeight / 4;
                myHolder.mAvatar.getLayoutParams().height = mItemHeight / 4;
            } else {
                myHolder.mAvatar.getLayoutParams().width = mItemWidth / 4;
                myHolder.mAvatar.getLayoutParams().height = mItemWidth / 4;
            }
        }
        Glide.with(mContext).load(avatarUrl).error(R.drawable.avatar_man).into(myHolder.mAvatar);

        //判断用户是否是管理员
        if (UserStatusData.ROLE_MAP.containsKey(uid) && UserStatusData.ROLE_MAP.get(uid) == MeetingCallActivity.VideoCallRoomRole_owner) {
            myHolder.role.setVisibility(View.VISIBLE);
            myHolder.role_s.setVisibility(View.VISIBLE);
        } else {
            myHolder.role.setVisibility(View.GONE);
            myHolder.role_s.setVisibility(View.GONE);
        }

        //判断是否是静音
        if (audioStatus.containsKey(user.mUid) && 2 == audioStatus.get(user.mUid)) {
            myHolder.iv_voice.setVisibility(View.GONE);
            myHolder.iv_voice_s.setVisibility(View.GONE);
        } else {
            myHolder.iv_voice.setVisibility(View.VISIBLE);
            myHolder.iv_voice_s.setVisibility(View.VISIBLE);
        }

        // Both the big and small name labels are set, since only one of the two blocks is visible
        // on a tile.
        if (userInfoData.containsKey(uid)) {
            myHolder.tv_role_name.setText(userInfo.getUserName());
            myHolder.tv_role_name_s.setText(userInfo.getUserName());
        } else {
            myHolder.tv_role_name.setText("");
            myHolder.tv_role_name_s.setText("");
        }

        // The screen-share tile never shows the owner badge or mic icons, overriding whatever the
        // checks above chose.
        if (user.mUid == MeetingCallActivity.SCREEN_SHARE_UID) {
            myHolder.role.setVisibility(View.GONE);
            myHolder.role_s.setVisibility(View.GONE);
            myHolder.iv_voice.setVisibility(View.GONE);
            myHolder.iv_voice_s.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }


    /**
     * Holds the overlay views of one tile; the badge, name and mic views come in pairs, with the
     * _s member belonging to ll_small.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout mMaskView;
        public final QMUIRadiusImageView mAvatar;
        public final ImageView mIndicator;
        public final LinearLayout ll_big;
        public final LinearLayout ll_small;
        public final TextView role;
        public final TextView role_s;
        public final TextView tv_role_name;
        public final TextView tv_role_name_s;
        public final ImageView iv_voice;
        public final ImageView iv_voice_s;

        public VideoHolder(View v) {
            super(v);
            mMaskView = v.findViewById(R.id.user_control_mask);
            mAvatar = v.findViewById(R.id.default_avatar);
            mIndicator = v.findViewById(R.id.indicator);
            ll_big = v.findViewById(R.id.ll_big);
            ll_small = v.findViewById(R.id.ll_small);
            iv_voice = v.findViewById(R.id.iv_voice);
            iv_voice_s = v.findViewById(R.id.iv_voice_s);
            role = v.findViewById(R.id.tv_role);
            role_s = v.findViewById(R.id.tv_role_s);
            tv_role_name = v.findViewById(R.id.tv_role_name);
            tv_role_name_s = v.findViewById(R.id.tv_role_name_s);

        }
    }

    @Override
    public long getItemId(int position) {
        final UserStatusData user = mUsers.get(position);
        // The id mixes the uid with the identity hash of the user's SurfaceView, so the same uid
        // with a new view gets a different id; a user without a view throws instead.
        if (user.mView != null) {
            return (String.valueOf(user.mUid) + System.identityHashCode(user.mView)).hashCode();
        } else {
            throw new NullPointerException(
                    "SurfaceView destroyed for user " + user.mUid + " " + user.mStatus + " "
                            + user.mVolume);
        }
    }
}
