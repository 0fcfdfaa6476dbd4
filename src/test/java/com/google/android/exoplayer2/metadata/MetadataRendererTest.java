/*
 * Robolectric tests for MetadataRenderer, using a fake String decoder and a scripted SampleStream.
 * The first test checks that each sample reaches the output only once the render position reaches
 * its timestamp, that the end is reported only after a further render, and that output posted
 * through a looper appears only when that looper runs. The second test checks format support, that
 * a new enable resets pending and ended state, and that a decoder failure surfaces as an
 * ExoPlaybackException.
 */
package com.google.android.exoplayer2.metadata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.SampleStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataRendererTest {
    private final List<String> out = new ArrayList<>();
    /**
     * A single instance, so the test can check by identity that the playback error wraps this
     * exact exception.
     */
    private final MetadataDecoderException bad = new MetadataDecoderException("bad");
    private final MetadataDecoder<String> decoder = new MetadataDecoder<String>() {
        public boolean canDecode(String mime) {
            // Only this MIME type is decodable, and the supportsFormat assertions in rules follow
            // from this.
            return "text/m".equals(mime);
        }

        public String decode(byte[] data, int size) throws MetadataDecoderException {
            // An empty sample triggers the decoder failure, and stream("") uses this to force an
            // error.
            if (size == 0) throw bad;
            return new String(data, 0, size);
        }
    };

    // Sample i at i*1000 us, then the end of stream.
    private static SampleStream stream(String... samples) {
        // A one-element array lets the lambda advance its counter. Each read returns the next
        // sample, and every read after the last one sets end of stream.
        int[] next = {0};
        return (h, b) -> {
            int i = next[0]++;
            if (i < samples.length) {
                b.ensureSpaceForWrite(samples[i].length());
                b.data.put(samples[i].getBytes());
                // For example, stream("a", "bc") gives "a" at 0 us and "bc" at 1000 us.
                b.timeUs = i * 1000L;
            } else {
                b.setEndOfStream();
            }
            return SampleStream.RESULT_BUFFER_READ;
        };
    }

    // Decoded samples reach the output at their time, then ended; via the output looper
    @Test
    public void deliversAtSampleTime() throws Exception {
        // With a null looper the test expects output to arrive synchronously, inside render.
        MetadataRenderer<String> r = new MetadataRenderer<>(out::add, null, decoder);
        r.enable(stream("a", "bc"), 0, false);
        r.render(0, 0);
        // At position 500 only the sample at 0 is due, so "bc" at 1000 waits.
        r.render(500, 0);
        assertEquals(List.of("a"), out);
        r.render(1000, 0);
        assertEquals(List.of("a", "bc"), out);
        assertFalse(r.isEnded());
        // The second render at 1000 reads the end of stream, and only then does isEnded turn true.
        r.render(1000, 0);
        assertTrue(r.isEnded());

        out.clear();
        // With the main looper as the output looper, delivery is posted, and nothing appears until
        // the looper is idled.
        r = new MetadataRenderer<>(out::add, Looper.getMainLooper(), decoder);
        r.enable(stream("a"), 0, false);
        r.render(0, 0);
        assertTrue(out.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a"), out);
    }

    // Rules: format support from the decoder; a reset drops the pending sample and the ended state;
    // a decoder failure becomes a playback error
    @Test
    public void rules() throws Exception {
        MetadataRenderer<String> r = new MetadataRenderer<>(out::add, null, decoder);
        // The asserted results are 3 for a type the decoder can decode and 0 for any other type.
        assertEquals(3, r.supportsFormat(new Format("text/m")));
        assertEquals(0, r.supportsFormat(new Format("audio/x")));
        r.enable(stream("x", "a"), 0, false);
        r.render(0, 0);
        // Two renders at 0 deliver "x" and leave "a", timed at 1000 us, pending and not yet
        // output.
        r.render(0, 0);
        // Enabling again with a new stream must drop the pending "a"; otherwise it would reach the
        // output at position 1000 before "bc".
        r.enable(stream("bc"), 0, false);
        r.render(1000, 0);
        r.render(1000, 0);
        assertEquals(List.of("x", "bc"), out);
        assertTrue(r.isEnded());
        r.enable(stream(""), 0, false);
        // A fresh enable clears the ended state left by the previous stream.
        assertFalse(r.isEnded());
        try {
            r.render(0, 0);
            fail();
        } catch (ExoPlaybackException e) {
            // Identity check: the playback error's cause is the decoder's own exception instance.
            assertSame(bad, e.getCause());
        }
    }
}
