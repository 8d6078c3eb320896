/*
 * captureMic blocks its caller, reading the default microphone into memory while the shared
 * volatile flag running is true. stopCapture, called from another thread, clears the flag and ends
 * the loop. The captured PCM is then wrapped as WAV and returned base64-encoded.
 */
package linguist.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default microphone.
 */
public class VoiceCapture {

    /**
     * 16000 Hz, 16-bit, mono, signed, little-endian, so each frame is 2 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    /** Records 16 kHz mono 16-bit until stopCapture; returns base64 WAV, or null without a microphone. */
    public static String captureMic() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
            line.start();
            running = true;
            // 3200 bytes is 1600 frames, or 0.1 s of sound at FORMAT.
            byte[] buf = new byte[3200];
            while (running) {
                // read blocks until the buffer is full, so a stop request takes effect within
                // about 0.1 s.
                int n = line.read(buf, 0, buf.length);
                pcm.write(buf, 0, n);
            }
            line.stop();
            line.close();
            byte[] data = pcm.toByteArray();
            // The frame count is bytes divided by 2; for example, 32000 bytes gives 16000 frames,
            // one second.
            AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), FORMAT,
                    data.length / FORMAT.getFrameSize());
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
            return Base64.getEncoder().encodeToString(wav.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            // The flag is cleared on failure too, so isRunning reports false afterwards.
            running = false;
        }
    }

    public static void stopCapture() {
        running = false;
    }
}
