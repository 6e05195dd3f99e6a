/* Stand-in for play-services-maps' Marker (see GoogleMap), a marker on the stand-in map view. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final MarkerOptions options;
    private final List<Object> shapes;
    private final View map;
    private LatLng position;
    private float alpha = 1;

    /** Made by the stand-in map, which draws what is in shapes. */
    public Marker(MarkerOptions options, List<Object> shapes, View map) {
        this.options = options;
        this.shapes = shapes;
        this.map = map;
        position = options.getPosition();
    }

    /** The icon and anchor that the stand-in map draws. */
    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        map.invalidate();
    }

    public void remove() {
        shapes.remove(this);
        map.invalidate();
    }
}
