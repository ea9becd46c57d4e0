/*
 * Empty ScreenTarget implementation that declares no members of its own.
 */
package com.bosch.myspin.serversdk;

public final class NullViewManager implements ScreenTarget {
}
