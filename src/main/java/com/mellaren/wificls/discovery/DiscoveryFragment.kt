/*
 * Shows discovered hosts in a RecyclerView and drives network scans through a DiscoveryManager
 * held as a DiscoveryController. Views are bound in onCreateView and wired in onActivityCreated.
 * onResume resets the screen to idle and registers this fragment as the scan callback; onPause
 * passes the pause on to the controller. The scanning flag changes only in onResume and
 * onScanProgress. The fab click and MAC clicks branch on that flag, and the other callbacks fill
 * the adapter, show toasts or scroll the list.
 */
package com.mellaren.wificls.discovery

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.mellaren.wificls.R
import com.mellaren.wificls.activities.MainActivity

class DiscoveryFragment : Fragment(), View.OnClickListener, DiscoveryAdapter.ItemListener, ScanCallback {

    private lateinit var recyclerView: RecyclerView
    private lateinit var discoveryAdapter: DiscoveryAdapter
    private lateinit var discoveryPI: DiscoveryController
    private lateinit var progressPercent: ProgressBar
    private lateinit var progressMessage: TextView
    private lateinit var fabAction: FloatingActionButton
    /**
     * Mirrors the last started flag from onScanProgress. The fab and MAC clicks branch on it.
     */
    private var scanning: Boolean = false

    /**
     * Hides the fab while the list moves and shows it again once scrolling stops.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) fabAction.show()
            super.onScrollStateChanged(recyclerView, newState)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Because && binds tighter than ||, this reads dy > 0 || (dy < 0 && isShown), so a
            // downward scroll always hides the fab.
            if (dy > 0 || dy < 0 && fabAction.isShown) fabAction.hide()
        }
    }

    /**
     * Only binds the lateinit views; onActivityCreated and onResume read them, so they must all be
     * assigned here.
     */
    override fun onCreateView(li: LayoutInflater, vg: ViewGroup?, bundle: Bundle?): View {

        val rootView = li.inflate(R.layout.discovery_frag, vg, false)
        recyclerView = rootView.findViewById<View>(R.id.rvlist) as RecyclerView
        progressPercent = rootView.findViewById<View>(R.id.progress_percent) as ProgressBar
        progressMessage = rootView.findViewById<View>(R.id.progress_message) as TextView
        fabAction = rootView.findViewById<View>(R.id.fab_action) as FloatingActionButton
        return rootView
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the host is not a MainActivity, this returns before discoveryPI and the adapter are
        // assigned, while onResume and onPause still use discoveryPI.
        val mainActivity = getActivity() as? MainActivity ?: return
        val appContext = mainActivity.applicationContext

        discoveryPI = DiscoveryManager(appContext)

        (recyclerView.itemAnimator as DefaultItemAnimator).setSupportsChangeAnimations(false)

        val mLayoutManager = LinearLayoutManager(mainActivity)
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        recyclerView.layoutManager = mLayoutManager
        discoveryAdapter = DiscoveryAdapter(this)
        recyclerView.adapter = discoveryAdapter

        fabAction.setOnClickListener(this)
        recyclerView.addOnScrollListener(scrollListener)

        // The title is set only when the activity has a support action bar.
        val actionBar = mainActivity.getSupportActionBar() ?: return
        actionBar.setTitle(getString(R.string.disc_frag_title))
    }


    override fun onResume() {
        super.onResume()

        // Each resume starts in the idle state, so the icon line below always picks the start icon
        // until onScanProgress reports a scan.
        scanning = false
        progressPercent.visibility = View.GONE
        progressMessage.visibility = View.GONE
        val mainActivity = getActivity() as? MainActivity
        // Registering happens after the idle reset, so any later progress report overrides it.
        discoveryPI.setScanCallback(this)
        mainActivity?.invalidateOptionsMenu()
        fabAction.setImageResource(if (scanning) R.drawable.ic_fab_pause else R.drawable.ic_fab_start)
    }

    override fun onPause() {
        super.onPause()
        discoveryPI.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.discover_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.fab_action) {
            // Only the controller is told here; the icon and the flag change when onScanProgress
            // reports back.
            if (!scanning) discoveryPI.onStart()
            else discoveryPI.onStop()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            R.id.discovery_options -> {
                (getActivity() as? MainActivity)?.showScreen(R.id.discovery_options, -1)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ignored during a scan. The dialog receives the MAC under the "macaddress" key, and both
     * rename and delete trigger a refresh so the list shows the change.
     */
    override fun onMacClick(macAddress: String) {
        if (scanning) return
        val dialogFragment = HostNameDialog()

        dialogFragment.setListener(object : HostNameDialog.DialogListener {
            override fun onRenamed() {
                discoveryPI.onRefresh()
            }

            override fun onDeleted() {
                discoveryPI.onRefresh()
            }
        })
        val argument = Bundle()
        argument.putString("macaddress", macAddress)
        dialogFragment.setArguments(argument)

        (getActivity() as? MainActivity)?.showFragment(dialogFragment, "discoverydlgfragment")
    }

    override fun onHostsLoaded(list: ArrayList<DiscoveryAdapter.Item>) {
        discoveryAdapter.setItems(list)
    }

    /**
     * The int argument is ignored, and no toast appears once the fragment is detached.
     */
    override fun onMessage(message: String, unused: Int) {
        val mainActivity = getActivity() ?: return
        Toast.makeText(mainActivity.applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * For example, started=true with percent=40 shows the pause icon at half opacity, a bar at 40
     * and the message. started=false restores the start icon and hides both views but leaves their
     * old text and progress.
     */
    override fun onScanProgress(started: Boolean, percent: Int, message: String) {
        scanning = started
        fabAction.setImageResource(if (started) R.drawable.ic_fab_pause else R.drawable.ic_fab_start)
        fabAction.alpha = if (started) 0.5f else 1f
        progressPercent.visibility = if (started) View.VISIBLE else View.GONE
        progressMessage.visibility = if (started) View.VISIBLE else View.GONE
        if (started) {
            progressMessage.text = message
            progressPercent.progress = percent
        }
    }

    override fun onSectionExpanded() {
        // Scroll to the last row
        val mScroller = recyclerView.layoutManager
        // Targets index count - 1, which is the last row of the adapter.
        mScroller?.scrollToPosition(discoveryAdapter.getItemCount() - 1)
    }
}
