/*
 * Offers two subscription buttons and forwards a choice to the detail screen. Each button gets a
 * SubscriptionClickListener with index 0 or 1. navigateToDetail stores the chosen int under "type"
 * and navigates inside subscriptionNavHostFragment.
 */
package com.wo.voice2.ui;

import holders.SimpleBinding;

import util.ViewLookup;

import app.voice.control.SubscriptionClickListener;

import navigation.Navigator;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.wo.voice2.R;

public class SubscriptionListFragment extends Fragment {
    public SimpleBinding binding;

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(2131492917, container, false);
        int id = R.id.btnSubscriptionList1;
        Button btnMonthly = (Button) ViewLookup.findChildView(v, id);

        if (btnMonthly == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        id = R.id.btnSubscriptionList2;
        Button btnYearly = (Button) ViewLookup.findChildView(v, id);

        if (btnYearly == null) {
            String name1 = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name1));
        }

        ConstraintLayout layout = (ConstraintLayout) v;
        // In this binding secondView is the second button, which is why it is cast back to Button
        // when its listener is attached.
        binding = new SimpleBinding(layout, btnMonthly, btnYearly, 23);

        btnMonthly.setOnClickListener(new SubscriptionClickListener(this, 0));
        ((Button) binding.secondView).setOnClickListener(new SubscriptionClickListener(this, 1));

        return layout;
    }

    /**
     * The int goes under "type", which SubscriptionDetailFragment reads back with 0 as its
     * default. If navigate throws IllegalArgumentException, the message is logged and the
     * exception goes no further, so the list stays on screen.
     */
    public static void navigateToDetail(SubscriptionListFragment fragment, int param) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", param);

        Navigator nav = ViewLookup.findNavController(fragment.i(), R.id.subscriptionNavHostFragment);
        try {
            nav.navigate(R.id.action_subscriptionFragment_to_detail, bundle, null);
        }
        catch (IllegalArgumentException e) {
            Log.e("SubscriptionListFragment", e.getMessage());
        }

    }
}
