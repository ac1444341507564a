/*
 * Makes a window lay out behind the system bars by turning off decor fitting.
 */
package com.altebex.shell;

import android.view.Window;

public final class WindowPolicy {
    private WindowPolicy() {}

    public static void setEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
