/*
 * Hands billing results to BillingViewModel: a code other than -1 or 1 becomes a BillingEvent with
 * code -1 and the message.
 */
package app.voice.control;

public final class BillingCallback {

    public final BillingViewModel billingManager;

    public BillingCallback(BillingViewModel manager) {
        billingManager = manager;
    }

    public void onResult(int code, String message) {
        if (code != -1 && code != 1) {
            billingManager.events.f(new BillingEvent(-1, message));
        }
    }
}
