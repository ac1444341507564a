/*
 * Runs at most one background update check per instance once the caller allows it. The check
 * fetches a small latest descriptor, verifies and fetches the manifest it names, downloads missing
 * objects two at a time into the SnapshotStore, and activates the complete set for the next cold
 * start. Each request tries two hosts in a failover order. requireAllowed runs before and during
 * reads, so revoking permission, closing or interrupting aborts the work with an IOException that
 * check logs and swallows, leaving the store's active snapshot untouched.
 */
package com.altebex.shell;

import android.os.Build;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Conservative, build-gated update client; failures preserve state. */
public final class SnapshotUpdater implements AutoCloseable {
    private final SnapshotStore store;
    /**
     * A single thread, so the one check never overlaps itself.
     */
    private final ExecutorService coordinator = Executors.newSingleThreadExecutor();
    /**
     * Two threads, matching the batch size of two used in check.
     */
    private final ExecutorService downloads = Executors.newFixedThreadPool(2);
    /**
     * Schedules the hard six-second disconnect for every Connection.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Connections currently open, so close can disconnect them from another thread.
     */
    private final Set<HttpsURLConnection> active = Collections.synchronizedSet(new HashSet<>());
    private final Fetcher fetcher;
    private volatile boolean closed;
    /**
     * Until this timestamp routes tries the www host second. Any IOException on that host pushes
     * it 60 seconds ahead.
     */
    private volatile long wwwUnavailableUntil;
    /**
     * Guarded by this; ensures check is submitted at most once, even if permission is toggled
     * repeatedly.
     */
    private boolean attempted;
    /**
     * Volatile because the coordinator and download threads poll it through requireAllowed.
     */
    private volatile boolean allowed;
    private Future<?> pending;

    /**
     * An opened response is expected to be ready to read; Connection only returns one after an
     * HTTP 200 status.
     */
    public interface Fetcher { Fetched open(URI uri) throws IOException; }
    public interface Fetched extends AutoCloseable {
        /**
         * length() returns a negative value when the size is unknown, and callers then rely on
         * their own byte limits.
         */
        long length(); InputStream body() throws IOException; @Override void close();
    }

    public SnapshotUpdater(SnapshotStore store) {
        this.store = store;
        // The default fetcher opens a real Connection; the second constructor lets the caller
        // supply any Fetcher.
        fetcher = uri -> new Connection(uri);
    }

    public SnapshotUpdater(SnapshotStore store, Fetcher fetcher) {
        this.store = store;
        this.fetcher = fetcher;
    }

    /**
     * Permission stays false after close. Example: true submits the check; later false makes a
     * running check throw at its next requireAllowed; true again does not start a second check.
     */
    public synchronized void setAllowed(boolean value) {
        allowed = value && !closed;
        if (!allowed) {
            return;
        }
        if (!attempted) {
            attempted = true;
            pending = coordinator.submit(this::check);
        }
    }

