/*
 * Checks storage permissions before ChatFragment opens its file or image picker, and resumes the
 * picker after the system permission dialog. Each WithCheck method either runs the target method
 * at once or requests permission under its own request code. onRequestPermissionsResult, which the
 * fragment calls, maps that code back to the same target method.
 */
package io.agora.openvcall.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

@SuppressLint("SdCardPath")
@SuppressWarnings({"ConstantConditions", "StatementWithEmptyBody", "SameParameterValue"})
final class ChatFragmentPermissionsDispatcher {
  // Codes 0 and 1 only route the result back to the right target; both ask for the same two
  // permissions.
  private static final int REQUEST_NEEDSTORAGE = 0;

  private static final String[] PERMISSION_NEEDSTORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

  private static final int REQUEST_NEEDSTORAGE2 = 1;

  private static final String[] PERMISSION_NEEDSTORAGE2 = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

  private ChatFragmentPermissionsDispatcher() {
  }

  static void needStorageWithCheck(@NonNull ChatFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDSTORAGE)) {
      target.needStorage();
    } else {
      // The answer comes back through ChatFragment.onRequestPermissionsResult, which forwards it
      // here.
      target.requestPermissions(PERMISSION_NEEDSTORAGE, REQUEST_NEEDSTORAGE);
    }
  }

  static void needStorage2WithCheck(@NonNull ChatFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDSTORAGE2)) {
      target.needStorage2();
    } else {
      target.requestPermissions(PERMISSION_NEEDSTORAGE2, REQUEST_NEEDSTORAGE2);
    }
  }

  static void onRequestPermissionsResult(@NonNull ChatFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {

      case REQUEST_NEEDSTORAGE:
        // When the app targets an API level below 23, the current permission state is checked
        // instead of the grant array, and nothing runs if it is missing.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDSTORAGE)) {
          return;
        }
        // Every requested permission must be granted; any denial means the picker is not opened.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.needStorage();
        }
        break;

      case REQUEST_NEEDSTORAGE2:
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDSTORAGE2)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.needStorage2();
        }
        break;

      default:
        break;
    }
  }
}
