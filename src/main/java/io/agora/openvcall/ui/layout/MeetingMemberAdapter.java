/*
 * Shows meeting members in rows whose look depends on a mode string fixed at construction. Members
 * in the meeting get a role tag and a microphone button, members not in it get a pink status and
 * an invite button, and search results show the name with an office or business unit plus an email
 * in place of avatar and status. onBindViewHolder applies these settings in layers, with later
 * steps overriding earlier ones. Taps on the microphone or invite button go to listeners set from
 * outside, and do nothing while none is set.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import io.agora.openvcall.R;
import io.agora.openvcall.model.MemberModel;
import io.agora.openvcall.ui.MeetingCallActivity;
import io.agora.openvcall.ui.fragment.MemberListFragment;
import io.agora.propeller.Constant;
import io.agora.propeller.UserStatusData;

import java.util.ArrayList;

public class MeetingMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity mContext;
    protected final LayoutInflater mInflater;
    /**
     * Starts empty and is replaced only by a non-empty list from init.
     */
    private ArrayList<MemberModel> memberList;
    /**
     * Compared with MemberListFragment.MEETING_YES and MEETING_SEARCH; any other value gets the
     * not-in-meeting look.
     */
    private final String meetingType;
    public OnMuteClickListener muteClickListener;
    public OnInviteClickListener inviteClickListener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.item_meeting_member, parent, false);
        return new MemberHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MemberHolder myHolder = (MemberHolder) holder;
        MemberModel memberModel = memberList.get(position);
        // The mode sets the base look, then the owner check below decides between tv_role and
        // tv_status again, so in MEETING_YES a non-owner still sees the green in-meeting status
        // even though this branch hides it.
        if (meetingType.equals(MemberListFragment.MEETING_YES)) {
            myHolder.tv_role.setVisibility(View.VISIBLE);
            myHolder.iv_voice.setVisibility(View.VISIBLE);
            myHolder.tv_status.setVisibility(View.GONE);
            myHolder.tv_status.setText(mContext.getString(R.string.in_meeting));
            myHolder.tv_status.setBackgroundResource(R.drawable.rounded_bg_green_s);
            myHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.white, null));
            myHolder.tv_invite.setVisibility(View.GONE);
        } else {
            myHolder.tv_role.setVisibility(View.GONE);
            myHolder.iv_voice.setVisibility(View.GONE);
            myHolder.tv_status.setVisibility(View.VISIBLE);
            myHolder.tv_status.setText(mContext.getString(R.string.not_in));
            myHolder.tv_status.setBackgroundResource(R.drawable.rounded_bg_pick_s);
            myHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.pink, null));
            myHolder.tv_invite.setVisibility(View.VISIBLE);
        }

        String avatarUrl = memberModel.getAvatar();
        if (avatarUrl != null && !avatarUrl.startsWith("http")) {
            avatarUrl = Constant.DMS_BASE_URL + avatarUrl;
        }
        Glide.with(mContext).load(avatarUrl)
                .transform(new CenterCrop(mContext), new GlideRoundTransform(mContext, 6))
                .error(R.drawable.avatar_man)
                .placeholder(R.drawable.avatar_man)
                .fallback(R.drawable.avatar_man)
                .into(myHolder.iv_avatar);
        myHolder.tv_userName.setText(memberModel.getEmpName());
        // For example, in the not-in-meeting mode an owner row shows the role tag and hides the
        // pink status, while its invite button stays visible.
        if (MeetingCallActivity.VideoCallRoomRole_owner == memberModel.getRoleCode()) {
            myHolder.tv_role.setVisibility(View.VISIBLE);
            myHolder.tv_status.setVisibility(View.GONE);
        } else {
            myHolder.tv_role.setVisibility(View.GONE);
            myHolder.tv_status.setVisibility(View.VISIBLE);
        }

        // Search mode is applied last, so it hides the status whatever the owner check chose and
        // replaces the plain name set above.
        if (meetingType.equals(MemberListFragment.MEETING_SEARCH)) {
            myHolder.iv_avatar.setVisibility(View.GONE);
            myHolder.tv_status.setVisibility(View.GONE);
            myHolder.tv_mail.setVisibility(View.VISIBLE);
            myHolder.tv_mail.setText(memberModel.getEmail());
            String userName = memberModel.getEmpName();
            String officeName = memberModel.getOfficeName();
            String buName = memberModel.getBuName();
            // Members whose role codes contain dealer show their office name after their name,
            // others their business unit; the two are joined by a space and the suffix is dropped
            // when empty, so a name "A" and office "B" give "A B".
            if (memberModel.getRoleCodes().contains("dealer")) {
                if(!TextUtils.isEmpty(officeName)){
                    myHolder.tv_userName.setText(userName + " " + officeName);
                }else {
                    myHolder.tv_userName.setText(userName);
                }
            }else {
                if(!TextUtils.isEmpty(buName)){
                    myHolder.tv_userName.setText(userName + " " + buName);
                }else {
                    myHolder.tv_userName.setText(userName);
                }
            }
        }
        // Audio status 2 shows the microphone-off icon. A null status shows the microphone-on icon,
        // not the one the recycled holder already had.
        if (memberModel.getAudioStatus() != null) {
            myHolder.iv_voice.setImageResource(memberModel.getAudioStatus() == 2 ? R.drawable.btn_meeting_microphone_off : R.drawable.btn_meeting_microphone);
        } else {
            myHolder.iv_voice.setImageResource(R.drawable.btn_meeting_microphone);
        }

        myHolder.iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local role is looked up under key "0" in UserStatusData.ROLE_MAP;
                // Integer.equals returns false for a missing entry, and then only a row whose uid
                // is 0 reacts to the tap.
                Integer localRole = UserStatusData.ROLE_MAP.get("0");
                if (Integer.valueOf(MeetingCallActivity.VideoCallRoomRole_owner).equals(localRole) || memberModel.getUid()==0) {
                    if (muteClickListener != null) {
                        // uid is passed as an unsigned 32-bit value
                        String uid = String.valueOf(memberModel.getUid() & 0xFFFFFFFFL);
                        // The request is the opposite of the current state: status 2 (muted) asks
                        // to unmute, while any other status or none asks to mute.
                        if (memberModel.getAudioStatus() != null) {
                            muteClickListener.muteAll(memberModel.getAudioStatus() == 2 ? false : true, uid);
                        } else {
                            muteClickListener.muteAll(true, uid);
                        }

                    }
                }
            }
        });
        myHolder.tv_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteClickListener != null) {
                    inviteClickListener.invite(memberModel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    public static class MemberHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_avatar;
        public final TextView tv_userName;
        public final TextView tv_role;
        public final TextView tv_status;
        public final TextView tv_mail;
        public final TextView tv_invite;
        public final ImageView iv_voice;

        public MemberHolder(View v) {
            super(v);
            iv_avatar = (ImageView) v.findViewById(R.id.iv_avatar);
            tv_userName = (TextView) v.findViewById(R.id.tv_userName);
            tv_role = (TextView) v.findViewById(R.id.tv_role);
            tv_status = (TextView) v.findViewById(R.id.tv_status);
            tv_mail = (TextView) v.findViewById(R.id.tv_mail);
            tv_invite = (TextView) v.findViewById(R.id.tv_invite);
            iv_voice = (ImageView) v.findViewById(R.id.iv_voice);
        }
    }

    public MeetingMemberAdapter(Activity activity, String meetingType) {
        mInflater = activity.getLayoutInflater();
        mContext = activity;
        this.memberList = new ArrayList<>();
        this.meetingType = meetingType;
    }

    /**
     * The list must not be null. An empty list leaves the current members in place, but all rows
     * are still rebound.
     */
    public void init(ArrayList<MemberModel> list) {
        if (!list.isEmpty()) {
            this.memberList = list;
        }
        notifyDataSetChanged();
    }

    /**
     * The listeners are also public fields and can be replaced directly; while one is null, taps
     * on its button do nothing.
     */
    public void setOnMuteClickListener(OnMuteClickListener onMuteClickListener) {
        muteClickListener = onMuteClickListener;
    }

    public void setOnInviteClickListener(OnInviteClickListener onInviteClickListener) {
        inviteClickListener = onInviteClickListener;
    }

    /**
     * muteAll receives true to mute, and the uid as an unsigned decimal string.
     */
    public interface OnMuteClickListener {
        void muteAll(boolean isMute, String uid);
    }

    public interface OnInviteClickListener {
        void invite(MemberModel member);
    }
}
