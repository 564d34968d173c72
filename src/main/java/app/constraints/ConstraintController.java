/*
 * Tracks which work specs a subclass's constraint applies to and tells a listener whether that
 * constraint currently holds for them. updateConstraints rebuilds matchedIds from the given specs.
 * When nothing matches, it unregisters from the tracker; otherwise it registers under the tracker
 * lock and caches the tracker state. notifyListener then reports either the matched ids whose
 * constraints are all met, or that the constraint is not met. Subclasses supply only matches and
 * isConstrained.
 */
package app.constraints;

import work.Logger;
import trackers.ConstraintTracker;
import workconstraints.WorkConstraintsCallback;
import workconstraints.WorkConstraintsTracker;
import model.WorkSpec;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A base-level class for managing reactions to underlying {@link ConstraintTracker}
 * changes.
 */
public abstract class ConstraintController {

    public final ConstraintTracker tracker;
    /**
     * Last tracker state copied in updateConstraints; it stays null until a registration happens,
     * and notifyListener treats null as "not met".
     */
    public Object state;
    /**
     * Ids of matching specs, cleared at the start of every updateConstraints call; while empty,
     * notifyListener reports nothing.
     */
    public final ArrayList matchedIds = new ArrayList();
    public ConstraintListener listener;

    public ConstraintController(ConstraintTracker tracker) {
        this.tracker = tracker;
    }

     // Determine if the ConstraintController is relevant to, and should update,
     // {@link WorkSpec}s.
    public abstract boolean matches(WorkSpec spec);

    // Determine whether the current tracker state keeps the matched work constrained
    public abstract boolean isConstrained(Object state);

    public final void updateConstraints(Collection newSpecs) {
        matchedIds.clear();

        for (WorkSpec ws : (Collection<WorkSpec>) newSpecs) {
            if (matches(ws)) {
                matchedIds.add(ws.id);
            }
        }
        // With no matching spec, the controller leaves the tracker, so it stops receiving state
        // pushes.
        if (matchedIds.isEmpty()) {
            tracker.removeController(this);
        } else {
            ConstraintTracker tracker = this.tracker;

            synchronized (tracker.lock) {
                // If add reports no change because the controller was already registered, this
                // block is skipped and the previously cached state is kept.
                if (tracker.controllers.add(this)) {
                    // The first controller to register seeds the tracker state from
                    // getInitialState, starts tracking so later changes arrive, and pushes the
                    // state to every registered controller.
                    if (tracker.controllers.size() == 1) {
                        tracker.state = tracker.getInitialState();
                        Logger.get().debug(
                                ConstraintTracker.TAG,
                                String.format(
                                        "%s: initial state = %s",
                                        tracker.getClass().getSimpleName(),
                                        tracker.state));
                        tracker.startTracking();
                        tracker.notifyControllers();
                    }
                    Object value = state = tracker.state;

                    notifyListener(listener, value);
                }
            }
        }
        // Runs outside the lock for every call, so a new registration notifies twice: once inside
        // the block with the fresh state and once here.
        notifyListener(listener, state);
    }

    public final void notifyListener(ConstraintListener listener, Object state) {

        // Nothing is reported without matched ids or without a listener.
        if ((matchedIds.isEmpty()) || (listener == null)) {
            return;
        }

        // A null state takes the not-met branch; only a non-null state that isConstrained rejects
        // counts as met.
        if ((state != null) && (isConstrained(state) == false)) {
            ArrayList ids = this.matchedIds;
            WorkConstraintsTracker workTracker = (WorkConstraintsTracker) listener;
            Object lock = workTracker.lock;
            synchronized (lock) {
                // Only ids for which the work tracker reports all constraints met are passed on,
                // so the callback may receive an empty list.
                ArrayList metIds = new ArrayList();
                for (String id : (ArrayList<String>) ids) {
                    if (workTracker.areAllConstraintsMet(id)) {
                        Logger.get().debug(WorkConstraintsTracker.TAG, "Constraints met for " + id);
                        metIds.add(id);
                    }
                }
                WorkConstraintsCallback callback = workTracker.callback;
                if (callback != null) {
                    callback.onAllConstraintsMet(metIds);
                }
            }
        } else {
            ((WorkConstraintsTracker) listener).onConstraintNotMet(matchedIds);
        }
    }
}
