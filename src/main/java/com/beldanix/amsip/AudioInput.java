package com.beldanix.amsip;

/**
 * State of the audio capture, set by the service and read by the engine.
 */
public class AudioInput {

    /** capture may run */
    public static volatile boolean beready = false;
    /** capture must be reopened (audio route changed) */
    public static volatile boolean restart = false;
    /** MediaRecorder.AudioSource used to capture */
    public static volatile int mAudiomanager_audio_source;
}
