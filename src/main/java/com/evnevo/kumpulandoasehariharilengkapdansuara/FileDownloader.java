/*
 * Queues each start request on one worker thread, so downloads run one after another in arrival
 * order. The worker streams the response into the target file and reports each step as a local
 * broadcast that copies the request's extras. The volatile stopped flag, set in onDestroy, is the
 * only state shared with the main thread; it ends the running copy loop and cancels every request
 * still queued.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. Reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, ERROR (ERROR_MESSAGE) and CANCELLED when the service stops before the end. A
 * response whose content type is in UNACCEPTABLE_MIME_TYPES is an error. No partial file is left.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf with this startId stops the service only if no later start has come in,
                // so it stays alive while requests remain.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // shutdown still runs queued tasks; each sees stopped and reports CANCELLED without
        // opening a connection.
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        if (stopped) {
            send(result(request, "CANCELLED"));
            return;
        }
        File file = new File(request.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx code ends the request, e.g. ERROR with "HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare lowercase type is compared: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so list entries must be lowercase and carry no parameters. A missing
            // header or list lets the download through.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type: " + type);
                return;
            }

            send(result(request, "DOWNLOADING"));
            // -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always report; after that PROGRESS goes out at
            // most every 250 ms.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // stopped is checked before each read, so a stop ends the copy after the current
                // chunk.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (System.currentTimeMillis() - progressTime >= 250) {
                        progressTime = System.currentTimeMillis();
                        sendProgress(request, progress, total);
                    }
                }
            }
            if (stopped) {
                file.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // A final PROGRESS carries the full byte count, which the throttle may have skipped.
            sendProgress(request, progress, total);
            send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Also covers a failure to open the target file; the partial file is removed and the
            // message is the exception's class and text.
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent result(Intent request, String event) {
        Intent intent = new Intent("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a result by FROM_URI, KEY or whatever
        // the caller sent.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long progress, long total) {
        send(result(request, "PROGRESS")
                .putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.PROGRESS_BYTES", progress)
                .putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TOTAL_BYTES", total));
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
