// Stand-in for the maps library's GoogleMap (see SupportMapFragment): it keeps the markers, the
// camera's target and zoom, the map type and the settings it is given, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<Marker> markers = new ArrayList<>();
    public LatLng cameraTarget;
    public float cameraZoom;
    public int mapType = MAP_TYPE_NORMAL;
    final UiSettings uiSettings = new UiSettings();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMapType(int type) { mapType = type; }
}
