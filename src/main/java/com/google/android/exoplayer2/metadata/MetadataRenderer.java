/*
 * Decodes timed metadata samples from the renderer's sample stream and hands each decoded object
 * to a MetadataOutput once playback reaches its timestamp. render reads at most one sample per
 * call into a single reused buffer. It keeps the decoded result in pendingMetadata along with its
 * time, and reads again only after that result has been dispatched. When a looper is given,
 * delivery goes through a Handler on that looper; otherwise it happens directly on the rendering
 * thread. A position reset or disabling the renderer drops anything still pending.
 */
package com.google.android.exoplayer2.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.Assertions;

import java.nio.ByteBuffer;

public final class MetadataRenderer<T> extends BaseRenderer implements Handler.Callback {
    private final MetadataDecoder<T> decoder;
    private final FormatHolder formatHolder;
    private final DecoderInputBuffer buffer;
    private final MetadataOutput<T> output;
    private final Handler outputHandler;
    private boolean inputStreamEnded;
    private long pendingMetadataTimeUs;
    private T pendingMetadata;

    public MetadataRenderer(MetadataOutput<T> output, Looper outputLooper, MetadataDecoder<T> decoder) {
        super(4);
        this.output = Assertions.checkNotNull(output);
        // A null looper leaves the handler null, so dispatchMetadata calls the output
        // synchronously on the thread that calls render.
        this.outputHandler = outputLooper == null?null:new Handler(outputLooper, this);
        this.decoder = Assertions.checkNotNull(decoder);
        this.formatHolder = new FormatHolder();
        this.buffer = new DecoderInputBuffer(1);
    }

    @Override
    public int supportsFormat(Format format) {
        // Returns 3 when the decoder accepts the sample MIME type and 0 otherwise; nothing else in
        // the format is checked.
        return this.decoder.canDecode(format.sampleMimeType)?3:0;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        this.pendingMetadata = null;
        this.inputStreamEnded = false;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // A new sample is read only when nothing is pending, so at most one decoded item waits at
        // a time. A sample timed at 5,000,000 µs stays pending across render calls until
        // positionUs reaches 5,000,000, and no later sample is read before then.
        if(!this.inputStreamEnded && this.pendingMetadata == null) {
            this.buffer.clear();
            if(this.readSource(this.formatHolder, this.buffer) == SampleStream.RESULT_BUFFER_READ) {
                if(this.buffer.isEndOfStream()) {
                    this.inputStreamEnded = true;
                } else {
                    this.pendingMetadataTimeUs = this.buffer.timeUs;

                    try {
                        // Flipping sets the limit to the bytes written and the position to zero,
                        // so data.limit() is the sample length passed to decode.
                        this.buffer.flip();
                        ByteBuffer data = this.buffer.data;
                        // decode is given the buffer's backing array plus a length, so it reads
                        // from index 0 up to limit and relies on the buffer being array-backed.
                        this.pendingMetadata = this.decoder.decode(data.array(), data.limit());
                    } catch (MetadataDecoderException e) {
                        // A decoder failure stops playback as a renderer error tagged with this
                        // renderer's index.
                        throw ExoPlaybackException.createForRenderer(e, this.getIndex());
                    }
                }
            }
        }

        // Metadata timed at or before the current position is dispatched in the same call that
        // decoded it; later metadata waits for a future render call.
        if(this.pendingMetadata != null && this.pendingMetadataTimeUs <= positionUs) {
            this.dispatchMetadata(this.pendingMetadata);
            this.pendingMetadata = null;
        }

    }

    @Override
    protected void onDisabled() {
        this.pendingMetadata = null;
        super.onDisabled();
    }

    @Override
    public boolean isEnded() {
        // The end-of-stream buffer is only read while nothing is pending, so nothing is left
        // undelivered once this returns true.
        return this.inputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Always reports ready, so this renderer never holds back the start of playback.
        return true;
    }

    private void dispatchMetadata(T metadata) {
        if(this.outputHandler != null) {
            this.outputHandler.obtainMessage(0, metadata).sendToTarget();
        } else {
            this.emitMetadata(metadata);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 0 is the only message dispatchMetadata posts, and the unchecked cast relies on
        // that.
        switch(msg.what) {
            case 0:
                this.emitMetadata((T) msg.obj);
                return true;
            default:
                return false;
        }
    }

    private void emitMetadata(T metadata) {
        this.output.onMetadata(metadata);
    }

    public interface MetadataOutput<T> {
        void onMetadata(T metadata);
    }
}
