/* Stand-in for play-services-maps' MapStyleOptions (see GoogleMap, which renders no style). */
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    public MapStyleOptions(String json) {
    }
}
