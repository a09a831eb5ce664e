/*
 * Shows a clickable preference row (title, summary and icon, inflated from ml_pref_layout) and
 * reports each tap by passing its preference key to a StringValueListener. The attribute
 * constructor reads the key, title, summary and icon from the LIBPREF styleable and looks up the
 * child views. bindViews then attaches the click handler and copies the stored values into those
 * views, so it must run after that constructor. Nothing here reads or writes SharedPreferences.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mellaren.mylibrary.R

class ClickPrefView : FrameLayout, View.OnClickListener  {

    private lateinit var prefKey: String

    private lateinit var pref_title: String

    private lateinit var pref_summary: String

    /**
     * Drawable resource id; 0 means no icon, and the attribute constructor rejects 0.
     */
    private var pref_icon: Int = 0

    private var clickListener: StringValueListener? = null

    private lateinit var relativeLayout: RelativeLayout

    private lateinit var titleView: TextView

    private lateinit var summaryView: TextView

    private lateinit var iconView: ImageView

    /**
     * Only the attribute constructor inflates the layout; after this one the lateinit fields stay
     * unset, so bindViews, setEnabled and the setters would throw.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // getString returns null for an absent attribute, so a missing key, title or summary
        // throws NullPointerException at the !! below, while a missing icon leaves 0 and reaches
        // the RuntimeException.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        prefKey = typedArray.getString(R.styleable.LIBPREF_ml_pref_key)!!
        pref_title = typedArray.getString(R.styleable.LIBPREF_ml_pref_title)!!
        pref_summary = typedArray.getString(R.styleable.LIBPREF_ml_pref_summary)!!
        pref_icon = typedArray.getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
        // The TypedArray goes back to the framework pool here, so every attribute read has to come
        // before this call.
        typedArray.recycle()

        // check if all the custom attributes are set, else throw exception
        if (prefKey == null || pref_title == null || pref_summary == null || pref_icon == 0)
            throw RuntimeException()

        val inflater = LayoutInflater.from(context)
        // Passing this as the root attaches the inflated views to this FrameLayout, so the lookups
        // below find them as its children.
        val root = inflater.inflate(R.layout.ml_pref_layout, this)

        relativeLayout = root.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
        titleView = root.findViewById<View>(R.id.ml_pref_title) as TextView
        summaryView = root.findViewById<View>(R.id.ml_pref_summary) as TextView
        iconView = root.findViewById<View>(R.id.ml_pref_icon) as ImageView
    }

    fun bindViews(context: Context) {
        // The handler goes on the inner RelativeLayout, so taps on that layout, not on this
        // FrameLayout, reach onClick.
        relativeLayout.setOnClickListener(this@ClickPrefView)

        setPref_title(pref_title)
        setPref_summary(pref_summary)
        setPref_icon(pref_icon)
    }

    /**
     * The tapped view is ignored and the row identifies itself by its key; with no listener set, a
     * tap does nothing.
     */
    override fun onClick(v: View) {
        if (clickListener != null)
            clickListener!!.onValueChanged(prefKey)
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
        // Passing 0 stores 0 but leaves the image that is already shown.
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
