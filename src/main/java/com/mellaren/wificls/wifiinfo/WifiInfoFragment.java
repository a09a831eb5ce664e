/*
 * Hosts the Wi-Fi details list and is the view that the presenter drives. Views are found in
 * onCreateView. The adapter, list layout and presenter are only built in onActivityCreated, and
 * only when the host is a MainActivity. The presenter then pushes rows and progress state while
 * the fragment is resumed.
 */
package com.mellaren.wificls.wifiinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellaren.wificls.activities.MainActivity;

import java.util.ArrayList;

/**
 * Shows Wi-Fi details pushed by the presenter. The presenter is attached in onResume() and detached in
 * onPause().
 */
public final class WifiInfoFragment extends Fragment implements WifiInfoView {

	private RecyclerView recyclerView;
	private ProgressBar refreshBar;
	private WifiInfoAdapter adapter;
	private WifiInfoPresenter presenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is not attached to the container, because the fragment manager adds it
		// itself.
		final View v = inflater.inflate(com.mellaren.wificls.R.layout.wifi_info_frag, container, false);
		final View idSearch = v.findViewById(com.mellaren.wificls.R.id.rv_list);
		recyclerView = (RecyclerView) idSearch;
		final View idRefresh = v.findViewById(com.mellaren.wificls.R.id.refresh_bar);
		refreshBar = (ProgressBar) idRefresh;
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void showToast(String message, int duration) {
		// getActivity() is null once the fragment is detached, and then no toast is shown.
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void showWifiList(ArrayList<WifiInfoAdapter.Row> wifiList) {
		// The adapter must already exist, so onActivityCreated() must have run under a MainActivity host.
		adapter.setItems(wifiList);
	}

	@Override
	public void showProgress() {
		// refreshBar is assigned in onCreateView, so progress calls before the view exists would
		// fail.
		refreshBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		refreshBar.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		// Under any other host, presenter and adapter stay null.
		if (activity instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) activity;
			final Context applicationContext = mainActivity.getApplicationContext();
			presenter = new WifiInfoPresenterImpl(applicationContext);
			// With no item animator, changes from syncList redraw at once without change
			// animations.
			recyclerView.setItemAnimator(null);
			final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
			linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(linearLayoutManager);
			adapter = new WifiInfoAdapter();
			recyclerView.setAdapter(adapter);
			// The bar stays hidden until the presenter calls showProgress.
			refreshBar.setVisibility(View.GONE);
			final ActionBar actionBar = mainActivity.getSupportActionBar();
			if (actionBar != null) {
				// Sets the action bar title to the Wi-Fi data string while this screen is shown.
				actionBar.setTitle(getString(com.mellaren.wificls.R.string.wifi_data));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The presenter comes from onActivityCreated(), so attaching here depends on that set-up having run.
		presenter.attach(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaching here means the presenter stops pushing updates once the fragment leaves the
		// foreground.
		presenter.detach();
	}
}
