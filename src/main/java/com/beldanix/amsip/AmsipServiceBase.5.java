package com.beldanix.amsip;

import android.app.Service;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.util.concurrent.ExecutorService;

/**
 * Abstract service base that owns call audio routing, ringback and ringtone players, vibration and
 * the screen and Wi-Fi locks; player, call and registration work is posted to mExecutorService
 * rather than run on the caller's thread.
 */
public abstract class AmsipServiceBase extends Service {
    private AmsipAccount mAccount;

    private WifiManager.WifiLock mWifiLockCall;

    private AudioManager mAManager;
    private boolean mSpeakerModeOn;
    private boolean mBluetoothScoOn;
    private boolean mBluetoothDeviceIsConnected;
    private boolean mHeadsetIsConnected;


    private String prevent_doublecall;

    private MediaPlayer mPlayer_ringback;
    private MediaPlayer mPlayer_ringtone;
    private Vibrator mVibrator;
    private AmsipTask mAmsipTask;
    private ExecutorService mExecutorService;
    private int registration_id;

    private boolean mAutoExitApp;
    private PowerManager.WakeLock mScreenWakeLock;
    private TelephonyManager mTelephonyManager;

    private void setSpeakerModeOnJob() {
        Boolean apmFlag;
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " AudioMode: setSpeakerModeOn");
        // Speaker mode is applied once: a repeated call returns here before preferences are
        // reloaded or gains reapplied.
        if(mSpeakerModeOn) return;
        mSpeakerModeOn = true;
        // Voice preferences are reloaded first so the speaker-on gains below are current.
        mAccount.OnloadPreferenceVoice(this);
        mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeron, mAccount.key_outputgain_speakeron);
        // A gain of 1.0 on both sides leaves the signal unchanged, so only other values are
        // logged.
        if(mAccount.key_inputgain_speakeron != 1.0 || mAccount.key_outputgain_speakeron != 1.0) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn: amoptionsetvolumegain enabled (input="+ mAccount.key_inputgain_speakeron + "output="+ mAccount.key_outputgain_speakeron + ")");
        }
        checkIfBluetoothDeviceIsConnected();
        // Without earpiece mode and without Bluetooth, the audio mode, APM and input source are
        // left untouched; only the SM-T550 model forces the speakerphone on.
        if(!mAccount.key_haveearpiecemode && !mBluetoothDeviceIsConnected) {
            if (Build.MODEL.equalsIgnoreCase("SM-T550")) mAManager.setSpeakerphoneOn(true);
            return;
        }

        // Bluetooth SCO routing is stopped before the speakerphone is enabled.
        if(mBluetoothDeviceIsConnected) {
            stopRoutingAudioToBluetooth();
        }
        // setMode is skipped when the internal mode already equals the speaker mode.
        if(AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
        }
        mAManager.setSpeakerphoneOn(true);

        apmFlag = false;
        // A preference of "0" selects the WebRTC APM; any other value selects the amsip APM, both
        // configured with false.
        if(mAccount.key_apm_alternative.equalsIgnoreCase("0")) {
            webrtcapm_configure(apmFlag);
        } else {
            amsipapm_configure(apmFlag);
        }

        // AudioInput.mAudiomanager_audio_source is static, so this change applies to later
        // captures, not just this call.
        if(AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn:" + AudioCompatibility.mAudiomanager_audio_source_speakermode );
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
        }
    }

    public boolean IsHeadsetConnected() {
        // Bluetooth state is refreshed before it is read.
        checkIfBluetoothDeviceIsConnected();
        return mHeadsetIsConnected || mBluetoothDeviceIsConnected;
    }

    public void toggleBluetoothSupport() {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " toggleBluetoothSupport");
        checkIfBluetoothDeviceIsConnected();
        // Toggling does nothing when no Bluetooth device is connected.
        if(!mBluetoothDeviceIsConnected) {
            return;
        }

        if(mBluetoothScoOn) {
            stopRoutingAudioToBluetooth();
        } else {
            startRoutingAudioToBluetooth();
        }
    }

    /**
     * The Wi-Fi lock is acquired only when the screen lock is actually taken, so the two stay
     * paired for turnKeepScreenActiveOff.
     */
    private void turnKeepScreenActiveOn() {
        try {
            if(mScreenWakeLock != null && !mScreenWakeLock.isHeld()) {
                mScreenWakeLock.acquire();
                if(mWifiLockCall != null) mWifiLockCall.acquire();
            }
        }
        catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "turnKeepScreenActiveOn - exception", e);
        }
    }

    /**
     * Mirror of turnKeepScreenActiveOn: the Wi-Fi lock is released only when the screen lock was
     * held.
     */
    private void turnKeepScreenActiveOff() {
        try {
            if(mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
                mScreenWakeLock.release();
                if(mWifiLockCall != null) mWifiLockCall.release();
            }
        }
        catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "turnKeepScreenActiveOff - exception", e);
        }
    }

    /**
     * Plays the bundled ringback with voice-communication usage. If that fails, it falls back to
     * the default ringtone, then the notification sound, with signalling usage. If both fail, the
     * field stays null and nothing plays.
     */
    private void startRingbackJob(boolean looping) {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " startRingbackJob");

        // A ringback that is already playing is left running.
        if(mPlayer_ringback != null && mPlayer_ringback.isPlaying()) {
            return;
        }

        try {
            mPlayer_ringback = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes usage = new AudioAttributes.Builder().setUsage(
                        AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(
                        AudioAttributes.CONTENT_TYPE_SPEECH).build();
                mPlayer_ringback.setAudioAttributes(usage);
            }
            mPlayer_ringback.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringback));
            // The communication mode is set before prepare so playback starts in the call audio
            // mode.
            mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer_ringback.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer_ringback = null;
        }

        // fall back to the default ringtone (or notification sound) when the bundled ringback fails
        if(mPlayer_ringback == null) {
            try {
                mPlayer_ringback = new MediaPlayer();
                Uri sourceuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (sourceuri == null) sourceuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                mPlayer_ringback.setDataSource(getApplicationContext(), sourceuri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final AudioAttributes usage =  new AudioAttributes.Builder().setUsage(
                            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).setContentType(
                            AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    mPlayer_ringback.setAudioAttributes(usage);
                }
                mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mPlayer_ringback.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mPlayer_ringback = null;
            }
        }

        if(mPlayer_ringback != null) {
            mPlayer_ringback.setLooping(looping);
            mPlayer_ringback.start();
        }
    }

    /**
     * Silent mode does nothing. Vibrate mode, or normal mode during an active phone call, vibrates
     * with a pattern repeating from index 0: 0 ms delay, 300 on, 200 off, 300 on, 200 off, giving
     * a 1000 ms cycle. Normal mode otherwise plays the ringtone.
     */
    private void startRingtoneJob() {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " startRingtoneJob");

        switch (mAManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if(mVibrator != null) mVibrator.vibrate(new long[]{0L, 300L, 200L, 300L, 200L}, 0);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // a phone call is already in progress: vibrate instead of ringing
                if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if(mVibrator != null) mVibrator.vibrate(new long[]{0L, 300L, 200L, 300L, 200L}, 0);
                    break;
                }

                // A ringtone already playing is not restarted.
                if(mPlayer_ringtone != null && mPlayer_ringtone.isPlaying()) {
                    break;
                }

                // Each do/while(false) block is a breakable step. A failure in any step nulls
                // mPlayer_ringtone, so the later steps skip it and the final block retries from
                // scratch.
                do {
                    try {
                        if (mPlayer_ringtone == null) {
                            mPlayer_ringtone = new MediaPlayer();
                        } else {
                            AmsipLog.i("AmsipServiceBase", "reusing mPlayer_ringtone");
                            // reset returns the reused player to the idle state, which
                            // setDataSource requires.
                            mPlayer_ringtone.reset();
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }
                } while(false);

                do {
                    try {
                        if (mPlayer_ringtone != null) {
                            // Stream type must be set before prepare for it to take effect.
                            mPlayer_ringtone.setAudioStreamType(AudioCompatibility.mAudiomanager_ringtone_stream);
                            AmsipLog.i("AmsipServiceBase", "AudioMode: Mode: MODE_RINGTONE");
                            mAManager.setMode(AudioCompatibility.mAudiomanager_ringtone_mode);
                            Uri sourceuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                            if (sourceuri == null)
                                sourceuri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                            mPlayer_ringtone.setDataSource(getApplicationContext(), sourceuri);
                            mPlayer_ringtone.prepare();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }
                } while(false);

                do {
                    try {
                        if (mPlayer_ringtone != null) {
                            mPlayer_ringtone.setLooping(true);
                            mPlayer_ringtone.start();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }
                } while(false);

                // last attempt with a fresh player and the default ringtone uri
                do {
                    try {
                        // Runs only when an earlier step left the player null; it uses
                        // RingtoneManager.getDefaultUri instead of the actual default ringtone
                        // lookup.
                        if (mPlayer_ringtone == null) {
                            mPlayer_ringtone = new MediaPlayer();
                            mPlayer_ringtone.setAudioStreamType(AudioCompatibility.mAudiomanager_ringtone_stream);
                            AmsipLog.i("AmsipServiceBase", "AudioMode: Mode: MODE_RINGTONE");
                            mAManager.setMode(AudioCompatibility.mAudiomanager_ringtone_mode);
                            Uri sourceuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            mPlayer_ringtone.setDataSource(getApplicationContext(), sourceuri);
                            mPlayer_ringtone.prepare();
                            mPlayer_ringtone.setLooping(true);
                            mPlayer_ringtone.start();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mPlayer_ringtone = null;
                    }
                } while(false);
                break;
        }
    }

    private void startRingtone() {
        try {
            // If the executor rejects the job, the failure is only logged and no ringtone plays.
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) startRingtoneJob");
                    startRingtoneJob();
                    AmsipLog.i("AmsipServiceBase", "job(end) startRingtoneJob");
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) startRingtoneJob");
            e.printStackTrace();
        }
    }

    /**
     * Each stop step has its own try so a failure in one does not skip the others. Both player
     * fields are cleared at the end regardless.
     */
    private void stopPlayerJob() {


        try {
            if(mVibrator != null) mVibrator.cancel();
        }
        catch(Exception e) {
            AmsipLog.i("AmsipServiceBase", "mVibrator.cancel issue:" + e);
        }

        try {
            if(mPlayer_ringback != null && mPlayer_ringback.isPlaying()) {
                try {
                    // A failed stop still falls through to release.
                    mPlayer_ringback.stop();
                }
                catch(Exception e) {
                    AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.stop issue:" + e);
                }
                mPlayer_ringback.release();
            }
        }
        catch(Exception e) {
            AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringback.reset issue:" + e);
        }

        try {
            if(mPlayer_ringtone != null && mPlayer_ringtone.isPlaying()) {
                try {
                    mPlayer_ringtone.stop();
                }
                catch(Exception e) {
                    AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringtone.stop issue:" + e);
                }
                mPlayer_ringtone.release();
                mPlayer_ringtone = null;
            }
        }
        catch(Exception e) {
            AmsipLog.i("AmsipServiceBase", "stopPlayerJob mPlayer_ringtone.reset issue:" + e);
        }

        // Clearing both fields makes the next start build a new player.
        mPlayer_ringback = null;
        mPlayer_ringtone = null;
    }

    public void stopPlayer() {
        try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) stopPlayerJob");
                    stopPlayerJob();
                    AmsipLog.i("AmsipServiceBase", "job(end) stopPlayerJob");
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) stopPlayerJob");
            e.printStackTrace();
        }
    }

    public void deleteRegistrationJob() {
        // The task field is read once into a local for the null check.
        AmsipTask task = mAmsipTask;
        if(task == null) {
            return;
        }

        // Unregistration is attempted only while the task's thread has started and is running;
        // otherwise nothing is sent.
        if(task.thread_started == true && mAmsipTask.running == true) {
            mAmsipTask.amregisterremove(registration_id);
        }
    }
    public void deleteRegistration() {
        try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) deleteRegistrationJob");
                    deleteRegistrationJob();
                    AmsipLog.i("AmsipServiceBase", "job(end) deleteRegistrationJob");
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) deleteRegistrationJob");
            e.printStackTrace();
        }
    }
    /**
     * A second request for the same target, compared case-insensitively, is ignored while the
     * first job is still queued or running; the guard clears when that job ends.
     */
    public void initiateOutgoingCall(String target, boolean autoexitapp) {
        String pending = prevent_doublecall;
        if(pending != null && pending.equalsIgnoreCase(target)) {
            AmsipLog.i("AmsipServiceBase", "job(start) initiateOutgoingCallJob prevent double click to call");
            return;
        }
        prevent_doublecall = target;
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) initiateOutgoingCallJob");
                    // The second argument is 1 in the video variant and 0 here. The last two carry
                    // transfer ids and are 0 for a plain call.
                    initiateOutgoingCallJob(target, 0, 0, 0);
                    AmsipLog.i("AmsipServiceBase", "job(end) initiateOutgoingCallJob");
                    // Cleared only after the job completes, so repeated taps during call setup are
                    // still suppressed.
                    prevent_doublecall = null;
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
        }
    }
    public void initiateOutgoingVideoCall(String target, boolean autoexitapp) {
        String pending = prevent_doublecall;
        if(pending != null && pending.equalsIgnoreCase(target)) {
            AmsipLog.i("AmsipServiceBase", "job(start) initiateOutgoingVideoCall prevent double click to call");
            return;
        }
        prevent_doublecall = target;
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) initiateOutgoingCallJob");
                    initiateOutgoingCallJob(target, 1, 0, 0);
                    AmsipLog.i("AmsipServiceBase", "job(end) initiateOutgoingCallJob");
                    prevent_doublecall = null;
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
        }
    }
    /**
     * Unlike the plain and video calls, transfers skip the duplicate-target guard and leave
     * prevent_doublecall untouched.
     */
    public void initiateOutgoingCallTransfer(String target, boolean autoexitapp, int transfer_cid, int transfer_did) {
        mAutoExitApp = autoexitapp;
        try {
            mExecutorService.execute(new Runnable() {
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) initiateOutgoingCallTransfer");
                    initiateOutgoingCallJob(target, 0, transfer_cid, transfer_did);
                    AmsipLog.i("AmsipServiceBase", "job(end) initiateOutgoingCallTransfer");
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) initiateOutgoingCallTransfer");
            e.printStackTrace();
        }
    }
}
