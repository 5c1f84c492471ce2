package com.Syvoto.song.miido;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio file off the main thread: the first MPEG audio frame header (after an ID3v2 tag,
 * if any) gives the format, bitrate, sample rate and channels, and the length of the audio data
 * the duration (a constant bitrate is assumed). The listener hears the result on the main thread;
 * when it is an error, the failure step runs after it.
 */
final class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo>
{
    interface Listener
    {
        void onError(String message, int code);

        void onTrackInfo(TrackInfo trackInfo);
    }

    /**
     * Codes passed to Listener.onError. ERROR_CANCELLED comes only from onCancelled, which does
     * not run the failure step.
     */
    static final int ERROR_READING = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_AUDIO = -3;

    /** kbit/s by bitrate index: MPEG-1 layers I, II, III, then MPEG-2/2.5 layer I, layers II and III. */
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /** Hz for MPEG-1; MPEG-2 has half, MPEG-2.5 a quarter. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private static final String[] LAYERS = {"I", "II", "III"};

    private final AssetManager assets;
    private final String path;
    private final Listener listener;
    private final Runnable whenFailed;
    private String errorMessage;
    private int errorCode;

    TrackInfoTask(Context context, String path, Listener listener, Runnable whenFailed)
    {
        this.assets = context.getAssets();
        this.path = path;
        this.listener = listener;
        this.whenFailed = whenFailed;
    }

    @Override
    protected TrackInfo doInBackground(Void... unused)
    {
        try
        {
            TrackInfo info = parse(readFile(assets, path));
            if (info == null)
            {
                // A readable file without a valid frame header at its start (after any ID3v2 tag)
                // counts as an error.
                errorCode = ERROR_NOT_AUDIO;
                errorMessage = path + " is not MPEG audio";
            }
            return info;
        }
        catch (IOException e)
        {
            errorCode = ERROR_READING;
            errorMessage = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // A null result means doInBackground has set errorMessage and errorCode.
        if (info != null)
        {
            listener.onTrackInfo(info);
        } else
        {
            listener.onError(errorMessage, errorCode);
            whenFailed.run();
        }
    }

    @Override
    protected void onCancelled()
    {
        listener.onError(path + ": cancelled", ERROR_CANCELLED);
    }

    /** A path that is not absolute names one of the app's assets. */
    static byte[] readFile(AssetManager assets, String path) throws IOException
    {
        // The whole file is held in memory, because the frame header sits near the start and an
        // ID3v1 tag at the end.
        try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : assets.open(path))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    /** Null when the data does not start with an MPEG audio frame. */
    static TrackInfo parse(byte[] data)
    {
        int start = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
            start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        if (start + 4 > data.length)
            return null;
        int header = (data[start] & 0xff) << 24 | (data[start + 1] & 0xff) << 16
                | (data[start + 2] & 0xff) << 8 | (data[start + 3] & 0xff);
        int version = header >>> 19 & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5, 1: reserved
        int layer = 4 - (header >>> 17 & 3); // 4: reserved
        int bitrateIndex = header >>> 12 & 15;
        int rateIndex = header >>> 10 & 3;
        // The top 11 bits must be the frame sync. Reserved version, layer and rate are refused,
        // and so are bitrate indexes 0 (free) and 15 (bad).
        if (header >>> 21 != 0x7ff || version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15
                || rateIndex == 3)
            return null;
        int bitrate = BITRATES[version == 3 ? layer - 1 : layer == 1 ? 3 : 4][bitrateIndex];
        // Rate index 0 gives 44100 for MPEG-1, 44100 >> 1 = 22050 for MPEG-2 and 44100 >> 2 =
        // 11025 for MPEG-2.5.
        int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int channels = (header >>> 6 & 3) == 3 ? 1 : 2;
        // A trailing ID3v1 tag is 128 bytes of non-audio.
        int audioBytes = data.length - start - (TrackTagsReader.tagOffset(data) >= 0 ? 128 : 0);
        String format = "MPEG-" + (version == 3 ? "1" : version == 2 ? "2" : "2.5") + " Layer " + LAYERS[layer - 1];
        // Bytes times 8 over kbit/s gives milliseconds: 32000 bytes at 128 kbit/s give 256000 /
        // 128 = 2000 ms.
        return new TrackInfo(format, bitrate, sampleRate, channels, audioBytes * 8L / bitrate);
    }
}
