/*
 * Application class that passes its base context through LocaleHelper.onAttach with "en" before
 * the app uses it.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

}
