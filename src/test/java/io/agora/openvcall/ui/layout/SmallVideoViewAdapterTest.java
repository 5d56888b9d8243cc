/*
 * Checks which uids SmallVideoViewAdapter and MeetingSmallVideoViewAdapter list, in adapter order,
 * as users join, leave or become the big user. Each adapter is built from a uid-to-SurfaceView map
 * plus an excepted uid, and that uid is left out of the list. For example, the map 0, 1, 2 with 2
 * excepted gives "0 1".
 */
package io.agora.openvcall.ui.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.SurfaceView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmallVideoViewAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private HashMap<Integer, SurfaceView> views(int... uids) {
        HashMap<Integer, SurfaceView> map = new HashMap<>();
        for (int uid : uids) {
            map.put(uid, new SurfaceView(activity));
        }
        return map;
    }

    /**
     * Lists the uids in adapter order, separated by spaces, so a whole list is checked with one
     * assert.
     */
    private static String uids(SmallVideoViewAdapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            s.append(adapter.getUid(i)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void dockAddsAndRemovesUsersAndKeepsTheBigOneOut() {
        HashMap<Integer, SurfaceView> all = views(0, 1, 2);
        SmallVideoViewAdapter dock = new SmallVideoViewAdapter(activity, 0, 2, all);
        assertEquals("0 1", uids(dock));

        // Tapping user 1 makes it big: the former big user 2 takes its slot.
        HashMap<Integer, SurfaceView> small = new HashMap<>(all);
        small.remove(1);
        dock.setLocalUid(0);
        dock.removeItem(1);
        // Afterwards 1 is the excepted uid, and 2, no longer big, sits where 1 was, giving "0 2".
        dock.addItem(small, 1, null, null, 1);
        assertEquals(1, dock.getExceptedUid());
        assertEquals("0 2", uids(dock));

        // User 3 joins, user 2 leaves.
        small.put(3, new SurfaceView(activity));
        small.remove(2);
        // The map now holds 0 and 3 with 1 still excepted, so the list becomes "0 3".
        dock.notifyUiChanged(small, 1, null, null);
        assertEquals("0 3", uids(dock));

        // The excepted uid stays out even when the map holds it.
        dock.notifyUiChanged(all, 0, null, null);
        // Excepting 0 leaves 1 and 2 of the full map.
        assertEquals("1 2", uids(dock));
    }

    @Test
    public void meetingStripKeepsTheBigUserAfterSetLocalUid() {
        MeetingSmallVideoViewAdapter strip = new MeetingSmallVideoViewAdapter(activity, 0, 5, views(0, 5));
        assertEquals(1, strip.getItemCount());
        assertEquals(0, strip.getUid(0));

        HashMap<Integer, SurfaceView> small = views(0, 6);
        strip.setLocalUid(0);
        strip.removeItem(3);
        // The small map holds 0 and 6, so the strip ends with two items and 6 at index 1, while 5
        // stays excepted.
        strip.addItem(small, 5, null, null, 3);
        assertEquals(5, strip.getExceptedUid());
        assertEquals(2, strip.getItemCount());
        assertEquals(6, strip.getUid(1));
    }
}
