/*
 * Stores a color int as a preference edited in a dialog that holds a color picker, a hex text
 * field and a sample swatch. When the dialog is bound, all three views are set to the current
 * color. Picker changes update the text and swatch, and text edits update the picker and swatch;
 * both paths write the shared color field. On close, OK persists that field and any other close
 * reloads the stored value.
 */
package com.mellaren.mylibrary.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellaren.mylibrary.ColorPickerView;
import com.mellaren.mylibrary.R;

/** Custom color preference
 */
public class ColorPickerDialogPreference extends DialogPreference implements TextWatcher, ColorPickerView.OnColorChangedListener {
	
	int color;
	ColorPickerView colorPickerView;
	ImageView sampleView;
	EditText hexEditText;
	
	public ColorPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.ml_color_picker_dlg_layout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}
	
	@Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getInt(index, 0xaa000000);
    }
	
	@Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            color = getPersistedInt(0xaa000000);
        } else {
            // The default arrives boxed from onGetDefaultValue, which falls back to the same
            // constant as the persisted read.
            color = (Integer) defaultValue;
            persistInt(color);
        }
    }
	
	@Override
	protected void onBindDialogView(View view) {
		colorPickerView = view.findViewById(R.id.idclrview);
		hexEditText = view.findViewById(R.id.hexcode);
		sampleView = view.findViewById(R.id.sample);
		colorPickerView.setlistener(this);
		colorPickerView.setcolor(color);
		sampleView.setBackgroundColor(color);
		// toHexString drops leading zeros, so a color of 0x0000ff shows as "ff".
		hexEditText.setText(Integer.toHexString(color));
		hexEditText.addTextChangedListener(this);
		super.onBindDialogView(view);
	}
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
        	// Only OK stores the edited color; cancel leaves the stored value as it was and takes
        	// the field back to it.
        	persistInt(color);
        } else {
        	color = getPersistedInt(color);
        }
    }

	@Override
	public void onColorChanged(int color) {
		this.color = color;
		// The watcher is detached while the text is set so onTextChanged does not fire and push
		// the same color back into the picker.
		hexEditText.removeTextChangedListener(this);
		hexEditText.setText(Integer.toHexString(this.color));
		sampleView.setBackgroundColor(this.color);
		hexEditText.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    try {
	    	// Long.parseLong accepts eight-digit values above the int range, and the cast keeps
	    	// the low 32 bits, e.g. "ff000000" gives 4278190080, then -16777216. Non-hex text
	    	// throws and leaves color, picker and swatch unchanged.
	    	color = (int) Long.parseLong(s.toString(), 16);
        	colorPickerView.setcolor(color);
        	sampleView.setBackgroundColor(color);
	    } catch (NumberFormatException e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
