package com.alvifen.sihr;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with its current track, its shuffle order and its repeat and shuffle modes.
 * Builder makes one from the track resource arrays, Expander makes one again from them (resolving
 * remote playlist files), and Persister writes one to a JSON file and reads it back.
 */
public class Playlist {

    /** What happens when a track ends: nothing, the same track again, or the whole list again. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The order the tracks are played in: as listed, or in the list's shuffle order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /** Where the tracks come from: AUTOMATIC lists are made by the app from its track arrays. */
    public enum SourceType { AUTOMATIC }

    public String id;
    public String name;
    public String path;
    public String title;
    /** The assets folder that a bundled track's name is relative to. */
    public String folder;
    public String artwork;
    public String author;
    public String category;
    public String summary;
    public String ownerClassName;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The track selected when the list is made; -1 selects none. */
    public int startIndex = -1;
    public int flags;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order they are played in while shuffling. */
    public ArrayList<Integer> shuffleOrder;
    /** The audio service's state while it plays this list. */
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    /** The source of every shuffle order. */
    private static Random random;

    private Playlist() {
    }

    /**
     * Makes the list that the persister has loaded.
     */
    public Playlist(Persister persister, Context context) {
        Playlist loaded = persister != null ? persister.playlist : null;
        if (loaded != null) {
            copyFrom(loaded);
        }
        if ((title == null || title.length() == 0) && context != null) {
            title = labelOf(context, ownerClassName, name);
        }
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        path = other.path;
        title = other.title;
        folder = other.folder;
        artwork = other.artwork;
        author = other.author;
        category = other.category;
        summary = other.summary;
        ownerClassName = other.ownerClassName;
        sourceType = other.sourceType;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        startIndex = other.startIndex;
        flags = other.flags;
        items = other.items != null ? new ArrayList<>(other.items) : new ArrayList<AudioItem>();
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        currentIndex = isValidIndex(other.currentIndex) ? other.currentIndex : -1;
    }

