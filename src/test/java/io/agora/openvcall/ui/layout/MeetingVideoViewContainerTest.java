/*
 * Checks with Robolectric that MeetingVideoViewContainer shows the uid passed to notifyUiChanged
 * in its first tile. That uid's SurfaceView becomes the tile's first child and the ll_big view is
 * visible. The tile's default_avatar follows the uid's status: it is visible for status 1 and gone
 * once notifyUiChangedOnlyData brings status 0.
 */
package io.agora.openvcall.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.agora.openvcall.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeetingVideoViewContainerTest {

    @Test
    public void showsTheGivenUserAndItsMutedVideo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingVideoViewContainer container = new MeetingVideoViewContainer(activity, null);
        activity.setContentView(container);
        HashMap<Integer, SurfaceView> local = new HashMap<>();
        local.put(0, new SurfaceView(activity));
        // The container is set up with the local uid 0 alone before any remote user arrives.
        container.initViewContainer(activity, 0, local, false);

        SurfaceView remote = new SurfaceView(activity);
        HashMap<Integer, SurfaceView> slice = new HashMap<>();
        slice.put(5, remote);
        HashMap<Integer, Integer> status = new HashMap<>();
        status.put(5, 1);
        container.notifyUiChanged(slice, 5, status, new HashMap<>(), null);
        // Runs the tasks queued on the main looper, so the asserts below read the views after the
        // update has been applied.
        ShadowLooper.idleMainLooper();

        assertEquals(5, container.getItem(0).mUid);
        ViewGroup tile = (ViewGroup) container.getChildAt(0);
        assertSame(remote, tile.getChildAt(0));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.default_avatar).getVisibility());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.ll_big).getVisibility());

        // The same status map object is changed and passed again, now holding status 0 for uid 5.
        status.put(5, 0);
        container.notifyUiChangedOnlyData(slice, 5, status, new HashMap<>(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, ((ViewGroup) container.getChildAt(0)).findViewById(R.id.default_avatar).getVisibility());
    }
}
