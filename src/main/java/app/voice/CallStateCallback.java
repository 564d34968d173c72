/*
 * Forwards call-state changes from the TelephonyCallback API to CallStateHandler.handleCallState
 * for its owner, the same route CallStateListener takes through PhoneStateListener.
 */
package app.voice;

import trackers.CallStateHandler;

import android.telephony.TelephonyCallback;

public final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final CallStateHandler owner;

    public CallStateCallback(CallStateHandler handler) {
        super();
        owner = handler;
    }

    @Override
    public final void onCallStateChanged(int state) {
        CallStateHandler.handleCallState(owner, state);
    }
}
