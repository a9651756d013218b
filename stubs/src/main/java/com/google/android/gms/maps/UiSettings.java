// Stand-in for Google Maps' UiSettings: which map controls are on (kept, not drawn).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls;
    private boolean compass = true;
    private boolean myLocationButton = true;
    private boolean mapToolbar = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }
}
