/*
 * Parses an MP3 with mp3agic on the caller's thread and reports through a Listener, mapping each
 * failure to one of the negative error codes; no state is kept between calls.
 */
package com.renverix.El.Alfa.Mera.Woo;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads the ID3 tags of an MP3 file.
 */
final class TagReader {

    /** The file could not be read. */
    static final int ERROR_IO = -1;
    /** The file has no ID3 tags. */
    static final int ERROR_NO_TAGS = -2;
    /** The file or its tags could not be parsed. */
    static final int ERROR_INVALID = -3;

    interface Listener {
        void onItemLoaded(TagData p_result);

        void onLoadError(String p_errorMsg, int p_errorType);
    }

    private TagReader() {
    }

    /**
     * Reads the file's tags on the calling thread and tells the listener either onItemLoaded or
     * onLoadError, once. ID3v2 tags are preferred over ID3v1.
     * @return <b>True</b> when the tags were read and handed to onItemLoaded.
     */
    static boolean read(String p_path, Listener p_listener) {
        final Mp3File file;
        // Constructing Mp3File reads and parses the file, so all I/O and parse errors arise here.
        try {
            file = new Mp3File(p_path);
        } catch (IOException e) {
            // The message is the exception's class name and text.
            p_listener.onLoadError(e.toString(), ERROR_IO);
            return false;
        } catch (InvalidDataException | UnsupportedTagException | RuntimeException e) {
            // mp3agic also throws runtime exceptions, such as IllegalArgumentException, on content
            // it can't parse.
            p_listener.onLoadError(e.toString(), ERROR_INVALID);
            return false;
        }
        // Typed as ID3v1 because mp3agic's ID3v2 extends it, so one set of getter calls serves
        // both; the ID3v2 tag wins when both exist.
        final ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
        if (tag == null) {
            p_listener.onLoadError(p_path + " has no ID3 tags", ERROR_NO_TAGS);
            return false;
        }
        // Fields the tag lacks pass through as whatever mp3agic returns, unchecked.
        p_listener.onItemLoaded(new TagData(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription()));
        return true;
    }

}
