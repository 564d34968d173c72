/*
 * Collects client version and OS values through setters, then report builds a form-encoded body
 * from them, the server version, SDK level, transport mode, duration and uuid, and posts it to a
 * fixed URL. Each post runs on its own new thread, and its errors are discarded. On HTTP 200 up to
 * 512 bytes of the reply are read into mJsonData and their count into mJsonDataSize.
 */
package com.wo.voice;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UserData {
    private final String TAG = "UserData";
    private final boolean D = Constants.DEBUG;
    private final String REPORT_URL = "http://report-host.example/womic/script/report.php";

    final int MAX_BUFFER_SIZE = 512;

    /**
     * Holds the raw reply bytes; it is reused by every report, so a later reply overwrites an
     * earlier one.
     */
    private byte[] mJsonData = new byte[MAX_BUFFER_SIZE];
    private int mJsonDataSize;
    private int clientVersion;
    private int clientOsType;
    private int clientOsVersion;

    public UserData() {

    }

    public void setClientVersion(int v) {
        clientVersion = v;
    }

    public void setClientOsType(int v) {
        clientOsType = v;
    }

    public void setClientOsVersion(int v) {
        clientOsVersion = v;
    }

    public void report(Settings settings, int duration) {
        String uuid = String.valueOf(settings.getUuid());

        // serverVersion packs major and minor as 4 * 256 + 5 = 1029; serverOsType is always sent
        // as 0.
        String postBody = "serverVersion=" + (Constants.VER_MAJOR * 256 + Constants.VER_MINOR) +
                "&serverOsType=" + 0 +
                "&serverOsVersion=" + Build.VERSION.SDK_INT +
                "&clientVersion="+ clientVersion +
                "&clientOsType=" + clientOsType +
                "&clientOsVersion=" + clientOsVersion +
                "&transport=" + settings.getTransportMode() +
                "&duration=" + duration +
                "&uuid=" + uuid ;
        PostTask task = new PostTask(postBody);
        // Starting a thread keeps the network call off the caller's thread; the caller gets no
        // result or status back.
        task.start();

    }


    class PostTask extends Thread {
        private String parameters;

        PostTask(String parameters) {
            this.parameters = parameters;
        }

        public void run() {
            // IOExceptions end the thread quietly, so a failed report leaves no trace.
            try { post(REPORT_URL, parameters); } catch (IOException e) { }
        }
    };

    private int post(String urlString, String parameters) throws MalformedURLException, ProtocolException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        int resp = HttpURLConnection.HTTP_BAD_REQUEST;
        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            // The length is the byte count of the body in the platform default charset, computed
            // before the body is written.
            conn.setRequestProperty("Content-Length", Integer.toString(parameters.getBytes().length));
            conn.setUseCaches(false);

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(parameters);

            os.flush();
            // The stream is closed before getResponseCode so the whole body is sent before the
            // reply is read.
            os.close();

            resp = conn.getResponseCode();
            if (resp == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                readData(in);
            }
        } finally {
            conn.disconnect();
        }
        return resp;
    }

    /**
     * Reads until the buffer holds 512 bytes or the stream ends; a 700-byte reply keeps only its
     * first 512 bytes and leaves the rest unread.
     */
    private void readData(InputStream in) throws IOException {
        int size = 0;
        while (size < MAX_BUFFER_SIZE) {
            int sz = in.read(mJsonData, size, MAX_BUFFER_SIZE - size);
            if (sz == -1)
                break;
            else
                size += sz;
        }
        // Records how many bytes of mJsonData are valid for this reply.
        mJsonDataSize = size;
    }

}
