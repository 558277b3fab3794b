package com.mivorio.dev230101.app279713;

/**
 * Null-safe comparison of playlist fields: two nulls are equal, a null and a value are not.
 */
final class PlaylistComparator {
    private PlaylistComparator() {}

    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
