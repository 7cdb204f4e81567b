package com.talvetia.smartremember;

import android.widget.Toast;

/**
 * Keeps the toast shown last, so that a new one or the list's onDestroy can cancel it.
 */
public class SmartRememberToastMaster {
    private static Toast sToast = null;

    public static void setToast(Toast toast) {
        cancelToast();
        sToast = toast;
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = null;
    }
}
