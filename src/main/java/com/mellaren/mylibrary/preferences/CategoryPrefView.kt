/*
 * Shows a fixed category title inflated from ml_category_pref_layout, taking its text and color
 * resource from the LIBPREF XML attributes; with no attribute set, nothing is inflated.
 */
package com.mellaren.mylibrary.preferences

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.mellaren.mylibrary.R

class CategoryPrefView @JvmOverloads constructor(context :Context, attrs :AttributeSet? = null) :FrameLayout(context, attrs) {
	
	init {
		attrs?.let {
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LIBPREF)
			val prefTitle = typedArray.getString(R.styleable.LIBPREF_ml_pref_title)
			val prefTxtColor = typedArray.getResourceId(R.styleable.LIBPREF_ml_pref_text_color, 0)
			typedArray.recycle()
			// Both attributes are required: a missing title or a color resource id of 0 throws
			// before any view is inflated.
			if (prefTitle == null || prefTxtColor == 0) throw RuntimeException()
			val textColor = ContextCompat.getColor(context, prefTxtColor)
			
			val layout = LayoutInflater.from(context).inflate(R.layout.ml_category_pref_layout, this)
			
			val title = layout.findViewById<TextView>(R.id.ml_pref_title)!!
			title.text = prefTitle
			title.setTextColor(textColor)
		}
	}
	
}
