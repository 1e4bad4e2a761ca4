package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Audio modes, stream types and record sources used for calls. The configure methods set the
 * plain Android values; the service calls them in onCreate before reading the fields.
 */
public class AudioCompatibility {

    public static int mAudiomanager_mode_internal;
    public static int mAudiomanager_mode_speakermode;
    /** mode set before the call mode; negative: none */
    public static int mAudiomanager_wa_galaxyS;
    public static int mAudiomanager_ringtone_mode;
    public static int mAudiomanager_stream_type;
    public static int mAudiomanager_ringtone_stream;
    public static int mAudiomanager_audio_source_internal;
    public static int mAudiomanager_audio_source_speakermode;

    public static void configureAudioManagerMode(Context context) {
        mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
        mAudiomanager_wa_galaxyS = -1;
        mAudiomanager_ringtone_mode = AudioManager.MODE_RINGTONE;
    }

    public static void configureAudioManagerStreamType() {
        mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
        mAudiomanager_ringtone_stream = AudioManager.STREAM_RING;
    }

    public static void configureAudioRecordAudioSource() {
        mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /** rate if the device records mono 16 bit at it, else 44100 (the rate every device has) */
    public static int getRate(int rate) {
        if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0)
            return rate;
        return 44100;
    }
}
