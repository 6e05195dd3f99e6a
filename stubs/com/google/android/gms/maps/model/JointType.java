/* Stand-in for play-services-maps' JointType (see PolylineOptions). */
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int ROUND = 2;
}
