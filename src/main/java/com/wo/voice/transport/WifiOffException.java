package com.wo.voice.transport;

/**
 * Exception that's thrown when WiFi is off
 *
 */
public class WifiOffException extends Exception {
}
