/*
 * Stand-in for the KToast library, which no registry reached here serves: a real Toast with the
 * icon and the text on the given background, at the given gravity.
 */
package com.onurkaganaldemir.ktoastlib;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class KToast {

    /**
     * duration is in milliseconds: 2000 and less is a short toast, more a long one. Every caller
     * passes a null font, which keeps the default typeface.
     */
    public static void customBackgroudToast(Activity activity, String text, int gravity, int duration,
                                            int background, String font, int icon) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(activity);
        layout.setBackgroundResource(background);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        layout.addView(image, new LinearLayout.LayoutParams(2 * padding, 2 * padding));
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setPadding(padding, 0, 0, 0);
        layout.addView(label);
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }
}
