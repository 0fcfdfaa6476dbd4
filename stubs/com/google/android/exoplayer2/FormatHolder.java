// Stand-in for the media player's holder that a stream may fill with a format.
package com.google.android.exoplayer2;

/**
 * Has no format field, unlike ExoPlayer.
 */
public final class FormatHolder {
}
