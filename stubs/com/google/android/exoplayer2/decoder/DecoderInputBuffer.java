// Stand-in for the media player's input buffer that a stream fills with one sample.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public long timeUs;
    public ByteBuffer data;
    private boolean endOfStream;

    // The only mode used, 1, keeps the data in a heap buffer with a backing array.
    public DecoderInputBuffer(int bufferReplacementMode) {
    }

    // Clears the data and the end-of-stream flag.
    public void clear() {
        if (data != null) {
            data.clear();
        }
        endOfStream = false;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public void setEndOfStream() {
        endOfStream = true;
    }

    // Makes room for length more bytes after the data already written.
    public void ensureSpaceForWrite(int length) {
        // The replacement mode is ignored, so a short buffer always grows here, while ExoPlayer
        // throws when replacement is disabled.
        if (data == null) {
            data = ByteBuffer.allocate(length);
        } else if (data.remaining() < length) {
            ByteBuffer larger = ByteBuffer.allocate(data.position() + length);
            data.flip();
            larger.put(data);
            data = larger;
        }
    }

    // Flips the written data for reading.
    public void flip() {
        data.flip();
    }
}
