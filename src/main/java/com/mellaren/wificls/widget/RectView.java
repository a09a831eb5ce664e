/*
 * Draws a static preview of the small rectangular widget. updateView reads the units setting and
 * five colors from the default shared preferences under the rect keys, each with a resource
 * default, then passes them to reset. reset builds the background image with RectBitmapFactory at
 * a fixed value of 50 and fills the text views with sample values in the chosen colors. Only the
 * two-argument constructor inflates the layout whose child views reset looks up.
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

public class RectView extends FrameLayout {

    private Context context;

    public RectView(Context context) {
        super(context);
        this.context = context;
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only this constructor inflates widget_rectangular_small, which reset needs for its
        // findViewById calls.
        LayoutInflater.from(context).inflate(R.layout.widget_rectangular_small, this);
    }

    public void updateView() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String units;
        int color, bg, border, primary, secondary;

        // Defaults to "dBm" when no unit has been saved.
        units = sp.getString(context.getString(R.string.rect_units_key), "dBm");

        color = sp.getInt(context.getString(R.string.rect_progress_color), ContextCompat.getColor(context, R.color.def_progress_color));
        border = sp.getInt(context.getString(R.string.rect_border_color), ContextCompat.getColor(context, R.color.def_border_color));
        bg = sp.getInt(context.getString(R.string.rect_background_color), ContextCompat.getColor(context, R.color.def_background_color));
        primary = sp.getInt(context.getString(R.string.rect_primary_color), ContextCompat.getColor(context, R.color.def_primary_text_color));
        secondary = sp.getInt(context.getString(R.string.rect_secondary_color), ContextCompat.getColor(context, R.color.def_secondary_text_color));

        reset(color, border, bg, primary, secondary, units);
    }

    /**
     * mode picks the sample reading: exactly "dBm" shows "-65", while any other stored value shows
     * "50". Primary color goes only to the reading and secondary to the three label texts.
     */
    private void reset(int color, int border, int bg, int primary, int secondary, String mode) {

        ((ImageView) findViewById(R.id.background)).setImageBitmap(RectBitmapFactory.createBitmap(
                context, bg, border, color, 50));
        ((TextView) findViewById(R.id.signal_values)).setText(mode.equals("dBm") ? "-65" : "50");
        ((TextView) findViewById(R.id.rect_wifi_label)).setText("WiFi");
        ((TextView) findViewById(R.id.rect_linkspeed)).setText("150 Mbps");
        ((TextView) findViewById(R.id.rect_access_pt)).setText(R.string.rec_map);

        ((TextView) findViewById(R.id.signal_values)).setTextColor(primary);
        ((TextView) findViewById(R.id.rect_wifi_label)).setTextColor(secondary);
        ((TextView) findViewById(R.id.rect_linkspeed)).setTextColor(secondary);
        ((TextView) findViewById(R.id.rect_access_pt)).setTextColor(secondary);
    }
}
