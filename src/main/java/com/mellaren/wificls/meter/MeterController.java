/*
 * Contract for starting a meter with the display it draws on, and for stopping it.
 */
package com.mellaren.wificls.meter;

public interface MeterController {
	void start(MeterDisplay meterVI);

	void stop();
}
