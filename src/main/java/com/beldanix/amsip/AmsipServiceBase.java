package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps track of AmsipEvent despite short disconnection/network lost on UI side (rotating screen)
 *
 */
public abstract class AmsipServiceBase extends Service
{
    private final String mTag = "AmsipServiceBase";

    public static int mMssocketreader_videoport = 5676;

    private static final String VBYANTISIP_WAKELOCK = "vbyantisip:com.beldanix.VBYANTISIP_CAUSES_WAKEUP";
    private static final String VBYANTISIP_WIFILOCK = "com.beldanix.VBYANTISIP_WIFI_LOCK";
    private static final String VBYANTISIP_ALARM_WAKEUP = "com.beldanix.VBYANTISIP_ALARM_WAKEUP";
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver = null;

    private static AmsipServiceBase mAmsipService;
    private ExecutorService mExecutorService;
    private AmsipTask mAmsipTask;
    private AmsipAccount mAccount;
    private AmsipNotificationManager mAmsipNotificationManager;
    private AmsipBroadcastReceiver amsipBroadcastReceiver = null;
    private NetworkBroadcastReceiver networkBroadcastReceiver = null;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver = null;
    private boolean broadcastReceiversIsInitialized = false;
    private boolean mBluetoothDeviceIsConnected = false;
    private boolean mHeadsetIsConnected = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2dp;
    private AudioManager mAManager;
    private TelephonyManager mTelephonyManager;
    private Vibrator mVibrator;

    private MediaPlayer mPlayer_ringback=null;
    private MediaPlayer mPlayer_ringtone=null;

    private final List<OnAmsipEventListener> mListeners = Collections.synchronizedList(new ArrayList<OnAmsipEventListener>());
    private List<AmsipCall> mAmsipCalls = new ArrayList<AmsipCall>();
    private List<AmsipCall> mTerminatedAmsipCalls = new ArrayList<AmsipCall>();
    private boolean mSpeakerModeOn;

    private final int mMaxConcurentCall=1;
    private int registration_id = 0;

    public void addListener(OnAmsipEventListener listener) {
        // Holding the lock while replaying status and current calls keeps the handler from sending
        // events to this listener until it has caught up.
        synchronized (mListeners) {
            AmsipLog.i(mTag, "mListeners -> addListener");
            mListeners.add(listener);
            // A new listener first gets the last known status, then one onAmsipEventCallNew per
            // existing call.
            listener.notifyAppStatus(mCurrent_status_event,
                                     mCurrent_status_code, mCurrent_status_reason);
            for (AmsipCall ecall : mAmsipCalls) {
                listener.onAmsipEventCallNew(ecall);
            }
            AmsipLog.i(mTag, "mListeners <- addListener");
        }
    }

    public void removeListener(OnAmsipEventListener listener) {
        synchronized (mListeners) {
            AmsipLog.i(mTag, "mListeners -> removeListener");
            mListeners.remove(listener);
            AmsipLog.i(mTag, "mListeners <- removeListener");
        }
    }

    private boolean mAutoExitApp=false;
    private PowerManager.WakeLock mScreenWakeLock=null;
    int mCurrent_status_event=-2;
    int mCurrent_status_code=-1;
    String mCurrent_status_reason=null;
    private boolean amreset_done=false;

    AmsipLicenseCheck lcv = new AmsipLicenseCheck();

