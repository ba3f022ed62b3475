/*
 * Keeps the last playlist reported by either manager in one static volatile field, so each report,
 * loaded or expanded, replaces the one before it.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * The audio side's record of the playlist it plays from. The playlist managers report each
 * playlist they load or expand here.
 */
final class AudioService {

    private static volatile Playlist playlist = null;

    private AudioService() {
    }

    static void playlistLoaded(Playlist p_playlist) {
        playlist = p_playlist;
    }

    static void playlistExpanded(Playlist p_playlist) {
        playlist = p_playlist;
    }

}
