/*
 * Writes the first `length` bytes of a buffer to an output stream in slices of at most 40000
 * bytes, then flushes.
 */
package app.transport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class StreamChannel extends SendChannel {

    public OutputStream stream;
    public final int kind;

    public StreamChannel(int kind) {
        this.kind = kind;
    }

    @Override
    public final void send(int length, byte[] buffer) throws IOException {
        switch (this.kind) {
            case 0:
                // Kind 0 requires a DataOutputStream, which `Connection` supplies for Bluetooth;
                // any other stream throws ClassCastException.
                DataOutputStream d = (DataOutputStream) this.stream;
                int written;
                // The offset is `length - remaining`: for 90000 bytes it writes 40000 at 0, 40000
                // at 40000 and 10000 at 80000. For a length of 0 it only flushes.
                for (int remaining = length; remaining > 0; remaining -= written) {
                    written = Math.min(remaining, 40000);
                    d.write(buffer, length - remaining, written);
                }
                d.flush();
                return;
            default:
                OutputStream s = this.stream;
                int written2;
                for (int remaining2 = length; remaining2 > 0; remaining2 -= written2) {
                    written2 = Math.min(remaining2, 40000);
                    s.write(buffer, length - remaining2, written2);
                }
                s.flush();
                return;
        }
    }

}
