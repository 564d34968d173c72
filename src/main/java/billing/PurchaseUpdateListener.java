/*
 * Receives connection setup results and purchase updates for one BillingManager. A successful
 * setup marks the manager connected and runs its queued requests. A purchase update is checked for
 * errors, has its signature verified, is acknowledged when needed, and is then turned into a
 * BillingEvent on the listener's host.
 */
package billing;

import billingapi.BillingOutcome;

import app.voice.control.BillingCallback;
import app.voice.control.BillingEvent;

import security.SignatureVerifier;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class PurchaseUpdateListener {
    public final BillingManager billingManager;

    public PurchaseUpdateListener(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public void onSetupFinished(BillingOutcome outcome) {
        // Only a successful setup sets connected and runs the queued tasks in order before
        // clearing them. A failed setup leaves them queued, so the next runWhenConnected calls
        // connect again.
        if (outcome.code == 0) {
            BillingManager billingManager = this.billingManager;
            billingManager.connected = true;
            Iterator it = billingManager.pendingRequests.iterator();
            while (it.hasNext()) {
                ((Runnable) it.next()).run();
            }
            billingManager.pendingRequests.clear();
        }
    }

    public void onPurchasesUpdated(BillingOutcome outcome, List list) {
        boolean valid;
        Log.d("BillingManager", "onPurchaseUpdated: " + outcome.message + ", " + outcome.code);
        BillingManager billingManager = this.billingManager;
        // Without a connection or a listener, nothing is reported and a warning is logged instead.
        if (billingManager.billingClient != null && billingManager.listener != null) {
            int code = outcome.code;
            // An error, a null list or an empty list is forwarded as the outcome's code and
            // message.
            if (code != 0 || list == null || list.isEmpty()) {
                billingManager.listener.onResult(code, outcome.message);
                return;
            }
            Purchase purchase = (Purchase) list.get(0);
            String product = (String) purchase.a().get(0);
            try {
                // The signature is checked against purchase.a and purchase.b. An IOException
                // counts as invalid, and an invalid signature is reported as code 6.
                valid = SignatureVerifier.verifyPurchase(purchase.a, purchase.b);
            } catch (IOException e) {
                Log.e("BillingManager", "Got an exception trying to validate a purchase: " + e);
                valid = false;
            }
            if (!valid) {
                billingManager.listener.onResult(6, "Invalid signature");
                return;
            }
            if (purchase.b() == 1 && !purchase.c.optBoolean("acknowledged", true)) {
                billingManager.acknowledgePurchase(purchase);
            }
            BillingCallback billingCallback = billingManager.listener;
            int state = purchase.b();
            // purchase states 1 and 2 are passed on, anything else becomes 0
            billingCallback.host.events.emit(new BillingEvent(3, state != 1 ? state != 2 ? 0 : 2 : 1));
            return;
        }
        Log.w("BillingManager", "Billing client is null. Quitting");
    }
}
