package com.Syvoto.song.miido;

/**
 * What TrackInfoTask read from an audio file's first MPEG audio frame header and its length.
 */
final class TrackInfo
{
    /**
     * For example "MPEG-1 Layer III".
     */
    final String format;
    /** kbit/s */
    final int bitrate;
    /** Hz */
    final int sampleRate;
    /**
     * 1 for single-channel mode, otherwise 2.
     */
    final int channels;
    /**
     * Audio bytes times 8, divided by the kbit/s bitrate.
     */
    final long durationMillis;

    TrackInfo(String format, int bitrate, int sampleRate, int channels, long durationMillis)
    {
        this.format = format;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.durationMillis = durationMillis;
    }
}
