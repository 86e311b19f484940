package com.zenleto.songs.beehits;

/**
 * Loads what a stream's server tells about it.
 */
final class AudioLoader {
    private AudioLoader() {
    }

    interface Listener {
        /**
         * Called with the server's statistics once they are read.
         */
        void onLoaded(AudioResult result);

        /**
         * @param statusCode -1 when the server can't be read, -3 when its page makes no sense.
         */
        void onError(String errorMessage, int statusCode);
    }
}
