// Stand-in for the Firebase JobDispatcher's GooglePlayDriver (the library is not served by any
// registry): it only gives FirebaseJobDispatcher the app's context, which runs the jobs itself.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
