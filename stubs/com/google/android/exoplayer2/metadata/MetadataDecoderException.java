// Stand-in for the media player's metadata decoding error.
package com.google.android.exoplayer2.metadata;

public class MetadataDecoderException extends Exception {
    public MetadataDecoderException(String message) {
        super(message);
    }
}
