/* Stand-in for play-services-maps' Polyline (see GoogleMap), a line on the stand-in map view. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final PolylineOptions options;
    private final List<Object> shapes;
    private final View map;

    /** Made by the stand-in map, which draws what is in shapes. */
    public Polyline(PolylineOptions options, List<Object> shapes, View map) {
        this.options = options;
        this.shapes = shapes;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }

    public void remove() {
        shapes.remove(this);
        map.invalidate();
    }
}
