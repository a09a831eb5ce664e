/*
 * A dialog that renames or deletes the device whose MAC address arrives in the arguments under
 * "macaddress". onCreateDialog reads that address, fills the edit box with the name WifiUtils2
 * returns for it, and disables editing when the address is empty. The dialog is its own listener
 * for both buttons, so hostNameEdit and macAddress carry state from creation to onClick. onClick
 * saves the new name or deletes the device, tells the optional DialogListener, and dismisses.
 */
package com.mellaren.wificls.discovery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils2;

public final class HostNameDialog extends android.support.v4.app.DialogFragment
		implements DialogInterface.OnClickListener {
	private EditText hostNameEdit;
	/**
	 * Stays null when there are no arguments or the key is missing. In that case the prefill,
	 * rename and delete storage calls are skipped, but the listener is still notified.
	 */
	private String macAddress;

	private DialogListener listener;

	/**
	 * Optional; when it is null, rename and delete happen without any notification.
	 */
	public final void setListener(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		FragmentActivity activity = getActivity();
		Context activityContext = activity;
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activityContext);
		builder.setTitle(R.string.dis_hos);
		builder.setIcon(R.drawable.ic_discovery_device);
		builder.setMessage(R.string.dis_edi);
		builder.setPositiveButton(R.string.dis_ren, this);
		builder.setNegativeButton(R.string.dis_del, this);
		View contentView = View.inflate(activityContext, R.layout.discovery_dlg_frag, null);
		builder.setView(contentView);
		View hostNameEditView = contentView.findViewById(R.id.et_host_name);
		hostNameEdit = (EditText) hostNameEditView;

		Bundle bundle1 = getArguments();
		if(bundle1 != null) {
			macAddress = bundle1.getString("macaddress");
		}

		String mac = macAddress;
		if(mac != null) {
			WifiUtils2 netUtils = WifiUtils2.INSTANCE;
			String name = netUtils.getDeviceName(activityContext, mac);
			hostNameEdit.setText(name);
			// Without a MAC address there is nothing to rename
			if(mac.equals("")) {
				hostNameEdit.setEnabled(false);
			}
		}
		android.support.v7.app.AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			FragmentActivity activityContext = activity;
			switch(i) {
				case DialogInterface.BUTTON_POSITIVE:
					// A disabled field means the MAC address was empty. The positive button then
					// only shows a toast: no name is stored and the listener is not called.
					if(hostNameEdit.isEnabled()) {
						String newName = hostNameEdit.getEditableText().toString();
						String mac = macAddress;
						if(mac != null) {
							WifiUtils2 netUtils = WifiUtils2.INSTANCE;
							netUtils.updateDeviceName(activity, mac, newName);
						}
						DialogListener callback = listener;
						if(callback != null) {
							callback.onRenamed();
						}
						dismiss();
					} else {
						Toast.makeText(activityContext,
								activity.getString(R.string.disc_toast_massage),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					String mac = macAddress;
					// Only a null MAC skips the delete, so an empty string is still passed to
					// deleteDevice.
					if(mac != null) {
						WifiUtils2 netUtils = WifiUtils2.INSTANCE;
						netUtils.deleteDevice(activity, mac);
					}
					DialogListener callback = listener;
					if(callback != null) {
						callback.onDeleted();
					}

					dismiss();
					break;

				default:
					break;
			}
		}
	}


	/**
	 * Both callbacks fire after the storage call and just before dismiss.
	 */
	public interface DialogListener {
		void onRenamed();
		void onDeleted();
	}
}
