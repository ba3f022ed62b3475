/*
 * One-method callback handed a TrackInfo, or a TagData, once known.
 */
package com.renverix.El.Alfa.Mera.Woo;

/**
 * Receives a track's info once it is known.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo p_result);

}
