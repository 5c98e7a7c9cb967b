/*
 * Tests voice messages in the chat screen under Robolectric, with a loopback server on port 8090
 * and a fake microphone that plays a 440 Hz tone. setUp opens a chat with DOCTOR and switches the
 * input to voice. Each test then calls record, which sets the tone through hear and presses the
 * button. It next releases the button, slides off it, or reads the level image. tearDown must run
 * before the next setUp, so the port is free again and no earlier tone stays in place.
 */
package com.cyvofen.im;

import static com.cyvofen.im.ChatHost.DOCTOR;
import static com.cyvofen.im.ChatHost.adapter;
import static com.cyvofen.im.ChatHost.await;
import static com.cyvofen.im.ChatHost.chatIntent;
import static com.cyvofen.im.ChatHost.draw;
import static com.cyvofen.im.ChatHost.lastRow;
import static com.cyvofen.im.ChatHost.openChat;
import static com.cyvofen.im.ChatHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import imserver.IMServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private IMServer server;
    private IMActivity activity;
    private View button;
    /**
     * Counts the samples handed out so far; the recording side adds to it and the test thread
     * polls it in await. It is not reset between record calls within one test.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The port must match the host that recordSendAndPlayVoice expects in the uploaded URL.
        server = IMServer.start(8090);
        startApp();
        activity = openChat(chatIntent(DOCTOR, "doctor"));
        // The audio send button is looked up only after switching to voice input.
        activity.findViewById(R.id.chat_voice_change_button).performClick();
        button = activity.findViewById(R.id.chat_input_audio_send_button);
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears a tone of the given amplitude for the given time, then blocks in silence. */
    private void hear(int amplitude, double seconds) {
        // The tone runs at 8000 samples per second, so 2.5 s gives 20000 samples.
        int total = (int) (seconds * 8000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Gives at most what is left of the tone; once all of it has been served, every
                // read sleeps 5 ms and returns 0, so the recorder gets silence without a busy
                // loop.
                int n = Math.min(size, total - served.get());
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                for (int i = 0; i < n; i++) {
                    // The phase counts on from served, so the sine stays continuous across reads
                    // of any size.
                    buffer[offset + i] = (short) (amplitude * Math.sin((served.get() + i) * 2 * Math.PI * 440 / 8000));
                }
                served.addAndGet(n);
                return n;
            }
        });
    }

    private void touch(int action, float y) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. y = 10 falls
        // inside the button and y = -40 lies above its top.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Holds the record button until all is heard; returns the level image shown then. */
    private int record(int amplitude, double seconds) {
        hear(amplitude, seconds);
        touch(MotionEvent.ACTION_DOWN, 10);
        // Waits until the whole tone has been read, e.g. 2.0 s means served == 16000. The main
        // looper is then idled so the UI updates posted during recording take effect before the
        // float image is read.
        await(() -> served.get() == (int) (seconds * 8000));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.findViewById(R.id.im_chat_record_status_float).getBackground()).getCreatedFromResId();
    }

    private File[] recordings() {
        // Recordings that are discarded must leave no .wav behind here.
        return activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".wav"));
    }

    /** A 2.5 s recording is sent as a 2 s voice message with a Speex copy; tapping plays it, tapping again stops. */
    @Test
    public void recordSendAndPlayVoice() throws Exception {
        record(20000, 2.5);
        touch(MotionEvent.ACTION_UP, 10);
        // Waiting for the sent status, and not just for a row, makes sure the upload has finished.
        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        ChatMessage voice = lastRow(activity);
        assertEquals(ChatMessage.MessageType.voice, voice.getType());
        // 2.5 s of tone is reported as a whole 2 seconds, and the label later shows 2".
        assertEquals(2, voice.getVoiceDuration());
        // The Speex copy is expected next to the WAV under the same base name.
        File spx = new File(voice.getLocalContent().replace(".wav", ".spx"));
        assertTrue(voice.getContent().startsWith("http://127.0.0.1:8090/files/"));

        File decoded = new File(spx.getParent(), "decoded.wav");
        // JSpeexDec is loaded by reflection from the default package. parseArgs takes the input
        // and output paths, and decode writes a WAV.
        Class<?> decoder = Class.forName("JSpeexDec");
        Object dec = decoder.getConstructor().newInstance();
        decoder.getMethod("parseArgs", String[].class).invoke(dec, (Object) new String[]{spx.getPath(), decoded.getPath()});
        decoder.getMethod("decode").invoke(dec);
        // 2 s of 16-bit mono at 8000 Hz is 32000 bytes, so the decoded file must be longer than
        // that.
        assertTrue(decoded.length() > 2 * 8000 * 2);
        try (RandomAccessFile wav = new RandomAccessFile(decoded, "r")) {
            // Skips the 44-byte WAV header and one second of samples (16000 bytes), then reads 800
            // samples, which is 0.1 s or 44 cycles of the tone. readShort is big-endian and WAV is
            // little-endian, hence reverseBytes. The threshold of 5000, against an amplitude of
            // 20000, leaves room for codec loss.
            wav.seek(44 + 8000 * 2);
            int peak = 0;
            for (int i = 0; i < 800; i++) {
                peak = Math.max(peak, Math.abs((short) Short.reverseBytes(wav.readShort())));
            }
            assertTrue("decoded peak " + peak, peak > 5000);
        }

        View row = draw(activity, 0);
        assertEquals("2\"", ((TextView) row.findViewById(R.id.im_message_audio_duration_right)).getText().toString());
        ImageView icon = row.findViewById(R.id.im_message_right_audio_content);
        // Gives the shadow player media info for the local WAV path: 2500 ms long and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getLocalContent()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        icon.performClick();
        assertTrue(activity.isPlaying());
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        icon.performClick();
        assertFalse(activity.isPlaying());
        // After stopping, the icon goes back to the still drawable instead of the animation.
        assertEquals(R.drawable.chat_message_voice_right, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void oneSecondOrLessIsDiscarded() {
        // Exactly 8000 samples counts as too short. The float shows the short image and neither a
        // file nor a row is kept.
        record(20000, 1.0);
        touch(MotionEvent.ACTION_UP, 10);
        assertEquals(R.drawable.chat_record_duration_short,
                shadowOf(activity.findViewById(R.id.im_chat_record_status_float).getBackground()).getCreatedFromResId());
        assertEquals(0, recordings().length);
        assertEquals(0, adapter(activity).getCount());
    }

    @Test
    public void slidingAboveTheButtonCancels() {
        record(20000, 2.0);
        // Moving 40 px above the button switches the float to the cancel image, and releasing
        // there discards the recording.
        touch(MotionEvent.ACTION_MOVE, -40);
        assertEquals(R.drawable.chat_record_cancel,
                shadowOf(activity.findViewById(R.id.im_chat_record_status_float).getBackground()).getCreatedFromResId());
        touch(MotionEvent.ACTION_UP, -40);
        assertEquals(0, recordings().length);
        assertEquals(0, adapter(activity).getCount());
    }

    @Test
    public void louderSoundShowsHigherLevel() {
        // An amplitude of 60 maps to the lowest level image and 20000 to the highest.
        assertEquals(R.drawable.chat_voice_volumn_1, record(60, 0.5));
        touch(MotionEvent.ACTION_UP, 10);
        // Without this reset, served would already equal the second tone's 4000 samples, so hear
        // would serve nothing.
        served.set(0);
        assertEquals(R.drawable.chat_voice_volumn_5, record(20000, 0.5));
        touch(MotionEvent.ACTION_UP, 10);
    }
}
