package com.alvifen.sihr;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The reply is written to TO_PATH + ".tmp"
 * and renamed to TO_PATH once complete, so TO_PATH never holds a partial file. An existing file is
 * kept unless OVERWRITE is set, and a reply whose content type is one of UNACCEPTABLE_MIME_TYPES
 * (an HTML page served in place of the audio, say) is refused.
 *
 * It broadcasts DOWNLOADING when the download starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUTOPLAY, to this app only. The action CANCEL
 * is handled as it arrives, not queued behind the running download: it stops the running download
 * of its FROM_URI (or whatever runs, when it names none).
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.alvifen.sihr.FileDownloader.action.CANCEL";
    public static final String DOWNLOADING = "com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED = "com.alvifen.sihr.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR = "com.alvifen.sihr.FileDownloader.broadcast.ERROR";
    public static final String FROM_URI = "com.alvifen.sihr.extra.FROM_URI";
    public static final String TO_PATH = "com.alvifen.sihr.extra.TO_PATH";
    public static final String ACCEPT_HEADER = "com.alvifen.sihr.extra.ACCEPT_HEADER";
    public static final String AUTOPLAY = "com.alvifen.sihr.extra.AUTOPLAY";
    public static final String OVERWRITE = "com.alvifen.sihr.extra.OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES = "com.alvifen.sihr.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String ERROR_MESSAGE = "com.alvifen.sihr.extra.ERROR_MESSAGE";

    static final int CONNECT_TIMEOUT_MILLIS = 15000;
    static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 8192;

    /** The address being downloaded, null between downloads. */
    private volatile String currentUri;
    /** Set by CANCEL for the running download, checked after every block read. */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(FROM_URI);
            String running = currentUri;
            if (running != null && (fromUri == null || fromUri.length() == 0 || fromUri.equals(running))) {
                cancelRequested = true;
            }
        }
        // CANCEL goes through the queue as well, where it does nothing, so the service still
        // stops itself once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(TO_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_no_address));
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !overwrite) {
            // The file is already there and is kept as it is.
            broadcast(DOWNLOADED, fromUri, toPath, autoplay, null);
            return;
        }

        cancelRequested = false;
        currentUri = fromUri;
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection httpConnection = null;
        try {
            broadcast(DOWNLOADING, fromUri, toPath, autoplay, null);
            File directory = file.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_unable_to_store, toPath));
                return;
            }

            URLConnection connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                httpConnection = (HttpURLConnection) connection;
                httpConnection.setInstanceFollowRedirects(true);
                int code = httpConnection.getResponseCode();
                if (code < 200 || code >= 300) {
                    broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_server_error, fromUri, code));
                    return;
                }
            }
            String contentType = mimeType(connection.getContentType());
            if (isUnacceptable(contentType, unacceptableTypes)) {
                broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_unacceptable_type, fromUri, contentType));
                return;
            }
            if (cancelRequested) {
                broadcast(CANCELLED, fromUri, toPath, autoplay, null);
                return;
            }

            long expected = connection.getContentLength();
            long received = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelRequested) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        received += count;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled || cancelRequested) {
                tempFile.delete();
                broadcast(CANCELLED, fromUri, toPath, autoplay, null);
                return;
            }
            if (expected >= 0 && received < expected) {
                tempFile.delete();
                broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_incomplete, fromUri));
                return;
            }
            if (file.exists() && !file.delete() || !tempFile.renameTo(file)) {
                tempFile.delete();
                broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_unable_to_store, toPath));
                return;
            }
            broadcast(DOWNLOADED, fromUri, toPath, autoplay, null);
        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcast(ERROR, fromUri, toPath, autoplay, getString(R.string.download_failed, fromUri, reason));
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            currentUri = null;
            cancelRequested = false;
        }
    }

    /** The type and subtype of a Content-Type value, lower case, without parameters. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    /** Whether the type is listed, as itself or through a "type/*" entry. */
    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptableTypes) {
        if (mimeType.length() == 0 || unacceptableTypes == null) {
            return false;
        }
        for (String type : unacceptableTypes) {
            if (type == null) {
                continue;
            }
            String unacceptable = mimeType(type);
            if (unacceptable.equals(mimeType)) {
                return true;
            }
            if (unacceptable.endsWith("/*")
                    && mimeType.startsWith(unacceptable.substring(0, unacceptable.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        if (errorMessage != null) {
            intent.putExtra(ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
