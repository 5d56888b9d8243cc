/*
 * Holds one UserStatusData for each visible user and binds it to a FrameLayout tile that hosts the
 * user's SurfaceView under a mute mask and a label. In dock mode the tiles get fixed small
 * dimensions, and the list is rebuilt through mergeDataItem, which leaves out the excepted uid and
 * keeps the existing order. In fill mode, fill replaces the list with every user and the tiles
 * split the screen height. Every list change ends in notifyDataSetChanged except removeItem, which
 * reports a single removal.
 */
package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.R;
import io.agora.propeller.UserStatusData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The small-video dock of the interview screen: every user but the one in the big view, each
 * showing its SurfaceView, or the default avatar while its video is muted.
 */
public class SmallVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity mActivity;
    /**
     * The list order is the display order; it is package-visible so other code in this package can
     * read entries by position.
     */
    final ArrayList<UserStatusData> mUsers = new ArrayList<>();
    private final boolean mFill;
    /**
     * Set by addItem, so it reflects the uid passed with the latest add or change.
     */
    private int mExceptedUid;

    public SmallVideoViewAdapter(Activity activity, int localUid, int exceptedUid, HashMap<Integer, SurfaceView> uids) {
        this(activity, false);
        // The list is still empty here, so position mUsers.size() is 0 and every uid except
        // exceptedUid is added in the map's iteration order.
        notifyUiChanged(uids, exceptedUid, null, null);
    }

    /**
     * With fill set, the adapter shows all the users it is given, filling the container: the big
     * view of GridVideoViewContainer.
     */
    SmallVideoViewAdapter(Activity activity, boolean fill) {
        mActivity = activity;
        mFill = fill;
    }

    void fill(HashMap<Integer, SurfaceView> uids, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        // The new order follows the map's iteration, not the previous list order.
        VideoViewAdapterUtil.composeDataItem(mUsers, uids, status, volume);
        notifyDataSetChanged();
    }

    public int getExceptedUid() {
        return mExceptedUid;
    }

    public int getUid(int position) {
        return mUsers.get(position).mUid;
    }

    /**
     * Nothing to do: the dock keys the local user by its map key like every other user.
     */
    public void setLocalUid(int uid) {
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored; notifyItemRemoved lets the RecyclerView update just
        // that row.
        if (position >= 0 && position < mUsers.size()) {
            mUsers.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void addItem(HashMap<Integer, SurfaceView> uids, int exceptUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume, int position) {
        mExceptedUid = exceptUid;
        VideoViewAdapterUtil.mergeDataItem(mUsers, uids, exceptUid, status, volume, position);
        notifyDataSetChanged();
    }

    public void notifyUiChanged(HashMap<Integer, SurfaceView> uids, int exceptUid, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        // Appends: the position equals the current size, which mergeDataItem clamps to the kept
        // users, so new uids land after all existing ones.
        addItem(uids, exceptUid, status, volume, mUsers.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.video_view_container, parent, false);
        // Fill mode keeps the inflated size; onBindViewHolder sets the height instead.
        if (!mFill) {
            v.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(R.dimen.call_small_video_width);
            v.getLayoutParams().height = mActivity.getResources().getDimensionPixelSize(R.dimen.call_small_video_height);
        }
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserStatusData user = mUsers.get(position);
        FrameLayout container = (FrameLayout) holder.itemView;
        // For example, a 1920 px screen with 3 users gives 640 px tiles; with 7 users the integer
        // division gives 274 px each and drops the remainder.
        if (mFill) {
            // One user fills the container, more share its height.
            container.getLayoutParams().height = mUsers.size() == 1 ? ViewGroup.LayoutParams.MATCH_PARENT
                    : mActivity.getResources().getDisplayMetrics().heightPixels / mUsers.size();
        }
        // A recycled tile may still hold another user's SurfaceView at index 0, which must go
        // before this user's view is attached.
        VideoViewAdapterUtil.releaseOtherView(container, user.mView);
        // A view can have only one parent, so the view is detached from any earlier tile first.
        // Adding it at index 0 keeps the mask and label drawn above it.
        if (user.mView.getParent() != container) {
            VideoViewAdapterUtil.stripView(user.mView);
            container.addView(user.mView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A null status counts as not muted; a status of 3 has the VIDEO_MUTED bit (1) set, so the
        // mask shows.
        boolean videoMuted = user.mStatus != null && (user.mStatus & UserStatusData.VIDEO_MUTED) != 0;
        container.findViewById(R.id.user_control_mask).setVisibility(videoMuted ? View.VISIBLE : View.GONE);
        TextView label = container.findViewById(R.id.tv_role);
        String text = getLabel(user);
        label.setText(text);
        // A null label hides the TextView; the base getLabel always returns null, so the label
        // shows only when a subclass overrides it.
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The text shown on the user's tile, or null for none.
     */
    protected String getLabel(UserStatusData user) {
        return null;
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    @Override
    public long getItemId(int position) {
        // Masking the uid to its unsigned 32 bits keeps the id non-negative, e.g. uid -1 gives
        // 4294967295.
        return mUsers.get(position).mUid & 0xFFFFFFFFL;
    }
}
