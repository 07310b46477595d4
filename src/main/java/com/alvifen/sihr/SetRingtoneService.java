/*
 * Sets one track as a default sound per intent, in the order the steps depend on. onHandleIntent
 * first rejects a missing track or a live stream, then picks the folder with directoryFor and a
 * file name with fileNameOf. copySound fills that file, register adds it to the media store, and
 * only that row's address is handed to RingtoneManager. The intent's outcome goes out as one
 * broadcast. IntentService handles intents one at a time on its worker thread, so two requests
 * never write the same file at once.
 */
package com.alvifen.sihr;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track's sound
 * (a bundled asset, a remote file or a file on storage) into the public folder for that type,
 * registers the copy with the media store, sets it with RingtoneManager and broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM and RINGTONE_TYPE are read from the request and sent back in both broadcasts;
     * AUDIO_FOLDER is only read from the request, RINGTONE_URI only goes in RINGTONE_SET and
     * ERROR_MESSAGE only in ERROR.
     */
    public static final String AUDIO_ITEM = "com.alvifen.sihr.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.alvifen.sihr.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.alvifen.sihr.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "com.alvifen.sihr.SetRingtoneService.RINGTONE_URI";
    public static final String ERROR_MESSAGE = "com.alvifen.sihr.SetRingtoneService.ERROR_MESSAGE";
    /** Broadcast when the default sound is set. */
    public static final String RINGTONE_SET = "com.alvifen.sihr.SetRingtoneService.RINGTONE_SET";
    /** Broadcast when the sound could not be set. */
    public static final String ERROR = "com.alvifen.sihr.SetRingtoneService.ERROR";

    /**
     * Used only when copying a remote track; a timeout throws and ends in the ERROR broadcast.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 15000;
    static final int READ_TIMEOUT_MILLIS = 30000;
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone; an unknown value makes directoryFor throw, which ends in
        // ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Every failure below, including the IllegalArgumentException from directoryFor, is caught
        // once and turned into the ERROR broadcast.
        try {
            if (item == null || item.uri == null || item.uri.trim().length() == 0) {
                throw new IOException("No track given");
            }
            if (item.type != null && item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound: " + item.uri);
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // A null folder fails; otherwise mkdirs is tried only when the folder is not already a
            // directory.
            if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // A file left by an earlier request under the same name is overwritten, because
            // FileOutputStream truncates it.
            File file = new File(directory, fileNameOf(item));
            copySound(item, folder, file);
            Uri ringtoneUri = register(file, item, type);
            // The default is set to the media store row returned by register, not to the file
            // path, so registering must succeed first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);

            Intent broadcast = new Intent(RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AUDIO_ITEM, item);
            broadcast.putExtra(RINGTONE_TYPE, type);
            broadcast.putExtra(RINGTONE_URI, ringtoneUri.toString());
            sendBroadcast(broadcast);
        } catch (Exception e) {
            e.printStackTrace();
            Intent broadcast = new Intent(ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Some exceptions carry no message, so the exception's own text stands in.
            broadcast.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            // item is null when the request had no track, so the broadcast then carries only the
            // type.
            if (item != null) {
                broadcast.putExtra(AUDIO_ITEM, item);
            }
            broadcast.putExtra(RINGTONE_TYPE, type);
            sendBroadcast(broadcast);
        }
    }

    /** The public folder for a RingtoneManager type. */
    static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
    }

    /** The file name of the track's address (its last path segment), or one made from its title. */
    static String fileNameOf(AudioItem item) {
        String path = item.uri.trim();
        if (item.isRemote()) {
            try {
                path = URLDecoder.decode(new URL(path).getPath(), "UTF-8");
            } catch (Exception e) {
                path = "";
            }
        }
        // With no slash lastIndexOf returns -1, so the whole path is kept.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only a local path can still hold a query here; URL.getPath already left it out of a
        // remote one.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Slashes are already gone; the other characters that file systems forbid become
        // underscores.
        name = name.replaceAll("[\\\\:*?\"<>|]", "_").trim();
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            // A fallback name comes from the title: "My Song!" gives "My Song_.mp3", and no usable
            // title gives "track.mp3".
            String title = item.title != null ? item.title.replaceAll("[^A-Za-z0-9 _-]", "_").trim() : "";
            name = (title.length() > 0 ? title : "track") + ".mp3";
        }
        return name;
    }

    /** Copies the track's sound into the given file (nothing when it already is that file). */
    private void copySound(AudioItem item, String folder, File target) throws IOException {
        String uri = item.uri.trim();
        // Without this check, copying a file onto itself would truncate it when the output opens
        // and leave an empty file.
        if (uri.startsWith("/") && new File(uri).getCanonicalPath().equals(target.getCanonicalPath())) {
            return;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // The remote test comes first; only then are absolute paths, assets and, last, content
            // addresses tried.
            if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // A non-2xx reply is a failure, so an error page is never saved as the sound.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                in = connection.getInputStream();
            } else if (uri.startsWith("/")) {
                in = new FileInputStream(uri);
            } else if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
            } else {
                in = getContentResolver().openInputStream(Uri.parse(uri));
                // A null stream from the resolver counts as a failure rather than copying nothing.
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
            }
            copy(in, target);
        } finally {
            // A failure to close is ignored because the copy has already ended by then.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Already read.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the stream to the file; a partly written file is deleted. */
    private static void copy(InputStream in, File target) throws IOException {
        // done turns true only after the whole stream is written, so any read or write exception
        // deletes the partial file.
        boolean done = false;
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            done = true;
        } finally {
            out.close();
            if (!done) {
                target.delete();
            }
        }
    }

    /** Registers the file with the media store as a sound of the given type; returns its row. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        // The type was already checked by directoryFor, so exactly one of these three flags is
        // true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Any earlier row for the same path is removed first, so setting the same file again
        // leaves one row with the new flags.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri inserted = resolver.insert(table, values);
        if (inserted == null) {
            throw new IOException("The media store did not take " + path);
        }
        return inserted;
    }

    /** The MIME type of a file name's extension, audio/mpeg when unknown. */
    static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The dot must have something after it: "song.MP3" looks up "mp3", while "song." and
        // "song" fall back to audio/mpeg.
        if (dot >= 0 && dot < fileName.length() - 1) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null && type.length() > 0) {
                return type;
            }
        }
        return DEFAULT_MIME_TYPE;
    }
}
