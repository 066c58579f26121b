package com.nordanix.plugins.ajavatools;

import android.app.Activity;

/**
 * Gives the tools the activity the host currently shows.
 */
public interface AJavaToolsPlatformEnvironment {
    Activity getCurrentActivity();
}
