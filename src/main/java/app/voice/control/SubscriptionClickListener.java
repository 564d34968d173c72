/*
 * Calls SubscriptionListFragment.navigateToDetail with its fragment and an index chosen from
 * subType on each click.
 */
package app.voice.control;

import android.view.View;

import com.wo.voice2.ui.SubscriptionListFragment;

public final class SubscriptionClickListener implements View.OnClickListener {

    public final SubscriptionListFragment fragment;
    public final int subType;

    public SubscriptionClickListener(SubscriptionListFragment fragment, int subType) {
        this.fragment = fragment;
        this.subType = subType;
    }

    @Override
    public final void onClick(View view) {
        // subType 0 passes 0; any other value, such as 2 or -1, passes 1.
        switch (subType) {
            case 0:
                SubscriptionListFragment.navigateToDetail(fragment, 0);
                return;
            default:
                SubscriptionListFragment.navigateToDetail(fragment, 1);
                return;
        }
    }
}
