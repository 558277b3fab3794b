/*
 * A plain two-value enum with no fields or behaviour.
 */
package com.mivorio.dev230101.app279713;

/**
 * How audio reaches the player: streamed from its URI, or played from a downloaded file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
