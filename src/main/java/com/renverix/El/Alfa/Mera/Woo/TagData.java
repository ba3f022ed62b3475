/*
 * Adds nothing to TrackInfo; its type marks the values as read from tags.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * The tags that TagReader read from a track's file.
 */
final class TagData extends TrackInfo {

    TagData(String p_artist, String p_album, String p_genre) {
        super(p_artist, p_album, p_genre);
    }

}
