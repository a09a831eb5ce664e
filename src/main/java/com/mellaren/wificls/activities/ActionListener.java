/*
 * Callback pair asking an implementer to show or hide something named by a string tag, with Bundle
 * arguments.
 */
package com.mellaren.wificls.activities;

import android.os.Bundle;

public interface ActionListener {
	void dispatchShow(String tag, Bundle args);

    void dispatchHide(String tag, Bundle args);
}
