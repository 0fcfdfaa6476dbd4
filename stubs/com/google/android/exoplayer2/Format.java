// Stand-in for the media player's track format; holds the sample MIME type.
package com.google.android.exoplayer2;

public final class Format {
    // The sample MIME type.
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
