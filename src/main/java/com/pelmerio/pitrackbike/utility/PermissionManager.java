/*
 * Checks and requests the fine-location runtime permission for the Activity the instance was built
 * with. isPermissionAvailable reports whether the permission is granted. checkPermission does
 * nothing when it is granted, shows an explanatory toast when the system says a rationale is due,
 * and otherwise asks the system for the permission. The answer arrives in the Activity's
 * onRequestPermissionsResult with PERMISSION_GPS_FINE as the request code.
 */
package com.pelmerio.pitrackbike.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.pelmerio.pitrackbike.R;

public class PermissionManager {

    /**
     * Serves both as the selector passed to the two methods and as the request code of the
     * permission request.
     */
    public static final int PERMISSION_GPS_FINE = 1;

    private  static final String TAG = PermissionManager.class.getSimpleName();

    private Activity activity;

    /**
     * Leaves activity null, so the two permission methods only work on an instance built with an
     * Activity.
     */
    public PermissionManager() {

    }

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any code other than PERMISSION_GPS_FINE returns false.
     */
    public boolean isPermissionAvailable (int permission ) {
        boolean availabe = false;
        switch (permission) {
            case PERMISSION_GPS_FINE: {
                int permissionCheck = ContextCompat.checkSelfPermission(activity,
                        "android.permission.ACCESS_FINE_LOCATION");
                availabe =  (permissionCheck == PackageManager.PERMISSION_GRANTED);
                Log.e(TAG, "isPermissionAvailableGPS " + availabe);
                break;
            }
        }

        return availabe;
    }

    public void checkPermission(int permission) {
        switch (permission) {
            case PERMISSION_GPS_FINE: {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                        Log.e(TAG, "checkPermissionGPS ABGELEHNT");
                        Toast.makeText(activity, R.string.permission_gps_fine, Toast.LENGTH_LONG).show();
                    } else {
                        Log.e(TAG, "checkPermissionGPS ANFRAGE");
                        ActivityCompat.requestPermissions(activity,
                                new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                PERMISSION_GPS_FINE);
                    }
                } else {
                    Log.e(TAG, "checkPermissionGPS ERLAUBT");
                }
                break;
            }
        }

    }
}