    /**
     * Makes sure the shared state of all lists (the shuffle random source) is set up.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's track list can be loaded from its file, saved and expanded: it names a
     * remote (http or https) entry, and a network is there to reach it.
     */
    public static boolean isExpandable(Context context) {
        if (context == null) { return false; }
        String[] files;
        try {
            files = context.getResources().getStringArray(R.array.Audio27420_track_files);
        } catch (RuntimeException e) {
            return false;
        }
        boolean hasRemote = false;
        if (files != null) {
            for (String file : files) {
                if (new AudioItem(file, null, null, AudioItem.Type.AUDIO).isRemote()) {
                    hasRemote = true;
                    break;
                }
            }
        }
        return hasRemote && NetworkUtils.isAvailable();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the track at index, or null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, or -1 when no track is selected. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Selects the track at index; an index outside the list selects none. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(getCurrentIndex());
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * True when the other list is this one or has the same id.
     */
    public boolean isSame(Playlist other) {
        if (other == null) { return false; }
        if (other == this) { return true; }
        return id != null && id.equals(other.id);
    }

    /**
     * Makes a new shuffle order of all tracks, the current track first, so that the tracks after
     * it come in a new random order.
     */
    public void shuffle() {
        ensureInitialized();
        int count = size();
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        int current = getCurrentIndex();
        if (current != -1) {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /**
     * The track indexes in playing order: the shuffle order while shuffling (made anew when it does
     * not fit the tracks), else the listed order.
     */
    private ArrayList<Integer> playOrder() {
        int count = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!fitsTracks(shuffleOrder, count)) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    private static boolean fitsTracks(ArrayList<Integer> order, int count) {
        if (order == null || order.size() != count) { return false; }
        boolean[] seen = new boolean[count];
        for (Integer index : order) {
            if (index == null || index < 0 || index >= count || seen[index]) { return false; }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Moves to the track after the current one in playing order. At a track's end, ONE_TRACK stays
     * on the same track, and after the last track ALL_TRACKS starts again from the first while OFF
     * stops (returns false, the current track unchanged). Asked for by the user, it always moves on,
     * from the last track to the first. With no current track it goes to the first. Returns whether
     * there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) { return false; }
        int current = getCurrentIndex();
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        ArrayList<Integer> order = playOrder();
        int position = current != -1 ? order.indexOf(current) : -1;
        if (position + 1 < count) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in playing order, from the first track to the
     * last. With no current track it goes to the first. Returns whether there is a track.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) { return false; }
        ArrayList<Integer> order = playOrder();
        int current = getCurrentIndex();
        int position = current != -1 ? order.indexOf(current) : -1;
        if (position == -1) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else {
            currentIndex = order.get(count - 1);
        }
        return true;
    }

    /**
     * The tracks that the four resource arrays describe, entry by entry: the file (an asset name or
     * an address), its title, description and type. Empty file entries are left out; a missing
     * title, description or type is empty, or AUDIO.
     */
    static ArrayList<AudioItem> itemsFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> result = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String file = files[i] != null ? files[i].trim() : "";
                if (file.length() == 0) { continue; }
                String title = titles != null && i < titles.length && titles[i] != null ? titles[i] : "";
                String description = descriptions != null && i < descriptions.length && descriptions[i] != null ? descriptions[i] : "";
                String type = types != null && i < types.length ? types[i] : null;
                result.add(new AudioItem(file, title, description, AudioItem.Type.fromString(type)));
            }
        }
        return result;
    }

    /**
     * The label of the owner activity, else the fallback.
     */
    static String labelOf(Context context, String className, String fallback) {
        if (context != null && className != null && className.length() > 0) {
            try {
                PackageManager pm = context.getPackageManager();
                ActivityInfo info = pm.getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
                CharSequence label = info.loadLabel(pm);
                if (label != null && label.length() > 0) { return label.toString(); }
            } catch (Exception e) {
                // Not a known activity: the fallback stands.
            }
        }
        return fallback;
    }

    /**
     * Makes a list from the app's track resource arrays. The format says what the arrays hold:
     * RESOURCES entries are bundled assets in the path's assets folder, or remote addresses, each
     * typed by its track types entry.
     */
    public static class Builder {

        public enum Format { RESOURCES }

        /** The list's id, and the assets folder of its bundled tracks. */
        public String path;
        public Format format = Format.RESOURCES;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The activity the list belongs to; its label is the list's title. */
        public String ownerClassName;

        private final Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.path = path;
            String fallback = path;
            if (ownerClassName != null && ownerClassName.length() > 0) {
                fallback = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
            }
            playlist.name = labelOf(context, ownerClassName, fallback);
            playlist.title = playlist.name;
            playlist.ownerClassName = ownerClassName;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            switch (format != null ? format : Format.RESOURCES) {
                case RESOURCES:
                default:
                    playlist.folder = path;
                    playlist.items = itemsFrom(files, titles, descriptions, types);
                    break;
            }
            playlist.setCurrentIndex(playlist.startIndex);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a list to a JSON file and reads one back. The manager moves state on and may set it to
     * CANCELLED from another thread, which stops a load that is running.
     */
    public static class Persister {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        public volatile State state = State.PENDING;
        /** When the list was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** A persister to load a list with. */
        public Persister() {
        }

        /** A persister to write the given list with. */
        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the list in the app's file fileName, with the time it was saved at. A missing file
         * throws FileNotFoundException; an unreadable one IOException, with state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) { return; }
            state = State.RUNNING;
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file name: " + fileName, e);
            } catch (IOException e) {
                if (!isCancelled()) { state = State.FAILED; }
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) { return; }
                    bytes.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong("timestamp");
                if (isCancelled()) { return; }
                playlist = loaded;
                timestamp = savedAt;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) { state = State.FAILED; }
                throw new IOException("Invalid playlist file " + fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                if (!isCancelled()) { state = State.FAILED; }
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the list as JSON, stamped with the time of this save.
         */
        public void write(DataOutputStream out) throws IOException {
            if (playlist == null) { throw new IOException("No playlist to write"); }
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist: " + e.getMessage(), e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", orNull(playlist.id));
            json.put("name", orNull(playlist.name));
            json.put("path", orNull(playlist.path));
            json.put("title", orNull(playlist.title));
            json.put("folder", orNull(playlist.folder));
            json.put("artwork", orNull(playlist.artwork));
            json.put("author", orNull(playlist.author));
            json.put("category", orNull(playlist.category));
            json.put("summary", orNull(playlist.summary));
            json.put("ownerClassName", orNull(playlist.ownerClassName));
            json.put("sourceType", playlist.sourceType != null ? playlist.sourceType.name() : JSONObject.NULL);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : JSONObject.NULL);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : JSONObject.NULL);
            json.put("startIndex", playlist.startIndex);
            json.put("flags", playlist.flags);
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", orNull(item.uri));
                    entry.put("title", orNull(item.title));
                    entry.put("description", orNull(item.description));
                    entry.put("artist", orNull(item.artist));
                    entry.put("album", orNull(item.album));
                    entry.put("year", orNull(item.year));
                    entry.put("type", item.type != null ? item.type.name() : JSONObject.NULL);
                    items.put(entry);
                }
            }
            json.put("items", items);
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index != null ? index : -1);
                }
                json.put("shuffleOrder", order);
            } else {
                json.put("shuffleOrder", JSONObject.NULL);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.path = string(json, "path");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.artwork = string(json, "artwork");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.summary = string(json, "summary");
            playlist.ownerClassName = string(json, "ownerClassName");
            String value = string(json, "sourceType");
            playlist.sourceType = value != null ? SourceType.valueOf(value) : null;
            value = string(json, "shuffleMode");
            playlist.shuffleMode = value != null ? ShuffleMode.valueOf(value) : ShuffleMode.SEQUENTIAL;
            value = string(json, "repeatMode");
            playlist.repeatMode = value != null ? RepeatMode.valueOf(value) : RepeatMode.OFF;
            playlist.startIndex = json.optInt("startIndex", -1);
            playlist.flags = json.optInt("flags", 0);
            JSONArray items = json.getJSONArray("items");
            playlist.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = string(entry, "uri");
                item.title = string(entry, "title");
                item.description = string(entry, "description");
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                String type = string(entry, "type");
                item.type = type != null ? AudioItem.Type.valueOf(type) : AudioItem.Type.AUDIO;
                playlist.items.add(item);
            }
            if (json.has("shuffleOrder") && !json.isNull("shuffleOrder")) {
                JSONArray order = json.getJSONArray("shuffleOrder");
                playlist.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static Object orNull(String value) {
            return value != null ? value : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }
    }

    /**
     * Makes a list again from the app's track resource arrays, resolving what each entry points to:
     * a remote .m3u or .pls playlist file is fetched and its entries become tracks; any other entry
     * stays as it is. cancel() may be called from another thread and stops a running expansion.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int CONNECT_TIMEOUT_MILLIS = 10000;
        private static final int READ_TIMEOUT_MILLIS = 15000;

        public final String id;
        public final String name;
        public String artwork;
        public String author;
        public String category;
        public String summary;
        public volatile State state = State.PENDING;

        private ArrayList<AudioItem> items;
        private volatile HttpURLConnection connection;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion; a fetch that is running is cut off. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * Builds the tracks from the four arrays. It fails (state FAILED) when no track comes of
         * them.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) { return this; }
            state = State.RUNNING;
            ArrayList<AudioItem> result = new ArrayList<>();
            for (AudioItem entry : itemsFrom(files, titles, descriptions, types)) {
                if (isCancelled()) { return this; }
                if (entry.isRemote() && isPlaylistFile(entry.uri)) {
                    result.addAll(resolve(entry));
                } else {
                    result.add(entry);
                }
            }
            if (isCancelled()) { return this; }
            items = result;
            state = result.isEmpty() ? State.FAILED : State.FINISHED;
            return this;
        }

        /**
         * The expanded list, or null when the expansion did not finish.
         */
        public Playlist build() {
            if (state != State.FINISHED || items == null) { return null; }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.path = id;
            playlist.folder = id;
            playlist.name = name;
            playlist.title = name;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.summary = summary;
            playlist.sourceType = SourceType.AUTOMATIC;
            playlist.items = new ArrayList<>(items);
            playlist.setCurrentIndex(playlist.startIndex);
            return playlist;
        }

        static boolean isPlaylistFile(String uri) {
            String path = uri.trim();
            int end = path.length();
            int query = path.indexOf('?');
            if (query >= 0) { end = query; }
            int fragment = path.indexOf('#');
            if (fragment >= 0 && fragment < end) { end = fragment; }
            path = path.substring(0, end).toLowerCase(Locale.US);
            return path.endsWith(".m3u") || path.endsWith(".pls");
        }

        /**
         * The tracks a remote playlist file lists, each with the entry's type and description and
         * the file's title for it (else the entry's title). A file that can't be fetched or lists
         * nothing gives no tracks.
         */
        private ArrayList<AudioItem> resolve(AudioItem entry) {
            ArrayList<AudioItem> result = new ArrayList<>();
            ArrayList<String[]> listed;
            try {
                listed = fetch(entry.uri);
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }
            for (String[] track : listed) {
                String title = track[1] != null && track[1].length() > 0 ? track[1] : entry.title;
                result.add(new AudioItem(track[0], title, entry.description, entry.type));
            }
            return result;
        }

        /**
         * Fetches a playlist file and returns its entries as {address, title} pairs, addresses made
         * absolute against the file's own.
         */
        private ArrayList<String[]> fetch(String address) throws IOException {
            URL url = new URL(address.trim());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            try {
                if (isCancelled()) { return new ArrayList<>(); }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                ArrayList<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
                String lower = url.getPath().toLowerCase(Locale.US);
                return lower.endsWith(".pls") ? parsePls(url, lines) : parseM3u(url, lines);
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        private static ArrayList<String[]> parseM3u(URL base, ArrayList<String> lines) {
            ArrayList<String[]> result = new ArrayList<>();
            String pendingTitle = null;
            for (String line : lines) {
                if (line.length() == 0) { continue; }
                if (line.startsWith("#")) {
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                String address = absolute(base, line);
                if (address != null) { result.add(new String[]{address, pendingTitle}); }
                pendingTitle = null;
            }
            return result;
        }

        private static ArrayList<String[]> parsePls(URL base, ArrayList<String> lines) {
            java.util.TreeMap<Integer, String[]> entries = new java.util.TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals <= 0) { continue; }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                boolean isFile = key.startsWith("file");
                boolean isTitle = key.startsWith("title");
                if (!isFile && !isTitle) { continue; }
                int number;
                try {
                    number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = entries.get(number);
                if (entry == null) {
                    entry = new String[2];
                    entries.put(number, entry);
                }
                if (isFile) {
                    entry[0] = absolute(base, value);
                } else {
                    entry[1] = value;
                }
            }
            ArrayList<String[]> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) { result.add(entry); }
            }
            return result;
        }

        private static String absolute(URL base, String address) {
            if (address.length() == 0) { return null; }
            try {
                return new URL(base, address).toString();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
