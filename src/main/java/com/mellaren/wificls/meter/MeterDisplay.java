/*
 * Receives meter data to draw, and requests to redraw itself.
 */
package com.mellaren.wificls.meter;

public interface MeterDisplay {
	void render(MeterData meterData);

	void invalidate();
}
