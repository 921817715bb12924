// Stand-in for the Google Maps renderer's BitmapDescriptor (Play services is absent here): a
// marker icon; nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
