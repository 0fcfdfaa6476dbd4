// Stand-in for the media player's sample stream: the source a renderer reads its samples from.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

public interface SampleStream {
    // A sample or the end of the stream was written into the buffer.
    int RESULT_BUFFER_READ = -4;
    // Nothing is available yet.
    int RESULT_NOTHING_READ = -3;

    /**
     * ExoPlayer also defines RESULT_FORMAT_READ, which this stub lacks.
     */
    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer);
}
