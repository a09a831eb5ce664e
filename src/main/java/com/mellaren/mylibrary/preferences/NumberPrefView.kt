/*
 * Shows a preference row for an Int kept in the default SharedPreferences, where the user picks a
 * number from a range set through XML attributes. The attribute constructor reads the key, title,
 * summary, icon, range bounds and default, then inflates the row. bind has to run next to load the
 * stored value, attach the click handler and fill the views. A click opens a NumberPickerDialog
 * with the title, the bounds and the current number, registering this view as its listener.
 * onIntChanged saves whatever number it receives.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mellaren.mylibrary.R

class NumberPrefView : FrameLayout, View.OnClickListener, ValueChangeListener {
    private var value: Int = 0
    private var clickListener: StringValueListener? = null
    private var activity: android.support.v7.app.AppCompatActivity? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var prefKey: String
    private lateinit var prefTitle: String
    private lateinit var prefSummary: String
    private var iconResId: Int = 0
    private var defaultValue: Int = 0
    /**
     * Range bounds parsed from the start and end attributes and passed to the picker dialog
     * unchanged; the code here does not compare them with each other or with the default.
     */
    internal var pref_start_num: Int = 0
    internal var pref_end_num: Int = 0
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var iconView: ImageView

    constructor(context: Context) : super(context)

    /**
     * Throws RuntimeException when any checked attribute is missing or the icon id is 0; the
     * start, end and default strings go through toInt, so "10" parses but "ten" throws
     * NumberFormatException.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        typedArray.apply {
            prefKey = getString(R.styleable.LIBPREF_ml_pref_key)!!
            prefTitle = getString(R.styleable.LIBPREF_ml_pref_title)!!
            prefSummary = getString(R.styleable.LIBPREF_ml_pref_summary)!!
            iconResId = getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
            val startNumText = getString(R.styleable.LIBPREF_ml_pref_start_num)
            val endNumText = getString(R.styleable.LIBPREF_ml_pref_end_num)
            val defaultValueText = getString(R.styleable.LIBPREF_ml_pref_default_value)
            // The TypedArray is released here, so all attribute reads have to stay above this
            // line.
            recycle()
            if (prefKey != null && prefTitle != null && prefSummary != null &&
                    iconResId != 0 && defaultValueText != null && startNumText != null && endNumText != null) {
                pref_start_num = startNumText.toInt()
                pref_end_num = endNumText.toInt()
                defaultValue = defaultValueText.toInt()
                // Attaches the layout to this view, so rootView is this FrameLayout and the
                // lookups find its children.
                val rootView = LayoutInflater.from(context).inflate(R.layout.ml_pref_layout, this@NumberPrefView)
                relativeLayout = rootView.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
                titleView = rootView.findViewById<View>(R.id.ml_pref_title) as TextView
                summaryView = rootView.findViewById<View>(R.id.ml_pref_summary) as TextView
                iconView = rootView.findViewById<View>(R.id.ml_pref_icon) as ImageView
            } else throw RuntimeException()
        }
    }

    /**
     * The argument is the number itself rather than a list position, so 7 is saved as 7 under
     * prefKey, asynchronously through apply.
     */
    override fun onIntChanged(value: Int) {
        this.value = value
        prefs.edit().putInt(prefKey, this.value).apply()
    }

    /**
     * Returns Unit, so this bind cannot be chained the way IntListPrefView's can. A Context that
     * is not an AppCompatActivity leaves activity null, and clicks then show no dialog.
     */
    fun bind(context: Context) {
        activity = context as? android.support.v7.app.AppCompatActivity
        value = prefs.getInt(prefKey, defaultValue)
        relativeLayout.setOnClickListener(this)
        setPref_title(prefTitle)
        setPref_summary(prefSummary)
        setPref_icon(iconResId)
    }

    override fun onStringChanged(value: String) {

    }

    override fun onClick(v: View) {
        // The listener is told the key before the dialog is built, even when there is no activity
        // to host the dialog.
        clickListener?.onValueChanged(prefKey)
        val dialog = NumberPickerDialog()
        val args = Bundle()
        args.putString("pref_title", prefTitle)
        args.putInt("pref_start_num", pref_start_num)
        args.putInt("pref_end_num", pref_end_num)
        // Current number, either loaded in bind or the last one received by onIntChanged, so the
        // picker can start from it.
        args.putInt("number", value)
        dialog.arguments = args
        dialog.setListener(this)
        activity?.supportFragmentManager?.beginTransaction()?.add(dialog, "NumberPrefDlgFragment")?.commit()
    }

    /**
     * Sets the enabled state on the row and each child so that they draw and react alike; the
     * FrameLayout's own enabled flag is not changed.
     */
    override fun setEnabled(enabled: Boolean) {
        relativeLayout.isEnabled = enabled
        titleView.isEnabled = enabled
        summaryView.isEnabled = enabled
        iconView.isEnabled = enabled
    }

    @SuppressWarnings("unused")
    fun setMyPrefClickListener(myPrefClickListener: StringValueListener) {
        clickListener = myPrefClickListener
    }

    /**
     * Zero means no icon: the id is recorded, but the ImageView keeps its previous image.
     */
    fun setPref_icon(pref_icon: Int) {
        iconResId = pref_icon
        if (pref_icon != 0) iconView.setImageResource(pref_icon)
    }

    fun setPref_summary(pref_summary: String) {
        prefSummary = pref_summary
        summaryView.setText(pref_summary)
    }

    fun setPref_title(pref_title: String) {
        prefTitle = pref_title
        titleView.setText(pref_title)
    }
}
