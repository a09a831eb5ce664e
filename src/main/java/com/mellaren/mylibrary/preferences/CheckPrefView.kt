/*
 * Renders a checkbox preference row whose checked state is stored in the default SharedPreferences
 * under a key from the LIBPREF XML attributes. The constructor reads the attributes and finds the
 * child views. bind then loads the stored value and wires the row click. Each click flips the box,
 * writes the new value and passes the key to the optional listener. Setting the title, summary,
 * checked or icon property updates the matching view at once.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mellaren.mylibrary.R

class CheckPrefView @JvmOverloads constructor(context :Context, attrs :AttributeSet? = null) :FrameLayout(context, attrs), View.OnClickListener {
	
	lateinit private var sharedPreferences :SharedPreferences
	lateinit private var layout :RelativeLayout
	lateinit private var titleView :TextView
	lateinit private var summaryView :TextView
	lateinit private var checkBox :CheckBox
	lateinit private var iconView :ImageView
	private var prefIcon = 0
	/**
	 * Mirrors the checkbox and is what pref_checked returns; bind sets it from storage and onClick
	 * sets it from the box.
	 */
	private var checked :Boolean = false
	lateinit private var prefKey :String
	lateinit private var prefTitle :String
	lateinit private var prefSummary :String
	private var defaultValue = false
	private var listener :StringValueListener? = null
	
	init {
		attrs?.let {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
			prefKey = typedArray.getString(R.styleable.LIBPREF_ml_pref_key)!!
			prefTitle = typedArray.getString(R.styleable.LIBPREF_ml_pref_title)!!
			prefSummary = typedArray.getString(R.styleable.LIBPREF_ml_pref_summary)!!
			prefIcon = typedArray.getResourceId(R.styleable.LIBPREF_ml_pref_icon, 0)
			val defaultValueText = typedArray.getString(R.styleable.LIBPREF_ml_pref_default_value)
			typedArray.recycle()
			// An icon resource id of 0 or a missing default value throws, so every inflated row
			// has an icon and a default.
			if (prefKey == null || prefTitle == null || prefSummary == null || prefIcon == 0 || defaultValueText == null) throw RuntimeException()
			// parseBoolean yields true only for "true" in any letter case; any other text, such as
			// "yes", gives false.
			defaultValue = java.lang.Boolean.parseBoolean(defaultValueText)
			
			val layout = LayoutInflater.from(context).inflate(R.layout.ml_checkbox_pref_layout, this)
			this.layout = layout.findViewById(R.id.ml_pref_layout)!!
			titleView = layout.findViewById(R.id.ml_pref_title)!!
			summaryView = layout.findViewById(R.id.ml_pref_summary)!!
			checkBox = layout.findViewById(R.id.ml_pref_check)!!
			iconView = layout.findViewById(R.id.ml_pref_icon)!!
		}
	}
	
	/**
	 * Call only after inflation from XML: without attributes the lateinit fields stay unset, and
	 * the first read here throws.
	 */
	fun bind(context :Context) :CheckPrefView {
		checked = sharedPreferences.getBoolean(prefKey, defaultValue)
		layout.setOnClickListener(this)
		pref_title = prefTitle
		pref_summary = prefSummary
		pref_icon = prefIcon
		checkBox.isChecked = checked
		return this
	}
	
	/**
	 * Changes only which key later bind and onClick calls read and write; the current checked
	 * state is not reloaded.
	 */
	fun setPrefKey(key :String) :CheckPrefView {
		prefKey = key
		return this
	}
	
	override fun setEnabled(enabled :Boolean) {
		layout.isEnabled = enabled
		titleView.isEnabled = enabled
		summaryView.isEnabled = enabled
		iconView.isEnabled = enabled
		checkBox.isEnabled = enabled
	}
	
	
	fun setMyPrefClickListener(myPrefClickListener :StringValueListener) {
		listener = myPrefClickListener
	}
	
	
	var pref_title :String
		get() = prefTitle
		set(pref_title) {
			this.prefTitle = pref_title
			titleView.text = pref_title
		}
	
	var pref_checked :Boolean
		get() = checked
		set(pref_checked) {
			checked = pref_checked
			checkBox.isChecked = checked
		}
	
	var pref_summary :String
		get() = prefSummary
		set(pref_summary) {
			prefSummary = pref_summary
			summaryView.text = pref_summary
		}
	
	var pref_icon :Int
		get() = prefIcon
		set(pref_icon) {
			prefIcon = pref_icon
			// A value of zero leaves the current image in place.
			if (pref_icon != 0x0)  iconView.setImageResource(pref_icon)
		}
	
	override fun onClick(v :View) {
		// The new state is the inverse of what the box itself shows, not of the checked field.
		checked = !checkBox.isChecked
		checkBox.isChecked = checked
		sharedPreferences.edit().putBoolean(prefKey, checked).apply()
		// The listener runs after the flip and the write, so reading the preference there yields
		// the new value.
		listener?.onValueChanged(prefKey)
	}
	
}
