/*
 * Checks how SoundFile.create reads MP3 frames from small files built byte by byte in a JUnit
 * temporary folder. The tests assert on frame counts, byte offsets, per-frame gains, sample rate
 * and samples per frame, on the file-name filter, on stopping through the progress listener and on
 * writeFile copying a frame range.
 */
package com.videomaker.core.audio.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalneto.videomaker.Songs;
import com.videomaker.core.helpers.SeekTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the parts back to back into a new temporary-folder file; newFile throws if the name
     * already exists, so each name may be used once per test.
     */
    private File file(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part);
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /**
     * An ID3v2 tag of 20 bytes, then frames of gain 120, 90 and 200 with stray bytes before the
     * last.
     */
    private File tagged(String name) throws Exception {
        // The last four header bytes hold the syncsafe tag size, 20; copyOf zero-pads to the
        // 10-byte header plus 20, so the first frame starts at byte 30.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20};
        return file(name, Arrays.copyOf(tag, 30), Songs.frame(120), Songs.frame(90),
                new byte[]{(byte) 0xff, 0x00, 0x12}, Songs.frame(200));
    }

    @Test
    public void readsTheFramesPastTheTagAndStrayBytes() throws Exception {
        // The upper-case .MP3 extension is still accepted, and a listener that returns true lets
        // the reading go on.
        SoundFile sound = SoundFile.create(tagged("song.MP3").getPath(), fraction -> true);

        assertEquals(3, sound.getNumFrames());
        assertEquals(30, sound.getSeekableFrameOffset(0));
        // 134 is 30 plus one 104-byte frame; 241 adds another 104 and the 3 stray bytes, whose
        // 0xff is followed by 0x00, so no frame header starts there.
        assertEquals(134, sound.getSeekableFrameOffset(1));
        assertEquals(241, sound.getSeekableFrameOffset(2));
        assertEquals(-1, sound.getSeekableFrameOffset(3));
        assertArrayEquals(new int[]{120, 90, 200}, Arrays.copyOf(sound.getFrameGains(), 3));
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
    }

    @Test
    public void readsStereoMpeg2FramesWithACrc() throws Exception {
        // MPEG-2 Layer III with CRC, 32 kbit/s, 22050 Hz, stereo: 104 bytes; the side information
        // starts at bit 48 and global_gain stands at bit 79 for channel 0 and 142 for channel 1.
        byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xff, (byte) 0xf2, 0x40, 0x00}, 104);
        Songs.setByte(frame, 79, 70);
        Songs.setByte(frame, 142, 150);

        SoundFile sound = SoundFile.create(file("stereo.mp3", frame, frame).getPath(), null);

        assertEquals(2, sound.getNumFrames());
        assertEquals(104, sound.getSeekableFrameOffset(1));
        // Channel 1's gain of 150 is what frame 0 reports, not channel 0's 70.
        assertEquals(150, sound.getFrameGains()[0]);
        assertEquals(22050, sound.getSampleRate());
        assertEquals(576, sound.getSamplesPerFrame());
    }

    @Test
    public void onlyMp3NamesAreRead() throws Exception {
        assertNull(SoundFile.create(tagged("song.wav").getPath(), null));
    }

    @Test
    public void aListenerThatSaysStopEndsTheReading() throws Exception {
        assertEquals(1, SoundFile.create(tagged("song.mp3").getPath(), fraction -> false).getNumFrames());
    }

    @Test
    public void writingARangeCopiesExactlyItsFrames() throws Exception {
        SoundFile sound = SoundFile.create(tagged("song.mp3").getPath(), null);
        File out = new File(folder.getRoot(), "out.mp3");

        sound.writeFile(out, 1, 2);

        byte[] written = Files.readAllBytes(out.toPath());
        assertArrayEquals(Songs.frame(90), Arrays.copyOf(written, 104));
        // The output holds just the two frames: the 3 stray bytes before frame 2 are left out.
        assertArrayEquals(Songs.frame(200), Arrays.copyOfRange(written, 104, written.length));
    }

    @Test
    public void theSilenceFrameIsOneSilentFrame() throws Exception {
        SoundFile sound = SoundFile.create(file("silence.mp3", SeekTest.silenceFrame).getPath(), null);

        assertEquals(1, sound.getNumFrames());
        assertEquals(0, sound.getFrameGains()[0]);
    }
}
