package com.alvifen.sihr;

/**
 * The status of a live stream's server, as its status page (7.html) gives it: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Stream status: non-zero while a source is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Bitrate in kbit/s. */
    public int bitrate;
    public String songTitle = "";

    /** The shared instance that stands for "no information"; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title, never null. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses the body of a status page: HTML around one line of seven comma-separated values,
     * the last of which (the song title) may itself hold commas. Returns empty() when no line
     * has that form.
     */
    public static ShoutcastInfo parse(String body) {
        if (body == null) {
            return EMPTY;
        }
        String text = body.replaceAll("(?s)<!--.*?-->", "\n").replaceAll("(?s)<[^>]*>", "\n");
        for (String line : text.split("\r?\n|\r")) {
            ShoutcastInfo info = parseLine(line.trim());
            if (info != null) {
                return info;
            }
        }
        return EMPTY;
    }

    /** One line of values, or null when it isn't one. */
    private static ShoutcastInfo parseLine(String line) {
        String[] parts = line.split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            info.songTitle = decodeEntities(parts[6]).trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Replaces the common named and the numeric HTML entities by their characters. */
    static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end > i + 1 && end - i <= 10) {
                String name = text.substring(i + 1, end);
                String decoded = decodeEntity(name);
                if (decoded != null) {
                    out.append(decoded);
                    i = end + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            default: break;
        }
        if (name.startsWith("#")) {
            try {
                int code = name.startsWith("#x") || name.startsWith("#X")
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
