/*
 * Draws an HSV colour picker with a transparency bar and turns touches into an ARGB colour.
 * onSizeChanged lays out three regions inside a centred square whose side is the smaller view
 * dimension: a saturation-value square, a vertical hue strip to its right and a transparency bar
 * below. It also builds the gradients that depend on their bounds. onDraw renders the regions from
 * the shared hue, saturation, value and alpha fields. onTouchEvent updates those fields, rebuilds
 * color and notifies the listener, while setcolor loads them from a given colour. Layout must run
 * before drawing or touching, since the rectangles start at zero and the shaders are built only
 * there.
 */
package com.mellaren.mylibrary.preferences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("ALL")
public final class ColorPickerView extends View {

    /**
     * Seven stops spaced evenly from the top to the bottom of the hue strip. The colour at each
     * height therefore matches hue = 360 - 360 * dy / height from onTouchEvent, and the equal end
     * stops match hue 360 at the top and 0 at the bottom.
     */
    private final int[] hueColors = new int[]{0xffff0000, 0xffff00ff, 0xff0000ff,
            0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};
    /**
     * Hue is in degrees from 0 to 360, and saturation and value run from 0 to 1. Drawing and color
     * are both derived from these fields.
     */
    private float hue;
    private float saturation;
    private float value;
    /**
     * Scratch array reused for the HSV conversions in onTouchEvent and setcolor.
     */
    private float[] hsvValues = new float[3];
    private Shader hueShader;
    private Shader saturationValueShader;
    private final Paint markerPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private ColorChangeListener listener;
    /**
     * Marker diameter and layout unit: one tenth of the smaller side, rounded down to a whole
     * pixel.
     */
    private float handleSize;
    private boolean draggingSaturationValue;
    private boolean draggingHue;
    private boolean draggingAlpha;
    /**
     * Alpha from 0 to 255, kept apart from the HSV fields and combined with them in
     * Color.HSVToColor.
     */
    private int alpha;
    private int color;
    private final Paint shaderPaint;

