/*
 * Replacement of the watch maker's extension library, which no registry serves: the base of an
 * extension's service. It hands the watch host's intents on: a registration request registers
 * getRegistrationInformation() with the host, a view event goes to onViewEvent and a refresh
 * request to onRefreshRequest.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
    public static final String REGISTER_REQUEST =
            "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
    public static final String VIEW_EVENT =
            "com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL";
    public static final String REFRESH_REQUEST =
            "com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST";

    private final String mExtensionKey;

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (REGISTER_REQUEST.equals(action)) {
            onRegisterResult(register());
        } else if (VIEW_EVENT.equals(action)) {
            onViewEvent(intent);
        } else if (REFRESH_REQUEST.equals(action)) {
            onRefreshRequest();
        }
        return START_NOT_STICKY;
    }

    /**
     * Replaces the extension's row and adds each source the host does not hold yet, so that the
     * ids of sources already registered, and their events, stay.
     */
    private boolean register() {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        try {
            resolver.delete(Registration.Extension.URI, "extension_key = ?", new String[]{mExtensionKey});
            resolver.insert(Registration.Extension.URI, info.getExtensionRegistrationConfiguration());
            for (ContentValues source : info.getSourceRegistrationConfigurations()) {
                if (NotificationUtil.getSourceId(this, source.getAsString("extension_specific_id")) == -1) {
                    resolver.insert(Notification.Source.URI, source);
                }
            }
            return true;
        } catch (IllegalArgumentException | SecurityException e) {
            // The host is not installed.
            return false;
        }
    }

    public void onRegisterResult(boolean result) {
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract void onViewEvent(Intent intent);

    protected abstract void onRefreshRequest();

    protected abstract boolean keepRunningWhenConnected();

    protected void stopSelfCheck() {
        if (!keepRunningWhenConnected()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
