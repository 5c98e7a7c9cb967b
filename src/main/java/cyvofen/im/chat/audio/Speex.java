/*
 * Reads a PCM WAV file, takes the channel count and sample rate from its fixed 44-byte header, and
 * feeds the remaining bytes frame by frame through a JSpeex encoder into an Ogg Speex writer. The
 * encoder and the writer are set up with the same mode, rate and channels. The header is written
 * before any packet, and the writer is closed after the last frame. Any IOException is logged
 * under the tag "Speex", and the method then returns without throwing.
 */
package cyvofen.im.chat.audio;

import android.util.Log;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Encodes a 16-bit PCM WAV file into an Ogg Speex file with JSpeex, at the WAV's sample rate.
 */
public class Speex {
    private static final int QUALITY = 8;

    public void speexenc(String wavPath, String spxPath) {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(wavPath));
            byte[] header = new byte[44];
            in.readFully(header);
            // Little-endian 16-bit field: for example, bytes 0x01 and 0x00 give 1 channel.
            int channels = (header[22] & 0xff) | (header[23] & 0xff) << 8;
            // Little-endian 32-bit field: for example, bytes 0x80, 0x3E, 0 and 0 give 0x3E80 =
            // 16000, which picks mode 1 on the next line.
            int rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
            int mode = rate < 12000 ? 0 : rate < 24000 ? 1 : 2;  // narrow, wide, ultra-wide band

            SpeexEncoder encoder = new SpeexEncoder();
            encoder.init(mode, QUALITY, rate, channels);
            OggSpeexWriter writer = new OggSpeexWriter(mode, rate, channels, 1, false);
            writer.open(spxPath);
            writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);

            // Holds one encoder frame at two bytes per 16-bit sample for each channel.
            byte[] frame = new byte[2 * channels * encoder.getFrameSize()];
            byte[] packet = new byte[2048];
            int n;
            // read returns -1 at end of file, so the loop stops only when a read yields nothing; a
            // short first read still starts a frame.
            while ((n = in.read(frame)) > 0) {
                while (n < frame.length) {  // fill the frame, or pad the last one with silence
                    int more = in.read(frame, n, frame.length - n);
                    if (more <= 0) {
                        Arrays.fill(frame, n, frame.length, (byte) 0);
                        n = frame.length;
                    } else {
                        n += more;
                    }
                }
                // Every frame handed over is full length, because the loop above fills or pads it.
                encoder.processData(frame, 0, frame.length);
                int size = encoder.getProcessedData(packet, 0);
                // A zero-size result writes no packet.
                if (size > 0) {
                    writer.writePacket(packet, 0, size);
                }
            }
            writer.close();
            in.close();
        } catch (IOException e) {
            Log.e("Speex", "encoding " + wavPath + " failed", e);
        }
    }
}
