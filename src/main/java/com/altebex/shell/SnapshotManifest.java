/*
 * One parsed snapshot manifest (schema 1): its raw bytes, version, build code and the files it
 * serves, each by path with its type, SHA-256 and size. A bundled manifest's files are APK assets
 * under shell/; a downloaded or stored one gives each file the managed url it is fetched from.
 */
package com.altebex.shell;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SnapshotManifest {
    public final byte[] raw;
    public final String version;
    public final long buildCode;
    /** Every distinct object, by its SHA-256. */
    public final Map<String, Entry> objects = new HashMap<>();
    private final Map<String, Entry> paths = new HashMap<>();

    public static final class Entry {
        public final String path;
        public final String type;
        public final String sha256;
        public final long size;
        /** Where a downloaded object is fetched from; null in the bundled manifest. */
        public final String url;
        /** The APK asset holding a bundled object; null in a downloaded manifest. */
        public final String asset;

        Entry(JSONObject json, boolean downloaded) throws JSONException {
            path = json.getString("path");
            type = json.getString("type");
            sha256 = json.getString("sha256");
            size = json.getLong("size");
            url = downloaded ? json.getString("url") : null;
            asset = downloaded ? null : "shell" + path;
            require(path.startsWith("/") && ShellPolicy.hash(sha256) && size >= 0
                    && (!downloaded || ShellPolicy.managed(URI.create(url))), "Invalid entry");
        }
    }

    public SnapshotManifest(byte[] raw, boolean downloaded) throws IOException {
        this.raw = raw;
        try {
            JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            require(json.getInt("schema") == 1, "Unsupported manifest schema");
            version = json.getString("version");
            require(ShellPolicy.hash(version), "Invalid manifest version");
            buildCode = SnapshotBuildPolicy.read(json);
            JSONArray files = json.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                Entry entry = new Entry(files.getJSONObject(i), downloaded);
                paths.put(entry.path, entry);
                objects.put(entry.sha256, entry);
            }
        } catch (JSONException exception) {
            throw new IOException("Invalid manifest", exception);
        }
    }

    /** The file served at path, or null. */
    public Entry entry(String path) {
        return paths.get(path);
    }

    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    public static String digest(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
