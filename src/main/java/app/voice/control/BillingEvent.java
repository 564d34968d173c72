/*
 * Holds a result code and a payload object, which may be null.
 */
package app.voice.control;

public final class BillingEvent {
    public final int code;
    public final Object payload;

    public BillingEvent(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
