// Stand-in for the maps library's UiSettings (see SupportMapFragment): it keeps the settings it is
// given.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean zoomGestures, rotateGestures, scrollGestures, tiltGestures, myLocationButton, compass;

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        zoomGestures = rotateGestures = scrollGestures = tiltGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
}
