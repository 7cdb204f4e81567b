/*
 * Replacement of the watch maker's extension library, which no registry serves: where the watch
 * host keeps notification sources and events (served here by the host stand-in, HostProvider).
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public class Notification {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    public static class Source {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/source");
    }

    public static class Event {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/event");
    }
}
