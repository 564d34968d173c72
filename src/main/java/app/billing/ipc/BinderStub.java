/*
 * Dispatches incoming binder calls in one of three ways chosen by `kind`. Kind 0 checks the
 * interface token and hands the call to `handleTransaction`. Kind 1 unmarshals an optional Bundle
 * and passes it to a `BundleCallbackStub`. Any other kind reads one int and completes the pending
 * future held by an `IntResultCallbackStub`'s completer. Each path requires the parcel to be fully
 * consumed before it acts on the data.
 */
package app.billing.ipc;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import callback.BundleCallbackStub;
import callback.ParcelSupport;

import com.google.android.gms.internal.play_billing.A1_2;
import com.google.android.gms.internal.play_billing.e_2;
import com.google.android.gms.internal.play_billing.v2_2;
import com.google.android.gms.internal.play_billing.w2_2;
import com.google.android.gms.internal.play_billing.x2_2;
import com.google.android.gms.internal.play_billing.y2_2;

import remote.IntResultCallbackStub;

public abstract class BinderStub extends Binder implements IInterface {

    public final int kind;

    /**
     * Leaves no interface attached, so `onTransact` relies on `getInterfaceDescriptor()` returning
     * whatever the subclass or binder provides.
     */
    public BinderStub(int kind) {
        this.kind = kind;
    }

    /**
     * Only this constructor attaches the descriptor, and it fixes `kind` at 0, so descriptor-based
     * stubs always take the `handleTransaction` path.
     */
    public BinderStub(String descriptor) {
        this.kind = 0;
        attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        int k = this.kind;
        return this;
    }

    /**
     * Default for kind 0: declines every code, so a subclass must override this to accept any
     * call.
     */
    public boolean handleTransaction(int code, Parcel data, Parcel reply) {
        return false;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        y2_2 future;
        int mode = this.kind;
        switch (mode) {
            case 0:
                // Codes above 0xFFFFFF lie outside the user transaction range and go to Binder's
                // built-in handling first; when that declines, dispatch continues without an
                // interface check.
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) return true;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return handleTransaction(code, data, reply);
            case 1:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) return true;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // Kind 1 assumes the concrete object is a `BundleCallbackStub`; any other subclass
                // fails here with ClassCastException.
                BundleCallbackStub receiver = (BundleCallbackStub) this;
                if (code == 1) {
                    Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
                    // Touches the helper class so it is initialised before reading
                    int token = ParcelSupport.token;
                    // A leading nonzero int means a Bundle follows; 0 means the callback receives
                    // null.
                    Bundle bundle = (Bundle) (data.readInt() != 0 ? creator.createFromParcel(data) : null);
                    // Trailing bytes reject the call before the callback runs; for example, 8
                    // leftover bytes throw "...unread size: 8".
                    int lim = data.dataAvail();
                    if (lim > 0) {
                        StringBuilder sb = new StringBuilder(56);
                        sb.append("Parcel data not fully consumed, unread size: ");
                        sb.append(lim);
                        throw new BadParcelableException(sb.toString());
                    }
                    receiver.onBundle(bundle);
                    // Writes the no-exception header so the caller's reply parcel reads as
                    // success.
                    reply.writeNoException();
                    return true;
                }
                return false;
            default:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) return true;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // Other kinds assume an `IntResultCallbackStub` subclass, with the same cast rule
                // as kind 1.
                IntResultCallbackStub resultStub = (IntResultCallbackStub) this;
                if (code == 1) {
                    int in = data.readInt();
                    int helperToken = e_2.a;
                    int lim = data.dataAvail();
                    if (lim > 0) {
                        throw new BadParcelableException(A1_2.e(lim, "Parcel data not fully consumed, unread size: "));
                    }
                    Integer value = in;
                    // Completes the pending future with the received value
                    w2_2 completer = resultStub.completer;
                    // The flag is set even when no future is attached yet.
                    completer.d = true;
                    future = completer.b;
                    if (future != null) {
                        x2_2 delegate = future.j;
                        // The completer's three references are cleared only when this call returns
                        // true.
                        if (v2_2.n.D(delegate, null, value)) {
                            v2_2.d(delegate);
                            completer.a = null;
                            completer.b = null;
                            completer.c = null;
                        }
                    }
                    return true;
                }
                return false;
        }
    }

}
