package com.videomaker.core.audio.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The MPEG audio Layer III frames of an MP3 file: each frame's byte offset, length and gain (the
 * largest global_gain of its granules and channels), which the waveform draws and the save copies.
 */
public class SoundFile {
    public interface ProgressListener {
        /**
         * Called while reading with the fraction of the file's bytes read; false stops reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    // Layer III bitrates in kbit/s by bitrate index, for MPEG-1 and for MPEG-2 and 2.5.
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private byte[] data;
    private int numFrames;
    private int[] frameOffsets = new int[64];
    private int[] frameLens = new int[64];
    private int[] frameGains = new int[64];
    private int sampleRate;
    private int samplesPerFrame;

    /**
     * Reads the frames of an ".mp3" file; null for any other name.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        if (!path.toLowerCase().endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.readFile(new File(path), progressListener);
        return soundFile;
    }

    private void readFile(File file, ProgressListener progressListener) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        data = bytes.toByteArray();
        int pos = 0;
        // An ID3v2 tag: "ID3", version, flags, then its size in four 7-bit bytes; a footer adds 10.
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        while (pos + 4 <= data.length) {
            int frameLen = readFrame(pos);
            if (frameLen <= 0) {
                pos++;
                continue;
            }
            pos += frameLen;
            if (progressListener != null && !progressListener.reportProgress((double) pos / data.length)) {
                break;
            }
        }
    }

    /**
     * Keeps the frame whose header is at pos and returns its length, or 0 when no valid frame
     * starts there.
     */
    private int readFrame(int pos) {
        int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff, b3 = data[pos + 3] & 0xff;
        int version = (b1 >> 3) & 3; // 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        int rate = SAMPLE_RATES_V1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int frameLen = (mpeg1 ? 144 : 72) * bitrate / rate + ((b2 >> 1) & 1);
        if (pos + frameLen > data.length) {
            return 0;
        }
        // Side information follows the header and its CRC, if any: MPEG-1 has 2 granules, a 9-bit
        // main_data_begin, private bits and scfsi; MPEG-2 and 2.5 have 1 granule, an 8-bit
        // main_data_begin and private bits. global_gain is 21 bits into each granule's channel.
        int channels = (b3 >> 6) == 3 ? 1 : 2;
        int bit = ((pos + 4 + ((b1 & 1) == 0 ? 2 : 0)) << 3)
                + (mpeg1 ? 9 + (channels == 1 ? 5 : 3) + 4 * channels : 8 + channels);
        int gain = 0;
        for (int i = 0; i < (mpeg1 ? 2 : 1) * channels; i++) {
            gain = Math.max(gain, readBits(bit + 21, 8));
            bit += mpeg1 ? 59 : 63;
        }
        if (numFrames == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLens = Arrays.copyOf(frameLens, numFrames * 2);
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        if (numFrames == 0) {
            sampleRate = rate;
            samplesPerFrame = mpeg1 ? 1152 : 576;
        }
        frameOffsets[numFrames] = pos;
        frameLens[numFrames] = frameLen;
        frameGains[numFrames] = gain;
        numFrames++;
        return frameLen;
    }

    private int readBits(int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * The byte offset of a frame in the file, or -1 for a frame outside it.
     */
    public int getSeekableFrameOffset(int frame) {
        return frame < 0 || frame >= numFrames ? -1 : frameOffsets[frame];
    }

    /**
     * Copies the frames from startFrame to startFrame + numFrames as they are, so the output is an
     * MP3 of that range.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            for (int i = startFrame; i < startFrame + numFrames && i < this.numFrames; i++) {
                out.write(data, frameOffsets[i], frameLens[i]);
            }
        }
    }
}
