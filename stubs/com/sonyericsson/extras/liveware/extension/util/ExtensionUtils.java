/*
 * Replacement of the watch maker's extension library, which no registry serves.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;

public class ExtensionUtils {
    /**
     * The URI of one of this package's resources, as a string the host can load.
     */
    public static String getUriString(Context context, int resourceId) {
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }
}
