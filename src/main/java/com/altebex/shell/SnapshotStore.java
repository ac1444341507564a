/*
 * Keeps the resource set the shell serves. That set is either the manifest bundled in the APK
 * assets or a downloaded manifest whose objects sit in private storage, each named by its SHA-256.
 * The constructor reads the bundled manifest, then follows the active.json pointer to a stored
 * manifest. It adopts that manifest only if its digest, version, build code and every object check
 * out, otherwise it falls back to the bundled one, and either way it prunes unreferenced files.
 * Callers add objects with saveObject, and activateForNextStart then rewrites the pointer so the
 * new set is chosen by the next construction.
 */
package com.altebex.shell;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Atomically retains and validates bundled and downloaded resources. */
public final class SnapshotStore {
    /**
     * Reads the bundled manifest and, through Entry.asset, any object the bundled manifest also
     * lists.
     */
    private final AssetManager assets;
    private final File root;
    /**
     * Downloaded objects named by their hash, plus transient .part files while saveObject writes.
     */
    private final File objects;
    /**
     * Stored downloaded manifests, each named version + ".json", the same name the constructor
     * opens and prune spares.
     */
    private final File manifests;
    /**
     * Pointer JSON holding version, manifestSha256 and bundledVersion, written only through
     * AtomicFile so readers see the old or the new content whole.
     */
    private final AtomicFile active;
    private final SnapshotManifest bundled;
    /**
     * Fixed for the lifetime of this instance; activating a new manifest changes only what the
     * next constructor selects.
     */
    private final SnapshotManifest selected;
    /**
     * Hashes whose disk file has already been fully hashed, so later hasObject calls only re-check
     * the length. It is synchronized because saveObject runs on several download threads, and
     * prune drops a hash once its file is deleted.
     */
    private final Set<String> checked = Collections.synchronizedSet(new HashSet<>());

    /**
     * Throws only if the bundled manifest is unreadable or the directories cannot be created;
     * every pointer or stored-manifest problem is swallowed below.
     */
    public SnapshotStore(Context context) throws IOException {
        assets = context.getAssets();
        try (InputStream input = assets.open("shell/manifest.json")) {
            bundled = new SnapshotManifest(readBounded(input, 4 * 1024 * 1024), false);
        }
        root = new File(context.getFilesDir(), "pwa-shell");
        objects = new File(root, "objects");
        manifests = new File(root, "manifests");
        // Both tests are needed because mkdirs returns false when the directory already exists.
        if (!objects.isDirectory() && !objects.mkdirs()) {
            throw new IOException("Private snapshot storage unavailable");
        }
        if (!manifests.isDirectory() && !manifests.mkdirs()) {
            throw new IOException("Private manifest storage unavailable");
        }
        active = new AtomicFile(new File(root, "active.json"));
        SnapshotManifest loaded = null;
        // On first run there is no pointer file, so openRead throws and the catch selects the
        // bundled snapshot.
        try (InputStream input = active.openRead()) {
            JSONObject pointer = new JSONObject(new String(
                    readBounded(input, 1024), StandardCharsets.UTF_8));
            String version = pointer.getString("version");
            String digest = pointer.getString("manifestSha256");
            // A pointer written against a different bundled manifest version is ignored, so a
            // stored snapshot never outlives the APK it was checked against.
            if (bundled.version.equals(pointer.getString("bundledVersion"))
                    && ShellPolicy.hash(version) && ShellPolicy.hash(digest)) {
                byte[] rawManifest;
                try (InputStream rawInput = new FileInputStream(new File(
                        manifests, version + ".json"))) {
                    rawManifest = readBounded(
                            rawInput, 4 * 1024 * 1024);
                }
                // Hashing the stored bytes and comparing them with the digest recorded at
                // activation rejects a manifest file that changed on disk.
                if (SnapshotManifest.digest(rawManifest).equals(digest)) {
                    SnapshotManifest candidate = new SnapshotManifest(rawManifest, true);
                    // The bundled build code is passed as both baseline arguments because no
                    // selected snapshot exists yet. The complete() check hashes every disk object,
                    // so a missing or corrupt object also causes fallback.
                    if (version.equals(candidate.version)
                            && SnapshotBuildPolicy.permits(
                                    candidate.buildCode,
                                    bundled.buildCode,
                                    bundled.buildCode)
                            && complete(candidate)) {
                        loaded = candidate;
                    }
                }
            }
        } catch (Exception ignored) {
            // A missing or invalid pointer falls back to the bundled snapshot.
        }
        selected = loaded == null ? bundled : loaded;
        // At this point keep equals selected, so only files referenced by the chosen manifest
        // survive.
        prune(selected);
    }

