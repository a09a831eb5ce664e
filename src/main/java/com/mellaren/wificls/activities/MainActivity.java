/*
 * Runs the app's single-activity shell: every screen is a fragment swapped into the R.id.main
 * container by showScreen, which both the drawer and the bottom bar reach through
 * onNavigationItemSelected. onCreate wires the views, starts billing and ads, queues a one-off NIC
 * table rebuild, then calls checkStartup. checkStartup either shows the startup tips dialog, whose
 * result comes back through onStartupModeResult, or asks for coarse location, whose answer arrives
 * in onRequestPermissionsResult. Both paths end in checkPurchases, which opens the meter screen
 * and then starts the billing helper. Widget configuration intents are routed to the widget
 * screens on startup and again through onNewIntent.
 */
package com.mellaren.wificls.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mellaren.mylibrary.BillingActivity;
import com.mellaren.mylibrary.StartupTipsDialog;
import com.mellaren.mylibrary.StartupTipsDialog.StartupListener;
import com.mellaren.mylibrary.iab.BillingHelper;
import com.mellaren.wificls.R;
import com.mellaren.wificls.discovery.NicProvider;
import com.mellaren.wificls.OUIService;
import com.mellaren.wificls.WifiUtils;
import com.mellaren.wificls.WifiUtils.NavToggle;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts every screen in the R.id.main container and receives taps from both the drawer and the
 * bottom bar. root, drawerLayout, navigationView, bottomNavigationView and drawerToggle are set in
 * onCreate.
 */
public final class MainActivity extends BillingActivity implements BottomNavigationView.OnNavigationItemSelectedListener, NavigationView.OnNavigationItemSelectedListener, StartupListener {
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private NavToggle drawerToggle;
	private BottomNavigationView bottomNavigationView;
	/**
	 * Holds the R.id.main container; snackbars anchor to it and deferred startup work is posted
	 * through it, so it must be set before any of those run.
	 */
	public View root;
	private boolean initialFlag = true;
	/**
	 * Last app widget id taken from a config intent; it becomes 0 when the intent carried no
	 * EXTRA_APPWIDGET_ID.
	 */
	private int widgetId;

	/**
	 * The three widget-config actions and the OUI-update notification's action are handled; a null
	 * intent or any other action is ignored. A missing EXTRA_APPWIDGET_ID extra gives 0.
	 */
	private final void handleWidgetIntent(Intent intent) {
		String action;
		if (intent != null && (action = intent.getAction()) != null) {
			if (action.equals(this.getString(R.string.action_oval_widget_config))) {
				this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				this.showScreen(R.id.oval_widget, widgetId);
			} else if (action.equals(this.getString(R.string.action_simple_widget_config))) {
				this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				this.showScreen(R.id.simple_widget, widgetId);
			} else if (action.equals(this.getString(R.string.action_rect_widget_config))) {
				this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				this.showScreen(R.id.rect_widget, widgetId);
			} else if (action.equals(this.getString(R.string.action_oui_update_available))) {
				// The OUI notification screen is not opened; the update is handed straight to
				// OUIService with its update action.
				this.startService(new Intent(this, OUIService.class).setAction("com.mellaren.wificls.update_action"));
			}
		}
	}

