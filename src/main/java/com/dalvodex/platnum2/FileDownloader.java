package com.dalvodex.platnum2;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time over HTTP to a local path, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts. Each broadcast carries all the extras
 * of its request (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, ...).
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalvodex.platnum2.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dalvodex.platnum2.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalvodex.platnum2.extra.";

    // Time of the last CANCEL for each URI. A request made at or before that time is cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is noted here on the main thread, so the download running on the worker thread
        // sees it at once; it still goes through the queue so that the service stops as usual.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Keyed by FROM_URI. A CANCEL without TIMESTAMP takes the current time, so it cancels
            // every request for that URI made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as time 0, so any CANCEL ever noted for its URI
        // cancels it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    // A broadcast of the given name carrying all the extras of the request.
    private Intent reply(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match each reply to its request and act on
        // AUTOPLAY and the cache file name.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendProgress(Intent request, long total, long progress) {
        send(reply("PROGRESS", request).putExtra(EXTRA + "TOTAL_BYTES", total).putExtra(EXTRA + "PROGRESS_BYTES", progress));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A CANCEL was already noted in onStartCommand.
        if (ACTION_CANCEL.equals(request.getAction())) {
            // A CANCEL goes through the queue only so that the service stops when its queue
            // drains.
            return;
        }
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // The data goes to a side file that replaces the target only when it is complete.
        File partFile = new File(toPath + ".part");
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // Parameters are dropped and case is folded, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so it compares with the unacceptable list; no Content-Type gives "".
            mimeType = (mimeType != null) ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (unacceptableMimeTypes.contains(mimeType)) {
                error = "Unacceptable MIME type " + mimeType;
            }
            else {
                // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES 0 means an
                // unknown length.
                long total = Math.max(0, connection.getContentLength());
                long progress = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked once per buffer, so a cancel stops the copy within one read of
                        // at most 8192 bytes.
                        if (isCancelled(request)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        // PROGRESS goes out at most every 500 ms. lastProgressTime starts at 0, so
                        // the first chunk reports at once.
                        if (SystemClock.elapsedRealtime() - lastProgressTime >= 500) {
                            lastProgressTime = SystemClock.elapsedRealtime();
                            sendProgress(request, total, progress);
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                // Checked again after the loop because a break leaves it early. The partial data
                // goes and the target file stays as it was.
                if (isCancelled(request)) {
                    partFile.delete();
                    send(reply("CANCELLED", request));
                    return;
                }
                // The final count always goes out, even when the throttle skipped the last chunk.
                sendProgress(request, total, progress);
                // The target is replaced only by a complete file; a failed rename turns into an
                // ERROR.
                if (!partFile.renameTo(new File(toPath))) {
                    error = "Unable to write " + toPath;
                }
            }
        }
        catch (IOException e) {
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error != null) {
            // Every failure, HTTP, MIME type, IO or rename, removes the side file; the target file
            // is never touched here.
            partFile.delete();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error));
        }
        else {
            send(reply("DOWNLOADED", request));
        }
    }
}
