/*
 * Draws a vertical bar filled from the bottom in the primary color up to a percentage, with the
 * rest above it in the background color. Colors are read from XML attributes at construction, the
 * size is cached when it changes, and setProgress stores the percentage and asks for a redraw.
 */
package com.mellaren.mylibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Custom vertical progress indicator
 */
public class VerticalBar extends View {
	
	RectF bounds = new RectF();
	Paint paint = new Paint();
	int width, height, progress = 0, primaryColor, backgroundColor;
	
	public VerticalBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalBarColors);
        primaryColor = array.getColor(R.styleable.VerticalBarColors_verticalbar_primary_color, 0xfff08000);
        backgroundColor = array.getColor(R.styleable.VerticalBarColors_verticalbar_bkg_color, 0xffaeaeae);
        array.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The top edge of the filled part, in pixels from the top; multiplying before dividing
		// keeps integer precision, e.g. height 200 and progress 25 give 200 - 50 = 150, so the
		// primary color covers rows 150 to 200.
		final int y0 = height - (progress * height / 100);
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		bounds.set(0, 0, width, y0);
		canvas.drawRect(bounds, paint);
		paint.setColor(primaryColor);
		bounds.set(0, y0, width, height);
		canvas.drawRect(bounds, paint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
    /**
     * Expects a percentage from 0 to 100; the value is only read on the next onDraw, which
     * invalidate schedules.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
