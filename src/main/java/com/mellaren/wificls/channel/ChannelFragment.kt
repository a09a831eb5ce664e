/*
 * Shows Wi-Fi scan results in a list and connects the list to a ScanCallback presenter. The
 * presenter sends scan results, progress and messages to the fragment. Row clicks go to the
 * presenter, and when it answers with network info a WifiConfigDialog opens. That dialog's show
 * and hide events carry a network event back to the presenter. The presenter, adapter and list
 * setup are created in onActivityCreated, only when the host is a MainActivity. After that the
 * presenter is attached in onResume and detached in onPause.
 */
package com.mellaren.wificls.channel

import android.os.Bundle
import android.support.design.widget.Snackbar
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
import android.widget.Toast
import com.mellaren.wificls.R
import com.mellaren.wificls.activities.ActionListener
import com.mellaren.wificls.activities.MainActivity
import com.mellaren.wificls.channel.ScanAdapter.ScanItem

class ChannelFragment: Fragment(), ScanAdapter.ItemClickListener, ScanListener, ActionListener {
	private lateinit var refreshBar: ProgressBar
	private lateinit var recyclerView: RecyclerView
	private lateinit var adapterChannel: ScanAdapter
	private lateinit var channelPresenter: ScanCallback
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.scan_frag, container, false)
		recyclerView = view.findViewById<View>(R.id.rvlist) as RecyclerView
		refreshBar = view.findViewById<View>(R.id.refresh_bar) as ProgressBar
		return view
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true)
	}
	
	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		inflater?.inflate(R.menu.channel_menu, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}
	
	/**
	 * The bundle keys are the dialog's arguments, and the dialog gets this fragment as its
	 * listener, so its later events arrive through dispatchShow and dispatchHide.
	 */
	override fun onNetworkInfo(ssid: String, networkId: Int, securityType: Int, ssidType: Int) {
		val dialog = WifiConfigDialog()
		val bundle = Bundle()
		bundle.putString("ssid", ssid)
		bundle.putInt("network_id", networkId)
		bundle.putInt("security_type", securityType)
		bundle.putInt("ssid_type", ssidType)
		dialog.arguments = bundle
		dialog.setListener(this)
		(activity as? MainActivity)?.showFragment(dialog, "channeldlgfragment")
	}

	override fun dispatchShow(tag: String?, bundle: Bundle?) {
		if (bundle != null) {
			with (bundle) {
				// A missing "network_event" reads as -1, meaning no event; the event value then
				// becomes the receiver for onNetworkEvent.
				getInt("network_event", -1).takeIf { it != -1 }?.apply {
					val ssid = getString("ssid")
					if (ssid != null) {
						channelPresenter.onNetworkEvent(this, ssid)
					}
				}
			}
		}
	}

	override fun dispatchHide(tag: String?, bundle: Bundle?) {
		if (bundle != null) {
			with (bundle) {
				// Unlike dispatchShow, this forwards the event even when "ssid" is absent, passing
				// a null ssid.
				getInt("network_event", -1).takeIf { it != -1 }?.apply {
					val ssid = getString("ssid")
					channelPresenter.onNetworkEvent(this, ssid)
				}
			}
		}
	}
	
	/**
	 * The adapter's list is replaced with each batch of results.
	 */
	override fun onScanResults(list: List<ScanItem>) { adapterChannel.updateList(list) }
	override fun showMessage(message: String) { activity?.apply { Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show() } }
	/**
	 * The Snackbar is anchored to the activity's root view, and its action opens the system Wi-Fi
	 * settings.
	 */
	override fun showSettingsMessage(message: String) { (activity as? MainActivity)?.apply { Snackbar.make(root, message, Snackbar.LENGTH_SHORT).setAction(R.string.met_set, WifiSettingsClickListener(this)).show() } }
	override fun onScanStarted() { refreshBar.visibility = View.VISIBLE }
	override fun onScanStopped() { refreshBar.visibility = View.GONE }
	
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		return when (item?.itemId) {
			R.id.channel_expand -> {
				// The adapter switches which band it shows; the menu item is consumed by returning
				// true.
				adapterChannel.toggleBand()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}
	
	override fun onItemClick(ssid: String) {
		channelPresenter.onNetworkSelected(ssid)
	}
	
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		(activity as? MainActivity)?.apply {
			channelPresenter = WifiPresenterImpl(applicationContext)
			(recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
			recyclerView.layoutManager = LinearLayoutManager(this).apply { orientation = LinearLayoutManager.VERTICAL }
			adapterChannel = ScanAdapter(this@ChannelFragment)
			recyclerView.adapter = adapterChannel
			// Hidden until the presenter reports onScanStarted.
			refreshBar.visibility = View.GONE
			supportActionBar?.title = getString(R.string.wifi_networks)
		}
	}
	
	override fun onResume() {
		super.onResume()
		// Attaching only while resumed means presenter callbacks reach the fragment only while it
		// is in the foreground.
		channelPresenter.attach(this)
	}
	
	override fun onPause() {
		super.onPause()
		channelPresenter.detach()
	}
}
