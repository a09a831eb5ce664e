/*
 * Tests the channels screen by loading a simulated device state through Device, attaching a
 * presenter to a recording listener, and running the main looper so that the presenter's posted
 * work reaches the listener. attach() builds a fresh presenter for each state, and Screen flattens
 * every scan item into one string, so a whole screen compares as a single list.
 * eachOutcomeHasItsMessage drives one presenter through a chain of network events and connection
 * states, and checks the exact order of the messages they produce.
 */
package com.mellaren.wificls.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.mellaren.wificls.Device;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the channels screen rests on: sections by channel, and the message for each outcome. */
@RunWith(RobolectricTestRunner.class)
public class WifiPresenterImplTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Records what the presenter shows, one line per row or message. */
    static final class Screen implements ScanListener {
        /**
         * Cleared on every onScanResults call, so it holds only the latest screen and never a mix
         * of two deliveries.
         */
        final List<String> rows = new ArrayList<>();
        /**
         * Accumulates across calls; settings messages get a "snackbar: " prefix so that the test
         * can tell the two ways of showing a message apart.
         */
        final List<String> messages = new ArrayList<>();

        @Override public void showSettingsMessage(String message) { messages.add("snackbar: " + message); }
        @Override public void onScanStarted() { }
        @Override public void onScanStopped() { }
        @Override public void showMessage(String message) { messages.add(message); }
        @Override public void onNetworkInfo(String ssid, int networkId, int securityType, int ssidType) { }

        @Override
        public void onScanResults(List<ScanAdapter.ScanItem> items) {
            rows.clear();
            for (ScanAdapter.ScanItem item : items) {
                // Key 0 rows print channel and access point, key 3 rows print "saved" and the
                // access point, and every other row, such as section titles and "No networks",
                // prints its title.
                rows.add(item.getKey() == 0 ? item.getChannel() + " " + item.getAccessPoint()
                        : item.getKey() == 3 ? "saved " + item.getAccessPoint() : item.getTitle());
            }
        }
    }

    /**
     * The device state is applied before the presenter is built, so its first scan already sees
     * it.
     */
    private Screen attach(String... device) throws Exception {
        Device.apply(Device.of(device));
        Screen screen = new Screen();
        new WifiPresenterImpl(app).attach(screen);
        // Runs everything posted to the main looper so that the first results are recorded before
        // the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void sectionsOn24GHzByNearChannelsWithin4() throws Exception {
        // Channels follow from frequency as (f - 2407) / 5, so 2437 gives 6, 2417 gives 2 and 2457
        // gives 10, both 4 away, while 2412 and 2462 give 1 and 11, 5 away; 5180 MHz is channel
        // 36.
        Screen screen = attach("conn.ssid=Mine", "conn.frequency=2437",
                "scan.0=Mine,00:00:00:00:00:01,-50,2437",
                "scan.1=Two,00:00:00:00:00:02,-50,2417",     // channel 2: 4 from 6, interferes
                "scan.2=Ten,00:00:00:00:00:03,-50,2457",     // channel 10: 4 from 6, interferes
                "scan.3=One,00:00:00:00:00:04,-50,2412",     // channel 1: 5 from 6, other
                "scan.4=Eleven,00:00:00:00:00:05,-50,2462",  // channel 11: 5 from 6, other
                "scan.5=Wide,00:00:00:00:00:06,-50,5180",    // 5 GHz never interferes with 2.4 GHz
                "scan.6=,00:00:00:00:00:07,-50,2437",        // hidden networks are left out while connected
                "saved.0=Mine", "saved.1=Away");
        // Within each section rows run by ascending channel (2 before 10, and 1, 11, 36), and
        // saved Mine is in range, so only Away is listed as saved.
        assertEquals(List.of("On my channel", "6 Mine", "Interfering channels", "2 Two", "10 Ten",
                "Other channels", "1 One", "11 Eleven", "36 Wide", "Saved, not in range", "saved Away"), screen.rows);
    }

    @Test
    public void sectionsOn5GHzBySameChannelAndFillsEmptySections() throws Exception {
        // On 5 GHz only the same channel interferes: 5200 MHz is channel 40, and it lands under
        // other channels rather than interfering.
        Screen screen = attach("conn.ssid=Mine", "conn.frequency=5180",
                "scan.0=Mine,00:00:00:00:00:01,-50,5180",
                "scan.1=Same,00:00:00:00:00:02,-50,5180",
                "scan.2=Next,00:00:00:00:00:03,-50,5200");
        assertEquals(List.of("On my channel", "36 Mine", "Interfering channels", "36 Same",
                "Other channels", "40 Next", "Saved, not in range", "No networks"), screen.rows);

        // With no active network both the own-channel and interfering sections are empty, so each
        // gets a "No networks" row, and every scanned network goes to other channels.
        screen = attach("network.active=none", "scan.0=Alone,00:00:00:00:00:01,-50,2412");
        assertEquals(List.of("On my channel", "No networks", "Interfering channels", "No networks",
                "Other channels", "1 Alone", "Saved, not in range", "No networks"), screen.rows);
    }

    /**
     * Base state for the message test: connected to Home, which is both in the scan and saved.
     */
    private static final String[] HOME = {"conn.ssid=Home", "scan.0=Home,00:00:00:00:00:01,-50,2437", "saved.0=Home"};

    /**
     * Re-applies the whole base state with only conn.state changed, then idles so the presenter
     * reacts to that one change.
     */
    private void networkState(String state) throws Exception {
        Device.apply(Device.of(HOME[0], HOME[1], HOME[2], "conn.state=" + state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachOutcomeHasItsMessage() throws Exception {
        Device.apply(Device.of(HOME));
        Screen screen = new Screen();
        WifiPresenterImpl presenter = new WifiPresenterImpl(app);
        presenter.attach(screen);
        // Drops whatever attach produced, so only the sequence below is compared.
        screen.messages.clear();

        // Event 1 gives "Connecting..." at once; CONNECTING adds nothing, and CONNECTED then gives
        // "Connected".
        presenter.onNetworkEvent(1, "Home");
        networkState("CONNECTING");
        networkState("CONNECTED");
        presenter.onNetworkEvent(1, "Home");
        // AUTHENTICATING adds no message; FAILED gives "Connection failed".
        networkState("AUTHENTICATING");
        networkState("FAILED");
        presenter.onNetworkEvent(1, "Home");
        networkState("OBTAINING_IPADDR");
        // Ten simulated seconds stuck in OBTAINING_IPADDR produce the "connecting takes too long"
        // message for Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Event 2 gives "Disconnecting...", and the DISCONNECTED state after it gives
        // "Disconnected".
        presenter.onNetworkEvent(2, "Home");
        networkState("DISCONNECTED");
        // Event 3 gives the generic "Something went wrong".
        presenter.onNetworkEvent(3, "Home");
        presenter.onNetworkEvent(0, "Home");   // still saved: it was not this app's to remove
        // Event 0 for a network this app may remove reports it as removed, shown as a plain
        // message rather than a snackbar.
        presenter.onNetworkEvent(0, "Gone");
        assertEquals(List.of("Connecting...", "Connected", "Connecting...", "Connection failed",
                "Connecting...", "Home - connecting takes too long", "Disconnecting...", "Disconnected",
                "Something went wrong",
                "snackbar: Home - this network was not saved by this app; forget it in the Wi-Fi settings",
                "Gone - saved network removed"), screen.messages);
        presenter.detach();
    }
}