    /**
     * Returns at once if no check was ever submitted. Because check catches its own exceptions,
     * get normally either returns or times out.
     */
    public void awaitIdle(long timeoutMillis)
            throws InterruptedException, ExecutionException, TimeoutException {
        Future<?> future;
        synchronized (this) {
            future = pending;
        }
        if (future != null) future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void check() {
        try {
            requireAllowed();
            // The descriptor is capped at 1024 bytes.
            byte[] latestBytes = fetchBytes(URI.create(
                    ShellPolicy.httpsOrigin("www.shell-updates.example")
                    + "/pwa/android-shell/latest.json"), 1024);
            JSONObject latest = new JSONObject(new String(
                    latestBytes, StandardCharsets.UTF_8));
            String version = latest.getString("version");
            String digest = latest.getString("manifestSha256");
            URI metadataUri = URI.create(latest.getString("manifestUrl"));
            // schema must be 1, manifestUrl must pass ShellPolicy.updateManifest for this version,
            // and the digest must pass ShellPolicy.hash before anything else is fetched.
            SnapshotManifest.require(latest.getInt("schema") == 1
                    && ShellPolicy.updateManifest(metadataUri, version)
                    && ShellPolicy.hash(digest), "Invalid latest descriptor");
            long buildCode = SnapshotBuildPolicy.read(latest);
            // A build the policy rejects ends the check quietly, without logging a deferral.
            if (!SnapshotBuildPolicy.permits(
                    buildCode,
                    store.bundled().buildCode,
                    store.snapshot().buildCode)) {
                return;
            }
            if (version.equals(store.snapshot().version)) return;

            byte[] manifestBytes = fetchBytes(
                    metadataUri, 4 * 1024 * 1024);
            // The raw bytes are hashed before parsing, so only the exact manifest the descriptor
            // names is ever parsed.
            SnapshotManifest.require(SnapshotManifest.digest(manifestBytes).equals(digest),
                    "Manifest checksum mismatch");
            SnapshotManifest manifest = new SnapshotManifest(manifestBytes, true);
            // The parsed manifest must repeat the descriptor's version and build code, so the
            // build gate above really applied to it.
            SnapshotManifest.require(version.equals(manifest.version)
                    && buildCode == manifest.buildCode,
                    "Manifest identity mismatch");
            // The whole shortfall is reserved up front; a check that cannot fit downloads nothing.
            SnapshotManifest.require(store.hasSpace(store.missingBytes(manifest)),
                    "Insufficient bounded snapshot storage");
            List<SnapshotManifest.Entry> missing = new ArrayList<>();
            for (SnapshotManifest.Entry entry : manifest.objects.values()) {
                if (!store.hasObject(entry)) missing.add(entry);
            }
            // Downloads run in pairs, and each pair must finish before the next starts. With five
            // missing objects the batches are {0,1}, {2,3} and {4}. A failure surfaces from get as
            // an ExecutionException and ends the check.
            for (int i = 0; i < missing.size(); i += 2) {
                requireAllowed();
                List<Future<?>> batch = new ArrayList<>();
                for (int j = i; j < Math.min(i + 2, missing.size()); j++) {
                    final SnapshotManifest.Entry entry = missing.get(j);
                    batch.add(downloads.submit(() -> fetchObjectRequired(entry)));
                }
                for (Future<?> download : batch) download.get();
            }
            // A last permission check, so revoking during the final download prevents activation.
            requireAllowed();
            store.activateForNextStart(manifest);
            Log.i("DemoShell", "Complete snapshot ready for next cold start");
        } catch (Exception ignored) {
            // Updates are opportunistic. The active snapshot is never degraded.
            Log.i("DemoShell", "Snapshot update deferred; complete local version retained");
        }
    }

    /**
     * Iterating a synchronized set requires holding its lock, otherwise a concurrent add or remove
     * could break the loop.
     */
    private void disconnectAll() {
        synchronized (active) {
            for (HttpsURLConnection connection : active) connection.disconnect();
        }
    }

    /**
     * Tries each route in order and returns the first body read in full. A declared Content-Length
     * above limit is rejected before reading, and readBounded enforces the same limit when the
     * header is missing. A deferral thrown inside the try moves to the next route, whose pre-check
     * then ends the loop.
     */
    private byte[] fetchBytes(URI uri, int limit) throws IOException {
        IOException last = new IOException("Managed update unavailable");
        for (URI target : routes(uri)) {
            requireAllowed();
            try (Fetched response = fetcher.open(target)) {
                if (response.length() > limit) {
                    throw new IOException("Metadata size limit");
                }
                byte[] bytes = SnapshotStore.readBounded(response.body(), limit);
                requireAllowed();
                return bytes;
            } catch (IOException exception) {
                if ("www.shell-updates.example".equals(target.getHost())) {
                    wwwUnavailableUntil = System.currentTimeMillis() + 60_000L;
                }
                last = exception;
            }
        }
        throw last;
    }

    /**
     * Executor tasks cannot throw checked exceptions, so the IOException is wrapped to reach
     * Future.get as an ExecutionException.
     */
    private void fetchObjectRequired(SnapshotManifest.Entry entry) {
        try { fetchObject(entry); }
        catch (IOException exception) {
            throw new IllegalStateException("Snapshot object unavailable", exception);
        }
    }

    /**
     * A declared length must equal entry.size, while a missing one is allowed because saveObject
     * still enforces size and digest. The guarded stream checks permission on every read, so
     * revoking aborts mid-file and saveObject deletes its partial temp file.
     */
    private void fetchObject(SnapshotManifest.Entry entry) throws IOException {
        IOException last = new IOException("Managed resource unavailable");
        for (URI target : routes(URI.create(entry.url))) {
            requireAllowed();
            try (Fetched response = fetcher.open(target);
                    InputStream body = response.body()) {
                long length = response.length();
                if (length >= 0 && length != entry.size) {
                    throw new IOException("Resource length mismatch");
                }
                InputStream guarded = new FilterInputStream(body) {
                    @Override public int read(byte[] bytes, int offset, int count)
                            throws IOException {
                        requireAllowed();
                        return super.read(bytes, offset, count);
                    }

                    @Override public int read() throws IOException {
                        requireAllowed();
                        return super.read();
                    }
                };
                store.saveObject(entry, guarded);
                requireAllowed();
                return;
            } catch (IOException exception) {
                if ("www.shell-updates.example".equals(target.getHost())) {
                    wwwUnavailableUntil = System.currentTimeMillis() + 60_000L;
                }
                last = exception;
            }
        }
        throw last;
    }

    private void requireAllowed() throws IOException {
        // Interruption counts too, so shutdownNow in close also stops workers at their next check.
        if (!allowed || closed || Thread.currentThread().isInterrupted()) {
            throw new IOException("Update deferred");
        }
    }

    /**
     * Rebuilds the target on the two fixed update origins, keeping only the raw path, so any query
     * or fragment is dropped. Normally the www host comes first; within 60 seconds of a failure
     * there the other host leads.
     */
    private URI[] routes(URI logical) {
        SnapshotManifest.require(ShellPolicy.managed(logical), "Unmanaged update destination");
        String path = logical.getRawPath();
        URI www = URI.create(
                ShellPolicy.httpsOrigin("www.shell-updates.example") + path);
        URI root = URI.create(ShellPolicy.httpsOrigin("shell-updates.example") + path);
        if (System.currentTimeMillis() < wwwUnavailableUntil) {
            return new URI[] { root, www };
        }
        return new URI[] { www, root };
    }

    /**
     * Synchronized with setAllowed, so no check can be submitted after close. Disconnecting first
     * unblocks reads before shutdownNow interrupts the workers.
     */
    @Override public synchronized void close() {
        closed = true;
        allowed = false;
        disconnectAll();
        coordinator.shutdownNow();
        downloads.shutdownNow();
        deadlines.shutdownNow();
    }

    /**
     * The constructor opens the connection and blocks until the status line arrives. Any status
     * other than 200 closes the connection and throws.
     */
    public final class Connection implements Fetched {
        final HttpsURLConnection http;
        final ScheduledFuture<?> deadline;

        public Connection(URI uri) throws IOException {
            http = (HttpsURLConnection) uri.toURL().openConnection();
            http.setConnectTimeout(6000);
            http.setReadTimeout(6000);
            // Because redirects are not followed, any 3xx response fails the status check and the
            // next route is tried.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            // Requesting an identity encoding keeps Content-Length in the same units as the bytes
            // that are counted and hashed.
            http.setRequestProperty("Accept-Encoding", "identity");
            http.setRequestProperty("User-Agent",
                    "Dalvik/2.1.0 (Linux; U; Android "
                            + Build.VERSION.RELEASE
                            + ") DemoShell/2.2");
            // The connection is registered before the request is sent, so close can disconnect it
            // while it is still connecting.
            active.add(http);
            // Hard deadline: drop the connection if it is still open after 6 s.
            deadline = deadlines.schedule(
                    http::disconnect, 6000, TimeUnit.MILLISECONDS);
            try {
                if (http.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("Update HTTP unavailable");
                }
            } catch (IOException | RuntimeException exception) {
                // Cancels the deadline and unregisters the connection before the failure
                // propagates.
                close();
                throw exception;
            }
        }
        /**
         * Returns -1 when the header is missing or not a number.
         */
        @Override public long length() {
            String value = http.getHeaderField("Content-Length");
            if (value == null) return -1;
            try { return Long.parseLong(value); }
            catch (NumberFormatException ignored) { return -1; }
        }
        @Override public InputStream body() throws IOException { return http.getInputStream(); }
        /**
         * cancel(false) does not interrupt a disconnect that has already started.
         */
        @Override public void close() { deadline.cancel(false); active.remove(http); http.disconnect(); }
    }
}
