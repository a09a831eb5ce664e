/*
 * Shows WifiConfigDialog directly through MainActivity.showFragment with hand-built arguments and
 * checks which buttons appear for each ssid_type and security_type. It also checks the minimum key
 * length that enables Connect. setUp builds one activity with tips turned off, and each show call
 * adds a new dialog fragment under the same tag and returns its AlertDialog.
 */
package com.mellaren.wificls.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network dialog: its buttons for each network state and the password length rule. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigDialogTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        // Tips are off, so no startup dialog sits over the dialogs these tests show.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The ssid_type and security_type arguments decide which buttons and fields the dialog builds.
     * The idle commits the fragment transaction, and without it getDialog would still return null.
     */
    private AlertDialog show(int ssidType, int securityType) {
        WifiConfigDialog dialog = new WifiConfigDialog();
        Bundle args = new Bundle();
        args.putString("ssid", "Net");
        args.putInt("network_id", 0);
        args.putInt("security_type", securityType);
        args.putInt("ssid_type", ssidType);
        dialog.setArguments(args);
        activity.showFragment(dialog, "channeldlgfragment");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * A hidden button gives null, which shows up as the word "null" in the string that buttons
     * joins together.
     */
    private static String button(AlertDialog dialog, int which) {
        Button b = dialog.getButton(which);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
    }

    /**
     * The result lists positive, neutral and negative in that order, separated by slashes.
     */
    private static String buttons(AlertDialog dialog) {
        return button(dialog, DialogInterface.BUTTON_POSITIVE) + "/" + button(dialog, DialogInterface.BUTTON_NEUTRAL)
                + "/" + button(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void buttonsFollowTheNetworkState() {
        assertEquals("Disconnect/Forget/Cancel", buttons(show(1, 2)));   // saved and connected
        assertEquals("Connect/Forget/Cancel", buttons(show(2, 2)));      // saved and in range
        AlertDialog away = show(3, -1);                                   // saved, out of range
        assertEquals("null/Forget/Cancel", buttons(away));
        assertEquals("This saved network is not in range.",
                ((TextView) away.findViewById(android.R.id.message)).getText().toString());
        AlertDialog open = show(4, 0);                                    // new open network: no password
        assertEquals("Connect/null/Cancel", buttons(open));
        // An open network has no key field at all, so Connect is enabled from the start.
        assertNull(open.findViewById(R.id.et_psk));
        assertTrue(open.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void securedNewNetworkConnectsOnlyWithAKeyLongEnough() {
        AlertDialog dialog = show(4, 2);
        EditText psk = dialog.findViewById(R.id.et_psk);
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Connect is disabled while the key field is empty. With security type 2 it is enabled at
        // 8 characters, stays off at 7, and turns off again when the field is cleared.
        assertFalse(connect.isEnabled());
        psk.setText("1234567");
        assertFalse(connect.isEnabled());
        psk.setText("12345678");
        assertTrue(connect.isEnabled());
        psk.setText("");
        assertFalse(connect.isEnabled());

        // Security type 1 accepts a 5-character key, so Connect turns on at 5 characters and stays
        // off at 4.
        AlertDialog wep = show(4, 1); // a WEP key may have 5 characters
        psk = wep.findViewById(R.id.et_psk);
        psk.setText("1234");
        assertFalse(wep.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        psk.setText("12345");
        assertTrue(wep.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
