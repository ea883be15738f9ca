/*
 * Reads an HLS playlist file line by line and returns its URI lines resolved against the file's
 * directory. parseAllSeg loads every line into a list, then readPlaylist checks for the header and
 * sends each remaining line to onTag, onComment or onURI. Only onURI records anything, adding the
 * directory prefix taken from the file's absolute path. A file that can't be read gives null; a
 * missing header is logged and gives an empty list.
 */
package com.britenia.plugin.utils;

import android.util.Log;

import com.britenia.sunday.plugin.base.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class M3u8Parser {
    private static final String EXTM3U = "#EXTM3U";
    private final List<String> playlist;
    private final String baseUrl;
    private final String hlsUrl;

    private M3u8Parser(String hlsUrl) {
        this.playlist = new ArrayList<>();
        this.hlsUrl = hlsUrl;
        this.baseUrl = getBaseUrl(hlsUrl);
    }

    /**
     * For /data/v/index.m3u8 holding "#EXTM3U", "#EXTINF:10.0," and "seg0.ts", the result is
     * ["/data/v/seg0.ts"].
     */
    public static List<String> parseAllSeg(File file) {
        List<String> indexContent = new ArrayList<>();
        FileInputStream stream = null;
        BufferedReader reader = null;

        try {
            stream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                indexContent.add(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            IOUtil.close(stream, reader);
        }

        M3u8Parser parser = new M3u8Parser(file.getAbsolutePath());
        try {
            parser.readPlaylist(indexContent.iterator());
        } catch (Exception e) {
            Log.w("M3u8Parser", "parse error", e);
            Log.w("M3u8Parser", indexContent.toString());
        }
        return parser.playlist;
    }

    private String getBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        } else {
            int lastSeparatorPos = url.lastIndexOf("/");
            if (lastSeparatorPos < 0) {
                return url;
            } else {
                return url.substring(0, lastSeparatorPos + 1);
            }
        }
    }

    private void readPlaylist(Iterator<String> lineIterator) throws IllegalArgumentException {
        boolean extM3uFound = false;
        // Leading empty lines are skipped, but the first non-empty line must equal "#EXTM3U"
        // exactly, so leading spaces or any other text before it fail the check.
        while (lineIterator.hasNext() && !extM3uFound) {
            String line = lineIterator.next();
            if (EXTM3U.equals(line)) {
                extM3uFound = true;
            } else if (!line.isEmpty()) {
                break;
            }
        }
        if (!extM3uFound) {
            throw new IllegalArgumentException("Invalid playlist. Expected #EXTM3U.");
        }

        while (lineIterator.hasNext()) {
            String line = lineIterator.next();
            if (line.startsWith("#EXT")) {
                int colonPosition = line.indexOf(':');
                // "#EXTINF:10.0," gives prefix "EXTINF" and attributes "10.0,"; "#EXT-X-ENDLIST"
                // has no colon, so the prefix is "EXT-X-ENDLIST" and the attributes are empty.
                String prefix = colonPosition > 0 ? line.substring(1, colonPosition) : line.substring(1);
                String attributes = colonPosition > 0 ? line.substring(colonPosition + 1) : "";
                onTag(prefix, attributes);
            } else if (line.startsWith("#")) {
                onComment(line.substring(1));
            } else if (!line.isEmpty()) {
                // Any other non-empty line counts as a URI, including one made only of whitespace.
                onURI(line);
            }
        }
    }

    /**
     * Tags and comments are parsed and then ignored, so only URI lines affect the result.
     */
    void onComment(String value) {
    }

    void onTag(String prefix, String attributes) {
    }

    void onURI(String uri) {
        playlist.add(String.format("%s%s", baseUrl, uri));
    }
}
