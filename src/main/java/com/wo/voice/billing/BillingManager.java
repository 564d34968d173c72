/*
 * Wraps the Google Play Billing client as a process-wide singleton that connects on creation, runs
 * requests once connected, and turns purchase results into lists of product IDs for registered
 * listeners. Each public request is wrapped in a Runnable and passed to executeServiceRequest,
 * which runs it at once when the connection flag is set, or otherwise reconnects and runs it when
 * setup succeeds. Purchase updates, from a finished billing flow or from a subscription query, go
 * through updatePurchaseStatus. It acknowledges unacknowledged purchased items, keeps the SKUs
 * whose signature check passes, and calls onPurchasesUpdated on every listener. The connection
 * flag is shared state, set by the setup callback and cleared on disconnect.
 */
package com.wo.voice.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 内购管理
 */
public class BillingManager {
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private static final boolean DEBUG = false;
    /**
     * Base64 public key handed to Security.verifyPurchase for every purchase signature check.
     */
    private static final String SP_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private static final String TAG = "BillingManager";

    /**
     * Created by the first getInstance call and kept together with the Activity it was built from.
     */
    private static BillingManager mBillingManager;

    // Client variables
    private final Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Set true only by a successful setup callback and false on disconnect; executeServiceRequest
     * reads it to choose between running a request now or reconnecting first.
     */
    private boolean mIsServiceConnected;

    /**
     * Notified in insertion order for setup and purchase updates; a listener added twice is called
     * twice.
     */
    private List<BillingUpdatesListener> mListeners = new ArrayList<>();

    /**
     * Setup completes asynchronously, so listeners added between construction and the setup
     * callback are notified from the Runnable here, and later ones are covered by addListener.
     */
    private BillingManager(Activity activity) {
        mActivity = activity;
        BillingClient.Builder builder = BillingClient.newBuilder(mActivity);
        builder.setListener(new MyPurchasesUpdatedListener());
        builder.enablePendingPurchases();
        mBillingClient =  builder.build();
        mIsServiceConnected = false;
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                for (BillingUpdatesListener listener : mListeners) {
                    listener.onBillingClientSetupFinished();
                }
            }
        });
    }

    /**
     * The Activity argument is used only on the first call; later calls return the existing
     * instance whatever Activity they pass.
     */
    public static BillingManager getInstance(Activity activity) {
        if (mBillingManager == null) {
            mBillingManager = new BillingManager(activity);
        }

        return mBillingManager;
    }

    /**
     * When the connection is already up, the new listener gets its setup callback immediately, so
     * it sees onBillingClientSetupFinished whether it registers before or after setup.
     */
    public void addListener(BillingUpdatesListener listener) {
        mListeners.add(listener);

        if (mIsServiceConnected) {
            listener.onBillingClientSetupFinished();
        }
    }

    public void removeListener(BillingUpdatesListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            Log.d(TAG, "onPurchaseUpdated: " + billingResult.getDebugMessage());

            // Purchases from a completed billing flow take the same path as queried purchases, so
            // acknowledgement and signature checks apply to both.
            updatePurchaseStatus(billingResult, list);
        }
    }

    /**
     * Shows the Play purchase screen over the stored Activity; the outcome arrives later through
     * MyPurchasesUpdatedListener, not as a return value.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                mBillingClient.launchBillingFlow(mActivity, builder.build());
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * The client is ended and dropped only when it is ready; after that, updatePurchaseStatus
     * returns early because the client is null.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /**
     * @param itemType BillingClient.SkuType.SUBS
     * @param skuList 产品id
     * @param listener 当异步SKU搜索操作完成时调用listener
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                                       final SkuDetailsResponseListener listener) {
        // Deferred so that the params are built and sent only once connected; the caller's
        // listener goes straight to the client and receives its callback.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList)
                        .setType(itemType);
                mBillingClient.querySkuDetailsAsync(builder.build(), listener);
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * 返回订阅是否受当前客户端支持。
     */
    public boolean areSubscriptionsSupported() {
        // Any response code other than OK is logged and reported as false.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an alert response: " + billingResult.getDebugMessage());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 查询最新的订阅购买交易，并通知监听者。
     */
    public void queryPurchasesAsync() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Only subscriptions are queried; when the feature is not supported, listeners
                // receive nothing.
                if (areSubscriptionsSupported()) {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                    updatePurchaseStatus(billingResult, list);
                                }
                            });
                } else {
                    Log.e(TAG, "Subscription is surprisingly not supported!");
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Only a setup result of OK sets the flag and runs the pending request; any other code drops
     * the request and leaves the flag as it was, so the next request tries to connect again.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on next request to
                // 谷歌Play by calling the startConnection() method.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * 如果已经连接到Google 支付，请执行请求。否则，尝试连接，并在成功的情况下重新发出请求。
     *
     * @param runnable 请求
     */
    private void executeServiceRequest(Runnable runnable) {
        // For example, after a disconnect the flag is false, so the Runnable from
        // queryPurchasesAsync becomes the setup callback and runs only if reconnection returns OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * 根据购买更新的响应代码，校验购买并通知监听者。
     */
    private void updatePurchaseStatus(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        // Guards against results that arrive after destroy has cleared the client.
        if (mBillingClient == null) {
            Log.w(TAG, "Billing client is null. Quitting");
            return;
        }

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with a null list notifies no one; otherwise every listener receives
                // the verified IDs, which may be an empty list.
                if (list != null) {
                    List<String> productIds = verifyPurchase(list);
                    for (BillingUpdatesListener listener : mListeners) {
                        listener.onPurchasesUpdated(productIds);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.w(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;
            // Every other code, such as errors or items already owned, is only logged, and
            // listeners are not called.
            default:
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: "
                        + billingResult.getResponseCode());
        }
    }

    /**
     * 确认已购买的交易，并返回签名校验通过的产品id。
     */
    private List<String> verifyPurchase(List<Purchase> purchases) {
        // The returned list is never null; null input yields it empty.
        List<String> productIds = new ArrayList<>();

        if (purchases == null) {
            return productIds;
        }

        for(final Purchase purchase : purchases) {
            // Pending and other non-purchased states are skipped entirely: they are neither
            // acknowledged nor reported.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The acknowledge response is ignored, and the SKUs are reported below whether or
                // not acknowledgement succeeds.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                }
                            });
                }

                // Reporting depends on the signature check alone: a purchase of premium_yearly
                // with a valid signature adds premium_yearly, a failing one adds nothing, and a
                // purchase with several SKUs adds each of them.
                if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    for (String sku : purchase.getSkus()) {
                        productIds.add(sku);
                    }
                }
            }
        }

        return productIds;
    }

    /**
     * An IOException from the check counts as an invalid signature instead of propagating.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(SP_BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * onBillingClientSetupFinished is sent on the initial connection, or from addListener when
     * already connected; reconnections made by executeServiceRequest do not send it.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(List<String> productIds);
    }
}
