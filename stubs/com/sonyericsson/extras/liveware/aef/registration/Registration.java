/*
 * Replacement of the watch maker's extension library, which no registry serves: where the watch
 * host keeps registered extensions (served here by the host stand-in, HostProvider).
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

public class Registration {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";

    public static class Extension {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/extension");
    }
}
