/*
 * Forwards call-state changes from the older PhoneStateListener API to
 * CallStateHandler.handleCallState for its owner, and ignores the phone number.
 */
package app.voice;

import trackers.CallStateHandler;

import android.telephony.PhoneStateListener;

public final class CallStateListener extends PhoneStateListener {
    public final CallStateHandler owner;

    public CallStateListener(CallStateHandler handler) {
        super();
        owner = handler;
    }

    @Override
    public final void onCallStateChanged(int state, String phoneNumber) {
        CallStateHandler.handleCallState(owner, state);
    }
}
