/*
 * Tests the worker that fetches the ad network list. Each request goes to a local HTTP server,
 * whose status and body the test sets in static fields just before running the worker
 * synchronously. The server and the https routing are set up once and shared by all tests. A test
 * that stops the server clears it, so the next setUp builds a new one.
 */
package com.wo.voice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.sun.net.httpserver.HttpServer;
import com.wo.voice.ad.AdConsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The weekly ad network list sync. The code's https URL is routed to a server on 127.0.0.1 that
 * answers as each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static HttpServer sServer;
    private static int sPort;
    /**
     * URL.setURLStreamHandlerFactory throws if called a second time in one JVM, so this flag keeps
     * the call to the first setUp.
     */
    private static boolean sRouted;
    private static int sStatus;
    private static String sBody;

    private Context mApp;
    private Settings mSettings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = Settings.getInstance(mApp);
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/", exchange -> {
                byte[] body = sBody.getBytes();
                // -1 tells HttpServer there is no body, since 0 would mean chunked, so an empty
                // sBody sends only headers.
                exchange.sendResponseHeaders(sStatus, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            sServer.start();
            sPort = sServer.getAddress().getPort();
        }
        if (!sRouted) {
            sRouted = true;
            // Protocols other than https get null and keep their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            // sPort is read per connection, so a server rebuilt on a new port is
                            // still reached, with the URL's path and query kept.
                            return new URL("http", "127.0.0.1", sPort, url.getFile()).openConnection();
                        }
                    });
        }
    }

    private ListenableWorker.Result sync(int status, String body) {
        sStatus = status;
        sBody = body;
        // Runnable::run makes the worker's executor run tasks on the calling thread, and doWork is
        // called directly, so the result comes back synchronously.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                null, null, null, null);
        return new SyncWorker(mApp, params).doWork();
    }

    @Test
    public void adConsoleEnqueuesTheSyncWeekly() throws Exception {
        // Creating the AdConsole singleton alone must enqueue the periodic sync.
        AdConsole.getInstance(mApp);
        List<WorkInfo> infos = WorkManager.getInstance(mApp)
                .getWorkInfosForUniqueWork("womic_sync_tag").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        WorkSpec spec = WorkManagerImpl.getInstance(mApp).getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString());
        assertEquals(SyncWorker.class.getName(), spec.workerClassName);
        // 7 days is 604800000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), spec.intervalDuration);
    }

    @Test
    public void syncStoresTheFirstLineOfAnOkReply() {
        assertEquals(ListenableWorker.Result.success(), sync(200, "MoPub;AdMob\nmore"));
        // Only the text before the first newline is stored.
        assertEquals("MoPub;AdMob", mSettings.getAdNetworks());
    }

    @Test
    public void syncKeepsTheListOnAnythingElse() {
        mSettings.setAdNetworks("AdMob");
        // A body of "error", an empty body and a 500 all count as success but leave the stored
        // list unchanged.
        assertEquals(ListenableWorker.Result.success(), sync(200, "error"));
        assertEquals(ListenableWorker.Result.success(), sync(200, ""));
        assertEquals(ListenableWorker.Result.success(), sync(500, "MoPub"));
        assertEquals("AdMob", mSettings.getAdNetworks());

        sServer.stop(0);
        sServer = null;
        // With the server stopped the connection fails, and only this case makes the worker report
        // failure.
        assertEquals(ListenableWorker.Result.failure(), sync(200, "MoPub"));
        assertEquals("AdMob", mSettings.getAdNetworks());
    }
}
