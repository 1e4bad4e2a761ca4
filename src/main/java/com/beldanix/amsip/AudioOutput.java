package com.beldanix.amsip;

/**
 * State of the audio playback, set by the service and read by the engine.
 */
public class AudioOutput {

    /** playback may run */
    public static volatile boolean beready = false;
    /** playback must be reopened (audio route changed) */
    public static volatile boolean restart = false;
}
