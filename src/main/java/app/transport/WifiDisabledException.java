/*
 * Checked exception that `WifiTransport.listen` throws when Wi-Fi is off.
 */
package app.transport;

public final class WifiDisabledException extends Exception { }
