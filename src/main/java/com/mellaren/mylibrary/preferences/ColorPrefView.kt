/*
 * Shows a preference row whose value is a color kept in the default SharedPreferences and edited
 * through ColorPickerDialogFragment. The attribute constructor reads the key, title, summary, icon
 * and a default color string, parses that string, and inflates ml_pref_layout. init loads the
 * stored color, attaches the click handler and fills the views, so it must run before the first
 * tap. A tap notifies the optional StringValueListener and opens the picker with the title and
 * current color. This view is registered as the dialog's listener, and onIntChanged saves a
 * reported color under the key.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mellaren.mylibrary.R

class ColorPrefView : FrameLayout, View.OnClickListener, ValueChangeListener {

    private lateinit var prefKey: String

    private lateinit var pref_title: String

    private lateinit var pref_summary: String

    private var pref_icon: Int = 0

    /**
     * ARGB value used when the key has no stored entry.
     */
    private var defaultColor = 0
    /**
     * Current color: 0 until init loads it, then replaced by each value that onIntChanged
     * receives.
     */
    private var colorValue = 0

    /**
     * Null when init gets a context that is not an AppCompatActivity; taps then show no dialog.
     */
    private var activity: AppCompatActivity? = null
    private lateinit var prefs: SharedPreferences
    private var clickListener: StringValueListener? = null

    private lateinit var relativeLayout: RelativeLayout

    private lateinit var titleView: TextView

    private lateinit var summaryView: TextView

    private lateinit var iconView: ImageView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The default preferences file for the app, shared with any other code that uses the same
        // key.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        prefKey = typedArray.getString(R.styleable.LIBPREF_ml_pref_key)!!
        pref_title = typedArray.getString(R.styleable.LIBPREF_ml_pref_title)!!
        pref_summary = typedArray.getString(R.styleable.LIBPREF_ml_pref_summary)!!
        pref_icon = typedArray.getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
        // Unlike the other attributes, this one is read without !!, so when it is absent the check
        // below throws RuntimeException.
        val default_color = typedArray.getString(R.styleable.LIBPREF_ml_pref_default_value)
        typedArray.recycle()

        // check if all the custom attributes are set, else throw exception
        if (prefKey == null || pref_title == null || pref_summary == null || pref_icon == 0 || default_color == null)
            throw RuntimeException()
        // For example, "#FF0000" parses to 0xFFFF0000 (opaque red); a string that parseColor
        // cannot read throws IllegalArgumentException.
        this.defaultColor = Color.parseColor(default_color)

        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.ml_pref_layout, this)

        relativeLayout = root.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
        titleView = root.findViewById<View>(R.id.ml_pref_title) as TextView
        summaryView = root.findViewById<View>(R.id.ml_pref_summary) as TextView
        iconView = root.findViewById<View>(R.id.ml_pref_icon) as ImageView
    }

    /**
     * Returns this so that calls can be chained after construction. It needs the attribute
     * constructor to have run, because it reads prefs and the child views.
     */
    fun init(context: Context): ColorPrefView {
        this.activity = context as? AppCompatActivity

        // Falls back to defaultColor when nothing is stored under prefKey yet.
        colorValue = prefs.getInt(prefKey, defaultColor)

        relativeLayout.setOnClickListener(this@ColorPrefView)

        setPref_title(pref_title)
        setPref_summary(pref_summary)
        setPref_icon(pref_icon)
        return this
    }

    /**
     * apply writes in the background. The summary and icon are not redrawn, so the row itself
     * shows no sign of the new color.
     */
    override fun onIntChanged(value: Int) {
        colorValue = value

        val editor = prefs.edit()
        editor.putInt(prefKey, colorValue).apply()
    }

    override fun onStringChanged(value: String) {}

    /**
     * Changes only the key that later reads and writes use. colorValue keeps whatever init loaded,
     * so to load the new key's value this must be called before init.
     */
    fun setPrefKey(key: String): ColorPrefView {
        prefKey = key
        return this
    }

    /**
     * The listener hears about the tap before the dialog opens, and it is told on every tap,
     * whether or not a color is then picked.
     */
    override fun onClick(v: View) {
        if (clickListener != null)
            clickListener!!.onValueChanged(prefKey)

        val dialog = ColorPickerDialogFragment()

        val args = Bundle()
        args.putString("pref_title", pref_title)
        // The dialog receives the color that is currently held, so reopening it starts from the
        // last saved choice.
        args.putInt("color", colorValue)
        dialog.arguments = args

        dialog.setListener(this)

        // The dialog is added without a container under the tag ColorPrefDlgFragment; if activity
        // is null, the safe calls skip the whole transaction.
        activity?.supportFragmentManager?.beginTransaction()?.add(dialog, "ColorPrefDlgFragment")?.commit()
    }

    // Applies the state to the child views only
    override fun setEnabled(enabled: Boolean) {
        relativeLayout.isEnabled = enabled
        titleView.isEnabled = enabled
        summaryView.isEnabled = enabled
        iconView.isEnabled = enabled
    }

    // -------------------Setters--------------------- //

    fun setMyPrefClickListener(myPrefClickListener: StringValueListener) {
        clickListener = myPrefClickListener
    }

    fun setPref_icon(pref_icon: Int) {
        // An id of 0 is stored but keeps the image already shown.
        this.pref_icon = pref_icon
        if (pref_icon != 0) {
            iconView.setImageResource(pref_icon)
        }
    }

    fun setPref_summary(pref_summary: String) {
        this.pref_summary = pref_summary
        summaryView.text = pref_summary
    }

    fun setPref_title(pref_title: String) {
        this.pref_title = pref_title
        titleView.text = pref_title
    }
}
