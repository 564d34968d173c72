/*
 * Shows the current subscription state. A binds the OK button, image and info text, and attaches
 * ViewClickListener kind 5 to OK. It then picks the info text from AppSettings.purchaseState.
 */
package com.wo.voice2.ui;

import holders.SimpleBinding;

import util.ViewLookup;

import listeners.ViewClickListener;

import app.voice.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.wo.voice2.R;

public class SubscriptionStateFragment extends Fragment {
    public SimpleBinding binding;

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container) {
        // The button, image and info text are all required, and a missing id throws a
        // NullPointerException naming it.
        View v = inflater.inflate(2131492918, container, false);
        int id = R.id.btnSubscriptionStateOk;
        Button btnOk = (Button) ViewLookup.findChildView(v, id);

        if (btnOk == null) {
            String name = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        id = R.id.imgSubscriptionState;
        ImageView imgState = (ImageView) ViewLookup.findChildView(v, id);

        if (imgState == null) {
            String name1 = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name1));
        }

        id = R.id.txtSubscriptionStateInfo;
        TextView info = (TextView) ViewLookup.findChildView(v, id);

        if (info == null) {
            String name2 = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(name2));
        }

        ConstraintLayout layout = (ConstraintLayout) v;
        // Here secondView is the info TextView, which the state branch below writes into.
        binding = new SimpleBinding(layout, btnOk, info, 24);
        btnOk.setOnClickListener(new ViewClickListener(this, 5));

        AppSettings controlManager = AppSettings.getInstance(k());
        // purchaseState 1 and 2 each set their own text, using the same ids as the settings
        // subscription entry. Any other state, such as 0, returns early and keeps whatever text
        // the layout defines.
        int purchaseState = controlManager.purchaseState;
        if (purchaseState != 1) {
            if (purchaseState != 2) {
                return layout;
            }

            TextView stateInfo = (TextView) binding.secondView;
            stateInfo.setText(2131951894);
        } else {
            TextView stateInfo = (TextView) binding.secondView;
            stateInfo.setText(2131951892);
        }

        return layout;
    }

    @Override
    public final void z(Bundle bundle) {
        super.z(bundle);
    }
}
