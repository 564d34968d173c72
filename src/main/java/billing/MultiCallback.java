/*
 * Supplies one object that can act as a purchase result handler, a database store function, a
 * critical section or a cancel listener, depending on which interface method is called.
 * onPurchaseResult reports the first returned purchase to a PurchaseStateListener and acknowledges
 * it when needed. apply loads a batch of stored events across priorities and attaches each event's
 * metadata rows. execute either deletes events by id or records dropped-event counts, as chosen by
 * kind. onCancel ends an animator and logs the cancellation.
 */
package billing;

import billingapi.BillingOutcome;

import app.voice.control.PurchaseStateListener;

import cancel.CancelListener;

import checks.NullChecks;

import contextbuilder.EventContextBuilder;

import eventbuilder.EventBuilder;

import events.EventContext;

import eventstore.EventStore;
import eventstore.Metadata;
import eventstore.StoreFunction;
import eventstore.StoreSettings;
import eventstore.StoredEvent;

import listeners.ResultHandler;

import metrics.DropReason;

import sync.CriticalSection;

import transport.Priority;

import upload.Uploader;

import android.animation.Animator;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.fragment.app.X_2;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.s0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public final class MultiCallback implements CancelListener, CriticalSection, StoreFunction, ResultHandler {
    public final int kind;
    public final Object first;
    public final Object second;

    public MultiCallback(Object obj, int kind, Object obj2) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    public void onPurchaseResult(BillingOutcome outcome, List list) {
        s0_2 holder = (s0_2) this.first;
        holder.getClass();
        int code = outcome.code;
        PurchaseStateListener purchaseStateListener = (PurchaseStateListener) this.second;
        // On success with purchases, only the first purchase is reported, with its state and first
        // product id. Any other success reports state 0 and an empty product id.
        if (code == 0) {
            if (list != null && !list.isEmpty()) {
                Purchase purchase = (Purchase) list.get(0);
                purchaseStateListener.onPurchaseUpdated(purchase.b(), (String) purchase.a().get(0));
                // A missing "acknowledged" field defaults to true, so only a purchase in state 1
                // that is explicitly unacknowledged triggers acknowledgePurchase on the manager
                // held in holder.k.
                if (purchase.b() == 1 && !purchase.c.optBoolean("acknowledged", true)) {
                    ((BillingManager) holder.k).acknowledgePurchase(purchase);
                }
                return;
            }
            purchaseStateListener.onPurchaseUpdated(0, "");
            return;
        }
        // A non-zero code reports nothing. getClass only forces a null check on the listener.
        purchaseStateListener.getClass();
    }

    @Override
    public Object apply(Object obj) {
        SQLiteDatabase database = (SQLiteDatabase) obj;
        EventStore store = (EventStore) this.first;
        StoreSettings settings = store.settings;
        int batchSize = settings.loadBatchSize;
        EventContext eventContext = (EventContext) this.second;
        // The requested priority is loaded first, up to the full batch size.
        ArrayList events = store.loadEvents(database, eventContext, batchSize);
        // fill the batch with events of the other priorities
        for (Priority priority : Priority.values()) {
            if (priority != eventContext.priority) {
                int size = events.size();
                // For example, with a batch size of 10 and 7 events loaded, the next priority is
                // asked for 3. Once the batch is full, the loop stops and skips any remaining
                // priorities.
                int remaining = settings.loadBatchSize - size;
                if (remaining > 0) {
                    EventContextBuilder contextBuilder = EventContext.builder();
                    contextBuilder.setBackendName(eventContext.backendName);
                    contextBuilder.setPriority(priority);
                    contextBuilder.extras = eventContext.extras;
                    events.addAll(store.loadEvents(database, contextBuilder.build(), remaining));
                } else {
                    break;
                }
            }
        }
        HashMap metadataById = new HashMap();
        // The ids are joined with commas, so events 4, 9 and 12 give "event_id IN (4,9,12)".
        StringBuilder selection = new StringBuilder("event_id IN (");
        for (int i = 0; i < events.size(); i++) {
            selection.append(((StoredEvent) events.get(i)).id);
            if (i < events.size() - 1) {
                selection.append(',');
            }
        }
        selection.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, selection.toString(), null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                // eventId is boxed to a Long key, which matches the boxed stored.id used in the
                // lookups below.
                Set set = (Set) metadataById.get(eventId);
                if (set == null) {
                    set = new HashSet();
                    metadataById.put(eventId, set);
                }
                // An event can have several metadata rows, and they are collected into one set per
                // event id.
                set.add(new Metadata(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        ListIterator listIterator = events.listIterator();
        while (listIterator.hasNext()) {
            StoredEvent stored = (StoredEvent) listIterator.next();
            if (metadataById.containsKey(stored.id)) {
                EventBuilder eventBuilder = stored.event.toBuilder();
                long storedId = stored.id;
                for (Metadata metadata : (Set<Metadata>) metadataById.get(storedId)) {
                    eventBuilder.addMetadata(metadata.name, metadata.value);
                }
                // Events that have metadata are rebuilt in place with the same id and context, so
                // the list keeps its order. Events without metadata are left as they are.
                listIterator.set(new StoredEvent(storedId, stored.context, eventBuilder.build()));
            }
        }
        return events;
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            case 2:
                EventStore store = (EventStore) ((Uploader) this.first).store;
                store.getClass();
                Iterable iterable = (Iterable) this.second;
                // An empty iterable skips the DELETE statement entirely.
                if (iterable.iterator().hasNext()) {
                    String ids = EventStore.toIdList(iterable);
                    store.getDatabase().compileStatement("DELETE FROM events WHERE _id in " + ids).execute();
                    return null;
                }
                return null;
            default:
                Uploader uploader = (Uploader) this.first;
                uploader.getClass();
                Iterator it = ((Map) this.second).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Each map entry's Integer value is widened to a long count and recorded as
                    // dropped for its string key, always with the INVALID_PAYLOD reason.
                    long count = ((Integer) entry.getValue()).intValue();
                    DropReason reason = DropReason.INVALID_PAYLOD;
                    String key = (String) entry.getKey();
                    ((EventStore) uploader.metricsStore).recordDropped(count, reason, key);
                }
                return null;
        }
    }

    @Override
    public void onCancel() {
        X_2 operation = (X_2) this.second;
        NullChecks.checkParameter("$operation", operation);
        ((Animator) this.first).end();
        // Level 2 is Log.VERBOSE, so the message is written only when verbose logging is enabled
        // for the tag.
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animator from operation " + operation + " has been canceled.");
        }
    }
}
