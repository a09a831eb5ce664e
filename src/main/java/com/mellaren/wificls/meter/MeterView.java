/*
 * Draws the fixed dial face: an arc of 12 coloured segments over the top half and seven scale
 * labels from -95 to -35. onSizeChanged derives every size from the width alone, with unit =
 * width/50, and onDraw draws around the resulting center.
 */
package com.mellaren.wificls.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public final class MeterView extends View {
	private float unit, strokeWidth, radius;
	private float centerX, centerY;
	private Context context;
    private RectF frame;
    private RectF arcBounds;
    private Paint arcPaint;
    private Path arcPath;
    private Paint textPaint;

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
		frame = new RectF();
		arcBounds = new RectF();
		arcPaint = new Paint();
		arcPath = new Path();
		textPaint = new Paint();
		arcPaint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
    }

	public final Context getMeterContext() {
		return this.context;
	}

    @Override
    protected void onDraw(Canvas canvas) {
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.DEFAULT);
		canvas.save();
		canvas.translate(centerX, centerY);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		// Canvas angles run clockwise from the positive x axis with y pointing down, so the arc
		// goes from the left (180) over the top (270) to the right (360). Each 14-degree segment
		// leaves a 1-degree gap, and the last one sweeps the full 15 degrees.
		float startAngle = 180f;
		for(int i = 0; i < 12; i++) {
			arcPath.reset();
			// The first two segments (180 and 195) get the first colour, the next two get the
			// second, and the remaining eight get the third.
			if(startAngle < 210)
				arcPaint.setColor(0xFFFF6961);
			else if (startAngle < 240)
				arcPaint.setColor(0xFFFFC107);
			else
				arcPaint.setColor(0xFF00BCD4);
			arcPath.addArc(arcBounds, startAngle, i < 11 ? 14f : 15f);
			canvas.drawPath(arcPath, arcPaint);
			startAngle += 15;
		}
		textPaint.setColor(0xFFEFEFEF);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(unit * 2.5f);
		// Labels sit 4.5 units inside the arc.
		float textRadius = radius - unit * 4.5f;
		// Labels are spaced every 30 degrees and rise by 10. For example, i = 3 is at 270 degrees,
		// the top, and shows -65.
		for(int i = 0; i <= 6; i++) {
			double angle = 180 + 30 * i;
            int destX = (int) (Math.cos(Math.toRadians(angle)) * textRadius);
            int destY = (int) (Math.sin(Math.toRadians(angle)) * textRadius);
            String component = Integer.toString(-95 + 10 * i);
            canvas.drawText(component, destX, destY, textPaint);
        }
		canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The center's y also comes from the width, so height is ignored. unit uses integer
		// division, so a width of 120 gives 2.
		centerX = centerY = w/2;
		unit =w/50;
		frame.left = -w/2f;
		frame.top = frame.left;
		frame.right = w/2f;
		frame.bottom = frame.right;
		strokeWidth = unit * 1f;
		// Works out to 0.44 of the width; for example, 500 gives 220.
		radius = (frame.width()/2) - (w * 0.06f);
		arcBounds.set(-radius, -radius, radius, radius);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final void setMeterContext(Context context) {
        this.context = context;
    }
}
