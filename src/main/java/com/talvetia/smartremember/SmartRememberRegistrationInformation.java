/*
 * Supplies the two sets of values the watch host receives at registration: the extension itself,
 * keyed by SmartRememberService.EXTENSION_KEY and named with the app name, and one notification
 * source, keyed by SmartRememberService.EXTENSION_SPECIFIC_ID and named with the titolo string.
 * The context is kept only to resolve those two strings.
 */
package com.talvetia.smartremember;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

/**
 * What SmartRememberService registers with the watch host: the extension under EXTENSION_KEY and
 * one notification source under EXTENSION_SPECIFIC_ID.
 */
public class SmartRememberRegistrationInformation extends RegistrationInformation {
    private final Context mContext;

    public SmartRememberRegistrationInformation(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        ContentValues values = new ContentValues();
        values.put("extension_key", SmartRememberService.EXTENSION_KEY);
        values.put("name", mContext.getString(R.string.app_name));
        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        // Each array element describes one source, so the returned single-element array registers
        // exactly one source.
        ContentValues values = new ContentValues();
        values.put("extension_specific_id", SmartRememberService.EXTENSION_SPECIFIC_ID);
        values.put("name", mContext.getString(R.string.titolo));
        return new ContentValues[]{values};
    }
}
