/*
 * Background work job that downloads a one-line list of ad networks over HTTPS and saves it in
 * Settings. A non-200 reply yields the text "error", which is not saved, so the previous value
 * stays. An IOException makes the job report failure; every other run reports success, even when
 * nothing was saved.
 */
package com.wo.voice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SyncWorker extends Worker {
    private static final String TAG = "DownloadWorker";
    private static final boolean D = Constants.DEBUG;

    private static final String uri = "https://ad-list-host.example/ad/checkpri.php";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String adNetworks = downloadAdNetworkList();
            // readLine returns null for an empty body; both that and "error" in any letter case
            // leave the stored list unchanged.
            if (adNetworks != null && !adNetworks.equalsIgnoreCase("error")) {
                Settings.getInstance(getApplicationContext()).setAdNetworks(adNetworks);
            }
        } catch (IOException e) {
            return Result.failure();
        }
        return Result.success();
    }

    private String downloadAdNetworkList() throws IOException {
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx reply counts as non-OK and gives "error".
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            int resp = conn.getResponseCode();
            if (resp != HttpURLConnection.HTTP_OK)
                return "error";
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the body is read; anything after it is ignored.
            return br.readLine();
        } finally  {
            // Runs on every path, including the early "error" return and thrown exceptions.
            conn.disconnect();
        }
    }
}
