/*
 * An immutable value for one playlist track; the album screen lists its title and passes its uri
 * to the cache for downloads and lookups.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * One track of a playlist: where its file is, what it is called and what kind of track it is.
 */
final class AudioItem {

    final String uri;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String p_uri, String p_title, String p_description, String p_trackType) {
        uri = p_uri;
        title = p_title;
        description = p_description;
        trackType = p_trackType;
    }

}
