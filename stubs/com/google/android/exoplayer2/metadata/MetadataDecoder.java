// Stand-in for the media player's metadata decoder interface.
package com.google.android.exoplayer2.metadata;

public interface MetadataDecoder<T> {
    boolean canDecode(String mimeType);

    T decode(byte[] data, int size) throws MetadataDecoderException;
}
