// Stand-in for the maps library's BitmapDescriptor (see com.google.android.gms.maps.SupportMapFragment):
// the resource id of a marker's icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
