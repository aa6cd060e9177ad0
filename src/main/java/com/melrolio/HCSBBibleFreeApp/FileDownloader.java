package com.melrolio.HCSBBibleFreeApp;


import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on the IntentService worker thread. The
 * data goes to TO_PATH + ".part" and is renamed onto TO_PATH when the transfer ends, so TO_PATH
 * never holds a file still being written.
 *
 * Broadcasts (local, each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the other start
 * extras): DOWNLOADING when the transfer starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES
 * (longs; total -1 when unknown) at most every PROGRESS_INTERVAL_MS, and exactly one of
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE) per download started.
 *
 * CANCEL is handled in onStartCommand on the main thread, so it reaches a running download at
 * once instead of waiting in the queue behind it. It applies to a download of FROM_URI whose
 * TIMESTAMP is not later than the cancel's, running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.melrolio.HCSBBibleFreeApp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.melrolio.HCSBBibleFreeApp.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Object lock = new Object();
    /**
     * Latest cancel time per key, for downloads still queued.
     */
    private final Map<String, Long> cancelRequests = new HashMap<>();
    private String runningKey;
    private long runningTimestamp;
    private volatile boolean runningCancelled;
    private volatile URLConnection runningConnection;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is queued too (onHandleIntent skips it), so the service still stops
        // once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String key, long timestamp) {
        if (key == null || key.length() == 0) {
            return;
        }
        URLConnection connection = null;
        synchronized (lock) {
            Long previous = cancelRequests.get(key);
            if (previous == null || previous < timestamp) {
                cancelRequests.put(key, timestamp);
            }
            if (key.equals(runningKey) && timestamp >= runningTimestamp) {
                runningCancelled = true;
                connection = runningConnection;
            }
        }
        // Closing the connection ends a read that is waiting for data. It is done off the main
        // thread because it may touch the network.
        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection http = (HttpURLConnection) connection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    http.disconnect();
                }
            }, "FileDownloader-cancel").start();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        boolean cancelledWhileQueued = false;
        synchronized (lock) {
            Long cancelTime = key != null ? cancelRequests.get(key) : null;
            if (cancelTime != null && cancelTime >= timestamp) {
                cancelRequests.remove(key);
                cancelledWhileQueued = true;
            } else {
                runningKey = key;
                runningTimestamp = timestamp;
                runningCancelled = false;
            }
        }
        if (cancelledWhileQueued) {
            send("CANCELLED", intent, null);
            return;
        }
        try {
            if (key == null || key.length() == 0 || toPath == null || toPath.length() == 0) {
                send("ERROR", intent, null);
            } else {
                download(intent, key, toPath);
            }
        } finally {
            synchronized (lock) {
                runningKey = null;
                runningConnection = null;
                Long cancelTime = cancelRequests.get(key);
                if (cancelTime != null && cancelTime >= timestamp) {
                    cancelRequests.remove(key);
                }
            }
        }
    }

    /**
     * Sends exactly one of DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent intent, String key, String toPath) {
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String terminal;
        String errorMessage = null;
        try {
            File dir = target.getParentFile();
            if (dir != null) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            connection = new URL(key).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            runningConnection = connection;
            if (runningCancelled) {
                throw new IOException("cancelled");
            }
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    String reason = http.getResponseMessage();
                    throw new DownloadError(getString(R.string.error_download_http_status, code, reason != null ? reason : ""));
                }
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && mimeType.length() > 0) {
                for (String type : unacceptable) {
                    if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
                        throw new DownloadError(getString(R.string.error_download_unacceptable_type, mimeType));
                    }
                }
            }
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            send("DOWNLOADING", intent, null);
            long received = 0;
            sendProgress(intent, received, total);
            long lastProgressTime = System.currentTimeMillis();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while (!runningCancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                received += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    sendProgress(intent, received, total);
                }
            }
            out.close();
            out = null;
            if (runningCancelled) {
                terminal = "CANCELLED";
            } else {
                sendProgress(intent, received, total);
                if (target.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                }
                if (part.renameTo(target)) {
                    terminal = "DOWNLOADED";
                } else {
                    terminal = "ERROR";
                    errorMessage = "Unable to write " + target.getPath();
                }
            }
        } catch (DownloadError e) {
            terminal = "ERROR";
            errorMessage = e.getMessage();
        } catch (IOException | RuntimeException e) {
            if (runningCancelled) {
                terminal = "CANCELLED";
            } else {
                terminal = "ERROR";
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        } finally {
            close(in);
            close(out);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        if (!"DOWNLOADED".equals(terminal)) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
        send(terminal, intent, errorMessage);
    }

    /**
     * "text/html; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private void sendProgress(Intent startIntent, long received, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", received);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast echoes the start extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
     * AUTOPLAY_INTENT and the rest.
     */
    private void send(String name, Intent startIntent, String errorMessage) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        if (errorMessage != null && errorMessage.length() > 0) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * A refusal with a message for the user.
     */
    private static final class DownloadError extends Exception {
        DownloadError(String message) {
            super(message);
        }
    }
}
