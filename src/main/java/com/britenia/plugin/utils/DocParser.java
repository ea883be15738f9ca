/*
 * Reads a JSON document from a file and builds a list of page paths resolved against the file's
 * own directory. getAllPics reads the whole file, readPlaylist walks the "pages" array, and onURI
 * adds each non-empty "name" to the directory prefix taken from the file's absolute path. It
 * returns null when the file can't be read; on a parse error it returns the entries collected
 * before the failure, which may be none.
 */
package com.britenia.plugin.utils;

import android.text.TextUtils;
import android.util.Log;

import com.britenia.sunday.plugin.base.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocParser {
    private final List<String> playlist;
    private final String baseUrl;
    private final String infoUrl;

    private DocParser(String infoUrl) {
        this.playlist = new ArrayList<>();
        this.infoUrl = infoUrl;
        this.baseUrl = getBaseUrl(infoUrl);
    }

    /**
     * For /data/x/info.json holding {"pages":[{"name":"a.jpg"},{"name":""}]} the result is
     * ["/data/x/a.jpg"].
     */
    public static List<String> getAllPics(File file) {
        StringBuilder indexContent = new StringBuilder();
        FileInputStream stream = null;
        BufferedReader reader = null;

        try {
            stream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped; this is harmless between JSON tokens but joins the
                // pieces of any string value that spans lines.
                indexContent.append(line);
            }
        } catch (Exception e) {
            return null;
        } finally {
            IOUtil.close(stream, reader);
        }

        DocParser parser = new DocParser(file.getAbsolutePath());
        try {
            parser.readPlaylist(indexContent.toString());
        } catch (Exception e) {
            Log.w("DocumentParser", "parse error", e);
            Log.w("DocumentParser", indexContent.toString());
        }
        return parser.playlist;
    }

    /**
     * Keeps everything up to and including the last "/", so "/data/x/info.json" gives "/data/x/";
     * a string with no slash is returned whole and an empty one gives null.
     */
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

    private void readPlaylist(String infoContent) throws IllegalArgumentException {
        try {
            JSONObject doc = new JSONObject(infoContent);
            JSONArray pages = doc.getJSONArray("pages");

            // An element that is not an object makes getJSONObject throw, which ends the loop and
            // keeps the entries already added.
            for (int i = 0, length = pages.length(); i < length; i++) {
                JSONObject item = pages.getJSONObject(i);
                String name = item.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    onURI(name);
                }
            }
        } catch (JSONException e) {
            // getAllPics catches and logs this, then returns the list built so far.
            throw new IllegalArgumentException(e);
        }
    }

    void onURI(String uri) {
        // Plain concatenation with no separator added, which relies on baseUrl ending in "/".
        playlist.add(String.format("%s%s", baseUrl, uri));
    }


}
