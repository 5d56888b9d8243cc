package io.agora.openvcall.ui.layout;

import android.app.Activity;
import android.view.SurfaceView;

import io.agora.openvcall.R;
import io.agora.openvcall.ui.DealerCallActivity;
import io.agora.propeller.UserStatusData;

import java.util.HashMap;

/**
 * The small-video dock of the dealer interview: its tiles also name the interviewers' roles, as
 * UserStatusData.ROLE_MAP holds them.
 */
public class DealerSmallVideoViewAdapter extends SmallVideoViewAdapter {

    public DealerSmallVideoViewAdapter(Activity activity, int localUid, int exceptedUid, HashMap<Integer, SurfaceView> uids) {
        super(activity, localUid, exceptedUid, uids);
    }

    @Override
    protected String getLabel(UserStatusData user) {
        // ROLE_MAP keys: "0" for the local user, else the unsigned uid.
        Integer role = UserStatusData.ROLE_MAP.get(user.mUid == 0 ? "0" : String.valueOf(user.mUid & 0xFFFFFFFFL));
        if (role == null) {
            return null;
        }
        switch (role) {
            case DealerCallActivity.VideoCallRoomRole_owner:
                return mActivity.getString(R.string.role_owner);
            case DealerCallActivity.VideoCallRoomRole_manager:
                return mActivity.getString(R.string.role_manager);
            default:
                return null;
        }
    }
}
