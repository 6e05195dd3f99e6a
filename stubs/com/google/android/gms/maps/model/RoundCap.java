/* Stand-in for play-services-maps' RoundCap (see PolylineOptions). */
package com.google.android.gms.maps.model;

public final class RoundCap {
}
