/*
 * Exposes the permission list and user-facing strings as interface constants. Each string is read
 * from resources once, when the interface is first initialised on the first access to any of its
 * fields, so MyApplication.getContext() must already return a usable context then, and the texts
 * keep the locale in effect at that moment.
 */
package app.util;

import android.Manifest;

import nodomain.greensnowapps.lightsignals.MyApplication;
import nodomain.greensnowapps.lightsignals.R;

// This solution has advantage that getResources is called only once, and in other classes constants
// are called quickly.

public interface StringResources {
    /**
     * Manifest permission names, camera first; POST_NOTIFICATIONS is a runtime permission only
     * from Android 13 on.
     */
    String[] requiredPermissions = new String[]{ Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS };
    String switchOffText = MyApplication.getContext().getResources().getString(R.string.switch_off);
    String switchOnText = MyApplication.getContext().getResources().getString(R.string.switch_on);
    String errorText = MyApplication.getContext().getResources().getString(R.string.error);
    String requestCameraPermissionText = MyApplication.getContext().getResources().getString(R.string.request_camera_permission);
    String requestPermissionText = MyApplication.getContext().getResources().getString(R.string.request_permission);
    String cameraErrorText = MyApplication.getContext().getResources().getString(R.string.camera_error_message);
    String requestNotificationPermissionText = MyApplication.getContext().getResources().getString(R.string.request_notification_permission);
    /**
     * Dialog texts reuse the numbered preference_light_mode resources: each summary string serves
     * as a title and the entry with the same number as its message, with 1 for the camera request,
     * 2 for the combined request, and 5 and 6 for their denied cases.
     */
    String cameraPermissionTitle = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_summary1);
    String cameraPermissionMessage = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_entry1);
    String permissionsTitle = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_summary2);
    String permissionsMessage = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_entry2);
    String cameraDeniedTitle = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_summary5);
    String cameraDeniedMessage = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_entry5);
    String permissionsDeniedTitle = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_summary6);
    String permissionsDeniedMessage = MyApplication.getContext().getResources().getString(R.string.preference_light_mode_entry6);
    String touchHintText = MyApplication.getContext().getResources().getString(R.string.touch_hint);
    String cancelButtonText = MyApplication.getContext().getResources().getString(R.string.cancel);
}
