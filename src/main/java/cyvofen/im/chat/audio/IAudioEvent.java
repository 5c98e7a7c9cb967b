/*
 * Called on the recorder's own thread after each read, with the recording state and the level
 * step.
 */
package cyvofen.im.chat.audio;

/**
 * Called while recording with the recorder's state and the level of what it hears: length runs
 * from 0 (silence) to 9 (loudest), about one step for every 10 dB.
 */
public interface IAudioEvent {
    void audioRecordPeriodic(int status, int length);
}
