/*
 * Draws a needle pointing left and a pivot of two rings, all sized from the width. onDraw applies
 * no rotation of its own.
 */
package com.mellaren.wificls.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class NeedleView extends View {
    private float centerX;
    private float centerY;
	private float tailLength;
	private float size;
	private float unit;
    private Paint paint;
    private RectF arcRect;
	private final Path needlePath;

    public NeedleView(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		paint = new Paint();
		arcRect = new RectF();
		needlePath = new Path();
		paint.setAntiAlias(true);
    }

	@Override
    protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(centerX, centerY);
		paint.setColor(0xD0F44336);
		paint.setStyle(Paint.Style.FILL);
		needlePath.reset();
		// The tip sits at -size/2 + 5.2 units (at width 500, unit 10, that is -198). A 0.2-unit
		// arc rounds the tip, a line runs to the top of a 1-unit semicircle at the center, and
		// close returns to the start.
		needlePath.moveTo(-size/2 + (unit * 5.2f), unit * 0.2f);
		arcRect.set(-size/2 + (unit * 5), unit * -0.2f, -size/2 + (unit * 5.4f), unit * 0.2f);
		needlePath.arcTo(arcRect, 90, 180);
        needlePath.lineTo(0, unit * -1f);
        arcRect.set(unit * -1f, unit * -1f, unit * 1f, unit * 1f);
        needlePath.arcTo(arcRect, 270, 180);
        needlePath.close();
		canvas.drawPath(needlePath, paint);
		paint.setColor(0xFF00ACC1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(unit);
		// Inner ring is unit-wide at a radius of 1.5 units, and the outer ring is half a unit wide
		// at 1.75.
		canvas.drawCircle(0, 0, unit * 1.5f, paint);
		paint.setColor(0xFF616161);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(unit/2);
		canvas.drawCircle(0, 0, unit * 1.75f, paint);
		canvas.restore();
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        size = w;
		centerX = size/2;
		centerY = size/2;
		unit = size/50;
		tailLength = size/2 - unit;
		// A zero width gives unit 0 before layout, so it is raised to 1 to keep stroke widths and
		// offsets non-zero. tailLength has already been computed from the zero value.
		if (unit == 0)
			unit = 1f;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
