/*
 * Reads the build code that a latest descriptor or a manifest carries and decides whether a
 * candidate build may replace the bundled and the selected ones: never a downgrade.
 */
package com.altebex.shell;

import org.json.JSONException;
import org.json.JSONObject;

public final class SnapshotBuildPolicy {
    private SnapshotBuildPolicy() {}

    /** A positive buildCode, else an unchecked exception from SnapshotManifest.require. */
    public static long read(JSONObject json) throws JSONException {
        long buildCode = json.getLong("buildCode");
        SnapshotManifest.require(buildCode > 0, "Invalid buildCode");
        return buildCode;
    }

    /** The same build may bring a new version; which version runs is compared by the caller. */
    public static boolean permits(long candidate, long bundled, long selected) {
        return candidate >= bundled && candidate >= selected;
    }
}
