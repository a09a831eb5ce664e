/*
 * Draws a static preview of the graphic widget: sample signal, access-point and link-speed texts,
 * tinted with the three colors saved in the default shared preferences. updateView reads those
 * colors, sets each child view's text and color, and sets the background image to a bitmap from
 * GraphicBitmapFactory built from the sweep color and a fixed value of 120. Only the two-argument
 * constructor inflates the layout that updateView looks up.
 */
package com.mellaren.wificls.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaren.wificls.R;

public class GraphicView extends FrameLayout {

    private final Context context;

    public GraphicView(Context context) {
        super(context);
        this.context = context;
    }

    public GraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only this constructor inflates widget_graphic, whose child views updateView finds by id.
        LayoutInflater.from(context).inflate(R.layout.widget_graphic, this);
    }

    // Shows the widget preview with sample values and the saved colors
    public void updateView() {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int color, primary, secondary;
        // Each color falls back to a resource default when its key has never been saved.
        color = sp.getInt(context.getString(R.string.graphic_sweep_color), ContextCompat.getColor(context, R.color.def_progress_color));
        // Fixed sample: 240f * 50 / 100 evaluates to 120f, passed to createBitmap with the sweep
        // color.
        float dist = 240f * 50 / 100;
        primary = sp.getInt(context.getString(R.string.graphic_primary_color), ContextCompat.getColor(context, R.color.def_primary_text_color));
        secondary = sp.getInt(context.getString(R.string.graphic_secondary_color), ContextCompat.getColor(context, R.color.def_secondary_text_color));

        ((TextView) findViewById(R.id.siglevel)).setText("-95");
        ((TextView) findViewById(R.id.accesspt)).setText(R.string.gra_mya);
        ((TextView) findViewById(R.id.linkspeed)).setText("150 Mbps");

        ((TextView) findViewById(R.id.siglevel)).setTextColor(primary);
        ((TextView) findViewById(R.id.dbm_title)).setTextColor(secondary);
        ((TextView) findViewById(R.id.accesspt)).setTextColor(secondary);
        ((TextView) findViewById(R.id.linkspeed)).setTextColor(secondary);
        ((TextView) findViewById(R.id.wifi_title)).setTextColor(primary);

        ((ImageView) findViewById(R.id.background)).setImageBitmap(GraphicBitmapFactory.createBitmap(context, color, dist));
    }
}
