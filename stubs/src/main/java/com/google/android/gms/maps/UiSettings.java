// Stand-in for the Google Maps renderer's UiSettings (Play services is absent here).
package com.google.android.gms.maps;

public class UiSettings {
    private boolean compassEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