    public ColorPickerView(Context context) {
        this(context, null, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerPaint.setAntiAlias(true);
        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(18.0F);
        textPaint.setAntiAlias(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private final void drawHueSlider(Canvas canvas) {
        shaderPaint.setShader(hueShader);
        canvas.drawRect(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, shaderPaint);
        // Inverts the touch mapping so hue 360 sits at the top. With top 0 and height 800, hue 270
        // gives y = 800 * 90 / 360 = 200.
        float y = hueRect.top + hueRect.height() * (360f - hue) / 360f;
        float x = hueRect.left + hueRect.width() / 2f;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, handleSize / 2f, markerPaint);
        markerPaint.setColor(Color.BLACK);
        canvas.drawLine(x, y - handleSize / 8f, x, y + handleSize / 8f, markerPaint);
        canvas.drawLine(x - handleSize / 8f, y, x + handleSize / 8f, y, markerPaint);
        // The label is drawn after a translate and a -90 degree rotation so it reads upward. Both
        // are undone in reverse order so the later draws in onDraw use unrotated coordinates.
        canvas.translate(hueRect.left + handleSize * 2 / 3f, hueRect.bottom - handleSize / 8f);
        canvas.rotate(-90.0F);
        canvas.drawText("Hue", 0.0F, 0.0F, textPaint);
        canvas.rotate(90.0F);
        canvas.translate(-(hueRect.left + handleSize * 2 / 3f), -(hueRect.bottom - handleSize / 8f));
    }

    private final void drawSaturationValue(Canvas canvas) {
        // The horizontal white-to-hue gradient depends on the current hue, so it is rebuilt on
        // every draw. Multiplied with the vertical white-to-black gradient, it gives white at the
        // top left, the pure hue at the top right and black along the bottom.
        int rgb = Color.HSVToColor(new float[]{hue, 1.0F, 1.0F});
        Shader saturationShader = new LinearGradient(
                svRect.left, svRect.top, svRect.right,
                svRect.top,
                0xFFFFFFFF, rgb,
                Shader.TileMode.CLAMP);
        shaderPaint.setShader(new ComposeShader(this.saturationValueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, shaderPaint);
        // Saturation maps to x from left to right and value to y from bottom to top, the same
        // mapping onTouchEvent uses.
        float x = svRect.left + saturation * svRect.width();
        float y = (svRect.top + svRect.height() * (1.0F - value));
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, handleSize / 2f, markerPaint);
        markerPaint.setColor(Color.BLACK);
        canvas.drawLine(x, y - handleSize / 8f, x, y + handleSize / 8f, markerPaint);
        canvas.drawLine(x - handleSize / 8f, y, x + handleSize / 8f, y, markerPaint);
        // Both labels share one origin near the bottom-left corner: Saturation runs along the
        // bottom edge and Brightness up the left edge after the rotation. The transforms are
        // reversed afterwards.
        canvas.translate(svRect.left + handleSize / 2f, svRect.bottom - handleSize / 2f);
        canvas.drawText("    Saturation", 0.0F, 0.0F, textPaint);
        canvas.rotate(-90.0F);
        canvas.drawText("    Brightness", 0.0F, 0.0F, textPaint);
        canvas.rotate(90.0F);
        canvas.translate(-(svRect.left + handleSize / 2f), -(svRect.bottom - handleSize / 2f));
    }

    private final void drawAlphaSlider(Canvas canvas) {
        markerPaint.setColor(Color.GRAY);
        markerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(alphaRect, markerPaint);
        // alpha / 255 is the fraction of the bar, so alpha 255 puts the marker at the right end.
        // The product is a float, so the division does not truncate.
        float x = alphaRect.left + alphaRect.width() * alpha / 255;
        float y = alphaRect.bottom - alphaRect.height() / 2f;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, handleSize / 2f, markerPaint);
        markerPaint.setColor(Color.BLACK);
        canvas.drawLine(x, y - handleSize / 8f, x, y + handleSize / 8f, markerPaint);
        canvas.drawLine(x - handleSize / 8f, y, x + handleSize / 8f, y, markerPaint);
        canvas.drawText("<< Transparency", alphaRect.left + handleSize / 2f,
                alphaRect.bottom - handleSize / 3f, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawHueSlider(canvas);
        drawSaturationValue(canvas);
        drawAlphaSlider(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // maxPoss is the smaller of width and height, the side of the centred square holding all
        // three regions.
        float maxPoss;
        if (h > w) {
            maxPoss = w;
        } else if (h <= w) {
            maxPoss = h;
        } else {
            maxPoss = 0f;
        }
        int pw = w / 2;
        int ph = h / 2;

        // For w = 1000 and h = 800: maxPoss is 800, the centre is (500, 400) and handleSize is 80.
        // The hue strip spans x 820 to 900 and y 0 to 800, and the square spans x 100 to 740 and y
        // 0 to 640. The alpha bar spans x 100 to 740 and y 720 to 800, leaving an 80 pixel gap
        // between the square and each other region.
        handleSize = (int) (maxPoss * 0.10);

        hueRect.left = pw + maxPoss / 2 - handleSize;
        hueRect.top = ph - maxPoss / 2;
        hueRect.bottom = ph + maxPoss / 2;
        hueRect.right = pw + maxPoss / 2;

        svRect.left = pw - maxPoss / 2;
        svRect.top = ph - maxPoss / 2;
        svRect.bottom = ph + maxPoss / 2 - 2 * handleSize;
        svRect.right = pw + maxPoss / 2 - 2 * handleSize;

        alphaRect.left = pw - maxPoss / 2;
        alphaRect.top = ph + maxPoss / 2 - handleSize;
        alphaRect.bottom = ph + maxPoss / 2;
        alphaRect.right = pw + maxPoss / 2 - 2 * handleSize;

        // Labels are half the handle size, 40 in the example above, replacing the 18 set in the
        // constructor.
        textPaint.setTextSize(handleSize / 2);

        // Both gradients use the rectangles' coordinates, so they must be rebuilt whenever the
        // layout changes.
        hueShader = new LinearGradient(hueRect.left,
                hueRect.top,
                hueRect.left,
                hueRect.bottom,
                hueColors, null,
                Shader.TileMode.CLAMP);
        saturationValueShader = new LinearGradient(
                svRect.left,
                svRect.top,
                svRect.left,
                svRect.bottom,
                0xFFFFFFFF, 0xFF000000,
                Shader.TileMode.CLAMP);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float dx;
        final float dy;
        // ACTION_DOWN picks one region and its flag holds until ACTION_UP or ACTION_CANCEL. Values
        // change only while the touch stays inside that region, so the inclusive bounds keep hue 0
        // to 360, saturation and value 0 to 1, and alpha 0 to 255.
        float x = 0;
        float y = 0;
        try {
            x = event.getX();
            y = event.getY();
        } catch (Exception e) {
            return false;
        }
        boolean touchedHue = x >= hueRect.left &&
                x <= hueRect.right &&
                y >= hueRect.top &&
                y <= hueRect.bottom;
        boolean touchedSaturationValue = x >= svRect.left &&
                x <= svRect.right &&
                y >= svRect.top &&
                y <= svRect.bottom;
        boolean touchedAlpha = x >= alphaRect.left &&
                x <= alphaRect.right &&
                y >= alphaRect.top &&
                y <= alphaRect.bottom;
        // Only ACTION_DOWN selects a region. A press outside all three leaves the flags as the
        // last UP or CANCEL cleared them, so that drag changes nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchedHue) {
                    draggingHue = true;
                    draggingSaturationValue = false;
                } else if (touchedSaturationValue) {
                    draggingSaturationValue = true;
                    draggingHue = false;
                } else if (touchedAlpha) {
                    draggingAlpha = true;
                    draggingHue = false;
                    draggingSaturationValue = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                draggingHue = false;
                draggingSaturationValue = false;
                draggingAlpha = false;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        // With the layout from onSizeChanged's example, y 200 on the hue strip gives hue 360 - 200
        // * 360 / 800 = 270. A touch at (420, 160) in the square gives saturation 320 / 640 = 0.5
        // and value 1 - 160 / 640 = 0.75. A touch at x 420 on the alpha bar gives (int) (320 / 640
        // * 255) = 127.
        if (draggingHue && touchedHue) {
            dy = y - hueRect.top;
            float height = hueRect.height();
            this.hue = 360f - (dy * 360f / height);
        } else if (draggingSaturationValue && touchedSaturationValue) {
            dx = x - svRect.left;
            dy = y - svRect.top;
            float width = svRect.width();
            float height = svRect.height();
            this.saturation = ((1f * dx) / width);
            this.value = 1f - ((1f * dy) / height);
        } else if (draggingAlpha && touchedAlpha) {
            dx = x - alphaRect.left;
            float width = alphaRect.width();
            this.alpha = (int) (dx / width * 255);
        }
        // The colour is rebuilt and the listener called on every event, including UP and moves
        // outside the active region, so the callback can carry an unchanged colour.
        hsvValues[0] = hue;
        hsvValues[1] = saturation;
        hsvValues[2] = value;
        color = Color.HSVToColor(this.alpha, hsvValues);
        if (listener != null) {
            listener.onColorChanged(this.color);
        }
        invalidate();
        return true;
    }

    /**
     * Splits c into alpha and HSV so that drawing and the next drag continue from it. Unlike a
     * touch, it does not call the listener.
     */
    public final void setcolor(int c) {
        this.color = c;
        this.alpha = Color.alpha(color);
        Color.colorToHSV(color, hsvValues);
        this.hue = hsvValues[0];
        this.saturation = hsvValues[1];
        this.value = hsvValues[2];
        invalidate();
    }

    public final void setlistener(ColorChangeListener l) {
        this.listener = l;
    }

    /**
     * Receives the rebuilt ARGB colour after each touch event.
     */
    @SuppressWarnings("SameReturnValue")
    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
