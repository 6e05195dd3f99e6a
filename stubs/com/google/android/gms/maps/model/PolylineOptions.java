/*
 * Stand-in for play-services-maps' PolylineOptions (see GoogleMap). The stand-in map draws every
 * line with round joins and caps, so the joint type and caps are taken and not kept.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10;
    private int color = 0xFF000000;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions jointType(int type) {
        return this;
    }

    public PolylineOptions startCap(RoundCap cap) {
        return this;
    }

    public PolylineOptions endCap(RoundCap cap) {
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
