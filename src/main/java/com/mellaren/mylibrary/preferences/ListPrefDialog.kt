/*
 * Lets the user pick one entry from a list of names in an alert dialog and reports the chosen
 * position to a ValueChangeListener on OK. onCreateDialog reads the title, the names and the
 * starting index from the fragment arguments and builds a single-choice ListView. onClick reads
 * the checked position back from that view, so it relies on onCreateDialog having run first.
 */
package com.mellaren.mylibrary.preferences

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.mellaren.mylibrary.R

class ListPrefDialog : DialogFragment(), DialogInterface.OnClickListener {

    private var listener: ValueChangeListener? = null
    private lateinit var listView: ListView

    fun setListener(myPrefDlgFragListener: ValueChangeListener) {
        listener = myPrefDlgFragListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!
        val builder = AlertDialog.Builder(context)
        val args = arguments!!
        val title = args.getString("pref_title")
        // A missing "index" reads as 0, which pre-checks the first name.
        val index = args.getInt("index")
        // "pref_array_names" must be present in the arguments, or this line throws.
        val prefArrayNames = args.getStringArrayList("pref_array_names")!!

        builder.setTitle(title)

        @SuppressLint("InflateParams") val view = View.inflate(context, R.layout.ml_pref_listview, null)
        listView = view.findViewById<View>(R.id.list1) as ListView
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        listView.adapter = ArrayAdapter(context,
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, prefArrayNames)
        listView.itemsCanFocus = true
        listView.setItemChecked(index, true)
        listView.dividerHeight = 0

        builder.setView(view)
        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setPositiveButton(android.R.string.ok, this)

        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {

                val checkedItemPosition = listView.checkedItemPosition
                // -1 means no row is checked, and then the listener is not called. Otherwise the
                // value is a position in the names list, for example 2 for the third name.
                if (checkedItemPosition != -1) listener?.onIntChanged(checkedItemPosition)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissAllowingStateLoss()
    }
}
