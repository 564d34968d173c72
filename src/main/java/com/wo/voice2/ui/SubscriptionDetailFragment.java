/*
 * Runs one subscription purchase attempt. A reads the "type" argument, binds the layout and
 * fetches BillingViewModel. It then attaches an observer to the view model's events and at once
 * starts purchaseSubscription. updateVisibility switches between the loading and pad panels, and
 * showError shows an alert with a single OK button.
 */
package com.wo.voice2.ui;

import util.ViewLookup;

import dialogs.AppDialog;
import dialogs.DialogBuilder;

import alert.DialogParams;

import app.voice.control.BillingViewModel;
import control.DialogClickListener;
import control.FragmentObserver;

import host.HostHelper;

import listeners.ViewClickListener;

import panels.DetailBinding;

import app.voice.AppSettings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Y_2;

import com.wo.voice2.R;

public class SubscriptionDetailFragment extends Fragment {
    public DetailBinding binding;
    public AppDialog dialog;
    public BillingViewModel viewModel;
    /**
     * Stays 0 when no arguments are present. The "type" key matches what
     * SubscriptionListFragment.navigateToDetail writes.
     */
    public int type = 0;

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        if (n != null) {
            type = n.getInt("type", 0);
            Log.d("SubscriptionDetailFragment", "Subscription: " + type);
        }

        // Every child id is required, and a missing one throws a NullPointerException naming the
        // resource.
        View v = inflater.inflate(2131492916, container, false);
        int id = R.id.btnSubscriptionTryCancel;
        Button btnCancel = (Button) ViewLookup.findChildView(v, id);
        if (btnCancel == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }

        id = R.id.subscriptionTryLoading;
        LinearLayout loadingLayout = (LinearLayout) ViewLookup.findChildView(v, id);
        if (loadingLayout == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }

        id = R.id.subscriptionTryPad;
        LinearLayout padLayout = (LinearLayout) ViewLookup.findChildView(v, id);
        if (padLayout == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }

        id = R.id.txtSubscriptionTryDesc;
        TextView description = (TextView) ViewLookup.findChildView(v, id);
        if (description == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }

        id = R.id.txtSubscriptionTryName;
        TextView name = (TextView) ViewLookup.findChildView(v, id);
        if (name == null) {
            String resName = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resName));
        }

        // The inflated root is cast to LinearLayout, so the layout's root view must be one.
        binding = new DetailBinding((LinearLayout) v, btnCancel, loadingLayout, padLayout, description, name);
        AppSettings.getInstance(k());
        Y_2 owner = (Y_2) this;
        HostHelper provider = new HostHelper(owner);
        BillingViewModel vm = (BillingViewModel) provider.get(BillingViewModel.class);
        viewModel = vm;
        // A FragmentObserver of kind 2 is attached to vm.events before the purchase below is
        // started.
        FragmentObserver logHandler = new FragmentObserver(2, this);
        vm.events.d(q(), logHandler);

        Button exitListener = (Button) binding.cancelButton;
        exitListener.setOnClickListener(new ViewClickListener(this, 4));
        // Example: type 0 sets one name string and buys with 0, while type 1 or any other value,
        // such as 5, sets the other string and buys with 1. A purchase starts every time this code
        // runs.
        if (type == 0) {
            TextView textV = (TextView) binding.nameText;
            textV.setText(2131951769);
            viewModel.purchaseSubscription(0);
        } else {
            TextView textV = (TextView) binding.nameText;
            textV.setText(2131951909);
            viewModel.purchaseSubscription(1);
        }

        return v;
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. Index 3 shows only the loading panel, 2 shows only
     * the pad, and any other value hides both.
     */
    public final void updateVisibility(int index) {
        LinearLayout panel = (LinearLayout) binding.loadingLayout;
        panel.setVisibility((index == 3 ? 0 : 8));
        panel = (LinearLayout) binding.padLayout;
        panel.setVisibility((index == 2 ? 0 : 8));
    }

    /**
     * Uses the fragment's context for the dialog. Only a positive button is set, labelled with the
     * platform OK string and handled by DialogClickListener(3).
     */
    public final void showError(String message) {
        Context ctx = k();
        DialogBuilder builder = new DialogBuilder(ctx);
        DialogParams params = (DialogParams) builder.params;
        params.title = "Subscription error";
        params.message = message;
        DialogClickListener errorListener = new DialogClickListener(3);
        params.positiveText = params.context.getText(android.R.string.ok);
        params.positiveListener = errorListener;
        builder.create().show();
    }

    @Override
    public final void z(Bundle bundle) {
        super.z(bundle);
    }
}
