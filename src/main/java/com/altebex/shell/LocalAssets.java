/*
 * Serves every request to the page's own origin from the selected snapshot, by path; requests to
 * any other origin are left to the WebView.
 */
package com.altebex.shell;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;

public final class LocalAssets {
    private final SnapshotStore store;

    public LocalAssets(SnapshotStore store) {
        this.store = store;
    }

    public WebResourceResponse intercept(WebResourceRequest request) {
        URI uri;
        try {
            uri = URI.create(request.getUrl().toString());
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
        if (!ShellPolicy.mainFrame(uri)) return null;
        SnapshotManifest.Entry entry = store.snapshot().entry(uri.getPath());
        if (entry != null) {
            try {
                return new WebResourceResponse(entry.type, null, 200, "OK",
                        Collections.singletonMap("X-Snapshot-Source", store.source(entry)),
                        store.open(entry));
            } catch (IOException unavailable) {
                // Falls through to 404, like a path the snapshot lacks.
            }
        }
        return new WebResourceResponse("text/plain", null, 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
