/*
 * Runs a screen class chosen by -Dscreen through Robolectric's activity setup, settles the host,
 * and prints the title and a numbered list of the tracks. With -Dtrack it taps that track, settles
 * again, and prints the track's cache status and host.trackInfo.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a screen under Robolectric as Android would, the services it starts running too, and
 * prints what it shows (README: "Run the app"). -Dscreen names the screen (Audio626678 unless
 * given); -Dtrack=N then taps track N, which downloads it from the audio host, and asks for its info.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost();
        // An unknown name throws ClassNotFoundException, and a class that is not an Audio626678
        // throws ClassCastException from asSubclass.
        final Class<? extends Audio626678> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "Audio626678")).asSubclass(Audio626678.class);
        final Audio626678 activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        final ListView list = activity.findViewById(R.id.tracks);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
        if (System.getProperty("track") != null) {
            // -Dtrack counts from 1 as printed, so track 3 becomes list position 2; the click
            // passes a null view and uses the position as the id too.
            final int position = Integer.parseInt(System.getProperty("track")) - 1;
            list.performItemClick(null, position, position);
            host.settle();
            System.out.println(list.getItemAtPosition(position) + ": "
                    + activity.cacheManager.getCacheItem(activity.getCurrentPlaylist().tracks.get(position).uri).status);
            System.out.println(host.trackInfo(activity, position));
        }
    }

}
