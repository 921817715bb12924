/*
 * Holds fixed feature flags and backend settings, and supplies the backend base address,
 * password-reset address and headline background colour.
 */
package com.pelmerio.pitrackbike.defines;

import android.graphics.Color;

public class Config {

    public static final boolean connectWithoutScan = false;
    public static final boolean isDeveloper = false;
    public static final boolean isPelmerio = false;
    public static final boolean isDummyOn = false;
    public static final String URL_TUTORIAL = "";
    public static final int backendApiVersion = 1;

    public static final String getBackendBaseUrl() {
        // A JVM system property with this key overrides the default address; when it is unset, the
        // built-in default is returned.
        return System.getProperty("pitrack.backend.url", "https://app-api.example/pitrack/");
    }

    public static String getChangePwUrl() {
        return "https://portal.example/password/reset";
    }

    public static int getBackgroundColor() {
        return Color.parseColor("#ee2106");
    }
}
