/*
 * Builds an in-app preview of the rectangular widget: a FrameLayout that inflates one of three
 * layouts chosen by a size code, plus a drawing routine for the ring-shaped signal meter used as
 * its background. updateWidget reads the per-widget colors and unit choice from the default shared
 * preferences, draws the meter with createSignalBitmap and fills the inflated text and image views
 * with fixed sample values. The view must be constructed before updateWidget is called, because
 * the views it looks up exist only once init has inflated the layout.
 */
package com.mellaren.wificls.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mellaren.wificls.R

/**
 * The size code given here is kept and reused by updateWidget when it draws the meter, so the
 * layout and the bitmap dimensions come from the same size class.
 */
class RectWidgetView(internal val context: Context, private val size: Int): FrameLayout(context) {
    /**
     * Pixels per dp, used by updateWidget to turn the 18 dp icon size into pixels, e.g. 36 px at
     * density 2.
     */
    private val density: Float = context.resources.displayMetrics.density

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as root attaches the layout's views directly under the FrameLayout,
        // which is where updateWidget's findViewById calls look for them.
        when (size) {
            0 -> inflater.inflate(R.layout.widget_rectangular_small, this)
            1 -> inflater.inflate(R.layout.widget_rectangular_medium, this)
            2 -> inflater.inflate(R.layout.widget_rectangular_large, this)
        }
    }

    companion object {
        /**
         * Draws a width by height bitmap in three layers: an opaque rectangle in the background
         * color, a thin grey full circle, then a thicker arc in the progress color that starts at
         * the top and sweeps clockwise in proportion to percent.
         */
        fun createSignalBitmap(ctxt: Context, size: Int, backGroundColor: Int, progressColor: Int, percent: Int): Bitmap {
            val width: Float
            val height: Float
            when (size) {
                0 -> {
                    width = ctxt.resources.getDimension(R.dimen.widget_rect_width_small)
                    height = ctxt.resources.getDimension(R.dimen.widget_rect_height_small)
                }
                1 -> {
                    width = ctxt.resources.getDimension(R.dimen.widget_rect_width_medium)
                    height = ctxt.resources.getDimension(R.dimen.widget_rect_height_medium)
                }
                2 -> {
                    width = ctxt.resources.getDimension(R.dimen.widget_rect_width_large)
                    height = ctxt.resources.getDimension(R.dimen.widget_rect_height_large)
                }
                else -> {
                    // Any size code other than 0, 1 or 2 falls back to the small dimensions.
                    width = ctxt.resources.getDimension(R.dimen.widget_rect_width_small)
                    height = ctxt.resources.getDimension(R.dimen.widget_rect_height_small)
                }
            }

            // Degrees of arc for the given percent, e.g. 50 gives 360*50/100 = 180, a half ring;
            // the product is formed as an Int before the float division.
            val angle = (360 * percent).toFloat() / 100
            val m = ctxt.resources.getDimension(R.dimen.widget_rect_border)
            // The circle's bounding square has side dim, the bitmap height less a margin, so the
            // ring fits vertically.
            val dim = height - ctxt.resources.getDimension(R.dimen.widget_rect_signal_circle_margin)
            val bmp = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = backGroundColor
            c.drawRect(RectF(0f, 0f, width, height), paint)
            paint.shader = null
            val path = Path()
            val left = RectF()
            // The square sits 2m in from the top-left corner; a stroke is centered on the outline,
            // so half of the progress stroke width m lies outside this square.
            with (left) {
                top = 2*m
                this.left = 2*m
                right = this.left + dim
                bottom = top + dim
            }
            paint.strokeWidth = m / 2
            paint.style = Paint.Style.STROKE
            paint.color = 0xa09e9e9e.toInt()
            // Canvas arc angles start at the 3 o'clock position and grow clockwise, so 270 starts
            // both arcs at 12 o'clock.
            path.addArc(left, 270f, 360f)
            c.drawPath(path, paint)
            // Reset clears the full circle from the path; without it the progress stroke would
            // also be drawn around the whole ring.
            path.reset()
            paint.color = progressColor
            paint.strokeWidth = m
            path.addArc(left, 270f, angle)
            c.drawPath(path, paint)

            return bmp
        }
    }

    /**
     * Each setting is stored under a preference key string with the widget id appended, e.g. the
     * units key followed by 7 for widget 7; a missing value falls back to dBm or the default
     * resource color.
     */
    fun updateWidget(mAppWidgetId: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val units = prefs.getString(context.getString(R.string.rect_units_key) + mAppWidgetId, "dBm")
        val progressColor: Int = prefs.getInt(
                context.getString(R.string.rect_progress_color) + mAppWidgetId,
                ContextCompat.getColor(context, R.color.def_widget_progress_color))
        val backGroundColor: Int = prefs.getInt(
                context.getString(R.string.rect_background_color) + mAppWidgetId,
                ContextCompat.getColor(context, R.color.def_widget_background_color))
        val primaryColor = prefs.getInt(
                context.getString(R.string.rect_primary_color) + mAppWidgetId,
                ContextCompat.getColor(context, R.color.ml_color_15))
        val secondaryColor = prefs.getInt(
                context.getString(R.string.rect_secondary_color) + mAppWidgetId,
                ContextCompat.getColor(context, R.color.ml_color_10))

        val background = findViewById<ImageView>(R.id.background)!!
        // The meter is drawn at a fixed 50 percent, matching the sample signal text below.
        background.setImageBitmap(createSignalBitmap(context, size, backGroundColor, progressColor, 50))
        val signalView = findViewById<TextView>(R.id.signal_values)!!
        // Shows -65 in dBm mode, otherwise 50; under the mapping in SignalPollThread.updateSignal,
        // -65 dBm is also 50 percent.
        val signalText = if (units == "dBm") "-65" else 50.toString()
        signalView.text = signalText
        findViewById<TextView>(R.id.tv_linkspeed)!!.text = "300 Mbps"
        findViewById<TextView>(R.id.tv_accesspt)!!.text = "Access Pt"
        signalView.setTextColor(primaryColor)
        findViewById<TextView>(R.id.tv_linkspeed)!!.setTextColor(secondaryColor)
        findViewById<TextView>(R.id.tv_accesspt)!!.setTextColor(secondaryColor)
        val wh = 18f
        // The 18 dp square is converted to pixels with density before being passed to
        // createIconBitmap together with the primary color.
        findViewById<ImageView>(R.id.iv_wifi_icon)!!.setImageBitmap(
                RectUpdateThread.createIconBitmap(context, primaryColor, wh*density, wh*density, R.drawable.ic_meter_wifi_icon, 0xc0))
    }
}
