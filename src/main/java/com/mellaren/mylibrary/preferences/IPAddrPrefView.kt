/*
 * Shows a preference row whose value is an IP address string kept in the default SharedPreferences
 * and edited through IpAddressDialog. The attribute constructor reads the key, title, summary,
 * icon and a required default address, then inflates ml_pref_layout. init loads the stored
 * address, attaches the click handler and fills the views, and it must run before the first tap. A
 * tap notifies the optional StringValueListener and opens the dialog with the title and current
 * address. This view is the dialog's listener, and onStringChanged saves a reported address under
 * the key.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.content.SharedPreferences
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

class IPAddrPrefView : FrameLayout, View.OnClickListener, ValueChangeListener {

    private lateinit var prefKey: String

    private lateinit var pref_title: String

    private lateinit var pref_summary: String

    private var pref_icon: Int = 0

    private var ipAddress = "0.0.0.0"
    /**
     * Being internal, this can be read or replaced by other code in the module before init uses it
     * as the fallback.
     */
    internal var pref_default_value: String? = null

    private var activity: AppCompatActivity? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Internal as well as settable through setMyPrefClickListener, so code in the same module can
     * assign it directly.
     */
    internal var myPrefClickListener: StringValueListener? = null

    private lateinit var relativeLayout: RelativeLayout

    private lateinit var titleView: TextView

    private lateinit var summaryView: TextView

    private lateinit var iconView: ImageView

    /**
     * This constructor skips attribute reading and inflation, so the lateinit fields stay unset
     * and init would throw.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
        prefKey = typedArray.getString(R.styleable.LIBPREF_ml_pref_key)!!
        pref_title = typedArray.getString(R.styleable.LIBPREF_ml_pref_title)!!
        pref_summary = typedArray.getString(R.styleable.LIBPREF_ml_pref_summary)!!
        pref_icon = typedArray.getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
        // Read without !!, so an absent default reaches the check below and throws
        // RuntimeException, as does an icon id of 0.
        pref_default_value = typedArray.getString(R.styleable.LIBPREF_ml_pref_default_value)
        typedArray.recycle()

        // check if required attributes are defined; else throw exception
        if (prefKey == null || pref_title == null || pref_summary == null || pref_icon == 0 || pref_default_value == null)
            throw RuntimeException()

        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.ml_pref_layout, this)

        relativeLayout = root.findViewById<View>(R.id.ml_pref_layout) as RelativeLayout
        titleView = root.findViewById<View>(R.id.ml_pref_title) as TextView
        summaryView = root.findViewById<View>(R.id.ml_pref_summary) as TextView
        iconView = root.findViewById<View>(R.id.ml_pref_icon) as ImageView
    }

    /**
     * Unlike the color view's init, this returns nothing and cannot be chained.
     */
    fun init(context: Context) {
        this.activity = context as? AppCompatActivity

        // getString returns pref_default_value when the key has no entry; the constructor has
        // already ensured that the default is not null.
        ipAddress = prefs.getString(prefKey, pref_default_value)!!

        relativeLayout.setOnClickListener(this@IPAddrPrefView)

        setPref_title(pref_title)
        setPref_summary(pref_summary)
        setPref_icon(pref_icon)
    }

    /**
     * Addresses arrive as strings, so integer updates are ignored.
     */
    override fun onIntChanged(value: Int) {}

    /**
     * The new address is kept for the next dialog and written asynchronously with apply; the
     * summary text is not changed.
     */
    override fun onStringChanged(value: String) {
        ipAddress = value

        val editor = prefs.edit()
        editor.putString(prefKey, ipAddress).apply()
    }

    override fun onClick(v: View) {
        // The listener is told before the dialog opens, on every tap, even if no address is
        // entered later.
        if (myPrefClickListener != null)
            myPrefClickListener!!.onValueChanged(prefKey)

        val dialog = IpAddressDialog()

        val args = Bundle()
        args.putString("pref_title", pref_title)
        // The dialog gets the title and address under the keys "pref_title" and "ip_addr".
        args.putString("ip_addr", ipAddress)
        dialog.arguments = args
        dialog.setListener(this@IPAddrPrefView)

        // If activity is null, the safe calls skip the transaction, so no dialog appears.
        activity?.supportFragmentManager?.beginTransaction()?.add(dialog, "IPAddrPrefDlgFragment")?.commit()
    }

    // Applies the state to the child views only
    override fun setEnabled(enabled: Boolean) {
        relativeLayout.isEnabled = enabled
        titleView.isEnabled = enabled
        summaryView.isEnabled = enabled
        iconView.isEnabled = enabled
    }

    fun setMyPrefClickListener(myPrefClickListener: StringValueListener) {
        this.myPrefClickListener = myPrefClickListener
    }

    fun setPref_icon(pref_icon: Int) {
        // An id of 0 is stored but leaves the image already shown.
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
