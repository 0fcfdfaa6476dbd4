// Stand-in for the media player's renderer base class; the player hands it a stream through enable().
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;

public abstract class BaseRenderer {
    private int index;
    private SampleStream stream;

    // trackType is the kind of track rendered (4: metadata); nothing here looks renderers up by it.
    public BaseRenderer(int trackType) {
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    // The renderer's index in the player.
    protected final int getIndex() {
        return index;
    }

    // Starts rendering from the given stream at the given position.
    public final void enable(SampleStream stream, long positionUs, boolean joining) {
        // No state check or onEnabled call here, unlike ExoPlayer's enable, which requires a
        // disabled renderer and calls onEnabled before onPositionReset.
        this.stream = stream;
        onPositionReset(positionUs, joining);
    }

    public final void disable() {
        onDisabled();
        stream = null;
    }

    public abstract int supportsFormat(Format format);

    public abstract void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    // Whether the renderer has rendered everything.
    public abstract boolean isEnded();

    // Whether the renderer can render at the current position.
    public abstract boolean isReady();

    protected void onPositionReset(long positionUs, boolean joining) {
    }

    // Called when the renderer is disabled.
    protected void onDisabled() {
    }

    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer) {
        if (stream == null) {
            return SampleStream.RESULT_NOTHING_READ;
        }
        return stream.readData(formatHolder, buffer);
    }
}
