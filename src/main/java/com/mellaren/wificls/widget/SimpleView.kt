/*
 * Widget preview view that inflates a small layout and fills its image with a bitmap drawn by the
 * companion Renderer. updateWidget reads the per-widget settings from default SharedPreferences,
 * each key being a string resource followed by the widget id. It then renders fixed sample values:
 * level 50 and either "-65" or "50". renderBitmap draws on a new square bitmap whose side comes
 * from a dimension resource, in either a six-bar style or a ring style. Every coordinate is scaled
 * from a 59-unit grid.
 */
package com.mellaren.wificls.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mellaren.wificls.R

@SuppressLint("ViewConstructor")
class SimpleView : FrameLayout {

    /**
     * Holds the constructor's context for the preference and resource lookups in updateWidget.
     */
    internal var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
        LayoutInflater.from(context).inflate(R.layout.widget_simple_small, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        LayoutInflater.from(context).inflate(R.layout.widget_simple_small, this)
    }

    fun updateWidget(widgetID: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The widget id is appended to the key, so widget 7 reads the key string followed by "7";
        // unset entries fall back to the color resources.
        val backColor = prefs.getInt(context.getString(R.string.simple_background_color) + widgetID, ContextCompat.getColor(context, R.color.def_widget_background_color))
        val activeBarColor = prefs.getInt(context.getString(R.string.simple_active_bar_color) + widgetID, ContextCompat.getColor(context, R.color.def_widget_active_bar_color))
        val inactiveBarColor = prefs.getInt(context.getString(R.string.simple_inactive_bar_color) + widgetID, ContextCompat.getColor(context, R.color.ml_color_8))
        val fontColor = prefs.getInt(context.getString(R.string.simple_primary_color) + widgetID, ContextCompat.getColor(context, R.color.ml_color_15))
        // This value is passed as renderBitmap's useBars argument, so it selects bars versus ring;
        // useDot is always passed as true, so the dot is always drawn.
        val useDotForCenter = prefs.getBoolean(context.getString(R.string.simple_bar_type) + widgetID, false)
        // Only an exact "dBm" shows the "-65" sample; any other stored value, including null,
        // shows "50".
        val dbmOrPercent = prefs.getString(context.getString(R.string.simple_units_key) + widgetID, "dBm")

        (findViewById<View>(R.id.widget_image) as ImageView).setImageBitmap(
                Renderer.renderBitmap(context, fontColor, backColor, activeBarColor, inactiveBarColor, 50, if (dbmOrPercent == "dBm") "-65" else "50", false, true, useDotForCenter))
    }

