/*
 * Runs runtime permission checks for a BaseActivity in two groups: camera with external-storage
 * writing, and audio recording. Each WithCheck method calls the activity's needCamera or needAudio
 * directly when every permission in its group is already held. Otherwise it asks the system, using
 * that group's fixed request code. The activity must forward its permission result to
 * onRequestPermissionsResult, which uses the code to pick the group and then calls the matching
 * need or denied method.
 */
package io.agora.openvcall.ui;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BaseActivityPermissionsDispatcher {
    private static final String[] PERMISSION_NEEDCAMERA = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_NEEDCAMERA = 2;
    private static final String[] PERMISSION_NEEDAUDIO = new String[]{"android.permission.RECORD_AUDIO"};
    private static final int REQUEST_NEEDAUDIO = 3;

    private BaseActivityPermissionsDispatcher() {
    }

    static void needCameraWithCheck(BaseActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERA)) {
            target.needCamera();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDCAMERA, REQUEST_NEEDCAMERA);
        }
    }

    static void needAudioWithCheck(BaseActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDAUDIO)) {
            target.needAudio();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDAUDIO, REQUEST_NEEDAUDIO);
        }
    }

    static void onRequestPermissionsResult(BaseActivity target, int requestCode, int[] grantResults) {
        // Request codes other than 2 and 3 match no case and are ignored without a callback.
        switch (requestCode) {
            case REQUEST_NEEDCAMERA:
                // Below target SDK 23 the grant array is not consulted: a group that is still not
                // held is reported as denied at once.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDCAMERA)) {
                    target.deniedCamera();
                    return;
                }

                // Every result in the grant array must be granted; a single denial in the group,
                // for example storage refused but camera allowed, leads to deniedCamera.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needCamera();
                } else {
                    target.deniedCamera();
                }
                break;
            case REQUEST_NEEDAUDIO:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDAUDIO)) {
                    target.deniedAudio();
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needAudio();
                } else {
                    target.deniedAudio();
                }
                break;
        }
    }
}
