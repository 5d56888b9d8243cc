package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * The adapter of MeetingVideoViewContainer: the users it is given (one, the big user) at the size
 * of the screen.
 */
class MeetingBigVideoViewAdapter extends MeetingVideoViewAdapter {

    MeetingBigVideoViewAdapter(Activity activity, int localUid, HashMap<Integer, SurfaceView> uids) {
        super(activity, localUid, uids);
        setLocalUid(localUid);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mItemWidth = metrics.widthPixels;
        mItemHeight = metrics.heightPixels;
    }

    @Override
    protected void customizedInit(HashMap<Integer, SurfaceView> uids, boolean init) {
        VideoViewAdapterUtil.composeDataItem(mUsers, uids, null, null);
    }

    /**
     * uid is the big user; the third map is the video status (bit 1 muted), the fourth the volumes.
     */
    @Override
    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int uid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        mExceptedUid = uid;
        VideoViewAdapterUtil.composeDataItem(mUsers, uids, status, volume);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewAdapterUtil.releaseOtherView((FrameLayout) holder.itemView, mUsers.get(position).mView);
        super.onBindViewHolder(holder, position);
    }
}