    /**
     * Collects the whole stream in memory and throws as soon as the running total passes limit.
     * For example, with limit 1024 a 1500-byte first read throws before anything is written. The
     * caller keeps ownership of input and closes it.
     */
    public static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(limit, 64 * 1024));
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
            total += count;
            if (total > limit) throw new IOException("Response size limit");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    public SnapshotManifest snapshot() { return selected; }
    public SnapshotManifest bundled() { return bundled; }

    /**
     * The label depends only on the hash being in the bundled manifest; sizes are not compared
     * here.
     */
    public String source(SnapshotManifest.Entry entry) {
        return bundled.objects.containsKey(entry.sha256) ? "apk" : "snapshot";
    }

    /**
     * Checks the cheapest sources first. A bundled entry with the same hash and size needs no disk
     * access; otherwise the file must exist with exactly entry.size bytes. Its full content is
     * hashed only the first time, and a success is recorded in checked.
     */
    public boolean hasObject(SnapshotManifest.Entry entry) throws IOException {
        SnapshotManifest.Entry builtin = bundled.objects.get(entry.sha256);
        if (builtin != null && builtin.size == entry.size) return true;
        File file = new File(objects, entry.sha256);
        if (!file.isFile() || file.length() != entry.size) return false;
        if (checked.contains(entry.sha256)) return true;
        try (InputStream input = new FileInputStream(file)) {
            // digest yields a hex value only when exactly entry.size bytes are read, so a file
            // that grew after the length check also fails.
            if (!entry.sha256.equals(digest(input, entry.size))) return false;
        }
        checked.add(entry.sha256);
        return true;
    }

    /**
     * Sums every file in the objects directory, .part files included. Example: 200 MiB used plus
     * 60 MiB requested gives 260 MiB, above the 256 MiB cap, so the result is false. The device
     * must also keep 64 MiB free beyond the request, and a negative request is rejected.
     */
    public boolean hasSpace(long additionalBytes) {
        long used = 0;
        File[] files = objects.listFiles();
        if (files != null) {
            for (File file : files) if (file.isFile()) used += file.length();
        }
        return additionalBytes >= 0
                && used + additionalBytes <= 256L * 1024 * 1024
                && root.getUsableSpace() > additionalBytes + (64L * 1024 * 1024);
    }

    /**
     * May hash disk objects through hasObject, so its cost grows with the manifest size on the
     * first call.
     */
    public long missingBytes(SnapshotManifest manifest) throws IOException {
        long missing = 0;
        for (SnapshotManifest.Entry entry : manifest.objects.values()) {
            if (!hasObject(entry)) missing += entry.size;
        }
        return missing;
    }

    /**
     * The caller must close the returned stream. Bundled objects always come from assets, even
     * when a disk copy also exists.
     */
    public InputStream open(SnapshotManifest.Entry entry) throws IOException {
        SnapshotManifest.Entry builtin = bundled.objects.get(entry.sha256);
        if (builtin != null && builtin.size == entry.size) {
            return assets.open(builtin.asset);
        }
        if (hasObject(entry)) return new FileInputStream(new File(objects, entry.sha256));
        throw new IOException("Complete snapshot object unavailable");
    }

    /**
     * Streams into a temp file in the objects directory, so the final rename stays within one
     * directory. It hashes while writing and gives up as soon as more than entry.size bytes
     * arrive. Input is never buffered whole.
     */
    public void saveObject(SnapshotManifest.Entry entry, InputStream input) throws IOException {
        File temp = File.createTempFile("object-", ".part", objects);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32768];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    total += count;
                    if (total > entry.size) throw new IOException("Resource size exceeded");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Flushes the data to storage before the rename makes the file visible under its
                // hash name.
                output.getFD().sync();
            }
            // A short stream passes the loop but fails here, because the total must equal
            // entry.size exactly.
            if (total != entry.size || !entry.sha256.equals(SnapshotManifest.hex(digest.digest()))) {
                throw new IOException("Resource checksum mismatch");
            }
            if (!temp.renameTo(new File(objects, entry.sha256))) throw new IOException("Atomic resource save failed");
            checked.add(entry.sha256);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256.
            throw new AssertionError(exception);
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes
            // partial or rejected downloads.
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Checks the manifest against the currently selected build and requires every object to be
     * present. It writes the manifest file before the pointer, so the pointer never names a
     * manifest that is absent.
     */
    public void activateForNextStart(SnapshotManifest manifest) throws IOException {
        if (!SnapshotBuildPolicy.permits(manifest.buildCode, bundled.buildCode, selected.buildCode)) {
            throw new IOException("Incompatible snapshot buildCode");
        }
        if (!complete(manifest)) throw new IOException("Incomplete snapshot cannot be activated");
        atomic(new AtomicFile(new File(manifests, manifest.version + ".json")), manifest.raw);
        try {
            JSONObject pointer = new JSONObject();
            pointer.put("version", manifest.version);
            pointer.put("manifestSha256", SnapshotManifest.digest(manifest.raw));
            pointer.put("bundledVersion", bundled.version);
            atomic(active, pointer.toString().getBytes(StandardCharsets.UTF_8));
            // Keeps both the running snapshot and the newly activated one, since the current
            // process may still be serving the old objects.
            prune(manifest);
        } catch (JSONException exception) {
            throw new IOException("Invalid snapshot pointer", exception);
        }
    }

    /**
     * Stops at the first missing object, but may hash every disk object before that.
     */
    private boolean complete(SnapshotManifest manifest) throws IOException {
        for (SnapshotManifest.Entry entry : manifest.objects.values()) {
            if (!hasObject(entry)) return false;
        }
        return true;
    }

    /**
     * Retains the hashes of the selected and kept manifests. Manifest files with a 64-hex-digit
     * name are deleted unless they belong to one of those two versions. A disk object is deleted
     * when the bundled manifest lists it, because open serves those from assets, or when neither
     * manifest references it.
     */
    private void prune(SnapshotManifest keep) {
        HashSet<String> retained = new HashSet<>(selected.objects.keySet());
        retained.addAll(keep.objects.keySet());
        File[] existingManifests = manifests.listFiles();
        if (existingManifests != null) {
            for (File file : existingManifests) {
                String name = file.getName();
                if (name.matches("[a-f0-9]{64}\\.json")
                        && !name.equals(selected.version + ".json")
                        && !name.equals(keep.version + ".json")) {
                    file.delete();
                }
            }
        }
        File[] files = objects.listFiles();
        if (files != null) {
            for (File file : files) {
                if (ShellPolicy.hash(file.getName())
                        && (bundled.objects.containsKey(file.getName())
                                        || !retained.contains(file.getName()))
                                && file.delete()) {
                    // The hash leaves the cache only when the delete actually succeeded.
                    checked.remove(file.getName());
                }
            }
        }
    }

    /**
     * finishWrite commits the new content; failWrite on an IOException discards the partial write
     * and keeps the previous file.
     */
    private static void atomic(AtomicFile file, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }

    /**
     * Stops reading once more than maximum bytes arrive. It returns the hex digest only when the
     * stream held exactly maximum bytes, and an empty string otherwise.
     */
    private static String digest(InputStream input, long maximum) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            long total = 0;
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                total += count;
                if (total > maximum) return "";
                digest.update(buffer, 0, count);
            }
            return total == maximum ? SnapshotManifest.hex(digest.digest()) : "";
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
