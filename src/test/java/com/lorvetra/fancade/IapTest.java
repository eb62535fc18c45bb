package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.List;

/** In-app purchases through the Play Billing stand-in. */
public class IapTest extends RunningGame {

    private static final String PREMIUM = "com.example.studio.game.premium";

    private long count(String prefix) {
        return engine().stream().filter(l -> l.startsWith(prefix)).count();
    }

    private void purchase(int id) {
        app.iap_purchase(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidPurchaseIsVerifiedAcknowledgedOnceAndCanBeReset() {
        BillingClient.listProduct(app, PREMIUM, 1990000, "USD");
        app.iap_init();
        assertTrue(engine().contains("iap_price(4, 1.99 USD)"));

        BillingClient.payNextFlow(app, PREMIUM, Purchase.PurchaseState.PURCHASED);
        purchase(4);
        String verify = engine().stream().filter(l -> l.startsWith("firebase_iap_verify(" + PREMIUM + ", ")).findFirst().get();
        String token = verify.substring(("firebase_iap_verify(" + PREMIUM + ", ").length(), verify.length() - 1);
        assertFalse(token.isEmpty());
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("iap_purchased")));

        app.iap_fetch_pending();
        assertEquals(2, count("firebase_iap_verify(" + PREMIUM + ", " + token + ")"));
        assertEquals(1, count("iap_acknowledge(" + token + ")"));

        app.iap_verified(PREMIUM, token);
        assertTrue(engine().contains("iap_purchased(4)"));

        purchase(4);
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("app_error(Purchase failed: ")));
        app.iap_reset();
        BillingClient.payNextFlow(app, PREMIUM, Purchase.PurchaseState.PURCHASED);
        purchase(4);
        assertEquals(2, engine().stream().filter(l -> l.startsWith("firebase_iap_verify(" + PREMIUM)).distinct().count());
        app.iap_deinit();
    }

    @Test
    public void wholePricesShowWithoutDecimals() {
        BillingClient.listProduct(app, PREMIUM, 2000000, "USD");
        app.iap_init();
        assertTrue(engine().contains("iap_price(4, 2 USD)"));
    }

    @Test
    public void unpaidFlowIsCancelledAndPendingIsReported() {
        BillingClient.listProduct(app, PREMIUM, 1990000, "USD");
        app.iap_init();
        purchase(4);
        assertEquals(1, count("iap_cancelled()"));

        BillingClient.payNextFlow(app, PREMIUM, Purchase.PurchaseState.PENDING);
        purchase(4);
        List<String> calls = engine();
        int info = calls.indexOf("app_info(Purchase pending. Will activate once completed!)");
        assertTrue(info >= 0);
        assertEquals("iap_cancelled()", calls.get(info + 1));
        assertEquals(0, count("firebase_iap_verify"));
    }

    @Test
    public void purchaseNeedsAConnectionAndDetails() {
        BillingClient.listProduct(app, PREMIUM, 1990000, "USD");
        purchase(4);
        assertTrue(engine().contains("app_error(Lost connection to Play Store. Please try again!)"));
        assertTrue(engine().contains("iap_price(4, 1.99 USD)"));

        purchase(0);
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("app_error(Purchase failed: ") && l.endsWith(" Please try again!)")));
        assertEquals(0, count("iap_cancelled"));
    }
}
