/*
 * Shows a color-picking dialog whose picker view, hex text field and sample swatch stay in sync
 * around one shared color value, and reports that color to a registered listener when OK is
 * pressed. The arguments bundle supplies "pref_title" and "color", and onCreateDialog has to run
 * before any picker or text callback, since those use the lateinit views it assigns. Picker
 * changes rewrite the hex text with the text watcher detached, and typed hex is parsed back into
 * the picker and swatch.
 */
package com.mellaren.mylibrary.preferences

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import com.mellaren.mylibrary.ColorPickerView
import com.mellaren.mylibrary.R

class ColorPickerDialogFragment : DialogFragment(), DialogInterface.OnClickListener, TextWatcher,
        ColorPickerView.OnColorChangedListener {

    private lateinit var colorPickerView: ColorPickerView
    private lateinit var hexCodeField: EditText
    private lateinit var sampleView: ImageView
    private var color = 0
    private var listener: ValueChangeListener? = null

    // builds the dialog from the fragment's arguments
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val context = activity!!
        val builder = android.support.v7
                .app
                .AlertDialog
                .Builder(context)
        val args = arguments!!
        val title = args.getString("pref_title")
        // If the "color" key is absent, getInt yields 0.
        color = args.getInt("color")
        builder.setTitle(title)
        val alertDialogLayout = context
                .layoutInflater
                .inflate(
                        R.layout.ml_color_picker_dlg_layout,
                        null)
        colorPickerView = alertDialogLayout
                .findViewById<View>(R.id.idclrview) as ColorPickerView
        hexCodeField = alertDialogLayout
                .findViewById<View>(R.id.hexcode) as EditText
        sampleView = alertDialogLayout
                .findViewById<View>(R.id.sample) as ImageView
        colorPickerView.setlistener(this)
        colorPickerView.setcolor(color)
        sampleView.setBackgroundColor(color)
        // toHexString writes the unsigned value with no leading zeros: 0xFF00FF00 gives "ff00ff00"
        // and 0x0000FF gives "ff". The watcher is added only after this setText, so the initial
        // text does not reach onTextChanged.
        hexCodeField.setText(Integer.toHexString(color))
        hexCodeField.addTextChangedListener(this)
        // content view, then the cancel and ok buttons
        builder.setView(alertDialogLayout)
        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setPositiveButton(android.R.string.ok, this)
        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            // Only the positive button reports a value, and it reports whatever color the picker
            // or the text last set; cancel reports nothing.
            DialogInterface.BUTTON_POSITIVE -> if(listener != null) listener!!.onIntChanged(color)
        }
    }

    override fun onColorChanged(color: Int) {
        this.color = color
        // Detaching the watcher keeps this setText from reaching onTextChanged, which would parse
        // the text back and call setcolor again.
        hexCodeField.removeTextChangedListener(this)
        hexCodeField.setText(Integer.toHexString(this.color))
        sampleView.setBackgroundColor(this.color)
        hexCodeField.addTextChangedListener(this)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                               count: Int) {
        try {
            // Parsing as Long lets eight-digit values above 7fffffff fit; "ff00ff00" parses and
            // toInt keeps its low 32 bits. Empty or non-hex text throws, and then color keeps its
            // previous value.
            color = java.lang.Long.parseLong(s.toString(), 16).toInt()
            colorPickerView.setcolor(color)
            sampleView.setBackgroundColor(color)
        } catch(e: NumberFormatException) {
            e.printStackTrace()
        }

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                   after: Int) { }

    override fun afterTextChanged(s: Editable) {}

    fun setListener(myPrefDlgFragListener: ValueChangeListener) { listener = myPrefDlgFragListener }

    // closes the dialog whenever this lifecycle callback runs
    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing with state loss allowed does not throw if the fragment's state has already
        // been saved.
        dismissAllowingStateLoss()
    }
}
