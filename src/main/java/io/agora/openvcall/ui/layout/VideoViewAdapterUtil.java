package io.agora.openvcall.ui.layout;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import io.agora.propeller.UserStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoViewAdapterUtil {

    /**
     * Detaches the view from its parent, so it can be added to another container.
     */
    public static void stripView(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Refills users with every uid of uids, with its status and volume.
     */
    static void composeDataItem(ArrayList<UserStatusData> users, HashMap<Integer, SurfaceView> uids,
                                HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        users.clear();
        for (Map.Entry<Integer, SurfaceView> entry : uids.entrySet()) {
            users.add(newUser(entry.getKey(), entry.getValue(), status, volume));
        }
    }

    /**
     * Refills users (the small-video dock) with the uids except exceptedUid. Users still present keep
     * their order; new ones are put at position, e.g. the former big user into the slot of the
     * tapped tile.
     */
    static void mergeDataItem(ArrayList<UserStatusData> users, HashMap<Integer, SurfaceView> uids, int exceptedUid,
                              HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume, int position) {
        ArrayList<Integer> order = new ArrayList<>();
        for (UserStatusData user : users) {
            if (user.mUid != exceptedUid && uids.containsKey(user.mUid)) {
                order.add(user.mUid);
            }
        }
        int at = Math.max(0, Math.min(position, order.size()));
        for (int uid : uids.keySet()) {
            if (uid != exceptedUid && !order.contains(uid)) {
                order.add(at++, uid);
            }
        }
        users.clear();
        for (int uid : order) {
            users.add(newUser(uid, uids.get(uid), status, volume));
        }
    }

    private static UserStatusData newUser(int uid, SurfaceView view, HashMap<Integer, Integer> status, HashMap<Integer, Integer> volume) {
        Integer userVolume = volume == null ? null : volume.get(uid);
        return new UserStatusData(uid, view, status == null ? null : status.get(uid), userVolume == null ? 0 : userVolume);
    }

    /**
     * A recycled holder may still show another user's SurfaceView at index 0. That view is removed,
     * so the user's own view gets attached.
     */
    static void releaseOtherView(FrameLayout container, SurfaceView view) {
        View first = container.getChildAt(0);
        if (first instanceof SurfaceView && first != view) {
            container.removeViewAt(0);
        }
    }
}
