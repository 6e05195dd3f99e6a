/*
 * Shared helpers for the map screens: dp-to-pixel conversion, a geographic midpoint, fade
 * animations on views and a check of the system navigation-bar setting.
 */
package zaltabex.croquis;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Sys {
	
	private static Sys uniqInstance;
	
	private Sys ()
	{
		
	}
	
	/**
	 * Creates the single instance lazily; synchronized, so concurrent first calls get the same
	 * object.
	 */
	public static synchronized Sys init()
	{
		if (uniqInstance == null)
		{
			uniqInstance = new Sys();
		}
		return uniqInstance;
	}
	
	/**
	 * An identifier of 0 means the framework has no such boolean, so the result is false.
	 */
	public static boolean hasNavBar (Resources resources)
	{
	    int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
	    return id > 0 && resources.getBoolean(id);
	}
	
	public void animateShow(View v, Context context) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadein);
        v.startAnimation(anim);
    }
    
    public void animateHide(View v, Context context) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        v.startAnimation(anim);
    }
    
    /**
     * Rounds to the nearest pixel for the screen density; 8 dp at density 2.625 gives 21 px.
     */
    public static int getPixelsInDP(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }
    
    /**
     * min and max order the corners, so the centre averages each coordinate: (10, 20) and (12, 24)
     * give (11, 22).
     */
    public static LatLng midPoint (LatLng pos1, LatLng pos2) {
    	LatLng northeast = new LatLng(
    			Math.max(pos1.latitude, pos2.latitude),
    			Math.max(pos1.longitude, pos2.longitude));
    	LatLng southwest = new LatLng(
    			Math.min(pos1.latitude, pos2.latitude),
    			Math.min(pos1.longitude, pos2.longitude));
    	LatLngBounds bounds = new LatLngBounds(southwest, northeast);
    	return bounds.getCenter();
    }

}
