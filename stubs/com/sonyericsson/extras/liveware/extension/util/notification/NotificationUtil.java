/*
 * Replacement of the watch maker's extension library, which no registry serves: helpers over
 * the watch host's notification sources and events.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public class NotificationUtil {
    /**
     * The id of the source registered under this extension-specific id, or -1 if there is none.
     */
    public static long getSourceId(Context context, String extensionSpecificId) {
        long id = -1;
        Cursor c = context.getContentResolver().query(Notification.Source.URI, new String[]{"_id"},
                "extension_specific_id = ?", new String[]{extensionSpecificId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Deletes the events of a group, which an event keeps in its "personal" column.
     */
    public static int deleteEvento(Context context, int gruppo) {
        return context.getContentResolver().delete(Notification.Event.URI, "personal = ?",
                new String[]{String.valueOf(gruppo)});
    }
}
