package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.R;

import java.util.HashMap;

/**
 * The meeting's small-video strip: every user but the one in the big view.
 */
public class MeetingSmallVideoViewAdapter extends MeetingVideoViewAdapter {

    public MeetingSmallVideoViewAdapter(Activity activity, int localUid, int exceptedUid, HashMap<Integer, SurfaceView> uids) {
        super(activity, localUid, uids);
        mItemWidth = activity.getResources().getDimensionPixelSize(R.dimen.meeting_small_video_width);
        mItemHeight = activity.getResources().getDimensionPixelSize(R.dimen.meeting_small_video_height);
        notifyUiChanged(uids, exceptedUid, null, null);
    }

    /**
     * Runs from the super constructor, before the excepted uid is known: the constructor fills the
     * users afterwards.
     */
    @Override
    protected void customizedInit(HashMap<Integer, SurfaceView> uids, boolean init) {
    }

    /**
     * The third map is the video status (bit 1 muted), the fourth the volumes.
     */
    @Override
    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int exceptUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        addItem(uids, exceptUid, status, volume, mUsers.size());
    }

    public int getExceptedUid() {
        return mExceptedUid;
    }

    public int getUid(int position) {
        return mUsers.get(position).mUid;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < mUsers.size()) {
            mUsers.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Also restores the excepted uid that setLocalUid overwrote.
     */
    public void addItem(HashMap<Integer, SurfaceView> uids, int exceptUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume, int position) {
        mExceptedUid = exceptUid;
        VideoViewAdapterUtil.mergeDataItem(mUsers, uids, exceptUid, status, volume, position);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewAdapterUtil.releaseOtherView((FrameLayout) holder.itemView, mUsers.get(position).mView);
        super.onBindViewHolder(holder, position);
    }
}
