/*
 * Reacts to a settings preference with one of two actions chosen by mode. Mode 0 navigates from
 * the settings screen to the subscription list or the subscription details, depending on the
 * stored purchase state. Any other mode drives the consent form. It fetches a form manager and a
 * consent information object for the activity. It then either hands an already loaded form the
 * activity and a dismiss listener, or posts a Z1.l_2 task carrying that listener and a status code
 * to the Handler in B_2.a, and it may also queue a new consent information request.
 */
package app.voice.control;

import I0.u_2;

import Z1.B_2;
import Z1.O_2;
import Z1.U_2;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import com.wo.voice2.R;
import com.wo.voice2.ui.SettingsFragment;

import consent.ConsentFormListener;
import consent.ConsentUpdateListener;

import f0.C_2;

import java.util.concurrent.Executor;

public final class ConsentClickListener implements j0.m_2 {

    public final SettingsFragment fragment;
    public final int mode;

    public ConsentClickListener(SettingsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void l(Preference preference) {
        switch (mode) {
            case 0: {
                SettingsFragment fragment = this.fragment;
                C_2 navController = S1.a_2.l(fragment.i(), fragment.E);
                int purchaseState = fragment.settings.purchaseState;
                try {
                    // States 1 and 2 lead to the subscription list; any other value, including 0
                    // or a negative, leads to the details screen.
                    if (purchaseState != 1 && purchaseState != 2) {
                        navController.l(R.id.action_SettingsFragment_to_SubscriptionDetailsFragment, null, null);
                    }
                    else {
                        navController.l(R.id.action_SettingsFragment_to_SubscriptionListFragment, null, null);
                    }
                }
                catch(IllegalArgumentException e) {
                    Log.e("SettingsFragment", e.getMessage());
                }
                break;
            }
            default: {
                SettingsFragment fragment = this.fragment;
                f.j_2 activity = fragment.i();
                ConsentFormListener dismissListener = new ConsentFormListener(this, 1);
                Z1.m_2 formManager = (Z1.m_2) ((O_2) Z1.d.b(activity).m).a_4();
                B_2.a();
                U_2 consentInformation = (U_2) ((O_2) Z1.d.b(activity).o).a_4();
                // With no consent information, status code 0 is posted and nothing else is tried.
                if (consentInformation == null) {
                    B_2.a.post(new Z1.l_2(dismissListener, 0));
                } else if (consentInformation.c.c.get() != null || consentInformation.a() == 2) {
                    Handler handler;
                    Z1.l_2 task;
                    // This is tested before the loaded form, so a() returning 2 posts code 2 even
                    // when a form is held.
                    if (consentInformation.a() == 2) {
                        handler = B_2.a;
                        task = new Z1.l_2(dismissListener, 2);
                    } else {
                        // Show the already loaded form, otherwise report it as unavailable
                        Z1.k_2 form = (Z1.k_2) formManager.d.get();
                        if (form != null) {
                            form.a(activity, dismissListener);
                            u_2 releaseTask = new u_2(formManager, 13);
                            formManager.b.execute(releaseTask);
                            // Returning here skips the handler post below, so the listener gets no
                            // status code from this method when a form exists.
                            return;
                        }
                        handler = B_2.a;
                        task = new Z1.l_2(dismissListener, 3);
                    }
                    handler.post(task);
                } else {
                    // Code 1 is posted before the retry check, so the listener receives it even
                    // when a new request is then queued.
                    B_2.a.post(new Z1.l_2(dismissListener, 1));
                    if (consentInformation.c()) {
                        boolean retryInProgress;
                        // g is read while holding the lock on e, and b(true) is called before the
                        // request is queued.
                        synchronized (consentInformation.e) {
                            retryInProgress = consentInformation.g;
                        }
                        if (!retryInProgress) {
                            consentInformation.b(true);
                            I2.d requestParameters = consentInformation.h;
                            ConsentUpdateListener successListener = new ConsentUpdateListener(consentInformation);
                            ConsentUpdateListener failureListener = new ConsentUpdateListener(consentInformation);
                            Z1.d loader = consentInformation.b;
                            S0.m_2 request = new S0.m_2(loader, activity, requestParameters, successListener, failureListener, 1, false);
                            ((Executor) loader.k).execute(request);
                            return;
                        }
                    }
                    // Reached when c() is false or g was true; in both cases no request is queued.
                    Log.w("UserMessagingPlatform",
                            "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + consentInformation.c()
                            + ", retryRequestIsInProgress=" + consentInformation.d());
                }
                break;
            }
        }
    }
}
