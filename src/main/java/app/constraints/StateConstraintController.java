/*
 * One controller class serves five constraints, chosen by kind, for both matching specs and
 * judging tracker state. Kinds 0, 1 and any value above 3 expect a Boolean state. Kinds 2 and 3
 * expect a NetworkState.
 */
package app.constraints;

import workconstraints.NetworkState;
import trackers.ConstraintTracker;
import model.WorkSpec;

import android.os.Build;

// Controller for the charging, battery, network and storage constraints, selected by kind
public final class StateConstraintController extends ConstraintController {

    /**
     * 0 is charging, 1 is battery not low, 2 is network type 2, 3 is network type 3 (or type 6
     * from API 30), and any other value is storage not low.
     */
    public final int kind;

    public StateConstraintController(ConstraintTracker tracker, int kind) {
        super(tracker);
        this.kind = kind;
    }

    // Determine if these constraints are relevant to this controller
    @Override
    public final boolean matches(WorkSpec workSpec) {
        switch (kind) {
            case 0:
                return workSpec.constraints.requiresCharging;
            case 1:
                return workSpec.constraints.requiresBatteryNotLow;
            case 2:
                return workSpec.constraints.networkType == 2;

            case 3:
                if (workSpec.constraints.networkType == 3)
                    return true;

                int sdk = Build.VERSION.SDK_INT;
                // A type 6 spec matches only on API 30 and later; below that, this controller
                // ignores it.
                return sdk >= 30 && workSpec.constraints.networkType == 6;

            default:
                return workSpec.constraints.requiresStorageNotLow;
        }
    }

    // Determine whether the current tracker state keeps the matched work constrained
    @Override
    public final boolean isConstrained(Object current) {
        switch (kind) {
            case 0:
            case 1:
                // The state must be a Boolean here. notifyListener only calls this method with a
                // non-null state, so unboxing does not meet null.
                return (Boolean) current == false;

            case 2:
                NetworkState state = (NetworkState) current;

                int sdk = Build.VERSION.SDK_INT;

                // From API 26, a connected network must also be validated. Example: connected but
                // not validated is constrained on API 26, yet fine on API 25.
                return sdk >= 26 ? (!state.isConnected || !state.isValidated) : !state.isConnected;

            case 3:
                NetworkState state1 = (NetworkState) current;

                // Work is unconstrained only on a connected, unmetered network.
                return state1.isConnected == false || state1.isMetered == true;

            default:
                return (Boolean) current == false;
        }
    }
}
