// Stand-in for the Google Maps renderer's UiSettings (Play services is absent here): there are no
// map controls, so the setting is taken but not kept.
package com.google.android.gms.maps;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }
}
