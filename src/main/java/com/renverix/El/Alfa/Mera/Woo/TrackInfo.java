/*
 * Immutable holder of artist, album and genre; nothing is checked, so each holds whatever the
 * caller passed, null included.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * What is known of a track beyond its playlist entry.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String p_artist, String p_album, String p_genre) {
        artist = p_artist;
        album = p_album;
        genre = p_genre;
    }

}
