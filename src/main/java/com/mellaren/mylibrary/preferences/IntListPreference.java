/*
 * Makes a ListPreference store its selection as an int instead of a string by converting at both
 * persistence hooks.
 */
package com.mellaren.mylibrary.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** Custom implementation of ListPreference to persist the integer value
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }
    
	@Override
    protected boolean persistString(String value) {
		int i;
       	if (value == null) return false;
       	// Each entry value must be a decimal integer, or this throws NumberFormatException.
       	i = Integer.valueOf(value);
       	return persistInt(i);
    }
	
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The default is returned only when the key is absent, so the 0 fallback for
		// getPersistedInt is never used.
		return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
	}
}
