package com.renverix.El.Alfa.Mera.Woo;

/**
 * Forwards tag-reader results for one item to its owner.
 */
final class AudioLoadCallbackA implements TagReader.Listener {

    final Audio626678 owner;
    final AudioItem item;

    AudioLoadCallbackA(Audio626678 p_owner, AudioItem p_item) {
        owner = p_owner;
        item = p_item;
    }

    @Override
    public final void onItemLoaded(TagData p_result) {
        owner.onTagDataLoaded(item, p_result);
    }

    @Override
    public final void onLoadError(String p_errorMsg, int p_errorType) {
        // Only invalid content and read errors store the message in the owner. Others are dropped.
        switch (p_errorType) {
            case TagReader.ERROR_INVALID:
            case TagReader.ERROR_IO:
                owner.errorMessage = p_errorMsg;
                break;
        }
    }

}
