package com.mellaren.wificls.discovery;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import com.mellaren.mylibrary.preferences.IpAddressFilter;
import com.mellaren.mylibrary.preferences.IpAddressWatcher;

/** Class that provides a user friendly preference for IP address entry
 */
public class IPAddressPreference extends EditTextPreference {
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String value = getEditText().getEditableText().toString();
			// split drops trailing empty strings, so "1.2.3." yields 3 parts and is replaced,
			// while "1..2.3" yields 4 and is kept.
			if (value.split("\\.").length != 4) persistString("0.0.0.0");
			else super.onDialogClosed(positiveResult);
		}
		else {
			super.onDialogClosed(positiveResult);			
		}
	}
	
	/**
	 * This constructor leaves out the keypad, filter and watcher setup.
	 */
	public IPAddressPreference(Context context) {
		super(context);
	}

	public IPAddressPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		getEditText().setFilters(new InputFilter[] { IpAddressFilter.INSTANCE });
		getEditText().addTextChangedListener(new IpAddressWatcher());
	}
}
