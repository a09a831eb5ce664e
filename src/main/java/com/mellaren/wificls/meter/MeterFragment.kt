/*
 * Fragment that shows a signal meter and acts as its display: onCreateView binds the views, and
 * onActivityCreated creates the presenter, attaches a coordinator behaviour that reports back
 * through onProgress, and schedules text scaling. onStart hands this fragment to the presenter,
 * which then drives render for needle and labels and invalidate for a blink, until onStop stops
 * it. The presenter is assigned only when the host is a MainActivity, and onStart and onStop both
 * require it to be assigned by then.
 */
package com.mellaren.wificls.meter

import android.animation.ObjectAnimator
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mellaren.mylibrary.ProgressListener
import com.mellaren.wificls.ConstraintLayoutBehaviour
import com.mellaren.wificls.R
import com.mellaren.wificls.activities.MainActivity

class MeterFragment : Fragment(), MeterDisplay, ProgressListener {

    // Scales the text views relative to the meter width once it has been laid out
    private val textSizeUpdater = object: Runnable {
        override fun run() {
            // Integer division truncates before the conversion, so a width of 1030 px gives s = 20
            // and an 80 px title, while any width under 50 px gives 0.
            val s = (meterView.width / 50).toFloat()
            signalTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * s)
            tvWifiSimple.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2.5f * s)
            tvWifiComplex.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * s)
            tvOperator.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * s)
            signalLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * s)
            dbmTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * s)
        }
    }

    private lateinit var signalTitle: TextView
    private lateinit var tvWifiSimple: TextView
    private lateinit var tvWifiComplex: TextView
    private lateinit var dbmTitle: TextView
    private lateinit var signalLevel: TextView
    private lateinit var tvOperator: TextView
    private lateinit var meterIcon: ImageView
    private lateinit var blinkImage: View
    private lateinit var meterView: MeterView
    private lateinit var needleView: NeedleView
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var prefs: SharedPreferences
    private lateinit var meterPresenter: MeterController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.meter_frag, container, false)
        signalTitle = rootView.findViewById<View>(R.id.signal_title) as TextView
        dbmTitle = rootView.findViewById<View>(R.id.dbm_title) as TextView
        signalLevel = rootView.findViewById<View>(R.id.siglevel) as TextView
        tvOperator = rootView.findViewById<View>(R.id.tv_operator) as TextView
        meterIcon = rootView.findViewById<View>(R.id.iv_meter_icon) as ImageView
        blinkImage = rootView.findViewById<View>(R.id.blinkImage) as View
        meterView = rootView.findViewById<View>(R.id.meter_view) as MeterView
        needleView = rootView.findViewById<View>(R.id.needleImage) as NeedleView
        rootLayout = rootView.findViewById<View>(R.id.root_layout) as ConstraintLayout
        tvWifiSimple = rootView.findViewById<View>(R.id.tv_wifi_simple) as TextView
        tvWifiComplex = rootView.findViewById<View>(R.id.tv_wifi_complex) as TextView
        return rootView
    }

    override fun onProgress(p: Float) {
        // Moves the meter up by the Snackbar's offset (p <= 0) and back to 0 when it leaves.
        rootLayout.translationY = p
    }

    override fun render(data: MeterData) {
        // Maps the percentage onto a half turn: 50 rotates the needle to 90 degrees and 100 to
        // 180, animated over 500 ms on a hardware layer.
        needleView.animate()
                .rotation((180.0f * data.percent) / 100)
                .setDuration(500L)
                .withLayer()
                .start()
        signalLevel.text = data.valueText
        tvOperator.text = data.title
        tvWifiComplex.text = data.unit
    }

    override fun invalidate() {
        // Fades the overlay from opaque to transparent in 250 ms, and the single repeat restarts
        // it once, so the flash takes 500 ms and leaves the view fully transparent.
        val blinkAnimation = ObjectAnimator.ofFloat(blinkImage, "alpha", 1f, 0f)
        blinkAnimation.duration = 250L
        blinkAnimation.repeatCount = 1
        blinkAnimation.start()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The safe cast skips all setup for any other host activity, leaving prefs and
        // meterPresenter unassigned.
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
            meterPresenter = MeterPresenter(mainActivity.applicationContext)
            // The behaviour receives this fragment as its ProgressListener; the cast below needs
            // the root layout to be a direct child of a CoordinatorLayout, or it throws
            // ClassCastException.
            val behavior = ConstraintLayoutBehaviour(this)
            (rootLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior
            // Posting defers the scaling until after layout, when meterView has a real width
            // instead of 0.
            meterView.post(textSizeUpdater)
            mainActivity.supportActionBar?.title = getString(R.string.nav_home)
        }
    }

    override fun onStart() {
        super.onStart()
        // Passes this fragment as the MeterDisplay the presenter renders into; the matching stop
        // is in onStop.
        meterPresenter.start(this)
    }

    override fun onStop() {
        super.onStop()
        meterPresenter.stop()
    }
}
