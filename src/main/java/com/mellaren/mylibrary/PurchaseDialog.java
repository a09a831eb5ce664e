/*
 * Shows a dialog fragment with the app's name and icon, three option checkboxes and confirm/exit
 * buttons, and reports the user's choice as an integer code to the hosting activity, which must
 * implement ResponseCodeListener. onCreateDialog must run first: it finds every control, registers
 * this object as their listener, and reads the "gdpr_mode" and "gdpr_enable_option" arguments that
 * later shape onClick. Checking a box unchecks the other two, and the positive button is enabled
 * only while one is checked. onClick turns the checked box into a code, may save a preference,
 * notifies the activity and dismisses.
 */
package com.mellaren.mylibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaren.mylibrary.iab.ResponseCodeListener;

public final class PurchaseDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{

	private android.support.v7.app.AlertDialog dialog;
	private TextView txtAppName;
	private Button btnPositive, btnExit;
	private CheckBox cbSubscription, cbInapp, cbAds;
	private ImageView ivAppIcon;
	private TextView tvPrivacy, tvDetail2;
	private SharedPreferences spref;
	/**
	 * The hosting activity, cast in onCreateDialog; it receives every response code.
	 */
	private ResponseCodeListener rcl;
	/**
	 * From the "gdpr_mode" argument; stays false when the fragment has no arguments.
	 */
	private boolean gms;
	private boolean allow_disable;


	/**
	 * Uses the label resource when there is one, otherwise the non-localized label; returns an
	 * empty string when the fragment has no context.
	 */
	private String getAppName() {
		String lbl = "";
		Context context = getContext();
		if (context != null) {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			int stringId = applicationInfo.labelRes;
			lbl = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
		}
		return lbl;
	}


	/**
	 * Looks up the icon by the application context's package name; returns null with no context or
	 * package manager, and rethrows NameNotFoundException unchecked so no throws clause is needed.
	 */
	private Drawable getAppIcon() {
		PackageManager pm;
		Context context;
		try {
			context = getContext();
			Drawable icon = null;
			if(context != null) {
				pm = context.getPackageManager();
				if(pm != null) {
					String packageName = null;
					Context current = getContext();
					if(current != null) {
						Context appContext = current.getApplicationContext();
						if(appContext != null) {
							packageName = appContext.getPackageName();
						}
					}
					icon = pm.getApplicationIcon(packageName);
				}
			}
			return icon;
		} catch(PackageManager.NameNotFoundException e) {
			throw PurchaseDialog.<RuntimeException>sneakyThrow(e);
		}
	}


	@SuppressWarnings("ConstantConditions")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activityContext = getActivity();
		spref = PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
		// Throws ClassCastException if the activity does not implement ResponseCodeListener.
		rcl = (ResponseCodeListener) activityContext;
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activityContext);
		View layout = View.inflate(activityContext, R.layout.ml_purchase_dlg, null);
		builder.setView(layout);
		txtAppName = (TextView) layout.findViewById(R.id.ml_app_name);
		btnPositive = (Button) layout.findViewById(R.id.ml_positive_button);
		btnExit = (Button) layout.findViewById(R.id.ml_exit_button);
		cbSubscription = (CheckBox) layout.findViewById(R.id.ml_subs_cb);
		cbInapp = (CheckBox) layout.findViewById(R.id.ml_inapp_cb);
		cbAds = (CheckBox) layout.findViewById(R.id.ml_ads_cb);
		ivAppIcon = (ImageView) layout.findViewById(R.id.ml_app_icon);
		tvPrivacy = (TextView) layout.findViewById(R.id.ml_privacy_link);
		tvDetail2 = (TextView) layout.findViewById(R.id.ml_detail_note_2);
		btnPositive.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		cbSubscription.setOnCheckedChangeListener(this);
		cbInapp.setOnCheckedChangeListener(this);
		cbAds.setOnCheckedChangeListener(this);
		tvPrivacy.setOnClickListener(this);
		txtAppName.setText(getAppName());
		ivAppIcon.setImageDrawable(getAppIcon());

		Bundle arg = getArguments();
		// Without arguments both flags stay false and the extra views keep their layout
		// visibility.
		if(arg != null) {
			gms = arg.getBoolean("gdpr_mode", false);
			allow_disable = arg.getBoolean("gdpr_enable_option", false);
			if(gms) {
				// With both flags set, the exit button is hidden and cancelling is turned off, so
				// the positive button is the only control in the dialog that closes it.
				if(allow_disable) {
					btnExit.setVisibility(View.GONE);
					setCancelable(false);
				}
				// In gdpr mode these views appear whether or not the option flag is set.
				tvPrivacy.setVisibility(View.VISIBLE);
				tvDetail2.setVisibility(View.VISIBLE);
				cbAds.setVisibility(View.VISIBLE);
			}
		}

		dialog = builder.create();
		return dialog;
	}


	@Override
	public void onCheckedChanged(CompoundButton view, boolean is_checked) {
		// Detach listeners so the unchecking below does not re-enter this method
		cbInapp.setOnCheckedChangeListener(null);
		cbSubscription.setOnCheckedChangeListener(null);
		cbAds.setOnCheckedChangeListener(null);

		// Unchecking a box changes nothing else, so clearing the only checked box leaves none
		// checked.
		if(view.getId() == R.id.ml_subs_cb) {
			if(is_checked) {
				cbInapp.setChecked(false);
				cbAds.setChecked(false);
			}
		} else if(view.getId() == R.id.ml_inapp_cb) {
			if(is_checked) {
				cbSubscription.setChecked(false);
				cbAds.setChecked(false);
			}
		} else if(view.getId() == R.id.ml_ads_cb) {
			if(is_checked) {
				cbSubscription.setChecked(false);
				cbInapp.setChecked(false);
			}
		}

		cbInapp.setOnCheckedChangeListener(this);
		cbSubscription.setOnCheckedChangeListener(this);
		cbAds.setOnCheckedChangeListener(this);

		// Enabled exactly when at least one box is checked.
		btnPositive.setEnabled(!cbInapp.isChecked() && !cbSubscription.isChecked() && !cbAds.isChecked() ? false : true);
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.ml_positive_button) {
			// Subscription checked gives 4; only in-app gives 3; only ads gives 2; nothing checked
			// keeps 4.
			int response_code = 4;
			if(!cbSubscription.isChecked()) {
				if(cbInapp.isChecked()) {
					response_code = 3;
				} else if(cbAds.isChecked()) {
					response_code = 2;
				}
			}
			// The preference is written only for code 2 with both flags set; apply saves it
			// asynchronously.
			if(response_code == 2 && gms && allow_disable) {
				PreferenceManager.getDefaultSharedPreferences(getContext())
						.edit()
						.putInt("gdpr_status_key_v1", 2)
						.apply();
			}
			// The activity is notified before the dialog is dismissed.
			rcl.onResponseCode(response_code);
			dismiss();
		} else if(id == R.id.ml_exit_button) {
			rcl.onResponseCode(5);
			dismiss();
		} else if(id == R.id.ml_privacy_link) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://developer.example/privacy-policy"));
			// If no activity can handle the view intent, the error is printed and the dialog stays
			// open.
			try {
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
	}


	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception propagates unchanged; the
		// RuntimeException return type only lets callers write "throw" so the compiler sees the
		// path end.
		throw (T) thrown;
	}
}
