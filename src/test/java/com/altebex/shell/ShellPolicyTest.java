/*
 * Unit tests for ShellPolicy's URI rules and SnapshotManifest parsing. They cover which URIs count
 * as managed or as the main frame, when a manifest URL matches its version, and which malformed
 * downloaded manifests are rejected.
 */
package com.altebex.shell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class ShellPolicyTest {
    /**
     * A SHA-256 digest is 64 lowercase hex digits, so it passes ShellPolicy.hash as a version.
     */
    private static final String VERSION = SnapshotManifest.digest(new byte[0]);
    private static final String MANIFEST =
            "https://shell-updates.example/pwa/android-shell/manifests/" + VERSION + ".json";

    @Test public void managedTakesOnlyPlainHttpsToTheShellsHosts() {
        // The host is compared after lowercasing, and query and fragment play no part in managed.
        assertTrue(ShellPolicy.managed(URI.create("https://Play.Example/a?b#c")));
        // Refused in turn: http, user info, an explicit port, a host that only starts with the
        // page's host, and a relative URI with no scheme or host.
        for (String uri : new String[] {"http://play.example/", "https://u@play.example/",
                "https://play.example:8443/", "https://play.example.evil/", "/relative"}) {
            assertFalse(uri, ShellPolicy.managed(URI.create(uri)));
        }
        assertTrue(ShellPolicy.mainFrame(URI.create(ShellPolicy.ENTRY_URL)));
        // An update host is managed but is not the page's own origin.
        assertFalse(ShellPolicy.mainFrame(URI.create("https://shell-updates.example/")));
    }

    @Test public void updateManifestNamesItsVersionOnAnUpdateHostOnly() {
        assertTrue(ShellPolicy.updateManifest(URI.create(MANIFEST), VERSION));
        // Any query or fragment fails the raw checks, even though the path still matches.
        assertFalse(ShellPolicy.updateManifest(URI.create(MANIFEST + "?x"), VERSION));
        assertFalse(ShellPolicy.updateManifest(URI.create(MANIFEST + "#x"), VERSION));
        assertFalse(ShellPolicy.updateManifest(
                URI.create(MANIFEST.replace("shell-updates", "play")), VERSION));
        String other = VERSION.replace('e', 'f');
        assertFalse(ShellPolicy.updateManifest(URI.create(MANIFEST), other));
        // Uppercase hex fails hash's lowercase pattern, so the URL is refused even when the path
        // and the version agree.
        assertFalse(ShellPolicy.updateManifest(URI.create(MANIFEST.replace(VERSION,
                VERSION.toUpperCase())), VERSION.toUpperCase()));
    }

    @Test public void aDownloadedManifestNeedsSchemaOneAPositiveBuildAndManagedUrls() throws Exception {
        String entry = "{\"path\":\"/a\",\"type\":\"text/plain\",\"sha256\":\"" + VERSION
                + "\",\"size\":0,\"url\":\"%s\"}";
        String manifest = "{\"schema\":1,\"version\":\"" + VERSION
                + "\",\"buildCode\":3,\"files\":[" + entry + "]}";
        // The url placeholder is filled with an update-host address, which makes the entry
        // managed.
        String managed = String.format(manifest, "https://shell-updates.example/o");
        SnapshotManifest good = new SnapshotManifest(managed.getBytes(UTF_8), true);
        assertEquals(3, good.buildCode);
        assertEquals("https://shell-updates.example/o", good.entry("/a").url);
        // The three cases are a foreign object url, buildCode 0, and schema 2. Each one fails a
        // require, which throws IllegalStateException rather than the IOException used for JSON
        // errors.
        for (String bad : new String[] {String.format(manifest, "https://elsewhere.example/o"),
                managed.replace("\"buildCode\":3", "\"buildCode\":0"),
                managed.replace("\"schema\":1", "\"schema\":2")}) {
            assertThrows(bad, IllegalStateException.class,
                    () -> new SnapshotManifest(bad.getBytes(UTF_8), true));
        }
    }
}
