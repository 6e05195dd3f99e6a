/* Stand-in for play-services-maps' UiSettings (see GoogleMap). */
package com.google.android.gms.maps;

public class UiSettings {

    boolean gesturesEnabled = true;

    /** The stand-in map shows no zoom controls, so there is nothing to turn on or off. */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
