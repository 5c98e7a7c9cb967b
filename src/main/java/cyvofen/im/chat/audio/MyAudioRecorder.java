/*
 * Records 8 kHz 16-bit mono sound into a WAV file on a background thread and reports its loudness
 * after each tenth of a second. Calls go setOutputFile, prepare, start and stop on the instance
 * from getInstanse. prepare opens the AudioRecord and reserves the header; the thread appends
 * samples and counts them; stop waits for the thread before writing the header with the final
 * sizes. reset releases the AudioRecord and drops the listener.
 */
package cyvofen.im.chat.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone into a WAV file and reports the level as it goes.
 */
public class MyAudioRecorder {
    private static final String TAG = "MyAudioRecorder";
    public static final int SAMPLE_RATE = 8000;

    private static MyAudioRecorder instance;

    private String outputFile;
    private IAudioEvent event;
    private AudioRecord audioRecord;
    private RandomAccessFile wav;
    private Thread thread;
    private volatile boolean recording;
    private long samples;

    /** The shared recorder; a new one when renew is true, the last one reset. */
    public static synchronized MyAudioRecorder getInstanse(boolean renew) {
        if (instance != null && renew) {
            instance.reset();
            instance = null;
        }
        if (instance == null) {
            instance = new MyAudioRecorder();
        }
        return instance;
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare(IAudioEvent event) {
        this.event = event;
        // At least SAMPLE_RATE / 5 = 1600 bytes, which is 800 samples or 0.1 s, the amount each
        // read asks for.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            wav = new RandomAccessFile(outputFile, "rw");
            // Truncates any earlier recording at this path.
            wav.setLength(0);
            wav.write(new byte[44]); // the header is written on stop, when the sizes are known
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + outputFile, e);
        }
        samples = 0;
    }

    public void start() {
        recording = true;
        audioRecord.startRecording();
        thread = new Thread(new Runnable() {
            public void run() {
                // 800 samples per read, a tenth of a second at 8000 Hz; each is written as two
                // little-endian bytes.
                short[] buffer = new short[SAMPLE_RATE / 10];
                byte[] bytes = new byte[buffer.length * 2];
                while (recording) {
                    int n = audioRecord.read(buffer, 0, buffer.length);
                    // A failed or empty read is skipped without ending the loop; only stop or
                    // reset clearing recording ends it.
                    if (n <= 0) {
                        continue;
                    }
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        sum += buffer[i] * (double) buffer[i];
                        bytes[2 * i] = (byte) buffer[i];
                        bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    }
                    try {
                        wav.write(bytes, 0, 2 * n);
                    } catch (IOException e) {
                        Log.e(TAG, "write failed", e);
                    }
                    samples += n;
                    // Level is the mean square in decibels; the floor of 1 keeps silence at 0 dB
                    // rather than taking the log of 0. A mean square of one million gives 60 dB,
                    // step 6; full scale, about 1.07e9, gives about 90 dB, capped at 9.
                    double db = 10 * Math.log10(Math.max(1, sum / n));
                    if (event != null) {
                        event.audioRecordPeriodic(audioRecord.getRecordingState(), Math.min(9, (int) (db / 10)));
                    }
                }
            }
        });
        thread.start();
    }

    /** Stops recording, completes the WAV file and returns its duration in ms. */
    public long stop() {
        recording = false;
        try {
            if (thread != null) {
                // Joining before the header is written makes samples final, and no write from the
                // thread can land after the seek.
                thread.join();
            }
            audioRecord.stop();
            if (wav != null) {
                int dataSize = (int) (samples * 2);
                wav.seek(0);
                wav.write(header(dataSize));
                wav.close();
                wav = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "stop failed", e);
        }
        // Duration from the sample count: 16000 samples at 8000 Hz give 2000 ms. It is returned
        // even if stopping failed.
        return samples * 1000 / SAMPLE_RATE;
    }

    /**
     * Releases the recorder without joining the thread or finishing the file; getInstanse calls it
     * when replacing the instance.
     */
    public void reset() {
        recording = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        thread = null;
        event = null;
    }

    /**
     * A 44-byte PCM WAV header: the RIFF size is 36 plus the data size, the byte rate is 8000 × 2
     * = 16000, and each frame is two bytes.
     */
    private static byte[] header(int dataSize) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;                         // PCM
        h[22] = 1;                         // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);    // byte rate
        h[32] = 2;                         // block align
        h[34] = 16;                        // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, lowest byte first, as WAV requires.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
