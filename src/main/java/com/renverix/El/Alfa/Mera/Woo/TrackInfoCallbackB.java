/*
 * Handles a track info result for one item by filling the owner's track fields. Title and
 * description come from the item, and artist, album and genre come from the result, or are empty
 * when it is null. It then closes dialog 3, rebuilds the details, flags them ready, refreshes and
 * opens dialog 2.
 */
package com.renverix.El.Alfa.Mera.Woo;

final class TrackInfoCallbackB implements TrackInfoListener {

    final Audio626784 owner;
    final AudioItem item;

    TrackInfoCallbackB(Audio626784 p_owner, AudioItem p_item) {
        owner = p_owner;
        item = p_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo p_result) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;

        if (p_result != null) {
            owner.trackArtist = p_result.artist;
            owner.trackAlbum = p_result.album;
            owner.trackGenre = p_result.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;

        owner.buildTrackDetails();
        owner.trackInfoReady = true;
        owner.refreshTrackInfo();

        owner.showDialog(2);
    }

}
