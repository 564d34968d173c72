/*
 * Compile-time constants shared across the app: a debug switch, server and client version numbers,
 * default ports, service names and identifiers, and device identifier strings.
 */
package com.wo.voice;

public class Constants {
    /**
     * Other classes copy this into their own D flags; because it is a compile-time constant, code
     * guarded by it can be dropped when false.
     */
    public final static boolean DEBUG = false;

    /**
     * UserData.report sends the server version packed as VER_MAJOR * 256 + VER_MINOR, here 4 * 256
     * + 5 = 1029.
     */
    public final static int VER_MAJOR = 4;
    public final static int VER_MINOR = 5;
    public final static int VER_MAJOR_FOR_CLIENT = 3;
    public final static int VER_MINOR_FOR_CLIENT = 8;

    public final static int MIC_SERVICE_PORT_DEFAULT = 8125;
    public final static int MIC_MEDIA_PORT_DEFAULT = 8126;

    public final static String MIC_SERVICE_NAME = "WO Mic";

    public final static String MIC_SERVICE_UUID = "40F1F754-0B2F-4FCE-8B63-7C94A806A121";

    // well-known SPP UUID
    public final static String SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    public final static String GOOGLE_AD_TEST_DEVICE_NEXUS4 = "D662D3297C589E6933B4B9983ED23AD3";
    public final static String GOOGLE_AD_TEST_DEVICE_R17 = "CA96F97CFA04D02E99919E4EA317C486";
}
