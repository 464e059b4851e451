// Stand-in for the maps library's BitmapDescriptorFactory (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
