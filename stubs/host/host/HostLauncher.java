// The start: Android's part, played by Robolectric. Starts the backend stand-in, starts the
// manifest's launcher activity as the launcher would, answers the system's permission dialogs as
// a user who allows them, keeps the main looper running, follows each activity the app starts,
// prints each screen (class and visible texts), saves a screenshot of it under target/screens/,
// and ends when the app rests on a screen with nothing pending.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {

    private static final long QUIET_MS = 4000, LIMIT_MS = 60000;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int screens;

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        Activity shown = null;
        long quietSince = System.currentTimeMillis(), begin = quietSince;
        while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() - begin < LIMIT_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = answerPermissions() | followStarts();
            Activity top = top();
            if (top != shown && top != null) {
                shadowOf(Looper.getMainLooper()).idle();
                print(top);
                shown = top;
                busy = true;
            }
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
        System.out.println("The app rests on " + (shown == null ? "no screen" : shown.getClass().getName()));
    }

    private void open(Intent intent) throws Exception {
        ComponentName c = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (c == null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { // the system dialog, answered above
                // An intent that resolves to no activity is only printed here; Android would open
                // another app for it or throw ActivityNotFoundException.
                System.out.println("Outside the app: " + intent);
            }
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
        // setup() drives the new activity through create, start, resume and visible at once, and
        // the activity below is never paused or stopped, unlike Android, which pauses the one it
        // covers.
        started.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private boolean followStarts() throws Exception {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            ShadowActivity s = shadowOf(c.get());
            Intent next;
            while ((next = s.getNextStartedActivity()) != null) {
                open(next);
                any = true;
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(next);
            any = true;
        }
        return any;
    }

    private boolean answerPermissions() {
        boolean any = false;
        for (ActivityController<? extends Activity> c : started) {
            ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
            if (r == null || c.get().isFinishing() || !answered.add(r)) continue;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission comes back granted without any dialog being shown, unlike
            // a real device, which passes the user's own choice.
            int[] granted = new int[r.requestedPermissions.length];
            System.out.println("System dialog: permissions allowed by the user: " + String.join(", ", r.requestedPermissions));
            c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
            any = true;
        }
        return any;
    }

    private Activity top() {
        // The top screen is simply the most recently started activity that is still alive, not a
        // task back stack as Android keeps it.
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    private void print(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Screen " + (++screens) + ": " + a.getClass().getName() + " " + texts);
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screens + "-" + a.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getPath());
    }

    private void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
