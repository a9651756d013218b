// Stand-in for Google Maps' CameraUpdate: a change of the camera, applied to the current position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)) : current.zoom);
    }
}
