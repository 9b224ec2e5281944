/*
 * Wraps the runtime request for permission to write external storage, which Android asks the user
 * for from API 23 on; isMarshMallowOrAbove tells callers whether to ask at all. The request is
 * made against the activity given to the constructor, and the answer returns to that activity with
 * the request code below.
 */
package com.brilator.bsmandroid.Util;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class MarshMallowPermission {

    // answered in SlideshowActivity.onRequestPermissionsResult
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;

    private Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public static boolean isMarshMallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void requestPermissionForWriteExternalStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }
}
