package com.alvifen.sihr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by address. It travels in intents as a Parcelable (to AudioCacheSaver,
 * back from AudioCacheLoader) and is written to and read from the app's files with write and read.
 * The cached file of an address is stored in the cache directory set by init, under a name made
 * from the address's hash and its extension.
 *
 * Its methods are synchronized, since the saver writes it out on its own thread. The listener is
 * told of status changes outside the lock, and it does not travel with the map.
 */
public class AudioCacheMap implements CacheStatusTracker, Parcelable {

    /** The shared empty map. It is read-only: every change to it is ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    /** Written first in a saved cache file, so another file is not read as one. */
    private static final int FILE_MAGIC = 0x41434d31;
    private static final int FILE_VERSION = 1;

    private static volatile String cacheDirectory = "";

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final boolean readOnly;
    private transient Listener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Sets the cache directory: the "audio" folder in the app's external cache folder, or in its
     * internal cache folder when there is no external one.
     */
    public static void init(Context context) {
        File base = null;
        try {
            base = context.getExternalCacheDir();
        } catch (Exception e) {
            // Falls back to the internal folder below.
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        cacheDirectory = base != null ? base.getAbsolutePath() + "/audio" : "";
    }

    @Override
    public final synchronized void setListener(Listener listener) {
        if (!readOnly) {
            this.listener = listener;
        }
    }

    @Override
    public final synchronized boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        synchronized (this) {
            CacheItem item = itemToChange(fromUri);
            if (item != null) {
                item.progress = Math.max(0, Math.min(100, progress));
            }
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int time, CacheItem.Status status) {
        Listener toTell = null;
        synchronized (this) {
            CacheItem item = itemToChange(fromUri);
            if (item != null) {
                item.time = time;
                toTell = changeStatus(item, status);
            }
        }
        tell(toTell, fromUri, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        Listener toTell = null;
        synchronized (this) {
            CacheItem item = itemToChange(fromUri);
            if (item != null) {
                toTell = changeStatus(item, status);
            }
        }
        tell(toTell, fromUri, status);
    }

    @Override
    public final synchronized boolean isCached(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.cached;
    }

    @Override
    public final synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public final String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public final String getFilePath(String fromUri) {
        String directory = cacheDirectory;
        String fileName = getFileName(fromUri);
        if (directory == null || directory.length() == 0 || fileName.length() == 0) {
            return "";
        }
        return directory + "/" + fileName;
    }

    /**
     * The hex MD5 of the address, followed by the extension of the address's last path segment
     * when it has one of up to five letters or digits.
     */
    @Override
    public final String getFileName(String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        return hash(fromUri) + extension(fromUri);
    }

    @Override
    public final String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        synchronized (this) {
            CacheItem item = itemToChange(fromUri);
            if (item != null) {
                item.path = path != null ? path : "";
            }
        }
    }

    /**
     * A completed item records the final file path and full progress; a cleared one goes back to
     * no progress.
     */
    @Override
    public final void setItemFlag(String fromUri, boolean completed) {
        synchronized (this) {
            CacheItem item = itemToChange(fromUri);
            if (item != null) {
                item.cached = completed;
                if (completed) {
                    item.progress = 100;
                    item.path = getFilePath(fromUri);
                } else {
                    item.progress = 0;
                }
            }
        }
    }

    @Override
    public final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The item to change for an address, added when missing; null for no address or EMPTY. */
    private CacheItem itemToChange(String fromUri) {
        if (readOnly || fromUri == null || fromUri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Sets the status; returns the listener to tell when it changed, else null. */
    private Listener changeStatus(CacheItem item, CacheItem.Status status) {
        if (status == null) {
            status = CacheItem.Status.NONE;
        }
        if (item.status == status) {
            return null;
        }
        item.status = status;
        return listener;
    }

    private static void tell(Listener listener, String fromUri, CacheItem.Status status) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, status != null ? status : CacheItem.Status.NONE);
        }
    }

    private static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private static String extension(String uri) {
        String path = uri;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot <= 0 || dot == segment.length() - 1) {
            return "";
        }
        String extension = segment.substring(dot + 1);
        if (extension.length() > 5) {
            return "";
        }
        for (int i = 0; i < extension.length(); i++) {
            if (!Character.isLetterOrDigit(extension.charAt(i))) {
                return "";
            }
        }
        return "." + extension.toLowerCase(java.util.Locale.US);
    }

    /**
     * Writes every item to out, in the form read reads.
     */
    public final synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_MAGIC);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            out.writeInt(item.time);
        }
        out.flush();
    }

    /**
     * Reads a map that write wrote. Throws IOException for anything else.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad item count " + count);
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.fromName(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.time = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.time);
        }
    }

    /** Always makes a new, changeable map, even for an empty parcel. */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.fromName(source.readString());
                item.cached = source.readInt() != 0;
                String path = source.readString();
                item.path = path != null ? path : "";
                item.progress = source.readInt();
                item.time = source.readInt();
                if (uri != null) {
                    map.items.put(uri, item);
                }
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
