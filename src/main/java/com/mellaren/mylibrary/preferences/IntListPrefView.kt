/*
 * Shows a preference row (title, summary and icon) for an Int kept in the default
 * SharedPreferences, where the user picks one of a list of named values set through XML
 * attributes. The attribute constructor reads the key, title, summary, icon, name and value arrays
 * and the default, then inflates the row. bind has to run after it to load the stored value,
 * attach the click handler and fill the views. A click finds the position of the current value in
 * arrayValues and opens a ListPrefDialog with the title, that position and the names, registering
 * this view as its listener. onIntChanged maps a position back through arrayValues and saves the
 * result.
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

class IntListPrefView : FrameLayout, View.OnClickListener, ValueChangeListener {
    /**
     * Current stored Int: bind loads it, onIntChanged replaces it, and onClick uses it to find the
     * selected position.
     */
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
     * arrayNames and arrayValues are parallel lists, which the constructor requires to be
     * non-empty and of equal length, so arrayNames[i] labels arrayValues[i].
     */
    private lateinit var arrayNames: ArrayList<String>
    private lateinit var arrayValues: ArrayList<Int>
    private lateinit var relativeLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var iconView: ImageView


    constructor(context: Context) : super(context)

    /**
     * Throws RuntimeException if any checked attribute is missing, if the icon or either array
     * resolves to resource id 0, or if the arrays are empty or differ in length; the default goes
     * through toInt, so a non-numeric default throws NumberFormatException.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        typedArray.apply {
            prefKey = getString(R.styleable.LIBPREF_ml_pref_key)!!
            prefTitle = getString(R.styleable.LIBPREF_ml_pref_title)!!
            prefSummary = getString(R.styleable.LIBPREF_ml_pref_summary)!!
            iconResId = getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
            val arrayNameResId = getResourceId(R.styleable.LIBPREF_ml_pref_array_names, 0)
            val arrayValueResId = getResourceId(R.styleable.LIBPREF_ml_pref_array_values, 0)
            val defaultVal = getString(R.styleable.LIBPREF_ml_pref_default_value)
            // The TypedArray is released here, so every attribute read has to come before this
            // line.
            recycle()
            if (prefKey != null && prefTitle != null && prefSummary != null &&
                    iconResId != 0 && arrayNameResId != 0 && arrayValueResId != 0 && defaultVal != null) {
                defaultValue = defaultVal.toInt()
                arrayNames = ArrayList(this@IntListPrefView.resources.getStringArray(arrayNameResId).toList())
                arrayValues = ArrayList(this@IntListPrefView.resources.getIntArray(arrayValueResId).toList())
                if (!(arrayNames.size <= 0 || arrayValues.size <= 0 || arrayNames.size != arrayValues.size)) {
                    // Inflating with this view as parent attaches the layout and returns this
                    // FrameLayout, so the lookups below search its new children.
                    val rootView = LayoutInflater.from(context).inflate(R.layout.ml_pref_layout, this@IntListPrefView)
                    relativeLayout = rootView.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
                    titleView = rootView.findViewById<View>(R.id.ml_pref_title) as TextView
                    summaryView = rootView.findViewById<View>(R.id.ml_pref_summary) as TextView
                    iconView = rootView.findViewById<View>(R.id.ml_pref_icon) as ImageView
                } else throw RuntimeException()
            } else throw RuntimeException()
        }
    }

    /**
     * Returns this so calls can be chained. A Context that is not an AppCompatActivity leaves
     * activity null, and clicks then show no dialog. If the key has no stored entry, value falls
     * back to defaultValue.
     */
    fun bind(context: Context) = this.apply {
        activity = context as? android.support.v7.app.AppCompatActivity
        value = prefs.getInt(prefKey, defaultValue)
        relativeLayout.setOnClickListener(this)
        setPref_title(prefTitle)
        setPref_summary(prefSummary)
        setPref_icon(iconResId)
    }

    /**
     * Treats the argument as a position in arrayValues: with arrayValues [5, 10, 20], position 2
     * saves 20 under prefKey, and apply writes it asynchronously.
     */
    override fun onIntChanged(position: Int) {
        this.value = arrayValues[position]
        prefs.edit().putInt(prefKey, this.value).apply()
    }

    override fun onStringChanged(value: String) {

    }

    /**
     * Changes only the key used for later reads and writes; the value already loaded by bind is
     * not reloaded.
     */
    fun setKey(key: String) = this.apply { prefKey = key }

    override fun onClick(v: View) {
        clickListener?.onValueChanged(prefKey)
        // Stays -1 when the stored value matches no entry in arrayValues, for example a default
        // that is not in the array, and that -1 is passed to the dialog as "index".
        var index = -1
        for (i in arrayValues.indices){
            if (value == arrayValues[i]) {
                index = i
                break
            }
        }
        val dialog = ListPrefDialog()
        val args = Bundle()
        args.putString("pref_title", prefTitle)
        args.putInt("index", index)
        args.putStringArrayList("pref_array_names", arrayNames)
        dialog.arguments = args
        dialog.setListener(this)
        activity?.supportFragmentManager?.beginTransaction()?.add(dialog, "ListPreferenceDlgFragment")?.commit()
    }

    /**
     * Sets the enabled state on the clickable row and on each child so that they draw and react
     * alike; the FrameLayout's own enabled flag is not changed.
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
     * Zero means no icon: the id is recorded, but the ImageView keeps whatever image it already
     * had.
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
