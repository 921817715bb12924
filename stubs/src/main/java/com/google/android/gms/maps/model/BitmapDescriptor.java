// Stand-in for the Google Maps renderer's BitmapDescriptor (Play services is absent here): a
// default marker icon of the given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return "defaultMarker(" + hue + ")";
    }
}
