package com.renverix.El.Alfa.Mera.Woo;

/**
 * Passes tag-reader results for one item on to its owner.
 */
final class AudioLoadCallbackB implements TagReader.Listener {

    final Audio626784 owner;
    final AudioItem item;

    AudioLoadCallbackB(Audio626784 p_owner, AudioItem p_item) {
        owner = p_owner;
        item = p_item;
    }

    @Override
    public final void onItemLoaded(TagData p_result) {
        owner.onTagDataLoaded(item, p_result);
    }

    @Override
    public final void onLoadError(String p_errorMsg, int p_errorType) {
        // The message is kept only for invalid content and read errors. Every other type is ignored.
        switch (p_errorType) {
            case TagReader.ERROR_INVALID:
            case TagReader.ERROR_IO:
                owner.errorMessage = p_errorMsg;
                break;
        }
    }

}
