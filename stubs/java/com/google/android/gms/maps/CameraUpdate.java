// Stand-in for the maps library's CameraUpdate (see SupportMapFragment): the target and zoom that
// GoogleMap.animateCamera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
