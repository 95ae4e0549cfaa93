/*
 * Shows the in-app products the user can buy and runs their purchase through the Checkout billing
 * library. The purchase flow is created in onCreate and destroyed in onStop, and onActivityResult
 * hands billing results back to Checkout, which then calls PurchaseListener. Each inventory load
 * refills the list and reports ownership through notifyAds. notifyAds writes the ads preference,
 * returns an IS_PREMIUM result to the calling activity and finishes it. Clicking a row buys that
 * product unless it already has a purchase token.
 */
package com.obvotix.hdstockwallpapers.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.util.Utils;

import java.util.Comparator;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

public class PurchaseFragment extends BaseListFragment {


    private static final String TAG = "PurchaseFragment";
    /**
     * Intent extra key under which notifyAds returns whether the user counts as premium.
     */
    public static final String IS_PREMIUM = "com.obvotix.hdstockwallpapers.IS_PREMIUM";

    /**
     * Built in onCreateView, so it is only usable after the view exists; inventory callbacks rely
     * on that.
     */
    @NonNull
    private ArrayAdapter<SkuUi> adapter;
    private PurchaseListener mPurchaseListener;

    private SharedPreferences mDefaultPreferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the same listener serves the flow created here; the flow must exist
        // before any purchase request uses checkout.getPurchaseFlow().
        mPurchaseListener = new PurchaseListener();
        checkout.createPurchaseFlow(mPurchaseListener);

        mDefaultPreferenceManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.adapter = new SkusAdapter(inflater.getContext());
        this.listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnSkuClickListener());
        titleView.setText(R.string.items_for_purchase);
        emptyView.setText(R.string.skus_empty);
        Utils.info(TAG, "onCreateView");
        // Registered after the adapter is attached, because InventoryLoadedListener fills that
        // adapter.
        inventory.whenLoaded(new InventoryLoadedListener());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(TAG, "onStart", "view_item");
    }

    @Override
    public void onStop() {
        // Pairs with createPurchaseFlow in onCreate so the flow does not outlive the visible
        // fragment.
        checkout.destroyPurchaseFlow();
        super.onStop();
    }

    /**
     * Stores the ads flag as false, puts purchased into the result under IS_PREMIUM, and finishes
     * the host activity, so anything after this call runs on a finishing activity.
     */
    private void notifyAds(boolean purchased) {

        SharedPreferences preferences = mDefaultPreferenceManager;

        preferences.edit().putBoolean("com.obvotix.hdstockwallpapers.ENABLE_MOBILE_ADS", false).apply();

        Intent result = new Intent();
        result.putExtra(IS_PREMIUM, purchased);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void purchase(@NonNull SkuUi sku) {
        // A non-null token means the product is already owned, so a second purchase is not
        // started.
        if (!sku.isPurchased()) {
            purchase(sku.sku);
        }
    }

    private void purchase(@NonNull final Sku sku) {
        // whenReady defers the request until billing is connected, and the result goes to the
        // purchase flow made in onCreate.
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@NonNull BillingRequests requests) {
                requests.purchase(sku, null, checkout.getPurchaseFlow());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the purchase flow never receives the billing result, so
        // PurchaseListener is never called.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    void alert(String message) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Utils.debug(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * No-op defaults so subclasses override only the callbacks they need.
     */
    private abstract class BaseRequestListener<R> implements RequestListener<R> {


        @Override
        public void onSuccess(R r) {
        }

        @Override
        public void onError(int response, @NonNull final Exception e) {
        }
    }

    private class PurchaseListener extends BaseRequestListener<Purchase> {

        /**
         * Set to true on a completed or already-owned purchase and to false on any other error;
         * its value is what notifyAds reports.
         */
        boolean isPremium = false;

        @Override
        public void onSuccess(@NonNull Purchase purchase) {
            onPurchased();
        }

        /**
         * Reloads the inventory so the row shows its new token, then stores the ads flag as
         * !isPremium, which is false here, and ends the screen via notifyAds(true).
         */
        private void onPurchased() {
            Utils.info(TAG, getString(R.string.msg_thank_you_for_purchase));
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(getActivity(), R.string.msg_thank_you_for_purchase, Toast.LENGTH_SHORT).show();
            isPremium = true;
            Utils.info(TAG, "User is PREMIUM");

            // disable admob
            mDefaultPreferenceManager.edit().putBoolean("com.obvotix.hdstockwallpapers.ENABLE_MOBILE_ADS", !isPremium).apply();

            titleView.setText(getString(R.string.iam_premium));


            notifyAds(isPremium);
        }

        @Override
        public void onError(int response, @NonNull final Exception e) {

            // Buying something already owned counts as a paid purchase, so it follows the same
            // path as success.
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                Utils.info(TAG, "User is PREMIUM");

                Utils.info(TAG, "Item already owned!");
                // Purchase was paid
                onPurchased();
            } else {
                // Any other error code, such as a cancelled purchase, reports the user as not
                // premium to the caller.
                isPremium = false;
                Utils.error(TAG, e.getMessage(), e);
                Utils.info(TAG, "User is NOT PREMIUM");
                notifyAds(isPremium);
                super.onError(response, e);
            }


        }
    }

    private class InventoryLoadedListener implements Inventory.Listener {

        /**
         * May run more than once, for example after onPurchased reloads the inventory, so the list
         * is cleared first.
         */
        @Override
        public void onLoaded(@NonNull Inventory.Products products) {
            // content can be loaded multiple times (e.g. after purchase)
            final Inventory.Product product = products.get(ProductTypes.IN_APP);

            // Turning off auto-notify avoids a list refresh on every add; the single
            // notifyDataSetChanged at the end redraws once.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (product.supported) {
                for (Sku sku : product.getSkus()) {
                    // Only purchases in the PURCHASED state are looked up; the token of a match
                    // marks the row as bought, and null leaves it buyable.
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    Utils.info(TAG, purchase != null ? purchase.state.name() : "no purchase!");
                    adapter.add(SkuUi.create(sku, (purchase != null) ? (purchase.token) : null));

                    if (purchase != null) {
                        switch (purchase.state) {
                            case PURCHASED:
                                Utils.info(TAG, "User is PREMIUM");
                                // Each owned product ends the screen through notifyAds, returning
                                // IS_PREMIUM true.
                                notifyAds(true);
                                break;
                            default:
                                Utils.info(TAG, "User is not PREMIUM");
                                notifyAds(false);
                                break;
                        }

                    }

                }
                // Rows are ordered by the compareTo of each Sku's price field.
                adapter.sort(new SkuComparator());

            } else {
                // Unsupported in-app billing leaves the list empty and shows this message instead.
                emptyView.setText(R.string.billing_not_supported);
            }

            adapter.notifyDataSetChanged();
            setListShown(true);
        }
    }

    private static class SkuComparator implements Comparator<SkuUi> {
        @Override
        public int compare(@NonNull SkuUi l, @NonNull SkuUi r) {
            return l.sku.price.compareTo(r.sku.price);
        }
    }

    private class OnSkuClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SkuUi skuUi = adapter.getItem(position);
            if(skuUi != null) {
                MainActivity.logEvents(TAG, skuUi.sku.title, "Purchase");
            }
            purchase(skuUi);
        }
    }
}
