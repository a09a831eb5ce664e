/*
 * Appends characters one at a time to an EditText, so each edit passes through IpAddressFilter
 * and, if requested, IpAddressWatcher, as typing would. The first test checks which edits the
 * filter refuses; the second checks where the watcher inserts dots.
 */
package com.mellaren.mylibrary.preferences;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IP dialog's field: IpAddressFilter refuses what is no (partial) IPv4 address, IpAddressWatcher adds the dots. */
@RunWith(RobolectricTestRunner.class)
public class IpAddressInputTest {

    private EditText field(boolean watcher) {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.setFilters(new InputFilter[] { IpAddressFilter.INSTANCE });
        if (watcher) {
            e.addTextChangedListener(new IpAddressWatcher());
        }
        return e;
    }

    private static String type(EditText e, String keys) {
        for (char c : keys.toCharArray()) {
            // Each append is a separate edit, so the filter and watcher see one new character at a
            // time.
            e.getText().append(c);
        }
        return e.getText().toString();
    }

    @Test
    public void filterKeepsPartialAddressesAndRefusesOthers() {
        EditText e = field(false);
        assertEquals("192.168.", type(e, "192.168."));
        assertEquals("192.168.25", type(e, "25"));
        assertEquals("192.168.25", type(e, "6"));       // 256 > 255
        assertEquals("192.168.25", type(e, "x"));       // digits and dots only
        assertEquals("192.168.255.1", type(e, "5.1"));
        assertEquals("192.168.255.1", type(e, "."));    // no fifth segment
        // setText passes the whole string through the filter, and a refused string leaves the
        // field empty.
        e.setText("1..2");
        assertEquals("", e.getText().toString());
        e.setText("10.0.0.1");
        assertEquals("10.0.0.1", e.getText().toString());
    }

    @Test
    public void watcherDotsEachSegmentThatCannotGrow() {
        // Each group fills three digits and cannot grow, so 192168250 is split into 192, 168 and
        // 250 before .1 is typed.
        assertEquals("192.168.250.1", type(field(true), "192168250.1"));
        // 26 cannot take another digit without passing 255, so the typed 260 ends up as 26
        // followed by a new segment 0.
        assertEquals("10.26.0.7", type(field(true), "10.260.7"));
        // deleting the added dot does not bring it back
        EditText e = field(true);
        type(e, "192");
        // Index 3 is the dot the watcher added after 192.
        e.getText().delete(3, 4);
        assertEquals("192", e.getText().toString());
    }
}
