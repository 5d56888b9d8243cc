package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.model.UserInfoData;
import io.agora.propeller.UserStatusData;
import io.agora.propeller.ui.RecyclerItemClickListener;

import java.util.HashMap;

/**
 * The meeting's big video view: the user it is given fills it, with the name, role and microphone
 * state, or the avatar while the video is muted.
 */
public class MeetingVideoViewContainer extends RecyclerView {

    private MeetingBigVideoViewAdapter mAdapter;

    public MeetingVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemEventHandler(RecyclerItemClickListener.OnItemClickListener listener) {
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listener));
    }

    public void initViewContainer(Activity activity, int localUid, HashMap<Integer, SurfaceView> uids, boolean isLandscape) {
        mAdapter = new MeetingBigVideoViewAdapter(activity, localUid, uids);
        mAdapter.setHasStableIds(true);
        setLayoutManager(new LinearLayoutManager(activity, VERTICAL, false));
        setAdapter(mAdapter);
    }

    public void setUserInfoData(HashMap<String, UserInfoData> userInfo) {
        mAdapter.setUserInfoData(userInfo);
    }

    public void setAudioStatus(HashMap<Integer, Integer> audioStatus) {
        mAdapter.setAudioStatus(audioStatus);
        mAdapter.notifyDataSetChanged();
    }

    public UserStatusData getItem(int position) {
        return mAdapter.mUsers.get(position);
    }

    /**
     * Shows the user of uids (uid, the big user) with its video status and volumes.
     */
    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int uid, HashMap<Integer, Integer> status,
                                HashMap<Integer, Integer> audioStatus, HashMap<Integer, Integer> volume) {
        mAdapter.setAudioStatus(audioStatus);
        mAdapter.notifyUiChanged(uids, uid, status, volume);
    }

    /**
     * The screen calls this while the big user stays the same: only its states change.
     */
    public void notifyUiChangedOnlyData(HashMap<Integer, SurfaceView> uids, int uid, HashMap<Integer, Integer> status,
                                        HashMap<Integer, Integer> audioStatus, HashMap<Integer, Integer> volume) {
        notifyUiChanged(uids, uid, status, audioStatus, volume);
    }
}
