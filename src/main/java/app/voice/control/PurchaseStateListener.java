/*
 * Records a purchase update in AppSettings and its preferences, then hands premiumState whether
 * the user is premium.
 */
package app.voice.control;

import android.content.SharedPreferences;

public final class PurchaseStateListener {

    public final VoiceViewModel viewModel;

    public PurchaseStateListener(VoiceViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void onPurchaseUpdated(int purchaseState, String productId) {
        VoiceViewModel vm = viewModel;
        int oldState = vm.settings.purchaseState;
        // Because this returns first, a new productId arriving with an unchanged state is not
        // stored.
        if(purchaseState == oldState) {
            return;  // nothing has changed
        }
        if(oldState != purchaseState) {
            vm.settings.purchaseState = purchaseState;
            SharedPreferences.Editor editor = vm.settings.preferences.edit();
            editor.putInt("purchaseState", purchaseState);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; notifyChanged(5) follows.
            editor.apply();
            vm.settings.notifyChanged(5);
        }
        if(vm.settings.productId != productId) {
            vm.settings.productId = productId;
            SharedPreferences.Editor editor = vm.settings.preferences.edit();
            editor.putString("productId", productId);
            editor.apply();
        }
        // Only state 1 counts as premium; state 2, for example, gives false.
        boolean premiumState = purchaseState == 1;
        vm.premiumState.f(premiumState);
    }
}
