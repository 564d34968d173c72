/*
 * Applies only to work specs with network type 4 and judges a NetworkState for them. Before API
 * 24, only connectivity is checked. From API 24, the network must also report isNotRoaming.
 */
package app.constraints;

import work.Logger;
import workconstraints.NetworkState;
import trackers.ConstraintTracker;
import model.WorkSpec;

import android.os.Build;

// Controller for the not-roaming network constraint (network type 4).
public final class NotRoamingConstraintController extends ConstraintController {

    public static final String TAG;

    static {
        TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");
    }
    public NotRoamingConstraintController(ConstraintTracker tracker) {
        super(tracker);
    }

    @Override
    public final boolean matches(WorkSpec workSpec) {
        return workSpec.constraints.networkType == 4;
    }

    @Override
    public final boolean isConstrained(Object current) {
        boolean constrained;
        NetworkState state = (NetworkState) current;

        int sdk = Build.VERSION.SDK_INT;

        // Example: a connected roaming network passes on API 23 but is constrained on API 24,
        // where isNotRoaming is false. The debug line is logged on every check below API 24.
        if (sdk < 24) {
            Logger.get().debug(TAG,
                    "Not-roaming network constraint is not supported before API 24, "
                            + "only checking for connected state.", new Throwable[0]);
            constrained = !state.isConnected;
        } else {
            if (state.isConnected) {
                constrained = !state.isNotRoaming;
            } else {
                // Without a connection, work is constrained on every SDK level.
                constrained = true;
            }
        }
        return constrained;
    }
}
