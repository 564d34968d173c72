/*
 * Static helpers used across the app: timestamped debug logging, hex-free byte dumps, formatting
 * an int as a dotted IPv4 address, choosing the night mode from a theme number, and random ints in
 * a range.
 */
package com.wo.voice;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Calendar;

public final class Utils {
    static final String TAG = "Utils";
    static final boolean D = Constants.DEBUG;

    public static void logCurrentTime(String message) {
        long time = Calendar.getInstance().getTimeInMillis();
        Log.d("Now", message + time);
    }

    /**
     * Logs the 32 bytes from offset as unsigned decimals, 16 per line; the array must hold at
     * least offset + 32 bytes.
     */
    public static void dump(byte[] a, int offset, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 32; i++) {
            if (i % 16 == 0 && i != 0) {
                Log.d("Array3: ", sb.toString());
                sb = new StringBuffer();
            }
            int b = a[i + offset] & 0xFF;
            sb.append(b);
            sb.append('\t');
        }
        Log.d("Array: ", sb.toString());
    }

    public static String ip2s(int ip) {
        StringBuilder sb = new StringBuilder();
        int mask = 0x000000FF;
        if (ip == 0) {
            return "-";
        }
        for (int i = 0; i < 32; i += 8) {
            if (i != 0)
                sb.append('.');
            sb.append((ip >> i) & mask);
        }
        return sb.toString();
    }

    /**
     * 1 forces light mode, 2 forces dark mode, and any other value follows the system on API 29
     * and up, or switches by time of day below that.
     */
    public static void setTheme(int theme) {
        switch(theme) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                if (Build.VERSION.SDK_INT >= 29)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
        }
    }

    /**
     * Returns values from a up to but not including b when b > a; for a = 10 and b = 20 the cast
     * of a value below 10 gives 10 to 19.
     */
    public static int genRandom(int a, int b) {
        return a + (int) ((b - a) * Math.random());
    }
}
