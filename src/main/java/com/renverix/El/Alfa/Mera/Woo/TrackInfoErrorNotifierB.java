/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained,
 * using the owner as context.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.widget.Toast;

final class TrackInfoErrorNotifierB implements Runnable {

    final Audio626784 owner;

    TrackInfoErrorNotifierB(Audio626784 p_owner) {
        owner = p_owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
