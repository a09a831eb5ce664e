/*
 * Generates a fresh 1024-bit RSA pair for each test, signs purchase JSON with SHA1withRSA just as
 * Security checks it, and collects BillingEvent codes from the EventBus. The first test feeds
 * good, tampered and empty-key input to verifyPurchase. The second runs PurchaseThread
 * synchronously against UnpaidBillingService stubs and compares the event codes it posts.
 */
package com.mellaren.mylibrary.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.UnpaidBillingService;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The purchase check's rules: the signature check and what the purchase thread reports. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    private static final String PAYLOAD = "payload-1";
    private final List<Integer> events = new ArrayList<>();
    private KeyPair keys;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // java.util.Base64 produces standard base64, which Android's Base64.DEFAULT decodes.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The connection state is static, so it is reset here; otherwise the next test would start
        // connected.
        BillingHelper.connectionState.setConnected(false);
    }

    @Subscribe
    public void onEvent(BillingEvent event) {
        events.add(event.getCode());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysOwnSignature() throws Exception {
        String data = purchase("premium", PAYLOAD);
        assertTrue(Security.Companion.verifyPurchase(publicKey, data, sign(data)));
        // A one-character change in the data breaks the signature.
        assertFalse(Security.Companion.verifyPurchase(publicKey, data.replace("premium", "premiun"), sign(data)));
        assertFalse(Security.Companion.verifyPurchase("", data, sign(data)));
    }

    @Test
    public void purchaseThreadFindsOnlyAVerifiedOwnedItemWithTheAppsPayload() throws Exception {
        // With nothing owned the thread posts codes 2 then 3. With a verified owned subscription
        // it posts 0 then 3.
        assertEquals(List.of(2, 3), query(new UnpaidBillingService()));

        UnpaidBillingService owned = new UnpaidBillingService();
        String data = purchase("sub_premium_1y", PAYLOAD);
        owned.addOwnedItem("subs", "sub_premium_1y", data, sign(data));
        assertEquals(List.of(0, 3), query(owned));

        UnpaidBillingService otherPayload = new UnpaidBillingService();
        String foreign = purchase("premium", "someone-else");
        otherPayload.addOwnedItem("inapp", "premium", foreign, sign(foreign));
        // A validly signed purchase carrying another payload yields the same codes as owning
        // nothing.
        assertEquals(List.of(2, 3), query(otherPayload));
    }

    private List<Integer> query(UnpaidBillingService service) {
        events.clear();
        BillingHelper.connectionState.setConnected(true);
        // run() is called directly, so the thread's work and EventBus's default posting happen on
        // the test thread before this returns.
        new PurchaseThread(RuntimeEnvironment.getApplication(), service, publicKey, PAYLOAD, false, "subs").run();
        return new ArrayList<>(events);
    }

    private static String purchase(String productId, String payload) {
        return "{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseState\":0,\"developerPayload\":\""
                + payload + "\"}";
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // The JSON is ASCII, so getBytes yields the same bytes as the verifier's UTF-8
        // toByteArray.
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
