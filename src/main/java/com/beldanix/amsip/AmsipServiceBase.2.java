package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base of the SIP service. The static mAmsipService is what getService() returns. It is
 * reset to null in onDestroy.
 */
public abstract class AmsipServiceBase extends Service {

    private static AmsipServiceBase mAmsipService = null;

    private AmsipTask                  mAmsipTask;
    private AmsipAccount               mAccount;
    private AmsipNotificationManager   mAmsipNotificationManager;
    private boolean                    mSpeakerModeOn;
    private AudioManager               mAManager;
    private Vibrator                   mVibrator;

    private final List<OnAmsipEventListener> mListeners;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothHeadset mBluetoothHeadset;
    private boolean mBluetoothDeviceIsConnected;

    private List<AmsipCall>            mAmsipCalls;
    private List<AmsipCall>            mTerminatedAmsipCalls;

    private ExecutorService            mExecutorService;

    private boolean    broadcastReceiversIsInitialized;
    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler;

    /**
     * This method allows to listen to bluetooth connection/disconnection
     * @param context context used to open the bluetooth profile proxies
     */

    private void checkBluetoothDevice(Context context) {
        // Idempotent: a non-null adapter means the profile proxies were already requested.
        if(mBluetoothAdapter != null) {
            AmsipLog.i("AmsipServiceBase", "mBluetoothAdapter is already opened");
            return;
        }
        try {
            // BluetoothManager is used from API 18 (JELLY_BEAN_MR2). Older releases use the
            // default adapter.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager mBluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager != null) {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                }
            } else {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "Unable get bluetooth adapter", e);
            mBluetoothAdapter = null;
        }
        if(mBluetoothAdapter == null) return;
        try {
            // A disabled adapter resets all bluetooth state, so the next call tries again from
            // scratch.
            if(!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter = null;
                mBluetoothA2dp = null;
                mBluetoothHeadset = null;
                mBluetoothDeviceIsConnected = false;
                return;
            }
        } catch (SecurityException se) {
            // Without bluetooth permission, isEnabled() throws SecurityException. The adapter is
            // dropped so a later call retries.
            AmsipLog.e("AmsipServiceBase", "SecurityException occured // bluetooth support is not granted...", se);
            mBluetoothAdapter = null;
            return;
        }
        // One listener serves both profiles. Callbacks arrive asynchronously after
        // getProfileProxy, so the proxy fields may still be null right after this method returns.
        BluetoothProfile.ServiceListener service = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceConnected");
                try {
                    if (profile == BluetoothProfile.A2DP) {
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                        AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceConnected BluetoothProfile.A2DP");
                    }
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
                        // Marks a device as connected if any headset reports STATE_CONNECTED. This
                        // listener never sets the flag back to false.
                        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                        for (BluetoothDevice device : devices) {
                            int state = mBluetoothHeadset.getConnectionState(device);
                            if (state == BluetoothHeadset.STATE_CONNECTED) {
                                AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceConnected headset device connected: " + device);
                                mBluetoothDeviceIsConnected = true;
                            }
                        }
                    }
                } catch (SecurityException se) {
                    AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceConnected // bluetooth support is not granted...", se);
                    mBluetoothAdapter = null;
                    mBluetoothA2dp = null;
                    mBluetoothHeadset = null;
                    mBluetoothDeviceIsConnected = false;
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceConnected // bluetooth support is broken...", e);
                    mBluetoothAdapter = null;
                    mBluetoothA2dp = null;
                    mBluetoothHeadset = null;
                    mBluetoothDeviceIsConnected = false;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceDisconnected");
                try {
                    if (profile == BluetoothProfile.A2DP) {
                        mBluetoothA2dp = null;
                        AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
                    }
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = null;
                        AmsipLog.i("AmsipServiceBase", "bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
                    }
                } catch (SecurityException se) {
                    AmsipLog.e("AmsipServiceBase", "SecurityException occured // onServiceDisconnected // bluetooth support is not granted...", se);
                    mBluetoothAdapter = null;
                    mBluetoothA2dp = null;
                    mBluetoothHeadset = null;
                    mBluetoothDeviceIsConnected = false;
                } catch (Exception e) {
                    AmsipLog.e("AmsipServiceBase", "Exception occured // onServiceDisconnected // bluetooth support is broken...", e);
                    mBluetoothAdapter = null;
                    mBluetoothA2dp = null;
                    mBluetoothHeadset = null;
                    mBluetoothDeviceIsConnected = false;
                }
            }
        };
        mBluetoothAdapter.getProfileProxy(context, service, BluetoothProfile.HEADSET);
        mBluetoothAdapter.getProfileProxy(context, service, BluetoothProfile.A2DP);
    }

    /**
     * Closes only the proxies that were obtained. All fields are reset whether or not closing
     * throws.
     */
    private void closeBluetoothDevice() {
        try {
            if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }
            if (mBluetoothAdapter != null && mBluetoothA2dp != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            }
            mBluetoothAdapter = null;
            mBluetoothA2dp = null;
            mBluetoothHeadset = null;
            mBluetoothDeviceIsConnected = false;
        } catch (SecurityException se) {
            AmsipLog.e("AmsipServiceBase", "SecurityException occured // closeBluetoothDevice // bluetooth support is not granted...", se);
            mBluetoothAdapter = null;
            mBluetoothA2dp = null;
            mBluetoothHeadset = null;
            mBluetoothDeviceIsConnected = false;
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "Exception occured // closeBluetoothDevice // bluetooth support is broken...", e);
            mBluetoothAdapter = null;
            mBluetoothA2dp = null;
            mBluetoothHeadset = null;
            mBluetoothDeviceIsConnected = false;
        }
    }

    /**
     * Copies raw resource res into filesDir + dirname + "/" + filename, once only. An existing
     * file is never overwritten. dirname is appended to the base path as is, so it needs a leading
     * separator, e.g. "/ring" gives <filesDir>/ring.
     */
    private void  createFileFromRessource(String filename, String dirname, int res) {
        String baseDir=getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
        String fullPath=baseDir + dirname;
        File fic=new File(fullPath , filename);
        /* one must create permanent file */
        try {
            File dir = new File(fullPath);
            if (!dir.exists()) {
                // mkdir() creates one level only. On failure it is logged, and createNewFile below
                // then throws an IOException, which is printed.
                if (dir.mkdir())
                    AmsipLog.i("AmsipServiceBase", dirname + " directory Created");
                else
                    AmsipLog.e("AmsipServiceBase", dirname + " directory Not created");
            }
            if (!fic.exists() && fic.createNewFile()) {
                BufferedOutputStream oos = new BufferedOutputStream(new FileOutputStream(fic));
                BufferedInputStream ois = new BufferedInputStream(getResources().openRawResource(res));
                // Copies in 2048-byte chunks until read() returns -1 at end of stream.
                byte buf[] = new byte[2048];
                int len;
                while ((len = ois.read(buf)) > 0)
                    oos.write(buf, 0, len);
                oos.flush();
                oos.close();
                AmsipLog.i("AmsipServiceBase", fic.getAbsolutePath() + " Created");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        int loop=0;
        AmsipLog.i("AmsipServiceBase", "lifecycle // onDestroy");

        // Any non-zero global_failure skips the whole teardown: receivers stay registered, the
        // executor keeps running and the singleton stays set.
        if(AmsipTask.global_failure!=0) return;
        // Waits up to 20 × 100 ms = 2 s for the receivers to be registered. If they still are not,
        // it returns without any teardown.
        while(!broadcastReceiversIsInitialized) {
            /* not initialized yet: wait, give up after 20 tries */
            loop++;
            try {
                AmsipLog.i("AmsipServiceBase", "Waiting for init to be over!");
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(loop==20) return;
        }
        // Cleared before unregistering, so a second onDestroy falls into the wait loop and returns
        // instead of unregistering the same receivers twice.
        broadcastReceiversIsInitialized=false;
        unregisterReceiver(amsipBroadcastReceiver);
        unregisterReceiver(networkBroadcastReceiver);
        unregisterReceiver(amsipAlarmBroadcastReceiver);
        unregisterReceiver(amsipPhoneStateBroadcastReceiver);

        try {
            // StopAmsipLayer is submitted after any call-event jobs already queued. shutdown()
            // below lets those queued jobs finish.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase","job(start_last) StopAmsipLayer");
                    StopAmsipLayer();
                    AmsipLog.i("AmsipServiceBase","job(end_last) StopAmsipLayer");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) StopAmsipLayer");
            e.printStackTrace();
        }
        stopPlayer();
        // After shutdown() no new job is accepted. onAmsipCallEvent then fails to submit, and its
        // exception is only logged.
        mExecutorService.shutdown();
        try {
            // Waits at most 40 s for queued jobs. On timeout this only logs thread names and
            // stacks, and teardown continues regardless.
            if (!mExecutorService.awaitTermination(40, TimeUnit.SECONDS)) {
                /* some jobs remain ? */
                Thread.dumpStack();
                for (Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
                    Thread th = it.next();
                    AmsipLog.i("AmsipServiceBase","vbyantisip dl2: " + th.getName());
                    for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
                        AmsipLog.i("AmsipServiceBase", "vbyantisip dl2 ste: " + s);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mExecutorService = null;
        messageHandler = null;
        // Called only after the executor has drained or timed out, so jobs that have finished no
        // longer touch mAmsipTask.
        mAmsipTask.amquit();

        if(mAmsipNotificationManager != null)
            mAmsipNotificationManager.removeListener();

        // From here getService() returns null.
        mAmsipService = null;

        mAmsipTask = null;
        mAccount = null;
        // The call lists become null. closeAudioIfNotRequired iterates mAmsipCalls, so it must not
        // run after this point.
        mAmsipCalls.clear();
        mAmsipCalls = null;
        mTerminatedAmsipCalls.clear();
        mTerminatedAmsipCalls= null;
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();
        turnKeepScreenActiveOff();
        AudioOutput.beready=false;
        AudioInput.beready=false;
        mAManager = null;
        mVibrator = null;
        // The listener list is guarded by its own monitor, so clearing it must hold that lock.
        synchronized(mListeners){
            mListeners.clear();
        }
        closeBluetoothDevice();

        AmsipLog.i("AmsipServiceBase", "lifecycle // onDestroy: done");
    }

    public static AmsipServiceBase getService() {
        return AmsipServiceBase.mAmsipService;
    }



    public AmsipTask getAmsipTask() {
        return mAmsipTask;
    }

    protected void setAccount(AmsipAccount account)  {
        mAccount = account;
    }

    public AmsipAccount getAccount()  {
        return mAccount;
    }

    protected void setAmsipNotificationManager(AmsipNotificationManager amNotifManager) {
        mAmsipNotificationManager = amNotifManager;
    }

    public AmsipNotificationManager getAmsipNotifcationManager() {
        return mAmsipNotificationManager;
    }

    /**
     * Three exclusive modes. With force set and APM not allowed in earpiece mode, both canceller
     * and limiter are off. Otherwise, with the echo limiter, the canceller is off and the limiter
     * is on. Otherwise the limiter is off and the canceller follows isEchoCancellation().
     */
    private void amsipapm_configure(Boolean force) {

        if(!mAccount.key_apm_in_earpiecemode && force) {
            /* null values will cancel software echo canceller */
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i("AmsipServiceBase", "earpiece_mode: echo canceller disabled");
            try {
                Float key_threshold = mAccount.key_threshold;
                Float key_speed = mAccount.key_speed;
                Float key_force = mAccount.key_force;
                Integer key_sustain = mAccount.key_sustain;
                // Exceptions from reading the account values or applying them are only logged. The
                // canceller setting made above stays in place.
                mAmsipTask.amoptionsetecholimitation(0, key_threshold, key_speed, key_force, key_sustain);
                AmsipLog.i("AmsipServiceBase", "earpiece_mode: echo limitation disabled");

            } catch (Exception e) {
                AmsipLog.e("AmsipServiceBase", "amsipapm_configure // exception" + e);
            }
            return;
        }
        else if(mAccount.key_echo_limiter) {
            /* null values will cancel software echo canceller */
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: echo canceller enabled");
            /* set correct values (after echo canceller is disabled) */
            try {
                Float key_threshold = mAccount.key_threshold;
                Float key_speed = mAccount.key_speed;
                Float key_force = mAccount.key_force;
                Integer key_sustain = mAccount.key_sustain;
                mAmsipTask.amoptionsetecholimitation(1, key_threshold, key_speed, key_force, key_sustain);
                AmsipLog.i("AmsipServiceBase", "speaker_mode: echo limitation enabled");

            } catch (Exception e) {
                AmsipLog.e("AmsipServiceBase", "amsipapm_configure // exception" + e);
            }
            return;
        }

        try {
            Float key_threshold = mAccount.key_threshold;
            Float key_speed = mAccount.key_speed;
            Float key_force = mAccount.key_force;
            Integer key_sustain = mAccount.key_sustain;
            mAmsipTask.amoptionsetecholimitation(0, key_threshold, key_speed, key_force, key_sustain);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: echo limitation disabled");

        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "amsipapm_configure // exception" + e);
        }


        if(mAccount.isEchoCancellation()) {
            mAmsipTask.amoptionenableechocanceller(1, 160, 3200);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: echo canceller enabled");
        }
        else {
            /* null values will cancel software echo canceller */
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: echo canceller disabled");
        }
    }

    private void webrtcapm_configure(Boolean force) {
        int key_echo_canceller_on = 0;
        int key_ns = 0;
        int key_ns_level = 3;
        int key_agc = 0;
        int key_hpf = 0;

        // Same force rule as amsipapm_configure: in earpiece mode without key_apm_in_earpiecemode,
        // AEC, NS, AGC and HPF all stay off.
        if (!mAccount.key_apm_in_earpiecemode && force) {
            /* do not use ns/hpf/agc */
            mAmsipTask.amoptionenablewebrtcapm(0, 0, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "earpiece_mode: audio processing (aec/ns/agc/hpf) disabled");
            return;
        }

        // The echo limiter setting also turns on the webrtc echo canceller.
        if (mAccount.isEchoCancellation() || mAccount.key_echo_limiter)
            key_echo_canceller_on = 1;
        if(mAccount.key_agc) key_agc = 1;
        if(mAccount.key_noisesuppression) key_ns = 1;
        if(mAccount.key_highpassfilter) key_hpf = 1;

        // The first argument is the overall switch. It is 1 when at least one of AEC, AGC, NS or
        // HPF is requested.
        if (key_echo_canceller_on == 1 || key_agc == 1 || key_ns == 1 || key_hpf == 1) {
            mAmsipTask.amoptionenablewebrtcapm(1, key_echo_canceller_on, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: audio processing (aec/ns/agc/hpf) enabled");
        } else {
            mAmsipTask.amoptionenablewebrtcapm(0, key_echo_canceller_on, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: audio processing (aec/ns/agc/hpf) disabled");
        }
    }

    /**
     * Only lines with cid > 0 count. Status 2 is treated as an active call, and status below 2 as
     * ringing or progressing.
     */
    private void closeAudioIfNotRequired() {
        AmsipLog.i("AmsipServiceBase", "closeAudioIfNotRequired");
        /* exit if any line is active... */
        int activecalls = 0;
        for (AmsipCall call : mAmsipCalls) {
            if (call.getCid() > 0) {
                if (call.getStatus() == 2) {
                    activecalls++;
                }
            }
        }
        // An active call keeps the audio route and mode. Only the player is stopped.
        if (activecalls > 0) {
            /* there is an active call, we can't stop audio stream now */
            stopPlayerJob();
            return;
        }
        /* exit if any line is ringing or progressing... we should keep the
         * audio stream while trying to use a better audio codec
         */
        for (AmsipCall call : mAmsipCalls) {
            if (call.getCid() > 0) {
                if (call.getStatus() < 2) {
                    /* incoming call ringing */
                    /* oucoming call progressing */
                    return;
                }
            }
        }
        // Full teardown runs only when no line with cid > 0 has status 2 or lower. Speaker mode is
        // turned off first, then bluetooth routing, then the audio mode goes back to normal.
        stopPlayerJob();
        if (mSpeakerModeOn) {
            setSpeakerModeOffJob();
        }
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();
        turnKeepScreenActiveOff();
        AudioOutput.beready=false;
        AudioInput.beready=false;
    }

    /**
     * Each event runs as a job on the executor. evt is released only inside the job, after
     * onAmsipCallEventJob returns. If submission throws, evt is not released here.
     */
    private void onAmsipCallEvent(final int event, final long evt) {
        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase","job(start) onAmsipCallEventJob [evt="+event+"]");
                    onAmsipCallEventJob(event,evt);
                    mAmsipTask.ameventrelease(evt);
                    AmsipLog.i("AmsipServiceBase", "job(end) onAmsipCallEventJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipCallEventJob");
            e.printStackTrace();
        }
    }
}