    /**
     * Stateless drawing helpers that can be called without a view instance.
     */
    companion object Renderer {

        /**
         * mutate keeps the color filter off other users of the same drawable; SRC_IN repaints the
         * icon's opaque pixels in the given color, bounds are truncated to ints, and a missing
         * drawable draws nothing.
         */
        private fun drawTintedIcon(context: Context, canvas: Canvas, resId: Int, color: Int, left: Float, top: Float, right: Float, bottom: Float) {
            val icon = ContextCompat.getDrawable(context, resId)?.mutate()
            icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            icon?.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            icon?.draw(canvas)
        }

        fun renderBitmap(context: Context, color: Int, bgColor: Int, color1: Int, color2: Int, wifiLevel: Int, main: String, isDisconnected: Boolean, useDot: Boolean, useBars: Boolean): Bitmap {
            val targetSize = context.resources.getDimension(R.dimen.widget_simple_side)
            // The art uses a 59-unit grid, so a 118 px side gives a factor of 2 and bars 8 px
            // wide.
            val scaleFactor = targetSize / 59
            val targetSizePx = targetSize.toInt()
            val wifiLevelBitmap = Bitmap.createBitmap(targetSizePx, targetSizePx, Bitmap.Config.ARGB_8888)
            val offset = targetSize / 2
            val canvas = Canvas(wifiLevelBitmap)

            // Draw
            val paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            val alpha = Color.alpha(color)
            // Caps the disabled tint's alpha at 0x30: an opaque color gets 0x30, while an alpha of
            // 0x20 stays 0x20.
            val constrainedDisabledAlpha = if (alpha > 0x30) 0x30 else alpha
            val disabledColor = Color.argb(constrainedDisabledAlpha, Color.red(color), Color.green(color), Color.blue(color))
            // The icon tint always gets alpha 0xc0, whatever the alpha of the input color.
            val wifiIconColor = Color.argb(0xc0, Color.red(color), Color.green(color), Color.blue(color))
            if (useBars) {
                paint.textAlign = Paint.Align.LEFT
                // Create a rectangle object for drawing the bar graph
                val rect = RectF()
                // Create incremental heights for all of the bars
                val barHeights = FloatArray(6)
                // Heights in grid units run 7, 7, 8, 11, 24, 50, so the first two bars match and
                // the last fills most of the height.
                barHeights[0] = 7 * scaleFactor
                barHeights[1] = barHeights[0]
                barHeights[2] = 8 * scaleFactor
                barHeights[3] = 11 * scaleFactor
                barHeights[4] = 24 * scaleFactor
                barHeights[5] = 50 * scaleFactor

                // Get and define bar placement values
                val barSpacing = 5 * scaleFactor
                val barWidth = 4 * scaleFactor

                // Draw bars
                paint.color = bgColor
                canvas.drawColor(bgColor)
                for (i in 0..5) {
                    // Bar i starts at 5 + 9i units, so bar 5 spans 50 to 54 units, leaving a
                    // 5-unit margin on the right to match the left; every bottom sits at 54 units.
                    val rectLeft = barSpacing + i * (barWidth + barSpacing)
                    val rectBottom = targetSize - barSpacing
                    val rectTop = rectBottom - barHeights[i]
                    val rectRight = rectLeft + barWidth
                    rect.set(rectLeft, rectTop, rectRight, rectBottom)
                    when (i) {
                        // Bar 0 lights for any level above 0, and each later bar from 16, 32, 48,
                        // 64 and 80; the sample level 50 lights bars 0 to 3.
                        0 -> paint.color = if (wifiLevel > 0) color1 else color2
                        1 -> paint.color = if (wifiLevel >= 16) color1 else color2
                        2 -> paint.color = if (wifiLevel >= 32) color1 else color2
                        3 -> paint.color = if (wifiLevel >= 48) color1 else color2
                        4 -> paint.color = if (wifiLevel >= 64) color1 else color2
                        5 -> paint.color = if (wifiLevel >= 80) color1 else color2
                    }
                    canvas.drawRect(rect, paint)
                }
                paint.textSize = 18 * scaleFactor
                paint.color = color
                // The text is left-aligned at 10 units, with its baseline 21 units from the top.
                canvas.drawText(main, 2 * barSpacing, barSpacing + 16 * scaleFactor, paint)
                if (useDot) {
                    paint.color = color1
                    // The dot sits at (7, 7) units with a 1.5-unit radius, in the top-left corner.
                    canvas.drawCircle(barSpacing + 2 * scaleFactor, barSpacing + 2 * scaleFactor, 1.5f * scaleFactor, paint)
                }
                // With the centre at 29.5 units, the Wi-Fi icon box spans 11.5 to 27.5 units
                // across and 29.5 to 45.5 down, over the lower left of the bars.
                val iconLeft = offset - 18 * scaleFactor
                val iconTop = offset
                val iconRight = offset - 2 * scaleFactor
                val iconBottom = offset + 16 * scaleFactor
                drawTintedIcon(context,canvas, R.drawable.ic_meter_wifi_icon, wifiIconColor, iconLeft, iconTop,iconRight, iconBottom)
                if (isDisconnected) {
                    // The no-signal icon reuses the icon's horizontal span but sits near the top,
                    // from 5 to 23 units down.
                    drawTintedIcon(context, canvas, R.drawable.ic_no_signal, disabledColor, iconLeft, barSpacing, iconRight, 18 * scaleFactor + barSpacing)
                }
            } else {
                paint.textAlign = Paint.Align.CENTER
                val strokeWidth = 2 * scaleFactor
                val startAngle = 270f
                val strokeOffset = strokeWidth / 2
                val bottomTextPosition = offset + 9 * scaleFactor
                val topExtent = strokeOffset
                val bottomExtent = targetSize - strokeOffset
                val pointOffset = 21 * scaleFactor

                paint.color = bgColor
                // The disc radius is the half-side minus a full stroke width, so the fill stays
                // inside the ring drawn later.
                canvas.drawCircle(offset.toFloat(), offset.toFloat(), offset - strokeWidth, paint)
                paint.textSize = 18 * scaleFactor
                paint.color = color
                // The text is centered horizontally, with its baseline 9 units below the centre.
                canvas.drawText(main, offset.toFloat(), bottomTextPosition.toFloat(), paint)
                if (useDot) {
                    paint.color = color1
                    canvas.drawCircle(offset.toFloat(), offset + pointOffset.toFloat(), 1.5f * scaleFactor, paint)
                }
                val iconCenter = 8 * scaleFactor
                val iconLeft = offset - iconCenter
                val iconRight = offset + iconCenter
                val iconTop = offset - 26 * scaleFactor
                val iconBottom = offset - 10 * scaleFactor
                drawTintedIcon(context, canvas, R.drawable.ic_meter_wifi_icon, wifiIconColor, iconLeft, iconTop, iconRight, iconBottom)
                if (isDisconnected) {
                    // Using iconLeft and iconRight for both axes gives a 16-unit square centered
                    // on the bitmap.
                    drawTintedIcon(context, canvas, R.drawable.ic_no_signal, disabledColor, iconLeft, iconLeft, iconRight, iconRight)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeJoin = Paint.Join.ROUND
                paint.strokeCap = Paint.Cap.SQUARE
                paint.strokeWidth = strokeWidth
                val path = Path()
                // Inset by half the stroke on every side, so the stroked ring stays within the
                // bitmap.
                val rect = RectF(topExtent, strokeOffset, bottomExtent, bottomExtent)
                // Android measures angles clockwise from three o'clock, so 270 degrees starts the
                // full inactive ring at the top.
                path.addArc(rect, startAngle, 360f)
                paint.color = color2
                canvas.drawPath(path, paint)
                path.reset()
                // The level is treated as a percentage of a full turn: 50 sweeps 180 degrees
                // clockwise from the top, and 100 closes the ring.
                val wifiAngle = wifiLevel * 360f * 0.01f
                path.addArc(rect, startAngle, wifiAngle)
                paint.color = color1
                canvas.drawPath(path, paint)
            }
            // Each call allocates and returns a new bitmap, and nothing here keeps a reference to
            // it.
            return wifiLevelBitmap
        }
    }
}
