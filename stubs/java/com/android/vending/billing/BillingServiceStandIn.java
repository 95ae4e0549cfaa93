/*
 * Answers billing calls from in-memory data: prices for four SKUs, and owned purchases only as
 * recordPurchase adds them.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which is a host and is absent here. It knows the
 * app's four in-app products and answers unpaid: nothing is bought, and a purchase flow is refused.
 * Only recordPurchase, which a test calls, adds a purchase. Nothing in the app binds it.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Map<String, String> prices = new LinkedHashMap<>();
    private final ArrayList<String> purchasedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public BillingServiceStandIn() {
        prices.put("premium", "$0.99");
        prices.put("diamond", "$1.99");
        prices.put("king", "$2.99");
        prices.put("infinity", "$4.99");
    }

    /**
     * For tests only: records the SKU as bought, with the given signature.
     */
    public void recordPurchase(String packageName, String sku, String signature) throws JSONException {
        purchasedSkus.add(sku);
        purchaseData.add(new JSONObject()
                .put("orderId", "order-" + sku)
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku)
                .toString());
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, while the real billing service can also support "subs".
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                String price = prices.get(id);
                if (price == null) continue;
                try {
                    details.add(new JSONObject()
                            .put("productId", id)
                            .put("type", type)
                            .put("price", price)
                            .put("title", Character.toUpperCase(id.charAt(0)) + id.substring(1) + " (HD Stock Wallpapers)")
                            .put("description", "Removes the ads")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchasedSkus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Every consume answers ITEM_NOT_OWNED, even for a recorded SKU, unlike the real service,
        // which consumes an owned item and answers OK.
        return ITEM_NOT_OWNED;
    }
}
