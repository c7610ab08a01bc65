package com.alnolia.installreferernotifier;

import android.content.Context;

/**
 * Told by PermissionRequestManager whether a requested permission was granted.
 */
public interface PermissionResponseCallback {
    void isPermissionGranted(Context context, String permission, boolean isGranted);
}
