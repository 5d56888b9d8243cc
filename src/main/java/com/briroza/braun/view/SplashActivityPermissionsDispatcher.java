/*
 * Gates SplashActivity on the read and write external storage permissions. needStorageWithCheck
 * calls needStorage directly when both are held; otherwise it requests them with code 9.
 * onRequestPermissionsResult turns the answer into needStorage or deniedStorage, and each outcome
 * reaches exactly one of the two.
 */
package com.briroza.braun.view;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {

    private static final String[] PERMISSION_NEEDSTORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_NEEDSTORAGE = 9;

    private SplashActivityPermissionsDispatcher() {
    }

    static void needStorageWithCheck(@NonNull SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSTORAGE)) {
            target.needStorage();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDSTORAGE, REQUEST_NEEDSTORAGE);
        }
    }

    static void onRequestPermissionsResult(@NonNull SplashActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEEDSTORAGE:
                // For apps targeting below API 23, the decision rests on a fresh permission check
                // rather than on grantResults.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSTORAGE)) {
                    target.deniedStorage();
                    return;
                }
                // Grants lead to the version check and the splash ad; a denial routes straight
                // onward.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needStorage();
                } else {
                    target.deniedStorage();
                }
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }
    }
}
