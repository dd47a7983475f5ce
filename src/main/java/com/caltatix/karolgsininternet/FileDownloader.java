/*
 * onStartCommand runs on the main thread and puts each request into the shared list, then hands it
 * to a single-thread executor, so downloads run one after another in arrival order. A CANCEL
 * command only sets the volatile flag. download checks that flag before connecting and between
 * chunks. Each finished runnable removes its request and stops the service once the list is empty,
 * and onDestroy flags whatever is left. Results leave only as local broadcasts built by reply.
 */
package com.caltatix.karolgsininternet;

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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, sending
 * ACCEPT_HEADER and refusing a Content-Type in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then one of DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, ...). The action CANCEL stops the requests for FROM_URI made before its TIMESTAMP,
 * also a running one.
 */
public class FileDownloader extends Service
{
    /**
     * Prefix of every extra key read or written here, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.caltatix.karolgsininternet.extra.";
    /**
     * reply appends DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR to this prefix to make
     * the broadcast action.
     */
    private static final String BROADCAST = "com.caltatix.karolgsininternet.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One start command's intent and its cancel flag. The flag is volatile because the main thread
     * sets it while the worker thread reads it in download.
     */
    private static class Request
    {
        final Intent intent;
        volatile boolean cancelled;

        Request(Intent intent)
        {
            this.intent = intent;
        }
    }

    // Requests queued or running, in order.
    private final List<Request> requests = new ArrayList<>();
    /**
     * A single thread, so requests run strictly one after another, in the order onStartCommand
     * queued them.
     */
    private ExecutorService worker;
    /**
     * Written on the main thread and read by the worker for stopSelf. stopSelf(int) stops the
     * service only when the id is the latest start id, so a command that arrived meanwhile keeps
     * the service alive.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        // A null intent carries no request. START_NOT_STICKY is returned on every path.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if ("com.caltatix.karolgsininternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without TIMESTAMP reaches every request for the URI, and a request without
            // TIMESTAMP counts as 0. Example: a request stamped 1000 survives a cancel stamped
            // 900, since 1000 <= 900 is false.
            long time = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
            synchronized (requests) {
                for (Request request : requests) {
                    // Only flags are set here. A queued request reports CANCELLED when the worker
                    // reaches it, and a running one stops at its next chunk. A null FROM_URI
                    // matches nothing.
                    if (uri != null && uri.equals(request.intent.getStringExtra(EXTRA + "FROM_URI"))
                            && request.intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= time) {
                        request.cancelled = true;
                    }
                }
                // With nothing queued, no runnable will call stopSelf, so the cancel command stops
                // the service itself.
                if (requests.isEmpty()) {
                    stopSelf(startId);
                }
            }
        } else {
            // The request is listed before execute, so a CANCEL that arrives before the worker
            // reaches it can still find it.
            final Request request = new Request(intent);
            synchronized (requests) {
                requests.add(request);
            }
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(request);
                    // The list is read and changed only under its own lock, because both the main
                    // thread and the worker touch it.
                    synchronized (requests) {
                        requests.remove(request);
                        if (requests.isEmpty()) {
                            stopSelf(lastStartId);
                        }
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The running download quits at its next chunk. shutdown still runs the queued runnables,
        // and each of them reports CANCELLED without connecting.
        synchronized (requests) {
            for (Request request : requests) {
                request.cancelled = true;
            }
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Writes TO_PATH + ".part" and renames it when complete; a cancelled or failed download
     * leaves no file.
     */
    private void download(Request request)
    {
        Intent intent = request.intent;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request cancelled while still queued ends here without touching the network.
        if (request.cancelled) {
            reply(BROADCAST + "CANCELLED", intent, null);
            return;
        }
        // Missing extras or an empty TO_PATH end as ERROR before DOWNLOADING is sent, so a
        // receiver can get ERROR with no DOWNLOADING before it.
        if (from == null || to == null || to.length() == 0) {
            reply(BROADCAST + "ERROR", intent, "No address or path");
            return;
        }
        reply(BROADCAST + "DOWNLOADING", intent, null);

        // FileOutputStream truncates a .part file left over from an earlier attempt.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other status, 206 included, is an ERROR carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                reply(BROADCAST + "ERROR", intent, "HTTP " + code + " for " + from);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            // Lowercased and stripped of parameters, so UNACCEPTABLE_MIME_TYPES must hold bare
            // lowercase types.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                reply(BROADCAST + "ERROR", intent, "Unacceptable content type " + type + " for " + from);
                return;
            }

            // -1 when the server sends no Content-Length. It goes out unchanged as TOTAL_BYTES, so
            // receivers must allow for it.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so a cancel takes effect within one 8
                // KB chunk unless a read blocks.
                while (! request.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // The first chunk, then at most one PROGRESS per interval.
                    if (done == count || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        // Measured from the last send, not from the last chunk. Chunks at 0, 200,
                        // 450 and 600 ms after the first send give PROGRESS at 0 and 600 ms.
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        // The request's extras are copied in so a receiver can tell which FROM_URI
                        // the progress belongs to.
                        progress.putExtras(intent);
                        reply(BROADCAST + "PROGRESS", progress, null);
                    }
                }
            } finally {
                // Closing in finally releases the part file before it is renamed or deleted below.
                out.close();
                in.close();
            }
            // The loop also ends on cancel, so the flag is checked again. A partial file is then
            // deleted instead of renamed.
            if (request.cancelled) {
                part.delete();
                reply(BROADCAST + "CANCELLED", intent, null);
            } else if (part.renameTo(new File(to))) {
                reply(BROADCAST + "DOWNLOADED", intent, null);
            } else {
                part.delete();
                reply(BROADCAST + "ERROR", intent, "Unable to write " + to);
            }
        } catch (IOException e) {
            // Any IOException, a failed open of the .part file included, removes the partial file.
            // If the request was cancelled meanwhile it is reported as CANCELLED, and reply then
            // drops the message.
            part.delete();
            reply(BROADCAST + (request.cancelled ? "CANCELLED" : "ERROR"), intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries all of the request's extras. ERROR_MESSAGE is added only to ERROR
     * actions.
     */
    private void reply(String action, Intent request, String errorMessage)
    {
        Intent reply = new Intent(action);
        // IntentFilter matching requires every category of the intent, so a receiver's filter must
        // list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (errorMessage != null && action.endsWith("ERROR")) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        // Delivered only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
