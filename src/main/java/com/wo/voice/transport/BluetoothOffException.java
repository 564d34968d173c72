package com.wo.voice.transport;

/**
 * Exception that's thrown when Bluetooth is off
 *
 */
public class BluetoothOffException extends Exception {
}
