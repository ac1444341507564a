/*
 * Holds whether the page's service chat owns keyboard input. Each read of the page's flag gets a
 * token; only the newest read's answer counts, and a reset refuses every answer still under way.
 */
package com.altebex.shell;

public final class ImePolicy {
    private boolean serviceChat;
    private long newestRead;

    public boolean serviceChat() { return serviceChat; }

    public void reset() {
        serviceChat = false;
        newestRead++;
    }

    public long beginRead() { return ++newestRead; }

    /** value is the page's JSON answer; service chat is active only for "true". */
    public boolean accept(long token, boolean foreground, boolean ownPage, String value) {
        if (token != newestRead || !foreground || !ownPage) return false;
        serviceChat = "true".equals(value);
        return true;
    }

    /** One edge's padding: the keyboard counts only while service chat is active. */
    public static int inset(int bar, int keyboard, boolean serviceChat) {
        return serviceChat ? Math.max(bar, keyboard) : bar;
    }
}
