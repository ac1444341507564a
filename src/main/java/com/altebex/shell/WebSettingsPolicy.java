/*
 * Turns on WebView Safe Browsing for the given settings.
 */
package com.altebex.shell;

import android.webkit.WebSettings;

public final class WebSettingsPolicy {
    private WebSettingsPolicy() {}

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
