package com.videomaker.core.helpers;

/**
 * What the fast-seek test plays and the times it measures: playStartTime when playback was seen
 * to start, playEndTime when it completed.
 */
public class SeekTest {
    /**
     * One MP3 frame of silence: an MPEG-1 Layer III header (32 kbit/s, 44100 Hz, mono, no CRC)
     * whose side information and data are all zero.
     */
    public static byte[] silenceFrame = new byte[104];

    static {
        silenceFrame[0] = (byte) 0xff;
        silenceFrame[1] = (byte) 0xfb;
        silenceFrame[2] = (byte) 0x10;
        silenceFrame[3] = (byte) 0xc4;
    }

    public static long playStartTime;
    public static long playEndTime;
}
