/*
 * Shows track details from the item alone: title and description come from it and every other
 * field is set empty. Then dialog 3 closes and the details are rebuilt, refreshed and shown in
 * dialog 2.
 */
package com.renverix.El.Alfa.Mera.Woo;

final class TrackInfoFallbackA implements Runnable {

    final Audio626678 owner;
    final AudioItem item;

    TrackInfoFallbackA(Audio626678 p_owner, AudioItem p_item) {
        owner = p_owner;
        item = p_item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.buildTrackDetails();
        owner.trackInfoReady = true;
        owner.refreshTrackInfo();

        owner.showDialog(2);
    }

}
