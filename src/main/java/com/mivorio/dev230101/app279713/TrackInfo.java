/*
 * Plain holder of three text fields, all null until set.
 */
package com.mivorio.dev230101.app279713;

/**
 * A track's artist, album and year.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
