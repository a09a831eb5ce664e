/*
 * Holds the four values one meter render needs: percent, value text, title and unit label. The
 * presenter writes them and the display reads them.
 */
package com.mellaren.wificls.meter;

public final class MeterData {
    private String unit;
	private int percent;
	private String title;
	private String valueText;

    public final int getPercent() {
		return percent;
	}

    public final void setPercent(int p) {
		percent = p;
	}

    public final void setValueText(String v) {
        valueText = v;
    }

    public final String getValueText() {
		return valueText;
	}

    public final void setTitle(String s) {
        title = s;
    }

    public final String getTitle() {
		return title;
	}

	public final void setUnit(String u) {
		unit = u;
	}

	public final String getUnit() {
		return unit;
	}
}
