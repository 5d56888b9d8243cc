/*
 * Shows the given video users in a vertical list through a SmallVideoViewAdapter, refilling it
 * from the uid-to-view map on each notifyUiChanged. initViewContainer must run before getItem or
 * notifyUiChanged, since both use the adapter it creates.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.propeller.UserStatusData;
import io.agora.propeller.ui.RecyclerItemClickListener;

import java.util.HashMap;

/**
 * The big video view of the interview screens: the users it is given fill it, usually one.
 */
public class GridVideoViewContainer extends RecyclerView {

    private SmallVideoViewAdapter mAdapter;

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemEventHandler(RecyclerItemClickListener.OnItemClickListener listener) {
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listener));
    }

    public void initViewContainer(Activity activity, int localUid, HashMap<Integer, SurfaceView> uids, boolean isLandscape) {
        mAdapter = new SmallVideoViewAdapter(activity, true);
        mAdapter.setHasStableIds(true);
        // The first fill passes no status or volume maps; later fills from notifyUiChanged pass
        // the caller's maps.
        mAdapter.fill(uids, null, null);
        setLayoutManager(new LinearLayoutManager(activity, VERTICAL, false));
        setAdapter(mAdapter);
    }

    public UserStatusData getItem(int position) {
        // Positions follow the adapter's user list as last filled.
        return mAdapter.mUsers.get(position);
    }

    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int uid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        mAdapter.fill(uids, status, volume);
    }
}
