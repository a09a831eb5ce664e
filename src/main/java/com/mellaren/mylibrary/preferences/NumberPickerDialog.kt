/*
 * Lets the user choose an integer within a range in an alert dialog and passes it to a
 * ValueChangeListener on OK. onCreateDialog reads the title, the bounds "pref_start_num" and
 * "pref_end_num" and the starting "number" from the fragment arguments. It uses them to set up a
 * non-wrapping NumberPicker. onClick reads the picker's value back, so it needs the picker built
 * by onCreateDialog.
 */
package com.mellaren.mylibrary.preferences

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.NumberPicker
import com.mellaren.mylibrary.R

class NumberPickerDialog : DialogFragment(), DialogInterface.OnClickListener {

    private var listener: ValueChangeListener? = null
    private lateinit var numberPicker: NumberPicker
    private var value: Int = 0
    private var startNum: Int = 0
    private var endNum: Int = 0

    fun setListener(myPrefDlgFragListener: ValueChangeListener) {
        listener = myPrefDlgFragListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!
        val builder = AlertDialog.Builder(context)
        val args = arguments!!
        val title = args.getString("pref_title")
        startNum = args.getInt("pref_start_num")
        endNum = args.getInt("pref_end_num")
        value = args.getInt("number")

        builder.setTitle(title)

        @SuppressLint("InflateParams") val dialogView = context.layoutInflater.inflate(R.layout.ml_num_picker_dlg_layout, null)

        numberPicker = dialogView.findViewById<View>(R.id.numpick1) as NumberPicker
        numberPicker.maxValue = endNum
        numberPicker.minValue = startNum
        numberPicker.wrapSelectorWheel = false
        // With wrapping off, a starting number outside the bounds is clamped, so 15 with bounds 1
        // to 10 shows 10.
        numberPicker.value = value

        builder.setView(dialogView)
        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setPositiveButton(android.R.string.ok, this)

        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {

                // Clearing focus first makes the picker take in a number still being typed in its
                // text field before value is read.
                numberPicker.clearFocus()
                value = numberPicker.value
                listener?.onIntChanged(value)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissAllowingStateLoss()
    }
}
