package app.transport;

/**
 * Thrown by BluetoothTransport.listen when the adapter is missing or off, before any socket opens.
 */
public final class BluetoothUnavailableException extends Exception { }
