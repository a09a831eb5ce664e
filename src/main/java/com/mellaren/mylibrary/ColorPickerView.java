/*
 * Lets the user pick an ARGB color from three touch areas: a vertical hue strip, a
 * saturation/brightness square and a horizontal transparency bar. onSizeChanged lays the three
 * rectangles out inside the largest centered square and builds the gradient shaders that onDraw
 * relies on. Touches update the shared hue, saturation, value and alpha fields, rebuild
 * selectedColor through the hsv buffer and notify the listener. setcolor writes the same fields
 * from an ARGB int and only redraws.
 */
package com.mellaren.mylibrary;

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
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * Last ARGB color built by a touch or set by setcolor; hue, saturation, value and alpha hold
     * the same color in component form.
     */
    public int selectedColor;
    /**
     * Opacity from 0 to 255; it starts at 0, so a color built by a touch before setcolor is fully
     * transparent.
     */
    int alpha;
    /**
     * Hue in degrees from 0 to 360, saturation and value from 0 to 1, as Color.HSVToColor expects.
     */
    float hue, saturation, value;

    Shader hueShader;
    Shader satValShader;

    /**
     * Stops from the top of the strip to the bottom, hue 360 down to 0 in 60-degree steps, with
     * red at both ends; this order must match the mapping in drawHueBar and onTouchEvent.
     */
    private final int[] hueColors = new int[]{
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    public OnColorChangedListener listener = null;
    /**
     * Scratch buffer shared by onTouchEvent and setcolor for the HSV conversions.
     */
    float[] hsv = new float[3];    //max size = 3, hue,sat,val
    /**
     * Thumb diameter and layout unit, 10% of the square side, set in onSizeChanged.
     */
    float thumbSize;

    /**
     * Which area owns the current drag; these are set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    boolean draggingHue = false;
    boolean draggingSatVal = false;
    boolean draggingAlpha = false;

    /**
     * Hit and draw areas in view coordinates, recomputed on each size change.
     */
    private RectF satValRect, hueRect, alphaRect;

    private Paint paint;
    private Paint shaderPaint;
    private Paint textPaint;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        hueRect = new RectF();
        satValRect = new RectF();
        alphaRect = new RectF();

        paint = new Paint();
        paint.setAntiAlias(true);

        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(18);
        textPaint.setAntiAlias(true);

        // Draws this view in a software layer; the saturation/brightness panel composes two
        // gradient shaders with ComposeShader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fills the strip with the hue gradient, draws a ring-and-cross thumb at the height of the
     * current hue, then adds a rotated label.
     */
    private void drawHueBar(Canvas canvas) {
        shaderPaint.setShader(hueShader);
        canvas.drawRect(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, shaderPaint);

        float cx = hueRect.left;
        cx += (hueRect.width()/2);
        float cy = hueRect.top;
        // Hue 360 maps to the top and 0 to the bottom; for example, hue 90 on a 1080-high strip
        // puts the thumb 810 below the top.
        cy += (hueRect.height() * (360-hue)/360);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, thumbSize / 2, paint);
        paint.setColor(0xFF000000);
        canvas.drawLine(cx, cy - (thumbSize / 8), cx, cy + (thumbSize / 8), paint);
        canvas.drawLine(cx - (thumbSize / 8), cy, cx + (thumbSize / 8), cy, paint);

        // Moves the origin near the strip's bottom and rotates so the label reads upward; the
        // inverse rotate and translate restore the canvas for the next drawing method.
        canvas.translate(hueRect.left+(2*thumbSize/3), hueRect.bottom-(thumbSize/8));
        canvas.rotate(-90);
        canvas.drawText("Hue",0,0,textPaint);
        canvas.rotate(90);
        canvas.translate(-(hueRect.left+(2*thumbSize/3)), -(hueRect.bottom-(thumbSize/8)));

    }

    private void drawSatValPanel(Canvas canvas) {
        // The pure color of the current hue, at full saturation and brightness, is the right-hand
        // end of the horizontal gradient.
        int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});

        LinearGradient gradient = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
        // Multiplying the vertical white-to-black shader by the horizontal white-to-hue gradient
        // gives white at the top-left, the pure hue at the top-right and black along the bottom.
        ComposeShader shader = new ComposeShader(satValShader, gradient, PorterDuff.Mode.MULTIPLY);
        shaderPaint.setShader(shader);
        canvas.drawRect(satValRect, shaderPaint);

        float cx = satValRect.left;
        // Saturation runs left to right, and value runs from 1 at the top to 0 at the bottom; for
        // example, saturation 0.5 and value 0.25 on an 864 by 864 panel put the thumb 432 across
        // and 648 down.
        cx += (saturation*satValRect.width());
        float cy = satValRect.top;
        cy += satValRect.height() * (1-value);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, thumbSize/2, paint);

        paint.setColor(0xFF000000);
        canvas.drawLine(cx, cy-(thumbSize/8), cx, cy+(thumbSize/8), paint);
        canvas.drawLine(cx-(thumbSize/8), cy, cx+(thumbSize/8), cy, paint);

        // Labels start near the panel's bottom-left corner: the unrotated text runs along the
        // bottom and the rotated text runs up the left side, and the inverse transforms restore
        // the canvas.
        canvas.translate(satValRect.left+(thumbSize/2), satValRect.bottom-(thumbSize/2));
        canvas.drawText("    Saturation", 0, 0, textPaint);
        canvas.rotate(-90);
        canvas.drawText("    Brightness", 0, 0, textPaint);
        canvas.rotate(90);
        canvas.translate(-(satValRect.left+(thumbSize/2)), -(satValRect.bottom-(thumbSize/2)));
    }

    /**
     * Draws a plain grey bar with the thumb placed by alpha; the bar shows no transparency
     * gradient itself.
     */
    private void drawAlphaBar(Canvas canvas) {
        paint.setColor(0xFF888888);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(alphaRect, paint);

        float cx = alphaRect.left;
        // Alpha 0 puts the thumb at the left edge and 255 at the right edge; for example, 128 on
        // an 864-wide bar lands about 434 across.
        cx += (alphaRect.width()* alpha /255f);
        float cy = alphaRect.bottom - alphaRect.height()/2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, thumbSize/2, paint);
        paint.setColor(0xFF000000);
        canvas.drawLine(cx, cy - (thumbSize / 8), cx, cy + (thumbSize / 8), paint);
        canvas.drawLine(cx - (thumbSize / 8), cy, cx + (thumbSize / 8), cy, paint);

        canvas.drawText("<< Transparency", alphaRect.left+(thumbSize/2),alphaRect.bottom-(thumbSize/3),textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Each drawing method undoes the canvas transforms it applies, so this order only decides
        // what overlaps what.
        drawHueBar(canvas);
        drawSatValPanel(canvas);
        drawAlphaBar(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int x1,y1;

        // side of the centered square the picker is laid out in
        float sq = 0;
        // sq ends up as the smaller of w and h.
        if(h>w) sq=w;
        else if(h<=w) sq=h;

        x1 = w/2;
        y1 = h/2;

        // Example for a 1080 by 1920 view: sq 1080, center (540, 960), thumbSize 108, hue strip x
        // 972 to 1080 and y 420 to 1500, panel x 0 to 864 and y 420 to 1284, alpha bar x 0 to 864
        // and y 1392 to 1500.
        thumbSize = (int)(sq*0.1);

        hueRect.left = (x1+(sq/2)-thumbSize);
        hueRect.top = (y1-(sq/2));
        hueRect.bottom = (y1+(sq/2));
        hueRect.right = (x1+(sq/2));

        satValRect.left = (x1-(sq/2));
        satValRect.top = (y1-(sq/2));
        // The panel leaves a band two thumb sizes wide on its right and below it, where the hue
        // strip and the alpha bar sit.
        satValRect.bottom = (y1+(sq/2)-(thumbSize*2));
        satValRect.right = (x1+(sq/2)-(thumbSize*2));

        alphaRect.left = (x1-(sq/2));
        alphaRect.top = (y1+(sq/2)-thumbSize);
        alphaRect.bottom = (y1+(sq/2));
        alphaRect.right = ((sq/2)+x1-(thumbSize*2));

        textPaint.setTextSize(thumbSize/2);

        // These shaders are anchored to the rectangles just computed, so they are rebuilt on every
        // layout change.
        hueShader = new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hueColors, null, Shader.TileMode.CLAMP);
        satValShader = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x;
        float y;

        // A failure while reading the coordinates rejects the event.
        try {
            x = event.getX();
            y = event.getY();
        } catch(Exception e){
            return false;
        }

        // Hit tests use inclusive edges and are redone for every event, so a drag only changes a
        // value while the finger stays inside its own area.
        boolean inHueRect = x >= hueRect.left && x <= hueRect.right && y >= hueRect.top && y <= hueRect.bottom;
        boolean inSatVal = x >= satValRect.left && x <= satValRect.right && y >= satValRect.top && y <= satValRect.bottom;
        boolean inAlphaRect = x >= alphaRect.left && x <= alphaRect.right && y >= alphaRect.top && y <= alphaRect.bottom;

        // The drag target is chosen only on ACTION_DOWN and released on ACTION_UP or ACTION_CANCEL.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (inHueRect) {
                    draggingHue = true;
                    draggingSatVal = false;
                    inAlphaRect = false;
                } else if (inSatVal) {
                    draggingSatVal = true;
                    draggingHue = false;
                    inAlphaRect = false;
                } else
                    if (inAlphaRect) {
                        draggingAlpha = true;
                        draggingHue = false;
                        draggingSatVal = false;
                    }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                draggingHue = false;
                draggingSatVal = false;
                draggingAlpha = false;
                break;
            default:
                break;
        }

        // Only the area that both owns the drag and contains the point changes, which keeps hue
        // within 0 to 360, saturation and value within 0 to 1 and alpha within 0 to 255. For
        // example, y 690 on a strip from 420 to 1500 gives hue 360 - 270*360/1080 = 270.
        if (inHueRect && draggingHue) {
            hue = 360 - ((y - hueRect.top) * 360 / hueRect.height());
        } else if (inSatVal && draggingSatVal) {
            saturation = ((x - satValRect.left) * 1 / (satValRect.width()));
            value = 1 - ((y - satValRect.top) * 1 / (satValRect.height()));
        } else if (inAlphaRect && draggingAlpha) {
            alpha = (int) (((x - alphaRect.left) / alphaRect.width()) * 255);
        }

        // The color is rebuilt and the listener called for every event that reaches here,
        // including ones that changed no value.
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        selectedColor=Color.HSVToColor(alpha,hsv);
        if(listener != null){
            listener.onColorChanged(selectedColor);
        }
        invalidate();
        return true;
    }

    /**
     * Receives the ARGB int after each handled touch event.
     */
    public interface OnColorChangedListener{
        void onColorChanged(int color);
    }

    /**
     * Splits an ARGB int into the alpha and HSV fields that drawing and touches use; unlike a
     * touch, it does not call the listener.
     */
    public void setcolor(int color){
        this.selectedColor=color;
        alpha=Color.alpha(selectedColor);
        Color.colorToHSV(selectedColor,hsv);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
        invalidate();
    }

    public void setlistener(OnColorChangedListener listener){
        this.listener = listener;
    }
}
