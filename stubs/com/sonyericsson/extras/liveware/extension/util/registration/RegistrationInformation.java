/*
 * Replacement of the watch maker's extension library, which no registry serves: what an
 * extension service registers with the watch host.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    /**
     * The extension's row, with its extension_key.
     */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /**
     * One row for each notification source, with its extension_specific_id.
     */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}
