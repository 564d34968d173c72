/*
 * Keeps one shared billing connection and holds back work until that connection reports a
 * successful setup. getInstance builds the manager on its first call and returns the same instance
 * after that. It passes a PurchaseUpdateListener and a pending-purchase Option to a builder, then
 * creates an extended or a plain BillingConnection from them. runWhenConnected either runs a task
 * at once or queues it and asks the connection to connect. PurchaseUpdateListener.onSetupFinished
 * later sets connected and drains that queue. acknowledgePurchase sends a purchase's token back
 * over the same connection.
 */
package billing;

import billingapi.BillingConnection;
import billingapi.BillingConnectionBuilder;
import billingapi.ExtendedBillingConnection;

import app.voice.control.BillingCallback;

import params.ParamsHolder;

import support.Option;

import util.EmptyCallback;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BillingManager {
    public static BillingManager instance;
    public BillingConnection billingClient;
    public boolean connected;
    public BillingCallback listener;
    public PurchaseUpdateListener purchaseListener;
    public ArrayList pendingRequests;

    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            BillingManager billingManager = new BillingManager();
            billingManager.listener = null;
            // Two listener instances are made: this one goes to the builder and so into the
            // connection, while the one kept in purchaseListener is the one runWhenConnected hands
            // to connect.
            PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener(billingManager);
            billingManager.purchaseListener = new PurchaseUpdateListener(billingManager);
            BillingConnectionBuilder builder = new BillingConnectionBuilder(context);
            builder.listener = purchaseUpdateListener;
            builder.pendingOption = new Option(9);
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            PurchaseUpdateListener builderListener = (PurchaseUpdateListener) builder.listener;
            if (builderListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            Option pendingOption = (Option) builder.pendingOption;
            if (pendingOption == null) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            pendingOption.getClass();
            // builderListener was checked non-null just above, so one of the first two
            // constructors is used, with isExtended choosing between the extended and the plain
            // connection.
            BillingConnection connection = builderListener != null ? builder.isExtended() ? new ExtendedBillingConnection((Option) builder.pendingOption, context, (PurchaseUpdateListener) builder.listener) : new BillingConnection((Option) builder.pendingOption, context, (PurchaseUpdateListener) builder.listener) : builder.isExtended() ? new ExtendedBillingConnection((Option) builder.pendingOption, context) : new BillingConnection((Option) builder.pendingOption, context);
            billingManager.billingClient = connection;
            billingManager.connected = false;
            billingManager.pendingRequests = new ArrayList();
            instance = billingManager;
        }
        return instance;
    }

    public final void acknowledgePurchase(Purchase purchase) {
        JSONObject json = purchase.c;
        // The token comes from the "token" key, falling back to "purchaseToken" when that key is
        // absent.
        String token = json.optString("token", json.optString("purchaseToken"));
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ParamsHolder params = new ParamsHolder(3);
        params.token = token;
        // The acknowledgement result is discarded through EmptyCallback.
        this.billingClient.acknowledge(params, new EmptyCallback());
    }

    public final void runWhenConnected(Runnable runnable) {
        if (this.connected) {
            runnable.run();
            return;
        }
        // The task is queued before connect is called, so a setup that finishes during connect
        // still finds it. Each call made while disconnected calls connect again.
        this.pendingRequests.add(runnable);
        this.billingClient.connect(this.purchaseListener);
    }
}
