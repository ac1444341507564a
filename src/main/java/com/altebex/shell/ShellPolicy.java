/*
 * Names the shell's fixed origins and decides which URIs it manages: the game page's own origin
 * and the two update hosts, all plain https on the default port without user info.
 */
package com.altebex.shell;

import java.net.URI;
import java.util.Locale;

public final class ShellPolicy {
    /** The game page's entry document on the app's own origin, served from the snapshot. */
    public static final String ENTRY_URL = httpsOrigin("play.example") + "/index.html";

    private ShellPolicy() {}

    public static String httpsOrigin(String host) {
        return "https://" + host;
    }

    public static boolean managed(URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                && uri.getPort() == -1
                && (host.equals("play.example") || updateHost(host));
    }

    /** Our own page: a managed URI on the game page's origin. */
    public static boolean mainFrame(URI uri) {
        return managed(uri) && "play.example".equalsIgnoreCase(uri.getHost());
    }

    /** Exactly 64 lowercase hex digits, the form of every version and digest. */
    public static boolean hash(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /** The manifest of version on an update host, with no query or fragment. */
    public static boolean updateManifest(URI uri, String version) {
        return hash(version) && managed(uri) && updateHost(uri.getHost().toLowerCase(Locale.ROOT))
                && ("/pwa/android-shell/manifests/" + version + ".json").equals(uri.getRawPath())
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    private static boolean updateHost(String host) {
        return host.equals("www.shell-updates.example") || host.equals("shell-updates.example");
    }
}
