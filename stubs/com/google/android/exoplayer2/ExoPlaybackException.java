// Stand-in for the media player's playback error.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    private ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        // The exception carries no error type here, unlike ExoPlayer's renderer errors.
        return new ExoPlaybackException("Renderer " + rendererIndex + " failed", cause);
    }
}
