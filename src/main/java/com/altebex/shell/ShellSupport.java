/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.altebex.shell;

public abstract class ShellSupport {
}
