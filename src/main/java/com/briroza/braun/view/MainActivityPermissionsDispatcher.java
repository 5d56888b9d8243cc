/*
 * Gates each of MainActivity's permission-dependent actions behind an Android runtime permission
 * check, pairing every action with a fixed request code and permission array. A ...WithCheck
 * method runs the action at once when all its permissions are held. Otherwise it asks the system
 * through ActivityCompat, and for the three actions that take arguments it first parks those
 * arguments in a static pending GrantableRequest. The activity must forward its
 * onRequestPermissionsResult here, where the request code selects a case that either runs the
 * action (directly or through the pending request) or calls the matching denial handler on the
 * activity. Pending requests hold the activity only weakly and are reset to null at the end of
 * their result case.
 */
package com.briroza.braun.view;

import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Request code 0. Every action's code must be distinct because onRequestPermissionsResult uses
     * the code alone to decide which action to resume.
     */
    private static final int REQUEST_NEEDLOCATION = 0;

    /**
     * Location runs only when both coarse and fine location are granted, since hasSelfPermissions
     * and verifyPermissions require every entry in the array.
     */
    private static final String[] PERMISSION_NEEDLOCATION = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Runs needLocation immediately if both permissions are already held. Otherwise it only opens
     * the system dialog, and the action resumes, or deniedLocation fires, later from
     * onRequestPermissionsResult with code 0.
     */
    static void needLocationWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDLOCATION)) {
            target.needLocation();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDLOCATION, REQUEST_NEEDLOCATION);
        }
    }

    private static final int REQUEST_NEEDCAMERAANDPHOTOCHECK = 1;

    /**
     * Camera plus both storage permissions. The same three make up PERMISSION_NEEDCAMERACHECK, and
     * the audio set swaps CAMERA for RECORD_AUDIO.
     */
    private static final String[] PERMISSION_NEEDCAMERAANDPHOTOCHECK = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * No arguments are involved, so nothing is stored before prompting. The code 1 result case
     * calls needCameraAndPhotoCheck again on grant or onCameraDenied on refusal.
     */
    static void needCameraAndPhotoCheckWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERAANDPHOTOCHECK)) {
            target.needCameraAndPhotoCheck();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDCAMERAANDPHOTOCHECK, REQUEST_NEEDCAMERAANDPHOTOCHECK);
        }
    }

    private static final int REQUEST_NEEDCAMERA = 2;

    private static final String[] PERMISSION_NEEDCAMERA = new String[]{"android.permission.CAMERA"};

    static void needCameraWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERA)) {
            target.needCamera();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDCAMERA, REQUEST_NEEDCAMERA);
        }
    }

    private static final int REQUEST_NEEDDOWNIMAGEWITHCHECK = 3;

    private static final String[] PERMISSION_NEEDDOWNIMAGEWITHCHECK = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * The URL and bitmap must survive the permission dialog, so they are wrapped in a pending
     * request before asking. The code 3 result case then replays them through grant().
     */
    static void needDownImageWithCheckWithCheck(MainActivity target, String picUrl, Bitmap bitmap) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDDOWNIMAGEWITHCHECK)) {
            target.needDownImageWithCheck(picUrl, bitmap);
        } else {
            // There is one slot per action, so a second call before the first result arrives
            // replaces the earlier pending request and its arguments.
            MainActivityPermissionsDispatcher.PENDING_NEEDDOWNIMAGEWITHCHECK = new NeedDownImageWithCheckPermissionRequest(target, picUrl, bitmap);
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDDOWNIMAGEWITHCHECK, REQUEST_NEEDDOWNIMAGEWITHCHECK);
        }
    }

    /**
     * Set only by needDownImageWithCheckWithCheck and nulled in the code 3 result case.
     */
    private static GrantableRequest PENDING_NEEDDOWNIMAGEWITHCHECK;

    private static final int REQUEST_NEEDDOWNFILEWITHCHECK = 4;

    /**
     * This is the same storage pair used by codes 3 and 5. The separate code keeps the results
     * apart, so each one resumes its own method.
     */
    private static final String[] PERMISSION_NEEDDOWNFILEWITHCHECK = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void needDownFileWithCheckWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDDOWNFILEWITHCHECK)) {
            target.needDownFileWithCheck();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDDOWNFILEWITHCHECK, REQUEST_NEEDDOWNFILEWITHCHECK);
        }
    }

    private static final int REQUEST_NEEDSTORAGE = 5;

    private static final String[] PERMISSION_NEEDSTORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void needStorageWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSTORAGE)) {
            target.needStorage();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDSTORAGE, REQUEST_NEEDSTORAGE);
        }
    }

    private static final int REQUEST_NEEDAUDIOWITHCHECK = 6;

    private static final String[] PERMISSION_NEEDAUDIOWITHCHECK = new String[]{"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    static void needAudioWithCheckWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDAUDIOWITHCHECK)) {
            target.needAudioWithCheck();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDAUDIOWITHCHECK, REQUEST_NEEDAUDIOWITHCHECK);
        }
    }

    private static final int REQUEST_NEEDIMAGE = 7;

    private static final String[] PERMISSION_NEEDIMAGE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Stores bizKey in a pending request before prompting, so needImage can still receive it after
     * the user grants access.
     */
    static void needImageWithCheck(MainActivity target, String bizKey) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDIMAGE)) {
            target.needImage(bizKey);
        } else {
            MainActivityPermissionsDispatcher.PENDING_NEEDIMAGE = new NeedImagePermissionRequest(target, bizKey);
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDIMAGE, REQUEST_NEEDIMAGE);
        }
    }

    private static GrantableRequest PENDING_NEEDIMAGE;

    private static final int REQUEST_NEEDCAMERACHECK = 8;

    private static final String[] PERMISSION_NEEDCAMERACHECK = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Like needImageWithCheck, but with camera added to the storage pair. The pending request
     * replays bizKey into needCameraCheck when code 8 comes back granted.
     */
    static void needCameraCheckWithCheck(MainActivity target, String bizKey) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERACHECK)) {
            target.needCameraCheck(bizKey);
        } else {
            MainActivityPermissionsDispatcher.PENDING_NEEDCAMERACHECK = new NeedCameraCheckPermissionRequest(target, bizKey);
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDCAMERACHECK, REQUEST_NEEDCAMERACHECK);
        }
    }

    private static GrantableRequest PENDING_NEEDCAMERACHECK;

    /**
     * Must be called from MainActivity's own permission result callback with the unchanged request
     * code and results. Codes other than 0 to 8 match no case and do nothing.
     */
    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEEDLOCATION:
                // For apps targeting below API level 23 the grant array is not consulted. The
                // permissions are re-checked directly, and any missing one is treated as a denial
                // that returns before the normal path.
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDLOCATION))) {
                    target.deniedLocation();
                    return;
                }
                // verifyPermissions needs every entry granted, so a user who allows coarse
                // location but refuses fine location still ends in deniedLocation.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needLocation();
                } else {
                    target.deniedLocation();
                }
                break;
            case REQUEST_NEEDCAMERAANDPHOTOCHECK:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERAANDPHOTOCHECK))) {
                    target.onCameraDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needCameraAndPhotoCheck();
                } else {
                    target.onCameraDenied();
                }
                break;
            case REQUEST_NEEDCAMERA:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERA))) {
                    target.onCameraScanDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needCamera();
                } else {
                    target.onCameraScanDenied();
                }
                break;
            case REQUEST_NEEDDOWNIMAGEWITHCHECK:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDDOWNIMAGEWITHCHECK))) {
                    // Storage-related codes 3, 4 and 5 all report refusal through
                    // errorCameraAndPhotoCheck.
                    target.errorCameraAndPhotoCheck();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The null check covers a grant arriving with no pending request stored, in
                    // which case nothing runs.
                    if (MainActivityPermissionsDispatcher.PENDING_NEEDDOWNIMAGEWITHCHECK != null) {
                        MainActivityPermissionsDispatcher.PENDING_NEEDDOWNIMAGEWITHCHECK.grant();
                    }
                } else {
                    target.errorCameraAndPhotoCheck();
                }
                // Cleared after both grant and denial, so a later result with code 3 cannot replay
                // these arguments.
                MainActivityPermissionsDispatcher.PENDING_NEEDDOWNIMAGEWITHCHECK = null;
                break;
            case REQUEST_NEEDDOWNFILEWITHCHECK:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDDOWNFILEWITHCHECK))) {
                    target.errorCameraAndPhotoCheck();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needDownFileWithCheck();
                } else {
                    target.errorCameraAndPhotoCheck();
                }
                break;
            case REQUEST_NEEDSTORAGE:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSTORAGE))) {
                    target.errorCameraAndPhotoCheck();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needStorage();
                } else {
                    target.errorCameraAndPhotoCheck();
                }
                break;
            case REQUEST_NEEDAUDIOWITHCHECK:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDAUDIOWITHCHECK))) {
                    target.errorAudio();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needAudioWithCheck();
                } else {
                    target.errorAudio();
                }
                break;
            case REQUEST_NEEDIMAGE:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDIMAGE))) {
                    // This case has no denial callback. A refusal, here or in the else path below,
                    // only discards the pending request.
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (MainActivityPermissionsDispatcher.PENDING_NEEDIMAGE != null)
                        MainActivityPermissionsDispatcher.PENDING_NEEDIMAGE.grant();
                }
                MainActivityPermissionsDispatcher.PENDING_NEEDIMAGE = null;
                break;
            case REQUEST_NEEDCAMERACHECK:
                if ((PermissionUtils.getTargetSdkVersion(target) < 23) && (!PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERACHECK))) {
                    target.onCameraDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (MainActivityPermissionsDispatcher.PENDING_NEEDCAMERACHECK != null) {
                        MainActivityPermissionsDispatcher.PENDING_NEEDCAMERACHECK.grant();
                    }
                } else {
                    target.onCameraDenied();
                }
                // Reset after either outcome, as with the other pending requests.
                MainActivityPermissionsDispatcher.PENDING_NEEDCAMERACHECK = null;
                break;
        }
    }

    /**
     * Only the static methods are used, so instances are blocked.
     */
    private MainActivityPermissionsDispatcher() {
    }

    /**
     * Captures the arguments of a deferred download-image action. The activity is held weakly so
     * the static pending field does not keep it in memory, and every method returns without effect
     * once the reference has been cleared.
     */
    private static final class NeedDownImageWithCheckPermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;

        private final String picUrl;
        private final Bitmap bitmap;

        private NeedDownImageWithCheckPermissionRequest(MainActivity target, String picUrl, Bitmap bitmap) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.picUrl = picUrl;
            this.bitmap = bitmap;
        }

        @Override
        public void proceed() {
            // Repeats the system request with code 3, so the answer returns through the same
            // result case.
            MainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDDOWNIMAGEWITHCHECK, REQUEST_NEEDDOWNIMAGEWITHCHECK);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling reports the same failure as a refused permission.
            target.errorCameraAndPhotoCheck();
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            // Replays the URL and bitmap stored when the request was first made.
            target.needDownImageWithCheck(picUrl, bitmap);
        }
    }

    /**
     * Deferred needImage call carrying bizKey. cancel has an empty body, matching the code 7
     * result case, which has no denial handler.
     */
    private static final class NeedImagePermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final String bizKey;

        private NeedImagePermissionRequest(MainActivity target, String bizKey) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.bizKey = bizKey;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDIMAGE, REQUEST_NEEDIMAGE);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.needImage(bizKey);
        }
    }

    /**
     * Deferred needCameraCheck call. cancel reports refusal through onCameraDenied, the same
     * handler the code 8 result case uses.
     */
    private static final class NeedCameraCheckPermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final String bizKey;

        private NeedCameraCheckPermissionRequest(MainActivity target, String bizKey) {
            this.weakTarget = new WeakReference<MainActivity>(target);
            this.bizKey = bizKey;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDCAMERACHECK, REQUEST_NEEDCAMERACHECK);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.onCameraDenied();
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            target.needCameraCheck(bizKey);
        }
    }
}
