/*
 * Shows a list-style preference row with a title, summary and icon, all read from XML attributes.
 * It stores the chosen entry's value string in the default SharedPreferences under its key. The
 * attribute constructor loads and checks the attributes, and bind must run next to read the stored
 * value and attach the click handler. A tap opens a ListPrefDialog that receives the current index
 * and the display names. The dialog calls back onIntChanged with a position, and that position
 * indexes the parallel values array.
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

class StrListPrefView : FrameLayout, View.OnClickListener, ValueChangeListener {

    private lateinit var relativeLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var prefTitle: String
    private lateinit var prefSummary: String
    private var prefIcon = 0
    private lateinit var prefKey: String
    private lateinit var prefDefaultValue: String
    /**
     * Names are shown in the dialog and values are what gets stored; entry i of one corresponds to
     * entry i of the other.
     */
    private lateinit var prefArrayNames: ArrayList<String>
    private lateinit var prefArrayValues: ArrayList<String>
    private lateinit var iconView: ImageView
    private lateinit var selectedValue: String
    private lateinit var sharedPreferences: SharedPreferences
    private var clickListener: StringValueListener? = null
    private var activity: android.support.v7.app.AppCompatActivity? = null

    /**
     * This constructor assigns none of the lateinit fields, so calling bind or a setter on such an
     * instance throws UninitializedPropertyAccessException.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val a = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        // The key, title, summary and default value attributes are required, because !! throws
        // when getString returns null.
        prefKey = a.getString(R.styleable.LIBPREF_ml_pref_key)!!
        prefTitle = a.getString(R.styleable.LIBPREF_ml_pref_title)!!
        prefSummary = a.getString(R.styleable.LIBPREF_ml_pref_summary)!!
        prefIcon = a.getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
        val namesID = a.getResourceId(R.styleable.LIBPREF_ml_pref_array_names, 0)
        val valuesID = a.getResourceId(R.styleable.LIBPREF_ml_pref_array_values, 0)
        prefDefaultValue = a.getString(R.styleable.LIBPREF_ml_pref_default_value)!!
        a.recycle()
        // A missing icon or a missing array resource id stops construction before anything is
        // inflated.
        if(prefIcon == 0 || namesID == 0 || valuesID == 0 ) throw RuntimeException()
        prefArrayNames = ArrayList(resources.getStringArray(namesID).toList())
        prefArrayValues = ArrayList(resources.getStringArray(valuesID).toList())
        // Both arrays must be non-empty and of equal length, since a position chosen among the
        // names is used directly as an index into the values.
        if(prefArrayNames.size <= 0 ||
                prefArrayValues.size <= 0 ||
                prefArrayNames.size != prefArrayValues.size) throw RuntimeException()
        // Passing this as the root attaches the layout to the frame, so the returned view is this.
        val view = LayoutInflater.from(context).inflate(R.layout.ml_pref_layout, this)
        relativeLayout = view.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
        titleView = view.findViewById<View>(R.id.ml_pref_title) as TextView
        summaryView = view.findViewById<View>(R.id.ml_pref_summary) as TextView
        iconView = view.findViewById<View>(R.id.ml_pref_icon) as ImageView
    }

    fun bind(context: Context): StrListPrefView {
        // If the context is not an AppCompatActivity, activity stays null and onClick opens no
        // dialog.
        activity = context as? android.support.v7.app.AppCompatActivity
        // The default attribute value is used until something has been stored under the key.
        selectedValue = sharedPreferences.getString(prefKey, prefDefaultValue)!!
        relativeLayout.setOnClickListener(this)
        setPref_title(prefTitle)
        setPref_summary(prefSummary)
        setPref_icon(prefIcon)
        return this
    }

    override fun onIntChanged(position: Int) {
        // For example, position 1 stores values[1]; apply writes it asynchronously.
        selectedValue = prefArrayValues[position]
        sharedPreferences.edit().putString(prefKey, selectedValue).apply()
    }

    override fun onStringChanged(value: String) {
    }

    fun setPref_title(value: String) {
        prefTitle = value
        titleView.text = value
    }

    fun setPref_summary(value: String) {
        prefSummary = value
        summaryView.text = value
    }

    /**
     * selectedValue is not re-read here, so a key changed after bind still shows the old key's
     * selection while new saves go to the new key.
     */
    fun setPrefKey(key: String): StrListPrefView {
        prefKey = key
        return this
    }

    /**
     * A value of 0 is recorded but leaves the previous image on the icon view.
     */
    fun setPref_icon(value: Int) { prefIcon = value; if(value != 0) iconView.setImageResource(value) }

    override fun onClick(v: View) {
        // The key is passed to the click listener before the dialog is built.
        clickListener?.onValueChanged(prefKey)
        // The index stays -1 when the stored value matches none of the values, for example after
        // another writer stored a value outside the array.
        var index = -1
        for(i in 0 until prefArrayValues.size)
            if(selectedValue == prefArrayValues[i]) {
                index = i
                break
            }
        val dialogFragment = ListPrefDialog()
        val bundle = Bundle()
        bundle.putString("pref_title", prefTitle)
        bundle.putInt("index", index)
        bundle.putStringArrayList("pref_array_names", prefArrayNames)
        // hand the bundle to the fragment as its arguments
        dialogFragment.arguments = bundle
        dialogFragment.setListener(this)
        // show the dialog through the hosting activity's fragment manager
        activity?.supportFragmentManager?.beginTransaction()?.add(dialogFragment, "ListPreferenceDlgFragment")?.commit()
    }

    /**
     * A disabled row layout no longer delivers clicks to onClick, so no dialog can open.
     */
    override fun setEnabled(enable: Boolean) {
        relativeLayout.isEnabled = enable
        titleView.isEnabled = enable
        summaryView.isEnabled = enable
        iconView.isEnabled = enable
    }

    fun setMyPrefClickListener(myPrefClickListener: StringValueListener) { clickListener = myPrefClickListener }
}
