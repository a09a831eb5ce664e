/*
 * Shows the discovery settings as custom preference views backed by the default SharedPreferences,
 * and keeps their summary text in step with the stored values. onCreateView looks up the views,
 * and onActivityCreated loads prefs and binds each view, so updatePrefSummaries depends on both
 * having run. onResume registers the change listener and refreshes the summaries, and onPause
 * unregisters it, so updates happen only while the screen is active. The purge entry reports back
 * through onValueChanged, which deletes every row of the discovery content provider and shows how
 * many were removed.
 */
package com.mellaren.wificls.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaren.mylibrary.preferences.CheckPrefView;
import com.mellaren.mylibrary.preferences.ClickPrefView;
import com.mellaren.mylibrary.preferences.IPAddrPrefView;
import com.mellaren.mylibrary.preferences.StrListPrefView;
import com.mellaren.mylibrary.preferences.StringValueListener;
import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils2;
import com.mellaren.wificls.activities.MainActivity;

public final class DiscoveryOptionsFragment extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, StringValueListener {
	public SharedPreferences prefs;
	private CheckPrefView autoView;
	private IPAddrPrefView ipStartView;
	private IPAddrPrefView ipEndView;
	private ClickPrefView purgeView;
	private CheckPrefView netbiosView;
	private CheckPrefView portView;
	private CheckPrefView pingView;
	private StrListPrefView timeoutView;
	private CheckPrefView dnssdView;
	private void updatePrefSummaries() {
		FragmentActivity activity = getActivity();
		boolean autoScan = prefs.getBoolean(getString(R.string.scan_auto_key), true);
		if(activity != null) {
			autoView.setPref_summary(autoScan ? activity.getString(R.string.disc_auto_scan_enabled) : activity.getString(R.string.disc_manual_scan_enabled));
		}

		String start = prefs.getString(getString(R.string.scan_ip_start_key), "0.0.0.0");
		ipStartView.setPref_summary(start);
		ipStartView.setEnabled(!autoScan);

		String end = prefs.getString(getString(R.string.scan_ip_end_key), "0.0.0.0");
		if("0.0.0.0".equals(end) || "0.0.0.0".equals(start)) {
			ipEndView.setPref_summary(end);
		} else {
			long startValue = WifiUtils2.INSTANCE.ipToLong(start);
			long endValue = WifiUtils2.INSTANCE.ipToLong(end);
			if(endValue < startValue) {
				// End address lies before the start address
				ipEndView.setPref_summary(end + "\n" +
						(activity != null ? activity.getString(R.string.disc_options_invalid_address) : null));
			} else {
				ipEndView.setPref_summary(end);
			}
		}
		ipEndView.setEnabled(!autoScan);

		// The timeout is stored as a string, and parseInt throws NumberFormatException on
		// non-numeric text. The default "1000" gives the summary "1000 mSec".
		int time = Integer.parseInt(prefs.getString(getString(R.string.scan_timeout_key), "1000"));
		timeoutView.setPref_summary(String.valueOf(time) + " mSec");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fields set here are used by onActivityCreated and updatePrefSummaries. Each cast
		// assumes the layout id refers to that exact view type.
		View contentView = inflater.inflate(R.layout.pref_discovery_options_view, container, false);
		View availableView = contentView.findViewById(R.id.pref_discovery_auto_view);
		autoView = (CheckPrefView) availableView;
		View availableView1 = contentView.findViewById(R.id.pref_ip_start_view);
		ipStartView = (IPAddrPrefView) availableView1;
		View availableView2 = contentView.findViewById(R.id.pref_ip_end_view);
		ipEndView = (IPAddrPrefView) availableView2;
		View availableView3 = contentView.findViewById(R.id.pref_discovery_purge_view);
		purgeView = (ClickPrefView) availableView3;
		View availableView6 = contentView.findViewById(R.id.pref_netbios_view);
		netbiosView = (CheckPrefView) availableView6;
		View availableView5 = contentView.findViewById(R.id.pref_port_view);
		portView = (CheckPrefView) availableView5;
		View availableView4 = contentView.findViewById(R.id.pref_ping_view);
		pingView = (CheckPrefView) availableView4;
		View availableView7 = contentView.findViewById(R.id.pref_timeout_view);
		timeoutView = (StrListPrefView) availableView7;
		View availableView8 = contentView.findViewById(R.id.pref_dnssd_view);
		dnssdView = (CheckPrefView) availableView8;
		return contentView;
	}

	@Override
	public void onValueChanged(String key) {
		FragmentActivity context = getActivity();
		// The key is compared against the purge key, so other keys do nothing. A null selection
		// deletes all rows, and delete returns the number removed; for example, 3 deleted rows
		// give the summary "3 " followed by the deleted-hosts text.
		if(context != null && key.equals(context.getString(R.string.scan_purge_key))) {
			int result = context.getContentResolver().delete(DiscoveryProvider.Companion.getContentUri(), null, null);
			purgeView.setPref_summary(String.valueOf(result) + " " +
					context.getString(R.string.disc_options_host_deleted));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		Context context = activity;
		// prefs is assigned only here, and onResume, onPause and updatePrefSummaries all use it,
		// so this step must come before them.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		prefs = sharedPreferences;
		autoView.bind(context);
		ipStartView.init(context);
		ipEndView.init(context);
		purgeView.bindViews(context);
		netbiosView.bind(context);
		portView.bind(context);
		pingView.bind(context);
		timeoutView.bind(context);
		dnssdView.bind(context);
		purgeView.setMyPrefClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
		FragmentActivity activity = getActivity();
		// The action bar title is set only when the host is a MainActivity that has a support
		// action bar.
		MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
		if(mainActivity != null) {
			android.support.v7.app.ActionBar actionBar = mainActivity.getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle(mainActivity.getString(R.string.disc_options_title));
			}
		}
		updatePrefSummaries();
	}

	@Override
	public void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shp, String key) {
		// getString in updatePrefSummaries throws IllegalStateException on a fragment that is not
		// attached, so changes arriving after detachment are ignored.
		if(!isAdded()) return;
		updatePrefSummaries();
	}
}
