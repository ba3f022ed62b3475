/*
 * Runs the whole album screen of Audio626678 unchanged and supplies only the hooks that the base
 * class calls from onCreate, its receiver, expandAlbum and requestTrackInfo. Because the playlist
 * file name comes from the runtime class, this screen loads and saves Audio626784.playlist.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.content.Intent;

/**
 * The album screen of album 626784: Audio626678's screen with this album's art, arrays, playlist
 * manager and callback classes.
 */
public class Audio626784 extends Audio626678 {

    @Override
    int getAlbumArt() {
        return R.drawable.album626784_art;
    }

    @Override
    int[] getAlbumArrays() {
        // Same order as the base class, since expandAlbum reads the four ids by index.
        return new int[] {R.array.album626784_files, R.array.album626784_titles,
                R.array.album626784_descriptions, R.array.album626784_track_types};
    }

    @Override
    Intent createLoadIntent(String p_filename) {
        return Audio626784_PlaylistManager.createLoadIntent(this, p_filename);
    }

    @Override
    String getManagerPrefix() {
        // The base class builds its three filter actions and the EXPAND action from this prefix.
        return Audio626784_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio626784_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist p_playlist) {
        Audio626784_PlaylistManager.setCurrentPlaylist(p_playlist);
    }

    @Override
    TrackInfoListener createTrackInfoCallback(AudioItem p_item) {
        return new TrackInfoCallbackB(this, p_item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem p_item) {
        return new TrackInfoFallbackB(this, p_item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new TrackInfoErrorNotifierB(this);
    }

    @Override
    TagReader.Listener createAudioLoadCallback(AudioItem p_item) {
        return new AudioLoadCallbackB(this, p_item);
    }

}