	private final void showErrorSnackbar(String message) {
		Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
		// The action opens this app's system details page, where the user can grant the missing
		// permission; a failure to launch it is only printed.
		snackbar.setAction(R.string.settings, new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				try {
					Context appContext = MainActivity.this.getApplicationContext();
					String packageName = appContext.getPackageName();
					Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
					MainActivity.this.startActivity(settingsIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		snackbar.show();
	}

	/**
	 * Packs the tips into one JSON string because the dialog takes its content as a single
	 * "startup_object" argument. The mode travels with it: 0 means permission is still missing, 1
	 * means it is granted, and 2 is the replay from the menu.
	 */
	private final void showStartupTips(int mode) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("startup_mode", mode);
			JSONArray jlst = new JSONArray();
			JSONObject jo1 = new JSONObject();
			jo1.put("hdr", getString(R.string.ml_permission));
			// Stores the drawable's resource id as an int, not the image itself.
			jo1.put("res", R.drawable.ml_permission);
			jo1.put("msg", getString(R.string.permission_rationale_location));
			jlst.put(jo1);
			JSONObject jo2 = new JSONObject();
			jo2.put("hdr", getString(R.string.widgets));
			jo2.put("res", R.drawable.ic_widget_oval_preview);
			jo2.put("msg", getString(R.string.startup_widgets));
			jlst.put(jo2);
			JSONObject jo3 = new JSONObject();
			jo3.put("hdr", getString(R.string.widgets));
			jo3.put("res", R.drawable.ic_widgets);
			jo3.put("msg", getString(R.string.tap_widgets));
			jlst.put(jo3);
			JSONObject jo4 = new JSONObject();
			jo4.put("hdr", getString(R.string.widgets));
			jo4.put("res", R.drawable.ic_widgets);
			jo4.put("msg", getString(R.string.widget_battery_implication));
			jlst.put(jo4);
			jo.put("tips_list", jlst);
			StartupTipsDialog tips = new StartupTipsDialog();
			Bundle bl = new Bundle();
			bl.putString("startup_object", jo.toString());
			tips.setArguments(bl);
			showFragment(tips, "startup_dlg_tag");
		} catch (Throwable t) {
			// JSONObject.put declares JSONException, so this rethrows that exception unchanged
			// without wrapping it or declaring it.
			throw sneakyThrow(t);
		}
	}

	private final void showLocationSnackbar() {
		Snackbar snackbar = Snackbar.make(root, this.getString(R.string.snack_loc_enable), Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.met_set, new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				try {
					Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					MainActivity.this.startActivity(settingsIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		snackbar.show();
	}

	private final void checkStartup() {
		Context context = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showStartup = prefs.getBoolean(this.getString(R.string.ml_startup_info_key), true);
		// Below Android M permissions are granted at install, so the check counts as passed.
		// Example: permission granted with tips still enabled gives mode 1; permission missing
		// with tips off requests permission straight away.
		boolean hasLocationPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) : true;
		if (hasLocationPermission) {
			if (showStartup) {
				showStartupTips(1);
			} else {
				checkPurchases();
				handleWidgetIntent(getIntent());
			}
		} else {
			if (showStartup)
				showStartupTips(0);
			else {
				// Request code 109 is the one onRequestPermissionsResult matches on.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 109);
			}
		}
	}

	private final void checkPurchases() {
		// The meter screen is opened before billing starts, so the user sees content whatever
		// billing does next.
		showScreen(R.id.meter, -1);
		View rootView = this.root;
		if (rootView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("root");
		}
		// The billing start is posted to the root view, so it runs on a later pass of the main
		// thread rather than inside this call.
		rootView.post((Runnable) (new Runnable() {
			@Override
			public final void run() {
				MainActivity.getBillingHelper(MainActivity.this).start(false);
			}
		}));
	}

	private final boolean closeDrawerIfOpen() {
		if (drawerLayout.isDrawerOpen(navigationView)) {
			drawerLayout.closeDrawer(navigationView);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onStartupModeResult(int mode) {
		// Mode 2, used when the tips are replayed from the menu, and any other value fall through
		// to no action.
		switch (mode) {
			case 0:
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 109);
				break;
			case 1:
				checkPurchases();
				handleWidgetIntent(getIntent());
			default:
		}
	}

	/**
	 * id is only read for the three widget screens, where it becomes the widget id argument; every
	 * other caller passes -1. Items that are not screens either share the app, open an external
	 * page or store listing, replay the tips, or open the purchase dialog.
	 */
	public final void showScreen(int itemId, int id) {
		switch (itemId) {
			case R.id.discovery_options:
			case R.id.channels:
			case R.id.meter:
			case R.id.wifi_info:
			case R.id.simple_widget:
			case R.id.rect_widget:
			case R.id.oval_widget:
			case R.id.devices:
				Bundle args = null;
				if (itemId == R.id.channels || itemId == R.id.wifi_info || itemId == R.id.devices) {
					// These three screens are silently skipped when remote config demands premium
					// and nothing has been purchased.
					if (!isPremium() && isPremiumRequired()) {
						return;
					}
				}

				if (itemId == R.id.channels || itemId == R.id.wifi_info) {
					Context context = this;
					String message;
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						message = MainActivity.this.getString(R.string.loc_perm_required);
						MainActivity.this.showErrorSnackbar(message);
						// The bottom bar has already marked the tapped item as selected. Selecting
						// meter again fires onNavigationItemSelected, which opens the meter
						// screen, so the highlighted item matches what is shown.
						bottomNavigationView.post(new Runnable() {
							@Override
							public final void run() {
								bottomNavigationView.setSelectedItemId(R.id.meter);
							}
						});
						return;
					}

					if ((itemId == R.id.channels || itemId == R.id.wifi_info) && !WifiUtils.INSTANCE.isLocationEnabled(context)) {
						showLocationSnackbar();
						bottomNavigationView.post(new Runnable() {
							@Override
							public final void run() {
								bottomNavigationView.setSelectedItemId(R.id.meter);
							}
						});
						return;
					}
				}

				if (itemId == R.id.simple_widget || itemId == R.id.rect_widget || itemId == R.id.oval_widget){
					args = new Bundle();
					args.putInt(getString(R.string.widget_id_key), id);
				}
				String tag = WifiUtils.INSTANCE.keyFor(itemId);
				FragmentManager manager = this.getSupportFragmentManager();
				Fragment current = manager.findFragmentById(R.id.main);
				if (current != null) {
					// The current fragment is removed and the new one added in two separate
					// commits, so the container holds one screen at a time.
					manager.beginTransaction().remove(current).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
				}

				// WifiUtils maps the menu id to both the fragment class and the tag; onBackPressed
				// later branches on that tag.
				Fragment fragment = Fragment.instantiate(this, WifiUtils.INSTANCE.classNameFor(itemId), args);
				manager.beginTransaction().add(R.id.main, fragment, tag).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
				// Only the four tab screens keep the bottom bar visible; widget and discovery
				// option screens hide it.
				if (itemId == R.id.meter || itemId == R.id.channels ||  itemId == R.id.devices || itemId == R.id.wifi_info) {
					bottomNavigationView.setVisibility(View.VISIBLE);
				}else {
					bottomNavigationView.setVisibility(View.GONE);
				}
				break;
			case R.id.share_app:
				String subject = this.getString(R.string.sig_str_app);
				String text = this.getString(R.string.sig_str_app1);
				shareApp(subject, text);
				break;
			case R.id.website:
				openUrl("https://sample-apps.example");
				break;
			case R.id.more_apps:
				openUrl("market://search?q=pub:Sample Apps");
				break;
			case R.id.leave_rating:
				openUrl("market://details?id=com.mellaren.wificls");
				break;
			case R.id.start_screen:
				showStartupTips(2);
				break;
			case R.id.privacy:
				openUrl("https://sample-apps.example/privacy-policy");
				break;
			case R.id.nav_options:
				showPurchaseDialog();
				break;
			default:
		}
	}

	@Override
	public void onMessage(String msg) {
		super.onMessage(msg);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Drawer and bottom bar items share this handler. It returns true even when showScreen
		// bailed out, which is why the guarded cases reset the selection themselves.
		showScreen(menuItem.getItemId(), -1);
		if (drawerLayout.isDrawerVisible(navigationView)) {
			drawerLayout.closeDrawer(navigationView);
		}

		return true;
	}

	@Override
	public boolean isInAppAvailable(FirebaseRemoteConfig remoteConfig) {
		Intrinsics.checkParameterIsNotNull(remoteConfig, "remoteConfig");
		// Remote config flags decide whether one-time purchases and subscriptions are offered at
		// all.
		return remoteConfig.getBoolean("wss_inapp_enabled");
	}

	@Override
	public boolean isSubscriptionAvailable(FirebaseRemoteConfig remoteConfig) {
		Intrinsics.checkParameterIsNotNull(remoteConfig, "remoteConfig");
		return remoteConfig.getBoolean("wss_subs_enabled");
	}

	private boolean isPremium() {
		return getPurchased();
	}

	private boolean isPremiumRequired() {
		// remoteConfig is inherited from BillingActivity and is expected to be ready by the time a
		// tab is tapped.
		return remoteConfig.getBoolean("wss_premium_required");
	}

	@Override
	public void onSuccess() {
		super.onSuccess();
		NavigationView nav = this.navigationView;
		if (nav == null) {
			Intrinsics.throwUninitializedPropertyAccessException("navView");
		}

		MenuItem item = nav.getMenu().findItem(R.id.nav_options);
		Intrinsics.checkExpressionValueIsNotNull(item, "navView.menu.findItem(R.id.nav_options)");
		// After billing reports success the purchase entry is hidden from the drawer, so it cannot
		// be offered again.
		item.setVisible(false);
	}

	@Override
	public void onFailure() {
		super.onFailure();
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the back press on its own; only a closed drawer lets the press
		// reach the fragments.
		if (!closeDrawerIfOpen()) {
			FragmentManager manager = getSupportFragmentManager();
			Fragment fragment = manager.findFragmentById(R.id.main);
			String tag = fragment != null ? fragment.getTag() : null;
			if (tag != null) {
				switch (tag) {
					// Meter and widget screens are the exit points: the fragment is removed, then
					// the default back handling runs. An IllegalStateException from it, such as
					// after state was saved, is swallowed.
					case "meter":
					case "oval":
					case "rect":
					case "simple":
						manager.beginTransaction().remove(fragment).commit();
						try {
							super.onBackPressed();
						} catch (IllegalStateException e){
							// ignored
						}
						return;
					case "discoveryoptions":
						// Discovery options is a sub-screen of devices, so back returns there
						// instead of leaving.
						showScreen(R.id.devices, -1);
						return;
					default:
						break;
				}
				// Any other tagged screen, such as channels, steps back to the meter tab by
				// reselecting it.
				bottomNavigationView.post(new Runnable() {
					@Override
					public final void run() {
						bottomNavigationView.setSelectedItemId(R.id.meter);
					}
				});
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mainactivity);
		View view = this.findViewById(R.id.main);
		this.root = view;
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's home button to the drawer. It must also be told about
		// configuration changes, synced after creation and removed in onDestroy.
		this.drawerToggle = new NavToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
		drawerLayout.addDrawerListener(drawerToggle);
		this.navigationView = (NavigationView) this.findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);
		this.bottomNavigationView = (BottomNavigationView) this.findViewById(R.id.bottom_nav_view);
		bottomNavigationView.setOnNavigationItemSelectedListener(this);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
		}
		view = this.findViewById(R.id.adView);
		Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.adView)");
		AdView adv = (AdView) view;
		String appId = this.getString(R.string.app_id);
		Intrinsics.checkExpressionValueIsNotNull(appId, "getString(R.string.app_id)");
		String devPayload = this.getString(R.string.devpayload);
		Intrinsics.checkExpressionValueIsNotNull(devPayload, "getString(R.string.devpayload)");
		String rsaKey = this.getString(R.string.rsakey);
		Intrinsics.checkExpressionValueIsNotNull(rsaKey, "getString(R.string.rsakey)");
		// Must run after the ad view is found; it takes the remote config defaults XML and the
		// in-app ad unit id with the billing keys.
		this.initBilling(adv, appId, devPayload, R.xml.remote_config_defaults, rsaKey, getString(R.string.is_ad_unit_id));

		root.post(new Runnable() {
			@Override
			public final void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				// A missing preference reads as 0, so a fresh install always takes the rebuild
				// path.
				int nicTableVersion = pref.getInt("nic_db_version", 0);
				// rebuild the NIC table once per bundled database version
				if (nicTableVersion < 1943) {
					// The version is stored before the provider call, so a failing rebuild is not
					// retried on later launches.
					pref.edit().putInt("nic_db_version", 1943).apply();
					ContentResolver cr = MainActivity.this.getContentResolver();
					cr.call(NicProvider.companion.getNicTableUri(), "dbChange", null, null);
				}
			}
		});

		// Runs last because it can reach showScreen, which needs the bottom bar and listeners
		// wired above.
		this.checkStartup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		drawerLayout.removeDrawerListener(drawerToggle);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Widget config taps that reach a running activity skip the startup checks and route
		// straight to a screen.
		handleWidgetIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return drawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 109) {
			boolean granted;
			// Net effect of this block: permission counts as granted only when grantResults is
			// non-empty and its first entry is PERMISSION_GRANTED. An empty array, which happens
			// when the request is interrupted, counts as a denial and shows the snackbar.
			check:
			{
				if (grantResults.length == 0) {
					granted = true;
				} else {
					granted = false;
				}

				if (!granted) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						granted = true;
						break check;
					}
				} else {
					granted = true;
				}
				granted = false;
			}
			if (!granted) {
				String message = this.getString(R.string.loc_perm_required);
				this.showErrorSnackbar(message);
			}
			// The meter screen and billing start whether or not permission was granted; only
			// channels and Wi-Fi info stay blocked.
			checkPurchases();
		}
	}

	public final View getRoot() {
		return root;
	}

	public final void setRoot(View root) {
		this.root = root;
	}

	/**
	 * Static accessor the posted Runnable in checkPurchases uses to reach the inherited billing
	 * helper.
	 */
	public static final BillingHelper getBillingHelper(MainActivity activity) {
		return activity.getBillingHelper();
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast means the compiler never checks T, so the original throwable
		// propagates as-is. The method never returns; the RuntimeException return type only lets
		// callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
