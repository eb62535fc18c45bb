// Stand-in for Google Play Billing, which needs the Play Store app: only what Fancade calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A client of the stand-in store. The store sells nothing and nobody has paid until a test's own
 * call says so (listProduct, payNextFlow); no main code calls those. Each application (each test's
 * device) has a store of its own.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final class Store {
        final Context app;
        final Map<String, SkuDetails> products = new HashMap<>();
        final Map<String, Integer> nextFlows = new HashMap<>();
        final List<Purchase> owned = new ArrayList<>();

        Store(Context app) {
            this.app = app;
        }
    }

    private static Store store;

    private static Store storeOf(Context context) {
        Context app = context.getApplicationContext();
        if (store == null || store.app != app)
            store = new Store(app);
        return store;
    }

    /** Test setting: the store lists this product. */
    public static void listProduct(Context context, String sku, long priceMicros, String currency) {
        storeOf(context).products.put(sku, new SkuDetails(sku, priceMicros, currency));
    }

    /** Test setting: the next billing flow for sku ends paid (PURCHASED) or PENDING. */
    public static void payNextFlow(Context context, String sku, int purchaseState) {
        storeOf(context).nextFlows.put(sku, purchaseState);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Changes nothing here, and build never requires it, while the library's build throws
         * IllegalArgumentException when pending purchases are not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(storeOf(context), listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Store shop;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Store shop, PurchasesUpdatedListener listener) {
        this.shop = shop;
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /**
     * Always succeeds and calls back at once on the caller's thread. The library answers later,
     * after reaching the Play Store, and this stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Answers at once on the caller's thread without checking the connection, while the library
     * answers asynchronously and reports SERVICE_DISCONNECTED when not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (shop.products.containsKey(sku))
                found.add(shop.products.get(sku));
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    private Purchase owned(String sku) {
        for (Purchase purchase : shop.owned) {
            if (purchase.getProducts().contains(sku))
                return purchase;
        }
        return null;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store.");
        final SkuDetails details = params.skuDetails;
        if (details == null || !shop.products.containsKey(details.getSku()))
            return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing or unknown.");
        final String sku = details.getSku();
        if (owned(sku) != null)
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned.");
        final Integer state = shop.nextFlows.remove(sku);
        // The purchase screen answers after the flow has started.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Cancelled."), null);
                return;
            }
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), state);
            if (state == Purchase.PurchaseState.PURCHASED)
                shop.owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Like the query above, it answers at once, skips the connection check and ignores the params'
     * product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(shop.owned));
    }

    private Purchase byToken(String token) {
        for (Purchase purchase : shop.owned) {
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        }
        return null;
    }

    /**
     * This method and consumeAsync answer at once on the caller's thread and ignore the connection
     * state, while the library answers asynchronously.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = byToken(params.purchaseToken);
        if (purchase == null) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase."));
            return;
        }
        purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = byToken(params.purchaseToken);
        if (purchase == null) {
            responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase."), params.purchaseToken);
            return;
        }
        shop.owned.remove(purchase);
        responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
    }
}