    /* dispatches native amsip events to the registration, call and subscription handlers */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAmsipTask == null) return;
            if (!mAmsipTask.thread_started) return;
            // A what of -1 carries no native event; listeners get a null call. The list is locked
            // by hand because iterating a synchronized list is not atomic.
            if (msg.what == -1) {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners) {
                        listener.onAmsipEventCallNew(null);
                    }
                }
                return;
            }
            long evt = 0;
            // msg.obj is read only for non-negative codes; a zero handle is dropped without
            // release.
            if (msg.what >= 0) evt = (Long) msg.obj;
            if (evt == 0) return;
            AmsipLog.i(mTag, "AmsipEvent received (?" + msg.what + " " + msg.arg1 + " " + msg.arg2 + ")");
            int cid = mAmsipTask.ameventgetcid(evt);
            int rid = mAmsipTask.ameventgetrid(evt);
            int nid = mAmsipTask.ameventgetnid(evt);
            int sid = mAmsipTask.ameventgetsid(evt);
            // Registration id is tested first, then call, incoming and outgoing subscription ids;
            // an event with several ids goes only to the first match. These branches return before
            // ameventrelease, so the event is not released here.
            if (rid > 0) {
                onAmsipRegistrationEvent(msg.what, evt);
                return;
            }
            if (cid > 0) {
                onAmsipCallEvent(msg.what, evt);
                return;
            }
            if (nid > 0) {
                onIncomingSubscriptionEvent(msg.what, evt);
                return;
            }
            if (sid > 0) {
                onOutgoingSubscriptionEvent(msg.what, evt);
                return;
            }
            if (msg.what == 23) {
                // out-of-dialog request: MESSAGE bodies are shown, every request is answered with 200
                byte[] body = mAmsipTask.ameventgetrequestbody(evt, 0);
                String method = mAmsipTask.ameventgetmethod(evt);
                // A null method or body, or a failing toast, is caught here, so the request is
                // still answered with 200 below.
                try {
                    if (method.equalsIgnoreCase("MESSAGE")) {
                        String text = new String(body, "UTF-8");
                        Toast.makeText(getApplicationContext(), "Chat Message: \n" + text, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int tid = mAmsipTask.ameventgettid(evt);
                mAmsipTask.ammessageanswer(tid, 200);
            }
            // Reached by unmatched codes and by 23; each such event is released exactly once.
            mAmsipTask.ameventrelease(evt);
        }
    };

    private boolean mInCallAudioMode = false;
    private boolean mSoloEnabled = false;
    private boolean mBluetoothScoOn = false;
    private boolean mBluetoothStartedOn = false;

    @Override
    public void onCreate() {
        AmsipLog.i(mTag, "lifecycle // onCreate");
        configureH264Hardware(true, 1000);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        AmsipWakeLock.configureAmsipWakeLock(getApplicationContext());

        /* configure correct bt/wifi audio mode */
        AudioCompatibility.configureAudioManagerMode(getApplicationContext());

        /* configure the correct audiostream type */
        AudioCompatibility.configureAudioManagerStreamType();

        /* configure the correct audiorecord source */
        AudioCompatibility.configureAudioRecordAudioSource();

        // Copies the source chosen by configureAudioRecordAudioSource, so it has to stay after
        // that call.
        AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
        
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mScreenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, VBYANTISIP_WAKELOCK);
        // Not reference counted: one release drops the lock however many acquires came before.
        if(mScreenWakeLock!=null) mScreenWakeLock.setReferenceCounted(false);

        WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLockCall = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VBYANTISIP_WIFILOCK);
        // Same rule as the screen wake lock: a single release frees the Wi-Fi lock.
        if(mWifiLockCall!=null) mWifiLockCall.setReferenceCounted(false);

        try {
            // A missing hold music file is logged only; service start goes on.
            createFileFromRessource("holdmusic.wav", "/rings", R.raw.holdmusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //VIBRATOR_SERVICE can exist but vibrator may not be available
        try {
            // Any failure to query hasVibrator, including its absence, is treated as no vibrator.
            if (mVibrator.getClass().getMethod("hasVibrator").invoke(mVibrator).equals(Boolean.FALSE)) {
                mVibrator = null;
            }
        } catch (SecurityException se) {
            AmsipLog.e(mTag, "SecurityException occured // vibrator support is not granted...", se);
            mVibrator = null;
        } catch(Exception e) {
            e.printStackTrace();
            mVibrator = null;
        }

        mAManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAmsipTask = AmsipTask.getAmsipTask();
        // On a native failure or a missing account, setup stops here: no executor, no receivers
        // and mAmsipService stays unset.
        if(AmsipTask.global_failure!=0) return;
        if (mAccount == null)
        {
            AmsipLog.e(mTag, "missing required AmsipAccount instance.");
            return;
        }
        boolean account_defined = mAccount.isDefined();

        mCurrent_status_code = -1;
        mCurrent_status_reason = null;
        // The event is -2 when no account is defined and -1 when one is, matching the field's
        // initial -2.
        if(account_defined) {
            mCurrent_status_event = -1;
        } else {
            mCurrent_status_event = -2;
        }
        if(mAmsipNotificationManager != null)
            mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, -1, null, true);

        mAmsipService = this;


        // potentially long initializaton routines performed as a background job:

        mExecutorService = Executors.newSingleThreadExecutor();
        // The single thread runs these jobs in order. Preparing a Looper first lets later jobs on
        // this thread create Handlers.
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) init mExecutorService");
                    Looper.prepare();
                    AmsipLog.i(mTag, "job(end) init mExecutorService");
                }
            });
        // roots.pem is rewritten from the raw resource on every start and is in place before
        // initAmsipLayer runs. Copy errors are only logged and can leave a partial file.
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) download roots.pem");
                    InputStream is = getResources().openRawResource(R.raw.roots);
                    try {
                        File outputDir = getFilesDir();
                        File cacheFile = new File(outputDir, "roots.pem");
                        OutputStream out=new FileOutputStream(cacheFile);

                        try {
                            byte buf[]=new byte[1024];
                            int len;
                            while((len=is.read(buf))!=-1)
                                out.write(buf,0,len);
                            out.flush();
                        }
                        catch (Exception e)
                        {e.printStackTrace();}
                        finally
                        {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e)
                    {e.printStackTrace();}
                    finally
                    {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    AmsipLog.i(mTag, "job(end) download roots.pem");
                }
            });
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) initAmsipLayer");
                    initAmsipLayer();
                    AmsipLog.i(mTag, "job(end) initAmsipLayer");
                }
            });
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) checkBluetoothDevice");
                    // Runs after initAmsipLayer has returned, on the same thread.
                    checkBluetoothDevice(AmsipServiceBase.this);
                    AmsipLog.i(mTag, "job(end) checkBluetoothDevice");
                }
            });
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) setupBroadcastReceiver");
                    // Registered last; restartNetworkDetection does nothing until
                    // broadcastReceiversIsInitialized is set.
                    setupBroadcastReceiver();
                    AmsipLog.i(mTag, "job(end) setupBroadcastReceiver");
                }
            });

    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener = null;

    public void restartNetworkDetection() {
        // unregisterReceiver throws for a receiver that was never registered, hence the guard.
        if(!broadcastReceiversIsInitialized) return;
        unregisterReceiver(networkBroadcastReceiver);
        // Clearing both networks makes the next connectivity broadcast look like a fresh network.
        networkBroadcastReceiver.previous_network = null;
        networkBroadcastReceiver.current_active_network = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is sticky, so registering again delivers the current state at once.
        registerReceiver(networkBroadcastReceiver, filter);
    }

    private String prevent_doublecall = null;

    private WifiManager.WifiLock mWifiLockCall;

    private boolean mRegistrationDone = false;
    private final long[]  workValues = new long[16];
    private final long[]  totalValues = new long[16];
    private final float[] cpuUsage = new float[16];
}
