/*
 * Tests the meter in two ways: through MainActivity on a simulated connection, and through
 * MeterPresenter with a display that records each render. The first test reads the shown views as
 * the device state changes and a Snackbar appears. read() starts a fresh presenter for one RSSI
 * and returns its last render, and the dial test checks how dBm maps to percent, including
 * clamping and the value for no reading.
 */
package com.mellaren.wificls.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.widget.TextView;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The meter, the home screen: what it shows and how a signal in dBm sets the dial. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Advances only the main looper's clock; no real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheConnectionFollowsItAndMakesRoomForASnackbar() throws Exception {
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.rssi=-65", "conn.linkspeed=72"));
        // The startup info flag is set false before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1600);
        assertEquals("-65", text(activity, R.id.siglevel));
        assertEquals("HomeNet", text(activity, R.id.tv_operator));
        assertEquals("72 Mbps", text(activity, R.id.tv_wifi_complex));
        // At -65 dBm, which is 50 percent, the needle stands at 90 degrees.
        assertEquals(90f, activity.findViewById(R.id.needleImage).getRotation(), 0.01f);

        // The whole state is replaced by one with Wi-Fi off; the text empties and the needle falls
        // back to 0.
        Device.apply(Device.of("wifi.enabled=false"));
        idle(2500);
        assertEquals("", text(activity, R.id.siglevel));
        assertEquals(0f, activity.findViewById(R.id.needleImage).getRotation(), 0.01f);

        // While the Snackbar shows, root_layout is moved up (negative translation); three seconds
        // later it is back at 0.
        Snackbar.make(activity.root, "note", Snackbar.LENGTH_SHORT).show();
        idle(1000);
        float shift = activity.findViewById(R.id.root_layout).getTranslationY();
        assertTrue("moved up by " + shift, shift < 0);
        idle(3000);
        assertEquals(0f, activity.findViewById(R.id.root_layout).getTranslationY(), 0.01f);
    }

    /** Records the dial position and dBm text of each render. */
    static final class Dial implements MeterDisplay {
        /**
         * Overwritten on every render, so after a read the fields hold the last render.
         */
        int percent;
        String dbm;
        String unit;

        @Override
        public void render(MeterData data) {
            percent = data.getPercent();
            dbm = data.getValueText();
            unit = data.getUnit();
        }

        @Override
        public void invalidate() {
        }
    }

    private Dial read(String rssi) throws Exception {
        Device.apply(Device.of("conn.ssid=Net", "conn.rssi=" + rssi));
        Dial dial = new Dial();
        MeterPresenter presenter = new MeterPresenter(app);
        presenter.start(dial);
        // start() renders "Off" before any looper time passes, so the first render is synchronous.
        assertEquals("Off", dial.unit); // before the first reading
        idle(1000);
        presenter.stop();
        return dial;
    }

    @Test
    public void dbmSetsTheDialBetweenMinus95AndMinus35() throws Exception {
        // The dial spans -95 to -35, that is 60 dB: -65 is 30/60 = 50, and -70 is 25/60 = 41.67,
        // which shows as 41, so the value is cut, not rounded.
        assertEquals(0, read("-95").percent);
        assertEquals(50, read("-65").percent);
        assertEquals(41, read("-70").percent);
        assertEquals(100, read("-35").percent);
        assertEquals(100, read("-20").percent);   // clamped at the top
        Dial weakest = read("-100");               // clamped at the bottom
        assertEquals(0, weakest.percent);
        // Only the dial is clamped; the text still shows the real -100.
        assertEquals("-100", weakest.dbm);
        Dial none = read("-127");                  // no reading: empty text, dial at rest
        assertEquals(0, none.percent);
        assertEquals("", none.dbm);
    }
}
