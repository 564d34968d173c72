/*
 * View model that starts subscription purchases through the shared BillingManager and reports
 * their progress through events. The constructor sets a BillingCallback as the manager's listener
 * inside a block synchronized on the manager, and onCleared sets it back to null under the same
 * lock.
 */
package app.voice.control;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.z_2;

import billing.BillingManager;
import billing.ProductQueryTask;

import app.voice.AppSettings;

public final class BillingViewModel extends AndroidViewModel {

    public final BillingManager billingClient;
    public final z_2 events;

    public BillingViewModel(Application application) {
        super(application);
        BillingCallback callback = new BillingCallback(this);
        // The returned settings instance is not kept.
        AppSettings.getInstance(application);
        billingClient = BillingManager.getInstance(application);
        synchronized (billingClient) {
            billingClient.billingListener = callback;
        }
        events = new z_2();
    }

    public final void purchaseSubscription(int productInx) {
        // A code-0 event with no payload is handed to events before the query is queued.
        BillingEvent pendingEvent = new BillingEvent(0, null);
        events.g(pendingEvent);
        String productId;
        // Index 0 selects the monthly product; any other index, such as 1 or -1, selects the
        // yearly one.
        if(productInx == 0) {
            productId = "premium_monthly";
        } else {
            productId = "premium_yearly";
        }
        BillingCallback purchasingCallback = new BillingCallback(this);
        Log.d("BillingManager", "productId: " + productId + ", productType: subs");
        billingClient.executeRequest(new ProductQueryTask(billingClient, productId, purchasingCallback));
    }

    @Override
    public final void onCleared() {
        synchronized (billingClient) {
            billingClient.billingListener = null;
        }
    }
}
