/*
 * Applies only to work specs with network type 5 and judges a NetworkState for them. Before API
 * 26, only connectivity is checked. From API 26, work is unconstrained only when the network is
 * connected and metered.
 */
package app.constraints;

import work.Logger;
import workconstraints.NetworkState;
import trackers.ConstraintTracker;
import model.WorkSpec;

import android.os.Build;

// Controller for the metered-network constraint (network type 5).
public final class MeteredConstraintController extends ConstraintController {

    public static final String TAG;

    static {
        TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");
    }

    public MeteredConstraintController(ConstraintTracker tracker) {
        super(tracker);
    }

    @Override
    public final boolean matches(WorkSpec workSpec) {
        return workSpec.constraints.networkType == 5;
    }

    @Override
    public final boolean isConstrained(Object current) {
        boolean constrained;
        NetworkState state = (NetworkState) current;

        int sdk = Build.VERSION.SDK_INT;
        // Example: a connected, unmetered network is not constrained on API 25 but is constrained
        // on API 26, where isMetered decides. The debug line is logged on every check below API
        // 26.
        if (sdk < 26) {
            Logger.get().debug(TAG,
                    "Metered network constraint is not supported before API 26, "
                            + "only checking for connected state.",
                    new Throwable[0]);
            constrained = !state.isConnected;
        } else {
            if (state.isConnected) {
                constrained = !state.isMetered;
            } else {
                // A disconnected network always constrains, whatever the SDK level.
                constrained = true;
            }
        }
        return constrained;
    }
}
