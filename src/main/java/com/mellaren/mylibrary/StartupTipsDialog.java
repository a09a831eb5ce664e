/*
 * Shows a pageable series of tips parsed from a JSON string argument, with arrows to move between
 * them, a positive button that closes the dialog, and a checkbox whose state is saved to default
 * shared preferences on every change. onCreateDialog builds the views and the tip list, and the
 * first tip is drawn only when the dialog is shown. On any dismissal, onDismiss hands the
 * startup_mode value read from the JSON to the activity if it implements StartupListener.
 */
package com.mellaren.mylibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartupTipsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Implemented by the hosting activity to receive the startup mode when the dialog closes.
	 */
	public interface StartupListener {
		void onStartupModeResult(int mode);
	}

	/**
	 * Index into tips of the tip on screen; starts at 0.
	 */
	private int currentIndex;
	private Button btnLeft, btnRight, positiveButton;
	private SharedPreferences spref;
	private android.support.v7.app.AlertDialog dialog;
	private ArrayList<TipItem> tips = new ArrayList<TipItem>();
	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int startupMode;
	private ImageView ivIcon;
	private TextView tvHdr, tvMsg;
	private CheckBox checkBox;


	/**
	 * Icon resource id, header and message for one row of the JSON list.
	 */
	private static final class TipItem {
		private final int iconRes;
		private final String header;
		private final String message;

		public TipItem(int iconRes, String hdr, String msg) {
			this.iconRes = iconRes;
			this.header = hdr;
			this.message = msg;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getHeader() {
			return header;
		}

		public String getMessage() {
			return message;
		}
	}


	/**
	 * With no tips it calls dismiss() and renders nothing. The arrows disable at each end, and the
	 * positive button reads Skip until the last tip, then OK.
	 */
	private void showCurrentTip() {
		if(tips.size() == 0) {
			dismiss();
		} else {
			tvHdr.setText(tips.get(currentIndex).getHeader());
			tvMsg.setText(tips.get(currentIndex).getMessage());
			ivIcon.setImageResource(tips.get(currentIndex).getIconRes());
			btnLeft.setEnabled(currentIndex != 0);
			btnRight.setEnabled(currentIndex != tips.size() - 1);
			// Both labels lead to the same dismiss in onClick; only the text differs.
			positiveButton.setText(currentIndex != tips.size() -1 ? "Skip" : "OK");
		}
	}


	@SuppressWarnings("ConstantConditions")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activityContext = getActivity();
		spref = android.preference.PreferenceManager.getDefaultSharedPreferences(activityContext.getApplicationContext());
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activityContext);
		builder.setTitle(R.string.ml_startup_tips);
		View layout = View.inflate(activityContext, R.layout.ml_startup, null);
		builder.setView(layout);
		btnLeft = (Button) layout.findViewById(R.id.ml_startup_left);
		btnRight = (Button) layout.findViewById(R.id.ml_startup_right);
		ivIcon = (ImageView) layout.findViewById(R.id.ml_startup_icon);
		tvHdr = (TextView) layout.findViewById(R.id.ml_startup_hdr);
		tvMsg = (TextView) layout.findViewById(R.id.ml_startup_msg);
		positiveButton = (Button) layout.findViewById(R.id.ml_positive_button);
		checkBox = (CheckBox) layout.findViewById(R.id.ml_startup_cb);
		// Defaults to true when nothing is stored; the listener is attached afterwards so this
		// initial setting does not write back.
		checkBox.setChecked(spref.getBoolean(getString(R.string.ml_startup_info_key), true));
		checkBox.setOnCheckedChangeListener(this);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		positiveButton.setOnClickListener(this);

		Bundle arg = getArguments();
		if(arg != null) {
			try {
				// Expects {"startup_mode": int, "tips_list": [{"res": int, "hdr": string, "msg":
				// string}, ...]}; a missing key or malformed text throws JSONException, rethrown
				// unchecked.
				JSONObject startupObject = new JSONObject(arg.getString("startup_object"));
				startupMode = startupObject.getInt("startup_mode");
				JSONArray array = startupObject.getJSONArray("tips_list");
				int count = array.length();
				for(int i = 0; i < count; i++) {
					JSONObject row = array.getJSONObject(i);
					tips.add(new TipItem(row.getInt("res"), row.getString("hdr"), row.getString("msg")));
				}
			} catch(JSONException e) {
				throw StartupTipsDialog.<RuntimeException>sneakyThrow(e);
			}
		}

		dialog = builder.create();
		// Drawing waits until the dialog is shown so the views are attached; with an empty list
		// showCurrentTip dismisses at that point.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				showCurrentTip();
			}
		});
		return dialog;
	}


	@Override
	public void onCheckedChanged(CompoundButton view, boolean is_checked) {
		// Each toggle is saved asynchronously.
		spref.edit().putBoolean(getString(R.string.ml_startup_info_key), is_checked).apply();
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();
		// For example, at index 2 the left arrow moves to index 1 and redraws; at 0 it does
		// nothing.
		if(id == R.id.ml_startup_left) {
			if(currentIndex > 0) {
				currentIndex--;
				showCurrentTip();
			}
		} else if(id == R.id.ml_startup_right) {
			if(currentIndex < tips.size()) {
				currentIndex++;
				showCurrentTip();
			}
		} else if(id == R.id.ml_positive_button) {
			dismiss();
		}
	}


	@Override
	public void onDismiss(DialogInterface iface) {
		super.onDismiss(iface);
		// The listener is null when there is no activity or it does not implement StartupListener;
		// otherwise it gets the mode on every dismissal, whether by button, back or an empty list.
		StartupListener listener = getActivity() instanceof StartupListener ? (StartupListener) getActivity() : null;
		if(listener != null) {
			listener.onStartupModeResult(startupMode);
		}
	}


	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Same erased-cast rethrow as in PurchaseDialog; the declared return value is never
		// produced.
		throw (T) thrown;
	}
}
