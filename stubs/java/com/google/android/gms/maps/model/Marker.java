// Stand-in for the maps library's Marker (see com.google.android.gms.maps.SupportMapFragment): what
// GoogleMap.addMarker was given.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final String title, snippet;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }
}
