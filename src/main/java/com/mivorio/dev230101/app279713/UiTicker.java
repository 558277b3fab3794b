/*
 * Immutable wrapper around a single Runnable that a screen reruns on each tick.
 */
package com.mivorio.dev230101.app279713;

/**
 * Holds the work that a screen repeats on the UI thread, one call per tick.
 */
final class UiTicker {
    final Runnable tick;

    UiTicker(Runnable tick) {
        this.tick = tick;
    }
}
