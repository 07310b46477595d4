package com.alvifen.sihr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream server's status page, scheme://host:port/7.html of the stream's address,
 * and hands on its values as a ShoutcastInfo; ShoutcastInfo.empty() when it can't.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    static final int CONNECT_TIMEOUT_MILLIS = 5000;
    static final int READ_TIMEOUT_MILLIS = 5000;
    /** The page is tiny; anything much larger is not a status page. */
    private static final int MAX_BODY_BYTES = 64 * 1024;
    /** The servers answer the status page only to browsers. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /** Receives the stream status on the main thread, unless the task was cancelled. */
    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String streamUri = params != null && params.length > 0 ? params[0] : null;
        if (streamUri == null || streamUri.trim().length() == 0) {
            return ShoutcastInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL statusUrl = statusUrl(streamUri.trim());
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
                return ShoutcastInfo.empty();
            }
            String body = readBody(connection);
            return body != null ? ShoutcastInfo.parse(body) : ShoutcastInfo.empty();
        } catch (Exception e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onInfoLoaded(info != null ? info : ShoutcastInfo.empty());
        }
    }

    /** The status page's address for a stream address: same scheme, host and port, path /7.html. */
    static URL statusUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The body as text in the charset the reply names (UTF-8 otherwise); null when too large. */
    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            return new String(out.toByteArray(), charsetOf(connection.getContentType()));
        } finally {
            in.close();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
