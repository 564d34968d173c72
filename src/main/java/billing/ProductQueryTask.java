/*
 * Runs one of two jobs, fixed by whichever constructor was used. The BillingManager constructor
 * sets kind 0, which validates a single subscription product id and queries its details over the
 * manager's connection. The result is passed to the given BillingCallback through a
 * ResponseAdapter. The EventScheduler constructor sets kind 1, which looks up the backend named in
 * the event context, lets that backend decorate the event, and stores the decorated event in a
 * critical section. A failure in kind 1 is logged rather than thrown.
 */
package billing;

import adapters.ResponseAdapter;

import backends.Backend;

import billingapi.BillingConnection;
import billingapi.ProductQuery;
import billingapi.ProductSpec;
import billingapi.ProductSpecBuilder;

import app.voice.control.BillingCallback;

import delivery.DeliveryBackend;

import events.Event;
import events.EventContext;

import eventstore.EventStore;

import scheduling.EventScheduler;

import sync.Guard;

import tasks.StoreTask;

import util.EmptyCallback;

import android.util.Log;

import com.google.android.gms.internal.play_billing.B_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

public final class ProductQueryTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ProductQueryTask(EventScheduler scheduler, EventContext eventContext, EmptyCallback callback, Event event) {
        this.kind = 1;
        this.first = scheduler;
        this.second = eventContext;
        this.third = callback;
        this.fourth = event;
    }

    public ProductQueryTask(BillingManager billingManager, String str, BillingCallback billingCallback) {
        this.kind = 0;
        this.first = billingManager;
        this.second = str;
        // The product type is always "subs" for kind 0, so the first-party check in run cannot
        // fire for tasks made here.
        this.third = "subs";
        this.fourth = billingCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BillingManager billingManager = (BillingManager) this.first;
                BillingConnection billingClient = billingManager.billingClient;
                ArrayList arrayList = new ArrayList();
                ProductSpecBuilder specBuilder = new ProductSpecBuilder();
                specBuilder.productId = (String) this.second;
                String productType = (String) this.third;
                specBuilder.productType = productType;
                // Only the null product id check can fail for tasks built by the subscription
                // constructor.
                if ("first_party".equals(productType)) {
                    throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                }
                if (specBuilder.productId == null) {
                    throw new IllegalArgumentException("Product id must be provided.");
                }
                if (specBuilder.productType == null) {
                    throw new IllegalArgumentException("Product type must be provided.");
                }
                arrayList.add(new ProductSpec(specBuilder));
                ProductQuery query = new ProductQuery();
                // The list holds exactly one spec at this point.
                if (arrayList.isEmpty()) {
                    throw new IllegalArgumentException("Product list cannot be empty.");
                }
                HashSet productTypes = new HashSet();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    ProductSpec spec = (ProductSpec) it.next();
                    // "play_pass_subs" is left out of the type count. For example, subs with inapp
                    // throws, while subs with play_pass_subs does not.
                    if (!"play_pass_subs".equals(spec.productType)) {
                        productTypes.add(spec.productType);
                    }
                }
                if (productTypes.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }
                query.products = B_2.n(arrayList);
                if (query.products == null) {
                    throw new IllegalArgumentException("Product list must be set to a non empty list.");
                }
                // The products are copied into a fresh query, and that query is the one sent.
                ProductQuery finalQuery = new ProductQuery();
                finalQuery.products = query.products;
                // The query result reaches the BillingCallback through the adapter created with
                // mode 2. The debug log is written as soon as queryProducts returns, not when the
                // result arrives.
                ResponseAdapter adapter = new ResponseAdapter((BillingCallback) this.fourth, 2);
                billingClient.queryProducts(finalQuery, adapter);
                Log.d("BillingManager", "Waiting for query result");
                return;
            default:
                EventScheduler scheduler = (EventScheduler) this.first;
                Logger logger = EventScheduler.logger;
                EventContext eventContext = (EventContext) this.second;
                EmptyCallback callback = (EmptyCallback) this.third;
                Event event = (Event) this.fourth;
                scheduler.getClass();
                try {
                    // The backend is looked up by the context's backend name. When none is
                    // registered, a warning is logged and the event is not stored.
                    Backend backend = scheduler.backends.get(eventContext.backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + eventContext.backendName + "' is not registered";
                        logger.warning(message);
                        // the exception is created but not handed to anyone
                        new IllegalArgumentException(message);
                    } else {
                        Event decorated = ((DeliveryBackend) backend).decorate(event);
                        Guard guard = scheduler.guard;
                        // The decorated event is written by a StoreTask run through the
                        // scheduler's guard, treated as an EventStore, inside its critical
                        // section.
                        StoreTask storeTask = new StoreTask(scheduler, eventContext, decorated, 1);
                        ((EventStore) guard).runCritical(storeTask);
                    }
                    callback.getClass();
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.getClass();
                    return;
                }
        }
    }
}
