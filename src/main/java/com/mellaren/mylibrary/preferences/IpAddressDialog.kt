/*
 * Shows an editable IPv4 address in an alert dialog and passes the edited text to a
 * ValueChangeListener when OK is pressed. onCreateDialog reads the title and the starting address
 * from the fragment arguments and loads the address into the field. It then attaches
 * IpAddressFilter to block invalid keystrokes and IpAddressWatcher to add dots, and onClick reads
 * the field back. The listener comes from setListener; without it the OK result is dropped by the
 * null-safe call.
 */
package com.mellaren.mylibrary.preferences

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import com.mellaren.mylibrary.R

class IpAddressDialog : DialogFragment(), DialogInterface.OnClickListener {

    private var listener: ValueChangeListener? = null
    private var ipAddress = "0.0.0.0"
    private lateinit var editText: EditText

    fun setListener(myPrefDlgFragListener: ValueChangeListener) {
        listener = myPrefDlgFragListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!
        val builder = AlertDialog.Builder(context)
        val args = arguments!!
        val title = args.getString("pref_title")
        // "ip_addr" must be present in the arguments, or this line throws.
        ipAddress = args.getString("ip_addr")!!
        builder.setTitle(title)

        @SuppressLint("InflateParams") val dialogView = context.layoutInflater.inflate(R.layout.ml_ipaddr_picker_dlg_layout, null)

        editText = dialogView.findViewById<View>(R.id.ml_et_ipaddr) as EditText
        editText.inputType = InputType.TYPE_CLASS_PHONE
        editText.filters = arrayOf<InputFilter>(IpAddressFilter)
        // The current address is shown before the watcher is added, so it gets no added dot.
        editText.setText(ipAddress)
        editText.addTextChangedListener(IpAddressWatcher())
        builder.setView(dialogView)
        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setPositiveButton(android.R.string.ok, this)

        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {

                ipAddress = editText.editableText.toString()
                val segments = ipAddress.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (segments.size == 4) listener?.onStringChanged(ipAddress)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissAllowingStateLoss()
    }
}
