/*
 * End-to-end tests of snapshot updates. publish builds a build's latest.json, manifest and new
 * object, and serve writes them where a local UpdateServer can serve them. allowOnLogin drives an
 * activity until its updater is allowed, and check runs a SnapshotUpdater against an in-memory
 * fetcher instead. The selected snapshot is read from a new SnapshotStore on the app's files
 * directory each time. A test can therefore see what an update wrote, and what a later read falls
 * back to.
 */
package com.altebex.shell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShellLauncher.browser;
import static stubs.ShellLauncher.request;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SnapshotUpdateTest {
    private static final String BASE = "/pwa/android-shell";
    /**
     * The page bytes that differ from the bundled one, so the test can tell which copy is served.
     */
    private static final byte[] NEW_PAGE = "<!doctype html><p>新版本</p>".getBytes(UTF_8);

    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new snapshot at its server paths: a changed entry page, the bundled page under
     * /classic.html (never downloaded), its manifest and latest.json.
     */
    private static Map<String, byte[]> publish(long buildCode) throws Exception {
        // The bundled page is listed again under /classic.html, but no object is written for it.
        // If it is served later, it can only come from the APK.
        byte[] bundled = Files.readAllBytes(Paths.get("stubs/page/shell/index.html"));
        // The version is the digest of the build code's decimal text; build 1 hashes "1". The
        // tests recompute it this way to check the selection.
        String version = SnapshotManifest.digest((buildCode + "").getBytes(UTF_8));
        byte[] manifest = new JSONObject().put("schema", 1).put("version", version)
                .put("buildCode", buildCode)
                .put("files", new JSONArray().put(file("/index.html", NEW_PAGE))
                        .put(file("/classic.html", bundled)))
                .toString().getBytes(UTF_8);
        Map<String, byte[]> files = new HashMap<>();
        files.put(BASE + "/objects/" + SnapshotManifest.digest(NEW_PAGE), NEW_PAGE);
        files.put(BASE + "/manifests/" + version + ".json", manifest);
        // latest.json names the manifest by its digest, its URL on the www host, and its
        // buildCode.
        files.put(BASE + "/latest.json", new JSONObject().put("schema", 1).put("version", version)
                .put("manifestSha256", SnapshotManifest.digest(manifest))
                .put("manifestUrl", "https://www.shell-updates.example" + BASE + "/manifests/"
                        + version + ".json")
                .put("buildCode", buildCode).toString().getBytes(UTF_8));
        return files;
    }

    private static JSONObject file(String path, byte[] bytes) throws Exception {
        String sha256 = SnapshotManifest.digest(bytes);
        // Each object's url ends in its digest, which matches the object path that publish writes.
        return new JSONObject().put("path", path).put("type", "text/html").put("sha256", sha256)
                .put("size", bytes.length)
                .put("url", "https://www.shell-updates.example" + BASE + "/objects/" + sha256);
    }

    /** The same bytes with the last one flipped. */
    private static byte[] changed(byte[] bytes) {
        // Flipping the lowest bit of the last byte keeps the size but changes the SHA-256.
        byte[] changed = bytes.clone();
        changed[changed.length - 1] ^= 1;
        return changed;
    }

    private UpdateServer serve(Map<String, byte[]> files) throws Exception {
        Path root = folder.getRoot().toPath();
        for (Map.Entry<String, byte[]> each : files.entrySet()) {
            // A leading "." is needed because resolving an absolute path would replace root
            // instead of nesting under it.
            Path target = root.resolve("." + each.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, each.getValue());
        }
        return new UpdateServer(root);
    }

    /** Plays the page on the login scene with no input until the activity allows the updater. */
    private static SnapshotUpdater allowOnLogin(ShellActivity activity) throws Exception {
        WebView web = browser(activity);
        // A new document stops the keyboard poll, so every script read below is the scene's.
        shadowOf(web).getWebViewClient().onPageStarted(web, ShellPolicy.ENTRY_URL, null);
        // Each of fifteen one-second ticks gets the JSON string login as the answer to the scene
        // read.
        for (int second = 1; second <= 15; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getScene"));
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"login\"");
        }
        // The updater field is private, so it is read by reflection.
        Field updater = ShellActivity.class.getDeclaredField("updater");
        updater.setAccessible(true);
        return (SnapshotUpdater) updater.get(activity);
    }

    private static WebResourceResponse served(ShellActivity activity, String url)
            throws Exception {
        WebView web = browser(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false));
    }

    private String selected() throws IOException {
        // A new store each time reads what is currently persisted, not a cached choice.
        return new SnapshotStore(context).snapshot().version;
    }

    @Test public void updateOnIdleLoginServesTheNewSnapshotOnTheNextColdStart() throws Exception {
        try (UpdateServer server = serve(publish(1))) {
            ShellActivity activity = Robolectric.buildActivity(ShellActivity.class).setup().get();
            // The server is closed before the next start, so the second activity can only serve
            // what was stored.
            allowOnLogin(activity).awaitIdle(30_000);
        }
        ShellActivity next = Robolectric.buildActivity(ShellActivity.class).setup().get();
        WebResourceResponse page = served(next, ShellPolicy.ENTRY_URL);
        assertEquals("snapshot", page.getResponseHeaders().get("X-Snapshot-Source"));
        assertArrayEquals(NEW_PAGE, page.getData().readAllBytes());
        // The unchanged page is still taken from the APK, because no object was ever downloaded
        // for it.
        assertEquals("apk", served(next, "https://play.example/classic.html")
                .getResponseHeaders().get("X-Snapshot-Source"));
    }

    @Test public void touchOrPauseDuringTheCheckKeepsTheBundledSnapshot() throws Exception {
        String bundled = selected();
        try (UpdateServer server = serve(publish(1))) {
            // The same server is used for both rounds. Each round withdraws permission, by a touch
            // or by a pause, after the updater was allowed.
            for (boolean touch : new boolean[] {true, false}) {
                ActivityController<ShellActivity> controller =
                        Robolectric.buildActivity(ShellActivity.class).setup();
                SnapshotUpdater updater = allowOnLogin(controller.get());
                if (touch) {
                    controller.get().dispatchTouchEvent(
                            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                } else {
                    controller.pause();
                }
                updater.awaitIdle(30_000);
                assertEquals(bundled, selected());
            }
        }
    }

    /** Runs one check of the store's own updater against files; opened records each request. */
    private void check(Map<String, byte[]> files, String down, List<URI> opened)
            throws Exception {
        // The fetcher looks files up by path alone. It throws for a missing path or for the host
        // named down, and records every URI that it is asked for.
        SnapshotUpdater updater = new SnapshotUpdater(new SnapshotStore(context), uri -> {
            opened.add(uri);
            byte[] body = files.get(uri.getPath());
            if (body == null || uri.getHost().equals(down)) throw new IOException("Unavailable");
            return new SnapshotUpdater.Fetched() {
                @Override public long length() { return body.length; }
                @Override public InputStream body() { return new ByteArrayInputStream(body); }
                @Override public void close() {}
            };
        });
        // Allowing the updater directly starts a check without an activity. awaitIdle waits for it
        // to end.
        updater.setAllowed(true);
        updater.awaitIdle(30_000);
    }

    @Test public void aManifestOrObjectThatFailsItsDigestIsRefused() throws Exception {
        String bundled = selected();
        for (String part : new String[] {"/manifests/", "/objects/"}) {
            Map<String, byte[]> files = publish(1);
            // Only the manifest or only the object is altered, so the stored digest no longer
            // matches in exactly one place.
            files.replaceAll((path, bytes) -> path.contains(part) ? changed(bytes) : bytes);
            check(files, null, new ArrayList<>());
            assertEquals(bundled, selected());
        }
    }

    @Test public void theOtherHostServesWhenTheWwwHostFails() throws Exception {
        List<URI> opened = new ArrayList<>();
        // The www host fails, so the first request goes to it and the second to the bare host, and
        // the update still lands.
        check(publish(1), "www.shell-updates.example", opened);
        assertEquals("www.shell-updates.example", opened.get(0).getHost());
        assertEquals("shell-updates.example", opened.get(1).getHost());
        assertEquals(SnapshotManifest.digest("1".getBytes(UTF_8)), selected());
    }

    @Test public void aBuildOlderThanTheSelectedOneIsNotFetched() throws Exception {
        // Build 2 is selected first. Build 1 then fails permits(1, bundled, 2), and only one
        // request is made.
        check(publish(2), null, new ArrayList<>());
        List<URI> opened = new ArrayList<>();
        check(publish(1), null, opened);
        assertEquals(1, opened.size());
        assertEquals(SnapshotManifest.digest("2".getBytes(UTF_8)), selected());
    }

    @Test public void coldStartFallsBackWhenTheStoredManifestOrAnObjectChanged() throws Exception {
        String bundled = selected();
        File root = new File(context.getFilesDir(), "pwa-shell");
        String version = SnapshotManifest.digest("1".getBytes(UTF_8));
        for (File changed : new File[] {new File(root, "manifests/" + version + ".json"),
                new File(root, "objects/" + SnapshotManifest.digest(NEW_PAGE))}) {
            // Each round first selects build 1 again, because the previous round corrupted a
            // stored file.
            check(publish(1), null, new ArrayList<>());
            assertEquals(version, selected());
            // After a stored file changes, a new store no longer selects build 1 and returns the
            // bundled version.
            Files.write(changed.toPath(), changed(Files.readAllBytes(changed.toPath())));
            assertEquals(bundled, selected());
        }
    }
}
