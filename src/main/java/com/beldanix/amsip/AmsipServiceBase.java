/*
 * Runs a SIP softphone as an Android service. onCreate sets up audio compatibility, the screen and
 * Wi-Fi locks and the vibrator, then queues its initialisation steps in order on a single-thread
 * executor. Native stack events reach messageHandler, which routes them by registration, call or
 * subscription id to jobs on that same executor, so most changes to the call lists, players and
 * audio routing happen on one worker thread. Connectivity broadcasts stop, restart or refresh the
 * SIP layer, and an AlarmManager alarm refreshes the registration. Listeners are notified while
 * the mListeners lock is held, and that lock also guards moves between the active and terminated
 * call lists; subclasses supply the incoming-call screen and the start and stop hooks.
 */
package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Keeps track of AmsipEvent despite short disconnection/network lost on UI side (rotating screen)
 *
 * Abstract base of the SIP service. The static mAmsipService is what getService() returns. It is
 * reset to null in onDestroy.
 *
 * This is the base service that runs SIP registration and subscription event jobs on an executor
 * and manages audio mode, focus, speaker and Bluetooth SCO routing.
 *
 * Abstract service base that owns call audio routing, ringback and ringtone players, vibration and
 * the screen and Wi-Fi locks; player, call and registration work is posted to mExecutorService
 * rather than run on the caller's thread.
 *
 */
public abstract class AmsipServiceBase extends Service
{
    private final String mTag = "AmsipServiceBase";

    /**
     * Video port handed to the native layer as option -1000. The 5676 default is replaced in
     * initAmsipLayer by a random port in 50101..50980, and the field is static, so every instance
     * and reader sees the latest value.
     */
    public static int mMssocketreader_videoport = 5676;

    /**
     * Tag for the screen wake lock created in onCreate; it only names the lock and has no effect
     * on its behaviour.
     */
    private static final String VBYANTISIP_WAKELOCK = "vbyantisip:com.beldanix.VBYANTISIP_CAUSES_WAKEUP";
    private static final String VBYANTISIP_WIFILOCK = "com.beldanix.VBYANTISIP_WIFI_LOCK";
    /**
     * Action string used both by the alarm receiver's IntentFilter and by the PendingIntents in
     * SetAlarm and CancelAlarm. All three must use the same string, or the alarm fires without
     * reaching the receiver.
     */
    private static final String VBYANTISIP_ALARM_WAKEUP = "com.beldanix.VBYANTISIP_ALARM_WAKEUP";
    /**
     * Created by the setupBroadcastReceiver job, so it stays null until that job runs. The
     * registration handlers and StopAmsipLayer call CancelAlarm and SetAlarm on it, which works
     * because those run on the same executor after that job.
     */
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver = null;

    /**
     * Returned by getService(). It is assigned near the end of onCreate, only after the native
     * task has no global failure and an account is present, and is cleared in onDestroy, so
     * callers such as the notification receiver must handle null.
     */
    private static AmsipServiceBase mAmsipService = null;
    // == function queue
    private ExecutorService mExecutorService;
    /* Data */
    private AmsipTask mAmsipTask;
    /**
     * Must be supplied through setAccount before onCreate reaches its null check.
     * configureH264Hardware at the top of onCreate already reads account flags, so in practice it
     * has to be set before onCreate starts.
     */
    private AmsipAccount mAccount;
    private AmsipNotificationManager mAmsipNotificationManager;
    private AmsipBroadcastReceiver amsipBroadcastReceiver = null;
    private NetworkBroadcastReceiver networkBroadcastReceiver = null;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver = null;
    /**
     * Set to true by the setupBroadcastReceiver job after the alarm, Bluetooth and phone-state
     * receivers are registered, and cleared first in onDestroy. Network handlers check it before
     * queueing work, and onDestroy polls it so it does not unregister receivers that were never
     * registered.
     */
    private boolean broadcastReceiversIsInitialized = false;
    /**
     * Updated from three places: the profile listener when the headset proxy connects, the ACL
     * connect and disconnect broadcasts, and checkIfBluetoothDeviceIsConnected, which recomputes
     * it from the headset profile each time routing is decided.
     */
    private boolean mBluetoothDeviceIsConnected = false;
    /**
     * Wired headset state, taken from the "state" extra of ACTION_HEADSET_PLUG, where 1 means
     * plugged in.
     */
    private boolean mHeadsetIsConnected = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2dp;
    private AudioManager mAManager = null;
    private TelephonyManager mTelephonyManager;
    private Vibrator mVibrator;

    /**
     * Plays the local ringback on outgoing calls. It is recreated by startRingbackJob and released
     * and nulled by stopPlayerJob.
     */
    private MediaPlayer mPlayer_ringback=null;
    /**
     * Plays the incoming ringtone. startRingtoneJob reuses it after reset(); stopPlayerJob
     * releases and nulls it.
     */
    private MediaPlayer mPlayer_ringtone=null;

    /**
     * The list is synchronized, but every iteration also holds synchronized(mListeners)
     * explicitly. The same lock is used to move calls between mAmsipCalls and
     * mTerminatedAmsipCalls, so a listener never sees a half-done move.
     */
    private final List<OnAmsipEventListener> mListeners = Collections.synchronizedList(new ArrayList<OnAmsipEventListener>());
    /**
     * Calls still in progress. Status values follow the note on onAmsipCallEventJob: 0 calling, 1
     * ringing, 2 connected, 3 closed. Outgoing calls are added only once the native layer returns
     * a cid.
     */
    private List<AmsipCall> mAmsipCalls = new ArrayList<AmsipCall>();
    /**
     * Ended calls are kept here so late responses or requests that still carry their cid can be
     * matched and answered. In this class they leave the list only when onDestroy clears it.
     */
    private List<AmsipCall> mTerminatedAmsipCalls = new ArrayList<AmsipCall>();
    private boolean mSpeakerModeOn = false;

    /**
     * Limit for incoming calls. A new INVITE is answered 486 when the number of calls with a cid
     * and status 0..2 reaches this value, so with 1, any live call blocks a second incoming one.
     * Outgoing calls have their own limit of 2 in initiateOutgoingCallJob.
     */
    private final int mMaxConcurentCall=1;
    /**
     * Handle returned by amregisterstartwithparameters. It is positive while a registration
     * exists, negative when starting it failed, and reset to 0 by StopAmsipLayer.
     */
    private int registration_id = 0;

    /**
     * Brings a newly attached UI up to date: it replays the last app status and then every live
     * call as onAmsipEventCallNew. Both happen under the list lock, so no call can be added
     * between the replay and the registration, and the listener neither misses nor doubles a call.
     */
    public void addListener(OnAmsipEventListener listener) {
        synchronized (mListeners) {
            AmsipLog.i(mTag, "mListeners -> addListener");
            mListeners.add(listener);
            listener.notifyAppStatus(mCurrent_status_event,
                                     mCurrent_status_code, mCurrent_status_reason);
            for (AmsipCall ecall : mAmsipCalls) {
                listener.onAmsipEventCallNew(ecall);
            }
            AmsipLog.i(mTag, "mListeners <- addListener");
        }
    }

    /**
     * Callers that detach, for example on screen rotation, stop getting events at once. Calls and
     * status continue and are replayed by the next addListener.
     */
    public void removeListener(OnAmsipEventListener listener) {
        synchronized (mListeners) {
            AmsipLog.i(mTag, "mListeners -> removeListener");
            mListeners.remove(listener);
            AmsipLog.i(mTag, "mListeners <- removeListener");
        }
    }

    /**
     * Set by the initiate methods and read-and-cleared by getAutoExitApp.
     */
    private boolean mAutoExitApp=false;
    /**
     * Set to not reference counted in onCreate, so a single release undoes any number of acquires.
     * turnKeepScreenActiveOn and Off also check isHeld before acting.
     */
    private PowerManager.WakeLock mScreenWakeLock=null;
    /**
     * Last app status that addListener replays. Values used in this class: -2 no account defined,
     * -1 starting or registering, 0 registered, 1 registration failed, -3 network start failed, -4
     * no network.
     */
    int mCurrent_status_event=-2;
    int mCurrent_status_code=-1;
    String mCurrent_status_reason=null;
    /**
     * True when the native layer has just been initialised or reset. StartAmsipLayer skips its
     * amreset when the flag is true and clears it; StopAmsipLayer resets, and calls
     * onSipLayerStopped, only when the flag is false. A stop that follows a start therefore does
     * the reset once.
     */
    private boolean amreset_done=false;

    /**
     * Gate for outgoing calls: isNotAcceptable stops initiateOutgoingCallJob before any session
     * starts, isValid picks the user-agent string, and pingServer runs at the end of
     * StartAmsipLayer.
     */
    AmsipLicenseCheck lcv = new AmsipLicenseCheck();

    /* dispatches native amsip events to the registration, call and subscription handlers */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // `new Handler()` binds to the looper of the thread that constructs the service, which for
        // an Android Service is the main thread, so this dispatch runs there. Each handled event
        // handle is released exactly once: jobs queued for registration, call and subscription
        // events release it themselves, which is why those branches return, and every other event
        // is released at the end.
        @Override
        public void handleMessage(Message msg) {
            if (mAmsipTask == null) return;
            if (!mAmsipTask.thread_started) return;
            // -1 carries no native event; it is passed to listeners as a null new call.
            if (msg.what == -1) {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners) {
                        listener.onAmsipEventCallNew(null);
                    }
                }
                return;
            }
            long evt = 0;
            // Only non-negative codes carry a handle in obj. Any other negative code leaves evt at
            // 0 and is dropped.
            if (msg.what >= 0) evt = (Long) msg.obj;
            if (evt == 0) return;
            AmsipLog.i(mTag, "AmsipEvent received (?" + msg.what + " " + msg.arg1 + " " + msg.arg2 + ")");
            int cid = mAmsipTask.ameventgetcid(evt);
            int rid = mAmsipTask.ameventgetrid(evt);
            int nid = mAmsipTask.ameventgetnid(evt);
            int sid = mAmsipTask.ameventgetsid(evt);
            // Checks are ordered, so an event carrying both a registration id and a call id is
            // treated as a registration event.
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
                try {
                    if (method.equalsIgnoreCase("MESSAGE")) {
                        String text = new String(body, "UTF-8");
                        Toast.makeText(getApplicationContext(), "Chat Message: \n" + text, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The request is answered 200 whatever its method and even when decoding or the
                // toast failed, because the try block only wraps the display.
                int tid = mAmsipTask.ameventgettid(evt);
                mAmsipTask.ammessageanswer(tid, 200);
            }
            // Releases events that no branch handed to a job, including out-of-dialog requests
            // after they are answered.
            mAmsipTask.ameventrelease(evt);
        }
    };

    /**
     * Guards against repeated entry: setAudioInCallMode returns when it is true and
     * setAudioNormalMode returns when it is false.
     */
    private boolean mInCallAudioMode = false;
    /**
     * True while this service has switched the AudioManager mode away from MODE_NORMAL. The focus
     * listener flips it when focus is lost or regained, and setAudioNormalMode restores
     * MODE_NORMAL only while it is true.
     */
    private boolean mSoloEnabled = false;
    /**
     * setBluetoothScoOn(true) was issued. stopRoutingAudioToBluetooth does nothing unless this is
     * true.
     */
    private boolean mBluetoothScoOn = false;
    /**
     * startBluetoothSco() succeeded. It is kept apart from mBluetoothScoOn because
     * startBluetoothSco can throw after setBluetoothScoOn worked, and only a started link gets
     * stopBluetoothSco().
     */
    private boolean mBluetoothStartedOn = false;

    /**
     * Steps run in order on the main thread up to the account checks. The long work is then queued
     * on a new single-thread executor, where its jobs run one after another in submission order:
     * looper setup, CA file copy, native init, Bluetooth, receivers. Receivers come last, so
     * network events that start the SIP layer can only be processed after initAmsipLayer.
     */
    @Override
    public void onCreate() {
        AmsipLog.i(mTag, "lifecycle // onCreate");
        // Waits up to 1000 ms, in 20 ms steps (50 polls), for the hardware H.264 codec list, but
        // only when a hardware encoder or decoder preference is on; the listing thread is started
        // either way.
        configureH264Hardware(true, 1000);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        AmsipWakeLock.configureAmsipWakeLock(getApplicationContext());

        /* configure correct bt/wifi audio mode */
        AudioCompatibility.configureAudioManagerMode(getApplicationContext());

        /* configure the correct audiostream type */
        AudioCompatibility.configureAudioManagerStreamType();

        /* configure the correct audiorecord source */
        AudioCompatibility.configureAudioRecordAudioSource();

        // Recording starts from the non-speaker audio source; setSpeakerModeOn and
        // setSpeakerModeOff switch it later.
        AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
        
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken for a call, and
        // ON_AFTER_RELEASE keeps it lit briefly after release.
        mScreenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, VBYANTISIP_WAKELOCK);
        if(mScreenWakeLock!=null) mScreenWakeLock.setReferenceCounted(false);

        WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // High-performance Wi-Fi lock, acquired and released together with the screen lock, so
        // Wi-Fi stays at full power for the length of a call.
        mWifiLockCall = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VBYANTISIP_WIFILOCK);
        if(mWifiLockCall!=null) mWifiLockCall.setReferenceCounted(false);

        try {
            // Copies the hold music into files/rings/holdmusic.wav. The phone-state receiver
            // passes that path to holdCall when a cellular call goes off-hook.
            createFileFromRessource("holdmusic.wav", "/rings", R.raw.holdmusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //VIBRATOR_SERVICE can exist but vibrator may not be available
        try {
            // hasVibrator is called through reflection; a false result, a SecurityException or any
            // other failure leaves mVibrator null, and every use checks for null.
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
        // When the native task reports a global failure, nothing further is set up. onDestroy
        // checks the same flag and returns early, because the executor and receivers do not exist.
        if(AmsipTask.global_failure!=0) return;
        if (mAccount == null)
        {
            AmsipLog.e(mTag, "missing required AmsipAccount instance.");
            return;
        }
        boolean account_defined = mAccount.isDefined();

        mCurrent_status_code = -1;
        mCurrent_status_reason = null;
        // The initial status is -1 with an account and -2 without; listeners receive it through
        // addListener.
        if(account_defined) {
            mCurrent_status_event = -1;
        } else {
            mCurrent_status_event = -2;
        }
        if(mAmsipNotificationManager != null)
            mAmsipNotificationManager.notifyAppStatus(mCurrent_status_event, -1, null, true);

        // Published only after the early returns above, so getService() stays null when the
        // service could not start.
        mAmsipService = this;


        // potentially long initializaton routines performed as a background job:

        mExecutorService = Executors.newSingleThreadExecutor();
        // Gives the single worker thread a Looper, so code running on it that needs a Looper on
        // the current thread finds one. Looper.loop is not called here, so messages posted to that
        // looper are not processed.
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) init mExecutorService");
                    Looper.prepare();
                    AmsipLog.i(mTag, "job(end) init mExecutorService");
                }
            });
        // Rewrites files/roots.pem from the raw resource on every create. StartAmsipLayer passes
        // its path as the CA file when the transport is "TLS (Verify certificates)".
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) download roots.pem");
                    InputStream is = getResources().openRawResource(R.raw.roots);
                    try {
                        File outputDir = getFilesDir();
                        File rootsFile = new File(outputDir, "roots.pem");
                        OutputStream out=new FileOutputStream(rootsFile);

                        // Read or write errors are only logged, and both streams are still closed
                        // by the finally blocks; a failed copy can leave a partial file.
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
        // aminit must run before any StartAmsipLayer. Queueing it ahead of the receivers job means
        // connectivity events, which queue StartAmsipLayer, land behind it.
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
                    checkBluetoothDevice(AmsipServiceBase.this);
                    AmsipLog.i(mTag, "job(end) checkBluetoothDevice");
                }
            });
        // The queued Bluetooth job and this one register callbacks that may fire on the main
        // thread while later jobs still run on the worker thread.
        mExecutorService.execute(new Runnable() {
                public void run(){
                    AmsipLog.i(mTag, "job(start) setupBroadcastReceiver");
                    setupBroadcastReceiver();
                    AmsipLog.i(mTag, "job(end) setupBroadcastReceiver");
                }
            });

    }

    /**
     * Created and registered by setAudioInCallMode and released by setAudioNormalMode, so a
     * non-null value means focus has been requested.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = null;

    /**
     * Clears both remembered networks and re-registers for connectivity changes, so the next
     * broadcast looks like a fresh network and leads to a stop followed by a start of the SIP
     * layer. Before the receivers exist it does nothing.
     */
    public void restartNetworkDetection() {
        if(!broadcastReceiversIsInitialized) return;
        unregisterReceiver(networkBroadcastReceiver);
        networkBroadcastReceiver.previous_network = null;
        networkBroadcastReceiver.current_active_network = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkBroadcastReceiver, filter);
    }

    /**
     * Target of the outgoing call whose job is queued or running; a second request for the same
     * target, compared without case, is ignored until that job ends.
     */
    private String prevent_doublecall = null;

    private WifiManager.WifiLock mWifiLockCall;

    /**
     * Set by a successful registration event and read by isRegistrationDone.
     */
    private boolean mRegistrationDone = false;
    /**
     * Per-line previous samples for readCore, indexed by /proc/stat line: index 0 is the aggregate
     * cpu line, then one per core.
     */
    private final long[]  workValues = new long[16];
    private final long[]  totalValues = new long[16];
    private final float[] cpuUsage = new float[16];

    /**
     * This method allows to listen to bluetooth connection/disconnection
     * @param context context used to open the bluetooth profile proxies
     */

    private void checkBluetoothDevice(Context context) {
        // Returns at once while an adapter is held. closeBluetoothDevice clears it, so after
        // Bluetooth goes off and on again the STATE_ON broadcast can open the profile proxies
        // anew.
        if(mBluetoothAdapter != null) {
            AmsipLog.i("AmsipServiceBase", "mBluetoothAdapter is already opened");
            return;
        }
        try {
            // API 18 and later take the adapter from BluetoothManager; older versions use the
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
            // A disabled adapter is dropped together with all profile state; the STATE_ON
            // broadcast calls this method again when Bluetooth is turned on.
            if(!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter = null;
                mBluetoothA2dp = null;
                mBluetoothHeadset = null;
                mBluetoothDeviceIsConnected = false;
                return;
            }
        } catch (SecurityException se) {
            AmsipLog.e("AmsipServiceBase", "SecurityException occured // bluetooth support is not granted...", se);
            mBluetoothAdapter = null;
            return;
        }
        // Proxies arrive later through these callbacks, so right after this method returns
        // mBluetoothHeadset and mBluetoothA2dp may still be null. Every reader checks for null.
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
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
                        // Only the headset profile sets the connected flag; A2DP devices alone do
                        // not count for call audio.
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
        // One listener serves both profiles and tells them apart by the profile argument.
        mBluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        mBluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
    }

    /**
     * Releases both proxies and clears all Bluetooth fields even when closing throws, so
     * checkBluetoothDevice can open them again later.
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
     * Copies a raw resource to <files><dirname>/<filename> only when that file does not exist yet;
     * dirname is appended as is, so it needs its leading slash. Example: ("holdmusic.wav",
     * "/rings", res) gives files/rings/holdmusic.wav. An existing copy is never refreshed, even if
     * the resource changes.
     */
    private void  createFileFromRessource(String filename, String dirname, int res) {
        String baseDir=getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
        String fullPath=baseDir + dirname;
        File file=new File(fullPath , filename);
        /* one must create permanent file */
        try {
            File dir = new File(fullPath);
            // mkdir creates a single level, which is enough because the files directory itself
            // exists.
            if (!dir.exists()) {
                if (dir.mkdir())
                    AmsipLog.i("AmsipServiceBase", dirname + " directory Created");
                else
                    AmsipLog.e("AmsipServiceBase", dirname + " directory Not created");
            }
            // createNewFile also returns false when another creator got there first; in that case
            // the copy is skipped.
            if (!file.exists() && file.createNewFile()) {
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                     BufferedInputStream in = new BufferedInputStream(getResources().openRawResource(res))) {
                    byte buf[] = new byte[2048];
                    int len;
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                    out.flush();
                }
                AmsipLog.i("AmsipServiceBase", file.getAbsolutePath() + " Created");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a partial copy is removed: the next start copies the resource again
            file.delete();
        }
    }

    /**
     * Teardown has to happen in order: receivers are unregistered first so no new jobs arrive,
     * StopAmsipLayer and stopPlayer are queued behind pending work, and the executor is drained
     * before amquit. The final audio, lock and Bluetooth cleanup runs directly on the calling
     * thread because the executor no longer exists.
     */
    @Override
    public void onDestroy() {
        int loop=0;
        AmsipLog.i("AmsipServiceBase", "lifecycle // onDestroy");

        if(AmsipTask.global_failure!=0) return;
        // Waits at most 20 × 100 ms, about 2 s, for the setupBroadcastReceiver job. If it has
        // still not run, the method returns without unregistering or stopping anything.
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
        // Cleared before unregistering, so network jobs already queued see false and skip their
        // own StopAmsipLayer and StartAmsipLayer work.
        broadcastReceiversIsInitialized=false;
        unregisterReceiver(amsipBroadcastReceiver);
        unregisterReceiver(networkBroadcastReceiver);
        unregisterReceiver(amsipAlarmBroadcastReceiver);
        unregisterReceiver(amsipPhoneStateBroadcastReceiver);

        try {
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
        // shutdown refuses new jobs but lets queued ones finish. awaitTermination blocks this
        // thread for up to 40 s; on a timeout, the stacks of all threads are written to the log
        // instead.
        mExecutorService.shutdown();
        try {
            if (!mExecutorService.awaitTermination(40, TimeUnit.SECONDS)) {
                /* some jobs remain ? */
                Thread.dumpStack();
                for (Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
                    Thread th = it.next();
                    AmsipLog.i("AmsipServiceBase","vbyantisip dl2: " + th.getName());
                    for (StackTraceElement s : th.getStackTrace()) {
                        AmsipLog.i("AmsipServiceBase", "vbyantisip dl2 ste: " + s);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mExecutorService = null;
        // Dropping the handler before amquit means late native events cannot reach the dispatcher.
        messageHandler = null;
        mAmsipTask.amquit();

        if(mAmsipNotificationManager != null)
            mAmsipNotificationManager.removeListener();

        mAmsipService = null;

        mAmsipTask = null;
        mAccount = null;
        mAmsipCalls.clear();
        mAmsipCalls = null;
        mTerminatedAmsipCalls.clear();
        mTerminatedAmsipCalls= null;
        // These run after StopAmsipLayer has done the same, and each is a no-op when its state is
        // already off.
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();
        turnKeepScreenActiveOff();
        AudioOutput.beready=false;
        AudioInput.beready=false;
        mAManager = null;
        mVibrator = null;
        // Cleared under the lock, so a listener loop running on another thread is never cut short.
        synchronized(mListeners){
            mListeners.clear();
        }
        closeBluetoothDevice();

        AmsipLog.i("AmsipServiceBase", "lifecycle // onDestroy: done");
    }

    /**
     * Null before onCreate succeeds and after onDestroy.
     */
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
     * Sets up the built-in echo canceller and echo limiter from account settings. When force is
     * true and earpiece processing is off, both are turned off. Otherwise, if the limiter is
     * chosen, the canceller is turned off and the limiter on. If neither applies, the limiter is
     * turned off and the canceller follows isEchoCancellation. Example: speaker on (force false),
     * limiter off, echo cancellation on gives a limiter off call followed by
     * amoptionenableechocanceller(1, 160, 3200).
     */
    private void amsipapm_configure(Boolean force) {

        if(!mAccount.key_apm_in_earpiecemode && force) {
            /* null values will cancel software echo canceller */
            mAmsipTask.amoptionenableechocanceller(0, 0, 0);
            AmsipLog.i("AmsipServiceBase", "earpiece_mode: echo canceller disabled");
            try {
                // The account's limiter parameters are sent even when limitation is turned off;
                // any exception in this block is logged and configuration goes on.
                Float key_threshold = mAccount.key_threshold;
                Float key_speed = mAccount.key_speed;
                Float key_force = mAccount.key_force;
                Integer key_sustain = mAccount.key_sustain;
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

    /**
     * Sets up the alternative audio processing path. In forced earpiece mode without earpiece
     * processing it is turned off and returns early. Otherwise echo cancellation is on when either
     * echo option is set, and AGC, noise suppression and the high-pass filter follow their account
     * flags. The first argument is 1 when any of the four is on. Example: only AGC set gives first
     * argument 1, AEC 0, agc 1.
     */
    private void webrtcapm_configure(Boolean force) {
        int key_echo_canceller_on = 0;
        int key_ns = 0;
        int key_ns_level = 3;
        int key_agc = 0;
        int key_hpf = 0;

        if (!mAccount.key_apm_in_earpiecemode && force) {
            /* do not use ns/hpf/agc */
            mAmsipTask.amoptionenablewebrtcapm(0, 0, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "earpiece_mode: audio processing (aec/ns/agc/hpf) disabled");
            return;
        }

        if (mAccount.isEchoCancellation() || mAccount.key_echo_limiter)
            key_echo_canceller_on = 1;
        if(mAccount.key_agc) key_agc = 1;
        if(mAccount.key_noisesuppression) key_ns = 1;
        if(mAccount.key_highpassfilter) key_hpf = 1;

        if (key_echo_canceller_on == 1 || key_agc == 1 || key_ns == 1 || key_hpf == 1) {
            mAmsipTask.amoptionenablewebrtcapm(1, key_echo_canceller_on, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: audio processing (aec/ns/agc/hpf) enabled");
        } else {
            mAmsipTask.amoptionenablewebrtcapm(0, key_echo_canceller_on, 1, 3, key_ns, key_ns_level, key_agc, 1, 15, 9, key_hpf);
            AmsipLog.i("AmsipServiceBase", "speaker_mode: audio processing (aec/ns/agc/hpf) disabled");
        }
    }

    /**
     * Must be called after the ended call has left mAmsipCalls. If any connected call remains,
     * only the tones stop. If any call is still ringing or progressing, everything is kept for it.
     * Only with no live call left is audio torn down: tones, speaker mode, Bluetooth SCO, audio
     * mode, locks and the ready flags. Example: a connected call ends while a second incoming call
     * rings, so the method returns at the second loop and the ringtone keeps playing.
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
     * Queues the call handling on the worker thread. The job releases the native event afterwards,
     * so the handle stays valid until then and must not be released by the dispatcher.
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

    // call status values: 0 calling, 1 ringing, 2 connected, 3 closed
    private void onAmsipCallEventJob(int type, long event) {
        // Finds the call by cid in mAmsipCalls. An unknown cid with type 2 is a new incoming call.
        // Any other event for an unknown cid is checked against the terminated calls, so late
        // traffic for a dialog that ended locally is answered or closed. Known calls then go
        // through one branch per event type; for type 16, both of the last two blocks run.
        if (event == 0)
            return;

        final int tid = mAmsipTask.ameventgettid(event);
        final int cid = mAmsipTask.ameventgetcid(event);
        final int did = mAmsipTask.ameventgetdid(event);

        AmsipCall call = null;

        // Calls whose cid is still 0, which are outgoing calls the native layer has not started,
        // never match.
        for (AmsipCall amsipCall : mAmsipCalls) {
            if (amsipCall.getCid() > 0 && amsipCall.getCid() == cid) {
                // found
                call = amsipCall;
                break;
            }
        }
        if (call == null) {
            if (type == 2) {
                // count active calls to detect 3-way calls
                int cntactivecalls = 0;

                // Counts calls that are calling, ringing or connected; closed calls and calls
                // without a cid are not counted.
                for (AmsipCall amsipCall : mAmsipCalls) {
                    if (amsipCall.getCid() > 0)
                        if (amsipCall.getStatus() <= 2)
                            cntactivecalls++;
                }
                
                // an incoming call that replaces an existing one (transfer)
                int transfertocall = mAmsipTask.amsessionfindbyreplaces(event); // cid of the to call
                // A positive result is the cid of the call this INVITE replaces. That call is
                // stopped here, and the new one is answered immediately further down instead of
                // ringing.
                if (transfertocall>0) {
                    // this is the second call (the incoming one), stop the first one
                    for (AmsipCall amsipCall : mAmsipCalls) {
                        if (amsipCall.getCid() == transfertocall)
                            amsipCall.stop();
                    }
                }
                else if (cntactivecalls >= mMaxConcurentCall) { // 3 way call not allowed
                    // Busy: with the limit at 1, any live call makes a second incoming call get
                    // 486 and a short vibration. No AmsipCall is created, and the event is still
                    // released by the job.
                    mAmsipTask.amsessionanswer(tid, did, 486, 0);

                    if (mVibrator != null) {
                        long[] pattern = {0, 300, 200, 300, 200};  // OFF/ON/OFF/ON...
                        // Repeat index -1 plays the pattern once: 0 ms wait, 300 on, 200 off, 300
                        // on, 200 off.
                        mVibrator.vibrate(pattern, -1);
                    }

                    return;
                }


                AmsipLog.i("AmsipServiceBase", "NEW CALL: " + mAmsipTask.ameventgetrequestheader(event, "from", 0));

                call = new AmsipCall();
                call.setTid(tid);
                call.setCid(cid);
                call.setDid(did);
                call.setStatus(0);
                call.setIncomingCall(true);

                // The displayed caller is the P-Asserted-Identity when present and non-empty,
                // otherwise the From header.
                String assertedidentity = mAmsipTask.ameventgetrequestheader(event, "P-Asserted-Identity", 0);
                if (assertedidentity != null && assertedidentity.length() > 0)
                    call.setRemoteUri(assertedidentity);
                else
                    call.setRemoteUri(mAmsipTask.ameventgetrequestheader(event, "from", 0));
                call.setRemoteUserAgent(mAmsipTask.ameventgetrequestheader(event, "user-agent", 0));

                // With the fast-setup options, the audio paths open before the call is answered,
                // ready for early media.
                if (mAccount.key_audio_fastoutputsetup) {
                    // do this on first early-media audio?
                    AudioOutput.beready = true;
                }
                if (mAccount.key_audio_fastinputsetup) {
                    // do this on first early-media audio?
                    AudioInput.beready = true;
                }

                // provisional response
                mAmsipTask.amsessionanswer(tid, did, 180, 0);

                synchronized (mListeners) {
                    // Added under the listener lock, so a concurrent addListener replay either
                    // includes this call or is followed by the notification below, never both.
                    mAmsipCalls.add(call);
                }


                int videodirection = mAmsipTask.ammessagegetrequestvideortpdirection(event);
                // Any non-negative video RTP direction in the offer marks the call as a video
                // call.
                if (videodirection>=0) {
                    AmsipLog.i("AmsipServiceBase", "mAmsipTask.ammessagegetrequestvideortpdirection returns "+videodirection);
                    call.setVideoStarted(true);
                }
                
                // The second argument 1 is the same one answerCallJob uses. Calls that replace
                // another are answered at once; all other new calls ring.
                if (transfertocall>0)
                    call.answer(200, 1);
                else
                    startRingtoneJob();

                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallNew(call);
                }
                
                // The incoming-call screen and the screen and Wi-Fi locks are used only when the
                // lookup returned a negative value; a replacing call skips them.
                if (transfertocall<0) {
                    startNewIncomingCallActivity(call);

                    turnKeepScreenActiveOn();
                }

                return;
            } else {
                // The call was already closed here, but the far end may still send responses or
                // requests for its cid. Matching the terminated list lets those be answered and
                // the dialog torn down instead of being ignored.
                AmsipCall terminatedCall = null; // = find if call ID is in a terminated call
                for (AmsipCall amsipCall : mTerminatedAmsipCalls) {
                    if (amsipCall.getCid() > 0)
                        if (amsipCall.getCid() == cid) {
                            // found
                            AmsipLog.i("AmsipServiceBase", "CALL: event for terminated calls");
                            terminatedCall = amsipCall;
                            break;
                        }
                }

                if (terminatedCall != null) {
                    // Close and release events for an ended call need no further action.
                    if (type == 21) {
                        AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");

                        return;
                    } else if (type == 22) {
                        AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");

                        return;
                    }
                    else if (type == 5 ||
                            type == 6) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx received");

                        // The cid and did are refreshed from the event, so stop() addresses the
                        // dialog this late response belongs to.
                        terminatedCall.setCid(cid);
                        terminatedCall.setDid(did);

                        terminatedCall.stop(); // this will reject...
                    } else if (type == 7) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx received");

                        terminatedCall.setCid(cid);
                        terminatedCall.setDid(did);

                        terminatedCall.stop(); // this will BYE or ACK/BYE...
                    } else if (type == 4
                            || type == 8
                            || type == 9
                            || type == 10
                            || type == 11) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 received");
                        terminatedCall.setCid(cid);
                        terminatedCall.setDid(did);

                        terminatedCall.stop(); // this will reject...
                    } else if (type == 14) {
                        // In-dialog requests for an ended call are accepted with 200, and the call
                        // is stopped if it had not yet reached status 3, so it is not stopped
                        // twice.
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // new request received");

                        // Answering with 200 for everything may not be good for Server POV
                        mAmsipTask.amsessionanswerrequest(tid, did, 200);
                        if (terminatedCall.getStatus() < 3)
                            terminatedCall.stop();
                    } else if (type == 15) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 1xx for non-invite received");
                        // dunno what to do with 100, 180 for MESSAGE or OPTIONS...
                    } else if (type == 17
                            || type == 18
                            || type == 19
                            || type == 20) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 for non-INVITE received");
                    } else if (type == 16) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
                        // ex: 200 OK for PING (keep alive)
                        // ex: 200 OK for MESSAGE
                        if (terminatedCall.getStatus() < 3)
                            terminatedCall.stop();
                    }
                    else if (type == 12) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // ACK received");
                        if (terminatedCall.getStatus() < 3)
                            terminatedCall.stop();
                    }
                    else if (type == 16) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
                        // ex: 200 OK for PING (keep alive)
                        // ex: 200 OK for MESSAGE
                        if (terminatedCall.getStatus() < 3)
                            terminatedCall.stop();
                    }

                    return;
                }
            }
            return;
        }

        // A re-INVITE only updates the video flag, and only for connected calls; the flag follows
        // whether the new offer has a video direction.
        if (type == 3) {
            // could add an event to display...
            AmsipLog.i("AmsipServiceBase", "CALL: REINVITE");

            if (call.getStatus() == 2) {
                int videodirection = mAmsipTask.ammessagegetrequestvideortpdirection(event);
                call.setVideoStarted(videodirection >= 0);
            }
        }

        // A CANCEL stops a connected call; a call not yet answered is marked as missed instead.
        if (type == 13) {
            AmsipLog.i("AmsipServiceBase", "CALL: CANCELLED");

            if (call.getStatus() == 2) {
                call.stop();
                AmsipLog.i("AmsipServiceBase", "stop call because we received CANCEL");
            } else {
                call.setDescription((String) getText(R.string.missed_call));
                call.setMissedCall(true);
            }

            // Every path that ends a call sets status 3, moves the call to the terminated list and
            // notifies listeners under one lock, then runs closeAudioIfNotRequired. The order
            // matters, because the audio check must no longer see this call.
            call.setStatus(3);
            // move the call to the terminated call array
            synchronized (mListeners) {
                mAmsipCalls.remove(call);
                mTerminatedAmsipCalls.add(call);
                for (OnAmsipEventListener listener : mListeners)
                    listener.onAmsipEventCallRemove(call);
            }

            closeAudioIfNotRequired();
        }

        if (type == 12) {
            // should notify the call was updated?

            String toheader = mAmsipTask.ameventgetrequestheader(event, "to", 0);
            if (toheader.toLowerCase().contains("tag=")) {
                // if re-INVITE
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallMediaUpdate2xxAnswerSent(call);
                }
            } else {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallInitial2xxAnswerSent(call);
                }
            }
        }

        if (type == 21) {
            AmsipLog.i("AmsipServiceBase", "CALL: CLOSED");
            call.setCid(cid);
            call.setDid(did);

            // Only incoming calls that never connected count as missed; outgoing calls keep their
            // description.
            if (call.getStatus() < 2
                    && call.isIncomingCall()) {
                call.setDescription((String) getText(R.string.missed_call));
                call.setMissedCall(true);
            }

            // Only connected calls get an end date; calls that never connected keep none.
            if (call.getStatus() == 2) {
                // stop the call, but the call will stay until it has been seen by the GUI
                Date date = new GregorianCalendar().getTime();
                call.setEndDate(date.getTime());
            }

            call.setStatus(3);
            // move the call to the terminated call array
            synchronized (mListeners) {
                mAmsipCalls.remove(call);
                mTerminatedAmsipCalls.add(call);
                for (OnAmsipEventListener listener : mListeners)
                    listener.onAmsipEventCallRemove(call);
            }

            closeAudioIfNotRequired();

            return;
        } else if (type == 22) {
            AmsipLog.i("AmsipServiceBase", "CALL: RELEASED");
            call.setCid(cid);
            call.setDid(did);

            if (call.getStatus() == 2) {
                // stop the call, but the call will stay until it has been seen by the GUI
                Date date = new GregorianCalendar().getTime();
                call.setEndDate(date.getTime());
            }

            call.setStatus(3);
            // move the call to the terminated call array
            synchronized (mListeners) {
                mAmsipCalls.remove(call);
                mTerminatedAmsipCalls.add(call);
                for (OnAmsipEventListener listener : mListeners)
                    listener.onAmsipEventCallRemove(call);
            }

            closeAudioIfNotRequired();

            return;
        }
        // other callback like 404, 407, 603...

        if (type == 5
                || type == 6) {
            // start ringback sound
            call.setCid(cid);
            // Provisional responses. A status code above 100 moves a calling call (0) to ringing
            // (1), so 100 Trying leaves it at 0 while 180 or 183 sets 1.
            call.setDid(did);

            int statuscode = mAmsipTask.ameventgetstatuscode(event);
            String statustext = mAmsipTask.ameventgetreason(event);

            String remoteuri = mAmsipTask.ameventgetrequestheader(event, "to", 0);
            if (call.getStatus() == 0 && statuscode > 100)
                call.setStatus(1);

            String userheader = mAmsipTask.ameventgetresponseheader(event, "user-agent", 0);
            if (userheader != null && userheader.length() > 0)
                call.setRemoteUserAgent(userheader);

            AmsipLog.i("AmsipServiceBase", "CALL: " + remoteuri + " " + statuscode + " "
                    + statustext);

            // Nothing below runs once the call is connected, so provisional responses to a
            // re-INVITE do not restart tones.
            if (call.getStatus() < 2) {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallInitial1xxAnswerReceived(call);
                }

                // For a call started by a REFER, each ringing response is reported to the
                // referring dialog as a sipfrag NOTIFY. Example: 180 Ringing gives the body
                // "SIP/2.0 180 Ringing\r\n", and the body length is passed with it.
                if (call.getTransferCid() > 0 && type == 6) {
                    // send a NOTIFY to originator - 180 RINGING
                    String body = "SIP/2.0 " + statuscode + " " + statustext + "\r\n";
                    mAmsipTask.amsessionsendnotify(call.getTransferDid(), "active;expires=180", "message/sipfrag;version=2.0", body, body.length());
                }

                String content_type_buf = mAmsipTask.ameventgetresponseheader(event, "content-type", 0);
                // A provisional response without Content-Type carries no early media, so a local
                // ringback is generated; with a body, the far end's audio is played instead.
                if (content_type_buf == null) { // so it's not in early media (like ringback tone contained in 183)
                    // how many active sessions are not connected yet:
                    int cnt_active_calls = 0; // (count this one)
                    // This count includes the current call. Alone it gives 1 and a looping
                    // ringback; with another live call it gives 2, and the ringback plays once so
                    // it does not mask the other call's ringtone.
                    for (AmsipCall amsipCall : mAmsipCalls) {
                        if (amsipCall.getCid() > 0)
                            if (amsipCall.getStatus() <= 2)
                                cnt_active_calls++;
                    }
                    // generate local ringback
                    if (cnt_active_calls > 1) // prioritize incoming call ringtone
                        startRingbackJob(false);
                    else
                        startRingbackJob(true);
                } else { // early media is present
                    AmsipLog.i("AmsipServiceBase", "Content-Type detected in provisionnal response");
                    stopPlayerJob(); // stop ringback sound if any
                    // reset audio filters to ensure open audio
                    AudioOutput.beready = true;
                    AudioInput.beready = true;
                }
            }
        } else if (type == 7) {
            // Final 2xx to an INVITE. The first one (status below 2) connects the call; later ones
            // are media updates.
            call.setCid(cid);
            call.setDid(did);

            int statuscode = mAmsipTask.ameventgetstatuscode(event);
            String statustext = mAmsipTask.ameventgetreason(event);

            String remoteuri = mAmsipTask.ameventgetrequestheader(event, "to", 0);

            String userheader = mAmsipTask.ameventgetresponseheader(event, "user-agent", 0);
            if (userheader != null && userheader.length() > 0)
                call.setRemoteUserAgent(userheader);

            AmsipLog.i("AmsipServiceBase", "CALL: " + remoteuri + " " + statuscode + " "
                    + statustext);

            if (call.getStatus() < 2) {
                // only get date when activating the call, not when updating a call
                call.setEstablishedDate(SystemClock.elapsedRealtime());
                call.setStatus(2);

                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallInitial2xxAnswerReceived(call);
                }

                // First stop local player if any
                stopPlayerJob();

                // Tones are stopped before the in-call mode is set, and earpiece or Bluetooth
                // routing is chosen after it.
                setAudioInCallMode();

                setSpeakerModeOffJob();

                // Ends an attended transfer: the referring dialog gets a final NOTIFY, and the
                // original call with that cid is hung up.
                if (call.getTransferCid() > 0) {
                    // send a NOTIFY to originator - 200 OK
                    String body = "SIP/2.0 " + statuscode + " " + statustext + "\r\n";
                    mAmsipTask.amsessionsendnotify(call.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", body, body.length());

                    for (AmsipCall amsipCall : mAmsipCalls) {
                        if (amsipCall.getCid() == call.getTransferCid()) {
                            terminateCall(amsipCall, "Call Transfered");
                            break;
                        }
                    }
                }
            } else {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallMediaUpdate2xxAnswerReceived(call);
                }
            }

            // reset audio filters to ensure restart or open audio if previously shutdown
            AudioOutput.beready = true;
            AudioInput.beready = true;
        } else if (type == 4
                || type == 8
                || type == 9
                || type == 10
                || type == 11) {
            // Failure responses and timeouts. Types 4 and 8..11 are grouped here by the same
            // branch as for terminated calls, where the log calls them 300 or higher.
            call.setCid(cid);
            call.setDid(did);
            String userheader = mAmsipTask.ameventgetresponseheader(event, "user-agent", 0);
            if (userheader != null && userheader.length() > 0)
                call.setRemoteUserAgent(userheader);

            String statustext = mAmsipTask.ameventgetreason(event);
            int statuscode = mAmsipTask.ameventgetstatuscode(event);
            String remoteuri = mAmsipTask.ameventgetrequestheader(event, "to", 0);

            // With no code or reason from the stack, the failure is shown as "408 Timeout - No
            // Answer".
            if (statuscode <= 0)
                statuscode = 408;
            if (statustext == null)
                statustext = "Timeout - No Answer";

            // only update description for non-connected call
            if (call.getStatus() < 2)
                call.setDescription(statuscode + " " + statustext);

            AmsipLog.i("AmsipServiceBase", "CALL: " + remoteuri + " " + statuscode + " "
                    + statustext);

            // Failures end only calls that are not yet connected. 401 and 407 authentication
            // challenges and 422 are excluded, so the call stays in the list while a new request
            // is made; connected calls ignore failure responses to in-dialog requests.
            if (call.getStatus() < 2 && statuscode != 422
                    && statuscode != 401 && statuscode != 407) {
                call.setStatus(3);
                // move the call to the terminated call array
                synchronized (mListeners) {
                    mAmsipCalls.remove(call);
                    mTerminatedAmsipCalls.add(call);
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallRemove(call);
                }
                if (call.getTransferCid() > 0) {
                    // send a NOTIFY to originator - 4xx ERROR
                    String body = "SIP/2.0 " + statuscode + " " + statustext + "\r\n";
                    mAmsipTask.amsessionsendnotify(call.getTransferDid(), "terminated;reason=noresource", "message/sipfrag;version=2.0", body, body.length());
                }

                closeAudioIfNotRequired();
            }
        } else if (type == 14) {
            // Other requests inside the dialog. Most listed methods are accepted with 200 without
            // checking. REFER starts a new outgoing call to the Refer-To target, linked to this
            // dialog for NOTIFY reports, and is confirmed with 202. Unlisted methods get 405.
            String fromheader = mAmsipTask.ameventgetrequestheader(event, "from", 0);
            String method = mAmsipTask.ameventgetmethod(event);
            AmsipLog.i("AmsipServiceBase", "EXOSIP_CALL_MESSAGE_NEW: " + method + " "
                    + fromheader);

            if (method.equalsIgnoreCase("PRACK")) {
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("NOTIFY")) {
                // should check if it is a valid NOTIFY ?
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("MESSAGE")) {
                // should check if it is a valid message ?
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("UPDATE")) {
                // should check if it is a valid UPDATE ?
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("INFO")) {
                // should check if it is a valid INFO ?
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("PING")) {
                mAmsipTask.amsessionanswerrequest(tid, did, 200);
            } else if (method.equalsIgnoreCase("REFER")) {
                String referto = mAmsipTask.ameventgetrequestheader(event, "Refer-To", 0);
                initiateOutgoingCallTransfer(referto, mAutoExitApp, cid, did);
                // confirm
                mAmsipTask.amsessionanswerrequest(tid, did, 202);
            } else {
                mAmsipTask.amsessionanswerrequest(tid, did, 405);
            }
            synchronized (mListeners) {
                for (OnAmsipEventListener listener : mListeners)
                    listener.onAmsipEventCallOtherRequestReceived(call);
            }
            // A BYE ends the call locally right after the request was answered above.
            if (method.equalsIgnoreCase("BYE")) {
                if (call.getStatus() == 2) {
                    // stop the call, but the call will stay until it has been seen by the GUI
                    Date date = new GregorianCalendar().getTime();
                    call.setEndDate(date.getTime());
                }
                call.setStatus(3);
                // move the call to the terminated call array
                synchronized (mListeners) {
                    mAmsipCalls.remove(call);
                    mTerminatedAmsipCalls.add(call);
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallRemove(call);
                }

                closeAudioIfNotRequired();
            }
        } else if (type == 16) {
            // 2xx to a request other than INVITE; the 2xx to our own BYE closes the call.
            String remoteuri = mAmsipTask.ameventgetrequestheader(event, "to", 0);
            String method = mAmsipTask.ameventgetmethod(event);
            AmsipLog.i("AmsipServiceBase", "2xx Answer for " + method + ": " + remoteuri);
            synchronized (mListeners) {
                for (OnAmsipEventListener listener : mListeners)
                    listener.onAmsipEventCallOtherAnswerReceived(call);
            }
            if (method.equalsIgnoreCase("BYE")) {
                // close call
                synchronized (mListeners) {
                    mAmsipCalls.remove(call);
                    mTerminatedAmsipCalls.add(call);
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallRemove(call);
                }
                closeAudioIfNotRequired();
            }
        }
        if (type == 16) {
            AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for non-INVITE received");

            String method = mAmsipTask.ameventgetmethod(event);
            // The 2xx to our CANCEL closes the call locally without waiting for the 487 on the
            // INVITE.
            if (method.equalsIgnoreCase("CANCEL")) {
                AmsipLog.i("AmsipServiceBase", "CALL: EXOSIP_CALL_MESSAGE_ANSWERED // 2xx for CANCEL received // waiting for 487");
                // close call
                synchronized (mListeners) {
                    mAmsipCalls.remove(call);
                    mTerminatedAmsipCalls.add(call);
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallRemove(call);
                }
                closeAudioIfNotRequired();
            }
        }
    }

	/**
	 * Registration events are queued like call events; the job releases the native event.
	 */
	private void onAmsipRegistrationEvent(final int event, final long evt) {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipRegistrationEventJob");
					onAmsipRegistrationEventJob(event, evt);
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipRegistrationEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipRegistrationEventJob");
			e.printStackTrace();
		}
	}

	/**
	 * Case 0 is success: the status is stored, the notification and listeners are updated, and the
	 * refresh alarm is rescheduled. Case 1 is failure: the same updates happen with a fallback
	 * reason and a short retry alarm. Any other event code changes nothing but is still released
	 * by the wrapper.
	 */
	private void onAmsipRegistrationEventJob(final int event, final long evt) {
		final int rid;
		String reason = null;
		int statuscode = -1;
		String from = null;
		rid = mAmsipTask.ameventgetrid(evt);

		switch (event) {
			case 0 : {
				// registration succeeded
				reason = mAmsipTask.ameventgetreason(evt);
				statuscode = mAmsipTask.ameventgetstatuscode(evt);
				from = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
				AmsipLog.i("AmsipServiceBase", "REGISTRATION: " + from + " " + statuscode + " " + reason);
				mCurrent_status_event = event;
				mCurrent_status_code = statuscode;
				mCurrent_status_reason = reason;
				if (mAmsipNotificationManager != null)
					mAmsipNotificationManager.notifyAppStatus(event, statuscode, reason, false);
				mRegistrationDone = true;
				synchronized (mListeners) {
					for (OnAmsipEventListener l : mListeners) {
						l.notifyAppStatus(event, statuscode, reason);
						l.onRegistrationEvent(rid, from, statuscode, reason);
					}
				}
				// The next refresh is set at 4/5 of the interval with a window of 1/5, using
				// integer division. Example: interval 600 s gives SetAlarm(480, 120), firing at
				// 480 s on API 23 and later, or within 360..480 s on API 19..22.
				amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), mAccount.getRegisterInterval() * 4 / 5,
						mAccount.getRegisterInterval() / 5);
				// A one-second CPU wake lock so the handling after the response can finish.
				AmsipWakeLock.acquireOutgoingWakeLock(1000);

				break;
			}
			case 1 : {
				// registration failed
				reason = mAmsipTask.ameventgetreason(evt);
				statuscode = mAmsipTask.ameventgetstatuscode(evt);
				// With no reason from the stack, the message names the outbound proxy if one is
				// set, otherwise the domain.
				if (reason == null) {
					reason = "No Answer from "
							+ (mAccount.getOutboundProxy() != null && mAccount.getOutboundProxy().length() != 0
									? mAccount.getOutboundProxy() : mAccount.getDomain());
				}
				from = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
				AmsipLog.i("AmsipServiceBase", "REGISTRATION: " + from + " " + statuscode + " " + reason);

				mCurrent_status_event = event;
				mCurrent_status_code = statuscode;
				mCurrent_status_reason = reason;
				if (mAmsipNotificationManager != null)
					mAmsipNotificationManager.notifyAppStatus(event, statuscode, reason, false);
				synchronized (mListeners) {
					for (OnAmsipEventListener l : mListeners) {
						l.notifyAppStatus(event, statuscode, reason);
						l.onRegistrationEvent(rid, from, statuscode, reason);
					}
				}
				amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
				// Retries after a failure in about 50 s, with a 10 s window on API 19..22.
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), 50, 10);
				AmsipWakeLock.acquireOutgoingWakeLock(1000);

				break;
			}
		}
	}

	/**
	 * Queues incoming subscription events; the job releases the native event afterwards.
	 */
	private void onIncomingSubscriptionEvent(final int event, final long evt) {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onIncomingSubscriptionEventJob");
					onIncomingSubscriptionEventJob(event, evt);
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onIncomingSubscriptionEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onIncomingSubscriptionEventJob");
			e.printStackTrace();
		}
	}

	/**
	 * Queues outgoing subscription events; the job releases the native event afterwards.
	 */
	private void onOutgoingSubscriptionEvent(final int event, final long evt) {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onOutgoingSubscriptionEventJob");
					onOutgoingSubscriptionEventJob(event, evt);
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onOutgoingSubscriptionEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onOutgoingSubscriptionEventJob");
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes mBluetoothDeviceIsConnected from the headset proxy alone: it starts false and is
	 * set true by any device in STATE_CONNECTED. A2DP devices are only logged, so an A2DP-only
	 * device counts as not connected. This overrides the value set by ACL broadcasts. Any
	 * exception drops all Bluetooth state.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkIfBluetoothDeviceIsConnected() {
		try {
			this.mBluetoothDeviceIsConnected = false;
			if (mBluetoothHeadset != null) {
				List<BluetoothDevice> mDevices = mBluetoothHeadset.getConnectedDevices();
				for (BluetoothDevice device : mDevices) {
					if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase", "bluetooth: checkIfBluetoothDeviceIsConnected headset device connecting: "
								+ device);
					} else if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase", "bluetooth: checkIfBluetoothDeviceIsConnected headset device connected: "
								+ device);
						mBluetoothDeviceIsConnected = true;
					}
				}
			}
			if (mBluetoothA2dp != null) {
				List<BluetoothDevice> mDevices = mBluetoothA2dp.getConnectedDevices();
				for (BluetoothDevice device : mDevices) {
					if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
						AmsipLog.i("AmsipServiceBase", "bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connecting: "
								+ device);
					} else if (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
						AmsipLog.i("AmsipServiceBase", "bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connected: " + device);
					}
				}
			}
		} catch (java.lang.SecurityException e) {
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // checkIfBluetoothDeviceIsConnected // "
					+ "bluetooth support is not granted...", e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected = false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // checkIfBluetoothDeviceIsConnected // bluetooth support is broken...",
					e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected = false;
		}
	}

	/**
	 * Turns on SCO only when an adapter is held, it is enabled, and SCO is available outside a
	 * phone call. If startBluetoothSco throws, mBluetoothScoOn stays true while
	 * mBluetoothStartedOn stays false, so a later stop only undoes setBluetoothScoOn.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void startRoutingAudioToBluetooth() {
		if (mBluetoothAdapter == null) {
			return;
		}
		try {
			if (mBluetoothAdapter.isEnabled()) {
				if (mAManager.isBluetoothScoAvailableOffCall()) {
					AmsipLog.i("AmsipServiceBase", "bluetooth: startRoutingAudioToBluetooth");
					try {
						mAManager.setBluetoothScoOn(true);
						mBluetoothScoOn = true;
						mAManager.startBluetoothSco();
						mBluetoothStartedOn = true;
					} catch (Exception e) {
						AmsipLog.d("AmsipServiceBase", "startBluetoothSco() failed. no bluetooth device connected.");
					}
				}
			}
		} catch (java.lang.SecurityException e) {
			AmsipLog.e("AmsipServiceBase", "SecurityException occured // startRoutingAudioToBluetooth // "
					+ "bluetooth support is not granted...", e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected = false;
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			mBluetoothHeadset = null;
			mBluetoothDeviceIsConnected = false;
		}
	}

	/**
	 * Does nothing unless SCO was turned on by this class. stopBluetoothSco is sent only when the
	 * start succeeded, and both flags are cleared.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void stopRoutingAudioToBluetooth() {
		if (mBluetoothScoOn) {
			AmsipLog.i("AmsipServiceBase", "bluetooth: setBluetoothOff");
			try {
				if (mBluetoothStartedOn == true) {
					mAManager.stopBluetoothSco();
				}
				mBluetoothStartedOn = false;
				mAManager.setBluetoothScoOn(false);
				mBluetoothScoOn = false;
			} catch (java.lang.SecurityException e) {
				AmsipLog.e("AmsipServiceBase", "SecurityException occured // stopRoutingAudioToBluetooth // "
						+ "bluetooth support is not granted...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			} catch (Exception e) {
				AmsipLog.e("AmsipServiceBase", "Exception occured // stopRoutingAudioToBluetooth "
						+ "// bluetooth support is broken...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
		}
	}

	/**
	 * Enters call audio once per call; the flag makes repeated calls return. Audio focus is
	 * requested each time the listener is null, exclusive and transient on API 19 and later. The
	 * mode from mAudiomanager_wa_galaxyS is set first when configured (0 or more), then the
	 * internal call mode unless already switched. The restart flags make the audio engine reopen
	 * with the new mode.
	 */
	private void setAudioInCallMode() {

		if (mInCallAudioMode) {
			return;
		}
		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")";

		AmsipLog.i("AmsipServiceBase", ui_callmode);

		// The listener is created, and audio focus requested, at each entry into call mode:
		// setAudioNormalMode abandons the focus and drops the listener.
		if (afChangeListener == null) {
			afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {

					boolean isMain = false;
					isMain = Looper.getMainLooper().getThread() == Thread.currentThread();

					// Transient loss (for example another app taking focus briefly): MODE_NORMAL
					// is restored if this class had changed it, and both audio paths close until
					// focus returns.
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
						// End Solo request
						String ui_callmode_event = "UI=" + isMain;
						ui_callmode_event += " OnAudioFocusChangeListener: "
								+ "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT";
						AmsipLog.i("AmsipServiceBase", ui_callmode_event);

						// Not receiving focus any longer... defocusing...
						if (mSoloEnabled)
							mAManager.setMode(AudioManager.MODE_NORMAL);
						mSoloEnabled = false;
						AudioInput.beready = false;
						AudioOutput.beready = false;
					} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
						// Starting Solo request
						String ui_callmode_event = "UI=" + isMain;
						ui_callmode_event += " OnAudioFocusChangeListener: " + "AudioManager.AUDIOFOCUS_GAIN";
						AmsipLog.i("AmsipServiceBase", ui_callmode_event);
						// Receiving focus...
						if (mSoloEnabled == false) {
							mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
						}
						mSoloEnabled = true;
						AudioInput.beready = true;
						AudioOutput.beready = true;
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						String ui_callmode_event = "UI=" + isMain;
						ui_callmode_event += " OnAudioFocusChangeListener: " + "AudioManager.AUDIOFOCUS_LOSS";
						AmsipLog.i("AmsipServiceBase", ui_callmode_event);
					}
				}
			};
			try {
				int focusGain = AudioManager.AUDIOFOCUS_GAIN;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
				}
				if (mAManager.requestAudioFocus(
						afChangeListener,
						AudioCompatibility.mAudiomanager_stream_type,
						focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus granted");
				}
			} catch (Exception e) {
				AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
			}
		}

		if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0) {
			mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);
		}
		if (!mSoloEnabled) {
			mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
		}

		// restart audio engine
		mSoloEnabled = true;
		AudioInput.restart = true;
		AudioOutput.restart = true;
		mInCallAudioMode = true;
	}

	/**
	 * Leaves call audio: MODE_NORMAL is restored only when this class changed it, and focus is
	 * abandoned and the listener dropped, so the next setAudioInCallMode requests focus again.
	 */
	private void setAudioNormalMode() {

		if (mInCallAudioMode == false)
			return;

		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: MODE_NORMAL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")";

		AmsipLog.i("AmsipServiceBase", ui_callmode);

		if (mSoloEnabled) {
			mAManager.setMode(AudioManager.MODE_NORMAL);
			mSoloEnabled = false;
		}
		mInCallAudioMode = false;
		try {
			mAManager.abandonAudioFocus(afChangeListener);
			afChangeListener = null;
		} catch (Exception e) {
			AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
		}
	}

	/**
	 * Public entry point; the work runs on the worker thread, and the restart flags are set
	 * afterwards so the audio engine reopens on the new route.
	 */
	public void setSpeakerModeOff() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) setSpeakerModeOffJob");
					setSpeakerModeOffJob();
					// restart audio engine
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase", "job(end) setSpeakerModeOffJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) setSpeakerModeOffJob");
			e.printStackTrace();
		}
	}

	/**
	 * Routes call audio away from the loudspeaker. Voice preferences and the speaker-off gains are
	 * reloaded first. On devices with an earpiece, or with a Bluetooth headset, the call mode is
	 * set, the speaker turned off, audio processing reconfigured for earpiece use, SCO started
	 * when Bluetooth is connected, and the internal recording source selected. On other devices
	 * only one model matched by Build.MODEL changes anything: its speaker is forced on.
	 */
	private void setSpeakerModeOffJob() {
		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: setSpeakerModeOff";
		AmsipLog.i("AmsipServiceBase", ui_callmode);

		mSpeakerModeOn = false;

		mAccount.OnloadPreferenceVoice(AmsipServiceBase.this);

		mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeroff, mAccount.key_outputgain_speakeroff);
		// Gains of 1 are only left out of the log; the gains are always sent to the native layer.
		if (mAccount.key_inputgain_speakeroff != 1 || mAccount.key_outputgain_speakeroff != 1) {
			AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff: amoptionsetvolumegain enabled " + "(input="
					+ mAccount.key_inputgain_speakeroff + "output=" + mAccount.key_outputgain_speakeroff + ")");
		}

		checkIfBluetoothDeviceIsConnected();
		if (mAccount.key_haveearpiecemode || mBluetoothDeviceIsConnected) {
			// The mode is set only when the call mode and speaker mode differ; when they are the
			// same, only the speakerphone flag changes.
			if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);

			mAManager.setSpeakerphoneOn(false);
			if (mAccount.key_apm_alternative.equalsIgnoreCase(String.valueOf(0))) {
				webrtcapm_configure(true);
			} else {
				amsipapm_configure(true);
			}

			// Cleared so startRoutingAudioToBluetooth sets it again when it succeeds; without a
			// connected device it stays false and the later stop does nothing.
			mBluetoothScoOn = false;
			if (mBluetoothDeviceIsConnected) {
				startRoutingAudioToBluetooth();
			}
			if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
				AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
			}

		} else if ("SM-T550".equalsIgnoreCase(android.os.Build.MODEL)) {
			mAManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Public entry point; like setSpeakerModeOff, it queues the job and then asks the audio engine
	 * to restart.
	 */
	public void setSpeakerModeOn() {
		try {
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) setSpeakerModeOnJob");
					setSpeakerModeOnJob();
					// restart audio engine
					AudioInput.restart = true;
					AudioOutput.restart = true;
					AmsipLog.i("AmsipServiceBase", "job(end) setSpeakerModeOnJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) setSpeakerModeOnJob");
			e.printStackTrace();
		}
	}

    /**
     * Routes call audio to the loudspeaker. It returns early when already on, which also skips the
     * restart. The speaker-on gains are applied, and with an earpiece or Bluetooth headset, SCO is
     * stopped, the speaker mode and speakerphone set, audio processing configured with force
     * false, and the speaker recording source selected. Without either, only the model matched by
     * Build.MODEL gets its speakerphone forced on.
     */
    private void setSpeakerModeOnJob() {
        Boolean apmFlag;
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " AudioMode: setSpeakerModeOn");
        if(mSpeakerModeOn) return;
        mSpeakerModeOn = true;
        mAccount.OnloadPreferenceVoice(this);
        mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeron, mAccount.key_outputgain_speakeron);
        if(mAccount.key_inputgain_speakeron != 1.0 || mAccount.key_outputgain_speakeron != 1.0) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn: amoptionsetvolumegain enabled (input="+ mAccount.key_inputgain_speakeron + "output="+ mAccount.key_outputgain_speakeron + ")");
        }
        checkIfBluetoothDeviceIsConnected();
        // mSpeakerModeOn is already true here, so the next setSpeakerModeOn also returns early
        // even though no routing changed.
        if(!mAccount.key_haveearpiecemode && !mBluetoothDeviceIsConnected) {
            if (Build.MODEL.equalsIgnoreCase("SM-T550")) mAManager.setSpeakerphoneOn(true);
            return;
        }

        if(mBluetoothDeviceIsConnected) {
            stopRoutingAudioToBluetooth();
        }
        if(AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode) {
            mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
        }
        mAManager.setSpeakerphoneOn(true);

        apmFlag = false;
        if(mAccount.key_apm_alternative.equalsIgnoreCase("0")) {
            webrtcapm_configure(apmFlag);
        } else {
            amsipapm_configure(apmFlag);
        }

        if(AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source) {
            AmsipLog.i("AmsipServiceBase", "setSpeakerModeOn:" + AudioCompatibility.mAudiomanager_audio_source_speakermode );
            AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
        }
    }

    /**
     * True when a wired headset is plugged in or a Bluetooth headset-profile device is connected;
     * the Bluetooth part is rechecked on each call.
     */
    public boolean IsHeadsetConnected() {
        checkIfBluetoothDeviceIsConnected();
        return mHeadsetIsConnected || mBluetoothDeviceIsConnected;
    }

    /**
     * Runs on the caller's thread, not the executor. It switches SCO on or off, but only while a
     * headset-profile device is connected.
     */
    public void toggleBluetoothSupport() {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " toggleBluetoothSupport");
        checkIfBluetoothDeviceIsConnected();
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
     * The Wi-Fi lock is taken only when the screen lock was not already held, so it pairs with the
     * release in turnKeepScreenActiveOff.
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
     * Plays the ringback tone, looping or once. A player that is already playing is left running.
     * The bundled ringback resource is tried first, with voice-communication attributes on API 21
     * and later; if setup fails, the default ringtone is used, or the notification sound when
     * there is no ringtone. Each failed attempt releases and nulls the player, so at most one
     * prepared player is started.
     */
    private void startRingbackJob(boolean looping) {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " startRingbackJob");

        if(mPlayer_ringback != null && mPlayer_ringback.isPlaying()) {
            return;
        }

        try {
            if (mPlayer_ringback != null) mPlayer_ringback.release();
            mPlayer_ringback = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(
                        AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(
                        AudioAttributes.CONTENT_TYPE_SPEECH).build();
                mPlayer_ringback.setAudioAttributes(attributes);
            }
            mPlayer_ringback.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringback));
            // MODE_IN_COMMUNICATION is set before prepare, so the tone plays on the call audio
            // route rather than as media.
            mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer_ringback.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (mPlayer_ringback != null) mPlayer_ringback.release();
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
                    final AudioAttributes attributes =  new AudioAttributes.Builder().setUsage(
                            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).setContentType(
                            AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    mPlayer_ringback.setAudioAttributes(attributes);
                }
                mAManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mPlayer_ringback.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                if (mPlayer_ringback != null) mPlayer_ringback.release();
                mPlayer_ringback = null;
            }
        }

        if(mPlayer_ringback != null) {
            mPlayer_ringback.setLooping(looping);
            mPlayer_ringback.start();
        }
    }

    /**
     * Plays the incoming-call alert according to the ringer mode: nothing when silent, a repeating
     * vibration when on vibrate, and otherwise the ringtone, or a vibration while a cellular call
     * is off-hook. Each do/while(false) block is one step that nulls the player on failure, so
     * later steps skip a broken player, and the last block starts a fresh player from the default
     * ringtone URI.
     */
    private void startRingtoneJob() {
        boolean ismainthread = Looper.getMainLooper().getThread() == Thread.currentThread();
        AmsipLog.i("AmsipServiceBase", "UI=" + ismainthread + " startRingtoneJob");

        switch (mAManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Repeat index 0 loops the whole pattern until stopPlayerJob or the phone-state
                // receiver cancels the vibrator.
                if(mVibrator != null) mVibrator.vibrate(new long[]{0L, 300L, 200L, 300L, 200L}, 0);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // a phone call is already in progress: vibrate instead of ringing
                if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if(mVibrator != null) mVibrator.vibrate(new long[]{0L, 300L, 200L, 300L, 200L}, 0);
                    break;
                }

                // An incoming call while the ringtone is already playing does not restart it.
                if(mPlayer_ringtone != null && mPlayer_ringtone.isPlaying()) {
                    break;
                }

                do {
                    try {
                        if (mPlayer_ringtone == null) {
                            mPlayer_ringtone = new MediaPlayer();
                        } else {
                            AmsipLog.i("AmsipServiceBase", "reusing mPlayer_ringtone");
                            mPlayer_ringtone.reset();
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
                        mPlayer_ringtone = null;
                    }
                } while(false);

                do {
                    try {
                        if (mPlayer_ringtone != null) {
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
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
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
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
                        mPlayer_ringtone = null;
                    }
                } while(false);

                // last attempt with a fresh player and the default ringtone uri
                do {
                    try {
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
                        if (mPlayer_ringtone != null) mPlayer_ringtone.release();
                        mPlayer_ringtone = null;
                    }
                } while(false);
                break;
        }
    }

    /**
     * Queued form of startRingtoneJob for callers outside the worker thread.
     */
    private void startRingtone() {
        try {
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
     * Stops vibration and both players; each step catches its own errors so one failure does not
     * keep the others running. Both fields are nulled at the end, so the next start always builds
     * new players.
     */
    private void stopPlayerJob() {


        try {
            if(mVibrator != null) mVibrator.cancel();
        }
        catch(Exception e) {
            AmsipLog.i("AmsipServiceBase", "mVibrator.cancel issue:" + e);
        }

        try {
            if(mPlayer_ringback != null) {
                try {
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
            if(mPlayer_ringtone != null) {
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

        mPlayer_ringback = null;
        mPlayer_ringtone = null;
    }

    /**
     * Queued form of stopPlayerJob; onDestroy uses it so the stop runs after the queued
     * StopAmsipLayer.
     */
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

    /**
     * Removes the current registration only while the native thread is started and running;
     * otherwise it does nothing.
     */
    public void deleteRegistrationJob() {
        AmsipTask task = mAmsipTask;
        if(task == null) {
            return;
        }

        if(task.thread_started == true && mAmsipTask.running == true) {
            mAmsipTask.amregisterremove(registration_id);
        }
    }
    /**
     * Queues deleteRegistrationJob on the worker thread.
     */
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
     * Places an audio call from the caller's thread by queueing the job. A second request for the
     * same target, compared without case, is dropped while the first is queued or running.
     * Example: two fast taps on the same number start one call.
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
                    try {
                        initiateOutgoingCallJob(target, 0, 0, 0);
                    } finally {
                        AmsipLog.i("AmsipServiceBase", "job(end) initiateOutgoingCallJob");
                        // Cleared only after the job ends, so repeated taps during call setup are
                        // still suppressed.
                        prevent_doublecall = null;
                    }
                }
            });
        }
        catch(Exception e) {
            // If the executor refuses the job, for example after shutdown, the guard is cleared
            // here because no finally will run.
            AmsipLog.e("AmsipServiceBase", "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
            prevent_doublecall = null;
        }
    }
    /**
     * Same as initiateOutgoingCall, but the call is started with video.
     */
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
                    try {
                        initiateOutgoingCallJob(target, 1, 0, 0);
                    } finally {
                        AmsipLog.i("AmsipServiceBase", "job(end) initiateOutgoingCallJob");
                        prevent_doublecall = null;
                    }
                }
            });
        }
        catch(Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) initiateOutgoingCallJob");
            e.printStackTrace();
            prevent_doublecall = null;
        }
    }
    /**
     * Starts the call for a received REFER. There is no double-call guard, and the referring
     * call's cid and did are stored so provisional and final responses are reported back to it by
     * NOTIFY.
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

    /**
     * Starts an outgoing session. It requires a defined account, a running native thread, and
     * fewer than 2 live calls. A number starting with "+" may be resolved by ENUM, first in
     * e164.arpa and then in a second domain; a hit replaces the request target and marks the call
     * peer-to-peer. Targets without a scheme, quote or closing angle bracket become
     * "sip:<target>@<domain>", for example "1234" becomes sip:1234@ followed by the account
     * domain.
     */
    private void initiateOutgoingCallJob(final String dest, int video_enabled_for_call, int assisted_transfer_cid, int transfer_did) {

        if (!mAccount.isDefined()) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        int nb = 0;
        for (AmsipCall call : mAmsipCalls) {
            if (call.getCid() > 0 && call.getStatus() <= 2)
                nb++;
        }
        // Two live calls is the limit for outgoing calls; more calls are refused here without any
        // feedback.
        if (nb >= 2) {
            return;
        }
        String asked_from = dest.trim();
        String proxy = null;
        boolean peer2peer = false;
        boolean isInternationalCall = asked_from.startsWith("+");
        if (isInternationalCall) {
            if (mAccount.key_enum_e164arpa == true) {
                String result = mAmsipTask.amoptionenumlookup("e164.arpa", asked_from, null);
                if (result != null) {
                    asked_from = result;
                    peer2peer = true;
                }
            }
            if (peer2peer == false && mAccount.key_enum_enumererorg == true) {
                String result = mAmsipTask.amoptionenumlookup("enum.enumer.org", asked_from, null);
                if (result != null) {
                    asked_from = result;
                    peer2peer = true;
                }
            }
        }
        // the call keeps the number as typed, not the ENUM result
        String from = dest.trim();
        if (!asked_from.startsWith("sip:") && !asked_from.startsWith("sips:") && !asked_from.startsWith("tel:")
                && !asked_from.startsWith("\"") && !asked_from.endsWith(">")) {
            asked_from = String.format("sip:%s@%s", asked_from, mAccount.getDomain());
        }
        AmsipCall amsipCall = new AmsipCall();
        amsipCall.setTid(0);
        amsipCall.setCid(0);
        amsipCall.setDid(0);
        amsipCall.setStatus(0);
        amsipCall.setRemoteUri(from);
        amsipCall.setTransferCid(assisted_transfer_cid);
        amsipCall.setTransferDid(transfer_did);
        // The account option for video in outgoing calls turns a voice request into a video call.
        if (video_enabled_for_call == 0 && mAccount.key_video_enableinoutgoingcalls == true)
            video_enabled_for_call = 1;

        if (video_enabled_for_call == 1) {
            amsipCall.setVideoStarted(true);
            amsipCall.setOpenVideoGUI(true);
        }

        // Refused calls return before any native session or list entry is created.
        if (lcv.isNotAcceptable()) {
            return;
        }

        String proxy_domain = "sip:" + mAccount.getDomain();

        // An outbound proxy is given as a loose-route URI in angle brackets, for example
        // <sip:proxy;lr>.
        if (mAccount.getOutboundProxy() != null && mAccount.getOutboundProxy().length() > 0) {
            proxy = "<sip:" + mAccount.getOutboundProxy() + ";lr>";
        }

        // With the provider bypass on and an ENUM hit, the request goes straight to the resolved
        // domain and port with no outbound proxy; a target without a domain aborts the call.
        if (mAccount.key_enum_bypass_provider && peer2peer) {
            proxy_domain = mAmsipTask.amurigetdomain(asked_from);
            if (proxy_domain == null) {
                return;
            }
            proxy_domain = "sip:" + proxy_domain;
            int port = mAmsipTask.amurigetport(asked_from);
            if (port > 0) {
                proxy_domain = proxy_domain + ":" + port;
            }
            proxy = null;
        }

        // Sets the user-agent through option 1200 as "<app>/<version> <model>/<release>", with "
        // LCV/<reason>" appended when the check is not valid.
        if (lcv.isValid()) {
            mAmsipTask.amoptionsetoptionstring(1200, mAccount.app_name + "/" + mAccount.app_version + " "
                    + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE);
        } else {
            mAmsipTask.amoptionsetoptionstring(1200, mAccount.app_name + "/" + mAccount.app_version + " "
                    + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE + " LCV/" + lcv.getReason());
        }

        int id = -1;
        if (video_enabled_for_call == 1) {
            id = mAmsipTask.amsessionstartwithvideo(mAccount.getIdentity(), asked_from, proxy_domain, proxy);
        } else {
            id = mAmsipTask.amsessionstart(mAccount.getIdentity(), asked_from, proxy_domain, proxy);
        }
        // Only a positive session id records the call. On failure nothing is added and listeners
        // hear nothing, so the caller sees no call appear.
        if (id > 0) {
            amsipCall.setCid(id);
            synchronized (mListeners) {
                mAmsipCalls.add(amsipCall);
                for (OnAmsipEventListener listener : mListeners) {
                    listener.onAmsipEventCallNew(amsipCall);
                }
            }

            turnKeepScreenActiveOn();

            if (mAccount.key_audio_fastoutputsetup)
                AudioOutput.beready = true;
            if (mAccount.key_audio_fastinputsetup)
                AudioInput.beready = true;
        }
    }

    /**
     * Checks the native state on the caller's thread and again in the job, because the stack may
     * stop before the job runs.
     */
    public void holdCall(final AmsipCall call, final String holdmusic) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) holdCallJob");
                    holdCallJob(call, holdmusic);
                    AmsipLog.i("AmsipServiceBase", "job(end) holdCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) holdCallJob");
            e.printStackTrace();
        }
    }

    /**
     * Returns the result of call.hold, or -1 when the stack is not running; the queued wrapper
     * ignores the value.
     */
    private int holdCallJob(AmsipCall call, String holdmusic) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        return call.hold(holdmusic);
    }

    /**
     * Queues offHoldCallJob. The phone-state receiver uses it to resume connected calls when the
     * cellular call goes idle.
     */
    public void offHoldCall(final AmsipCall call) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) offHoldCallJob");
                    offHoldCallJob(call);
                    AmsipLog.i("AmsipServiceBase", "job(end) offHoldCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) offHoldCallJob");
            e.printStackTrace();
        }
    }

    private int offHoldCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        return call.offhold();
    }

    /**
     * Queues muteCallJob after the same native state checks.
     */
    public void muteCall(final AmsipCall call) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) muteCallJob");
                    muteCallJob(call);
                    AmsipLog.i("AmsipServiceBase", "job(end) muteCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) muteCallJob");
            e.printStackTrace();
        }
    }

    private int muteCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        return call.mute();
    }

    /**
     * Queues unmuteCallJob after the same native state checks.
     */
    public void unmuteCall(final AmsipCall call) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) unmuteCallJob");
                    unmuteCallJob(call);
                    AmsipLog.i("AmsipServiceBase", "job(end) unmuteCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) unmuteCallJob");
            e.printStackTrace();
        }
    }

    private int unmuteCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        return call.unmute();
    }

    /**
     * Queues DTMF sending; the digits string goes to the job unchanged.
     */
    public void sendDtmfCall(final AmsipCall call, final String dtmf) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) sendDtmfCallJob");
                    sendDtmfCallJob(call, dtmf);
                    AmsipLog.i("AmsipServiceBase", "job(end) sendDtmfCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) sendDtmfCallJob");
            e.printStackTrace();
        }
    }

    private int sendDtmfCallJob(AmsipCall call, String dtmf) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        AmsipAccount account = getAccount();
        // An empty DTMF mode or "telephone-event" sends the digits in RTP; any other value sends
        // them as SIP INFO.
        if (account.key_dtmfmode.isEmpty() || account.key_dtmfmode.equalsIgnoreCase("telephone-event")) {
            call.sendrtpdtmf(dtmf);
        } else {
            call.sendinfodtmf(dtmf);
        }
        return 0;
    }

    /**
     * Queues addVideoJob, which adds video to an existing call.
     */
    public void addVideo(final AmsipCall call) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) addVideoJob");
                    addVideoJob(call);
                    AmsipLog.i("AmsipServiceBase", "job(end) addVideoJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) addVideoJob");
            e.printStackTrace();
        }
    }

    private int addVideoJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        return call.startvideo();
    }

    /**
     * Queues answerCallJob; the notification answer action ends up here.
     */
    public void answerCall(final AmsipCall call) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) answerCallJob");
                    answerCallJob(call);
                    AmsipLog.i("AmsipServiceBase", "job(end) answerCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) answerCallJob");
            e.printStackTrace();
        }
    }

    /**
     * Answers with 200 and second argument 1, the same call used for transfer replacements. Only
     * when that succeeds are the ringtone and vibration stopped, audio routed to earpiece or
     * Bluetooth, and the call mode entered; on failure the ringtone keeps playing.
     */
    private int answerCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        int i = call.answer(200, 1);
        if (i >= 0) {
            stopPlayerJob();
            setSpeakerModeOffJob();
            setAudioInCallMode();
        }

        return i;
    }

    /**
     * Queues rejectCallJob; the notification decline action passes 603.
     */
    public void rejectCall(final AmsipCall call, final int code, final String reason) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) rejectCallJob");
                    rejectCallJob(call, code, reason);
                    AmsipLog.i("AmsipServiceBase", "job(end) rejectCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) rejectCallJob");
            e.printStackTrace();
        }
    }

    /**
     * Tries a final answer with the given code. If that fails, the call is stopped instead. The
     * description is set either way.
     */
    private int rejectCallJob(AmsipCall call, int code, String reason) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        int i = call.answer(code, 0);
        if (i < 0) {
            i = call.stop();
        }
        call.setDescription(reason);
        return i;
    }

    /**
     * Queues terminateCallJob; used for hang-up and for ending the original call after a transfer.
     */
    public void terminateCall(final AmsipCall call, final String reason) {
        if (mAmsipTask == null) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        try {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AmsipLog.i("AmsipServiceBase", "job(start) terminateCallJob");
                    terminateCallJob(call, reason);
                    AmsipLog.i("AmsipServiceBase", "job(end) terminateCallJob");
                }
            });
        } catch (Exception e) {
            AmsipLog.e("AmsipServiceBase", "job(failure) terminateCallJob");
            e.printStackTrace();
        }
    }

    private int terminateCallJob(AmsipCall call, String reason) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        int i = call.stop();
        call.setDescription(reason);
        return i;
    }

    public boolean isRegistrationDone() {
        return mRegistrationDone;
    }

    /**
     * aminit uses the account's debug level. On failure it returns before the port and audio setup
     * and leaves amreset_done false, so the first StartAmsipLayer performs a reset.
     */
    private void initAmsipLayer() {
        int i = mAmsipTask.aminit(mAccount.getKey_debug_level());
        if (i != 0) {
            return;
        }

        // random local port in [50101, 50980]
        mMssocketreader_videoport = (int) (Math.random() * 880) + 50101;
        AmsipLog.i("AmsipServiceBase", "AmsipServiceVideoEnc will use mssocketreader video port = " + mMssocketreader_videoport);
        mAmsipTask.amoptionsetoptioninteger(-1000, mMssocketreader_videoport);

        mAmsipTask.registeraudio();
        // Picks the H.264 encoder and decoder from the codec list built during onCreate.
        setupPreferenceH264Filter();
        this.amreset_done = true;
    }

    /**
     * Creates the four receivers and registers three of them before setting the ready flag, and
     * the network receiver after it. onDestroy waits for the flag and then unregisters all four.
     */
    private void setupBroadcastReceiver() {
        amsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        amsipBroadcastReceiver = new AmsipBroadcastReceiver();
        amsipPhoneStateBroadcastReceiver = new AmsipPhoneStateBroadcastReceiver();

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_HEADSET_PLUG);
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(amsipBroadcastReceiver, filter1);
        IntentFilter filter2 = new IntentFilter(VBYANTISIP_ALARM_WAKEUP);
        registerReceiver(amsipAlarmBroadcastReceiver, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(amsipPhoneStateBroadcastReceiver, filter3);
        broadcastReceiversIsInitialized = true;

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkBroadcastReceiver, filter4);
    }

    /**
     * Used when the active network changes but stays connected. It waits 500 ms on the worker
     * thread, sets option 1037, refreshes the registration if one exists, and refreshes each
     * connected call that has a dialog, so the session follows the new network.
     */
    private void RefreshAmsipLayer() {
        if (mAmsipTask == null) {
            return;
        } else {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAmsipTask.amoptionsetoptioninteger(1037, 1);

        if (registration_id > 0) {
            mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());
        }
        if (mAmsipTask.thread_started) {
            for (AmsipCall call : mAmsipCalls) {
                if (call.getCid() > 0 && call.getDid() > 0 && call.getStatus() == 2) {
                    mAmsipTask.amsessionrefresh(call.getDid());
                }
            }
        }
    }

    /**
     * Ends everything the SIP layer holds: calls with a dialog are stopped, the registration
     * stopped, the native task stopped, and the id reset. Every remaining call gets a closing
     * description and is removed; the list is cleared without moving calls to the terminated list.
     * Audio, locks and the refresh alarm are then torn down, and the native layer is reset unless
     * it is already fresh.
     */
    private void StopAmsipLayer() {
        if (mAmsipTask == null) {
            return;
        }
        if (mAmsipTask.thread_started) {
            for (AmsipCall call : mAmsipCalls) {
                if (call.getCid() > 0 && call.getDid() > 0) {
                    call.stop();
                }
            }
        }

        if (this.registration_id > 0) {
            mAmsipTask.amregisterstop(this.registration_id);
        }

        mAmsipTask.stop();
        this.registration_id = 0;

        for (AmsipCall call : mAmsipCalls) {
            // Set default description for calls
            if (call.isIncomingCall() && call.getStatus() < 2) {
                call.setDescription((String) getText(R.string.missed_call));
            } else if (call.isIncomingCall() == false && call.getStatus() < 2) {
                call.setDescription((String) getText(R.string.internet_lost));
            } else if (call.getStatus() == 2) {
                call.setEndDate(new GregorianCalendar().getTime().getTime());
            }
            call.setDid(0);
            call.setStatus(3);
            synchronized (mListeners) {
                for (OnAmsipEventListener listener : mListeners) {
                    listener.onAmsipEventCallRemove(call);
                }
            }
        }
        mAmsipCalls.clear();

        stopPlayerJob();
        stopRoutingAudioToBluetooth();
        setAudioNormalMode();
        turnKeepScreenActiveOff();
        AudioOutput.beready = false;
        AudioInput.beready = false;

        amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());

        if (!this.amreset_done) {
            int i = mAmsipTask.amreset(mAccount.getKey_debug_level());
            // A failed reset returns before amreset_done is set, so the next stop tries the reset
            // again and onSipLayerStopped is not called.
            if (i != 0) {
                AmsipLog.e("AmsipServiceBase", "amreset failed");
                return;
            }
            onSipLayerStopped();
        }
        this.amreset_done = true;
    }

    /**
     * Fills up to 10 native audio codec slots from the account. Every slot is first reset to a
     * disabled PCMU entry. With no preference list a fixed default set is used. Otherwise the list
     * is split on the separator string in the code, each known name is enabled by its account
     * flag, and the slot index advances only when the native call returns 0, so rejected codecs
     * leave no gaps. If nothing was enabled, the default set is used. Example: "OPUS/48000" on and
     * "PCMA/8000" off gives slot 0 OPUS, with the rest disabled.
     */
    public void setupAudioCodecs() {
        // The telephone-event payload is sent only when it is in the dynamic RTP payload range
        // 96..127; other values leave the native default.
        if (mAccount.key_telephoneevent_payload >= 96 && mAccount.key_telephoneevent_payload <= 127) {
            mAmsipTask.amoptionsetoptioninteger(1039, mAccount.key_telephoneevent_payload);
        }

        // reset every slot to a disabled PCMU entry before configuring
        for (int k = 0; k < 10; k++) {
            mAmsipTask.amcodecinfomodify(k, 0, "PCMU/8000", 0, 0, 0);
        }

        if (mAccount.key_audiocodec_list == null) {
            mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
            mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
            return;
        }
        int valid_payload = 0;
        String[] codec_list = TextUtils.split(mAccount.key_audiocodec_list, "‚‗‚");

        for (String codec_item : codec_list) {
            if(valid_payload>=10)
                break;
            Boolean value = false;
            boolean use_vbr = false;
            boolean use_fec = false;
            int rate = 0;
            if (codec_item.equalsIgnoreCase("SILK/16000")) {
                value = mAccount.key_audiocodec_silkwb;
            } else if (codec_item.equalsIgnoreCase("OPUS/48000")) {
                value = mAccount.key_audiocodec_opus;
                use_vbr = true;
                use_fec = true;
                rate = 65;
            } else if (codec_item.equalsIgnoreCase("iSAC/16000")) {
            	value = mAccount.key_audiocodec_isac16;
            } else if (codec_item.equalsIgnoreCase("speex/16000")) {
            	value = mAccount.key_audiocodec_speex16;
            	// Speex settings depend on the network: on Wi-Fi VBR and FEC are off with rate 6,
            	// otherwise both are on with rate 2.
            	if(mAccount.key_wifi_mode){
            		use_vbr = false;
            		use_fec = false;
            		rate = 6;
            	} else {
            		use_vbr = true;
            		use_fec = true;
            		rate = 2;
            	}
            } else if (codec_item.equalsIgnoreCase("g722/8000")) {
                value = mAccount.key_audiocodec_g722;
            } else if (codec_item.equalsIgnoreCase("SILK/8000")) {
                value = mAccount.key_audiocodec_silknb;
            } else if (codec_item.equalsIgnoreCase("speex/8000")) {
            	value = mAccount.key_audiocodec_speex8;
            	if(mAccount.key_wifi_mode){
            		use_vbr = false;
            		use_fec = false;
            		rate = 6;
            	} else {
            		use_vbr = true;
            		use_fec = true;
            		rate = 2;
            	}
            } else if (codec_item.equalsIgnoreCase("iLBC/8000")) {
                value = mAccount.key_audiocodec_ilbc;
                rate = 30;
            } else if (codec_item.equalsIgnoreCase("gsm/8000")) {
            	value = mAccount.key_audiocodec_gsm;
            } else if (codec_item.equalsIgnoreCase("PCMU/8000")) {
            	value = mAccount.key_audiocodec_pcmu;
            } else if (codec_item.equalsIgnoreCase("PCMA/8000")) {
            	value = mAccount.key_audiocodec_pcma;
            } else if (codec_item.equalsIgnoreCase("g729/8000")) {
                value = mAccount.key_audiocodec_g729;
            } else {
                AmsipLog.i(AmsipServiceBase.class.getSimpleName(), "unknown codec from preference: " + codec_item);
            }
            
            if (value) {
                AmsipLog.i(AmsipServiceBase.class.getSimpleName(),
                        "audio codec enabled: idx=[" + valid_payload + "] codec=[" + codec_item + "]");

            	if(mAmsipTask.amcodecinfomodify(valid_payload, 1, codec_item, rate, use_vbr?1:0, use_fec?1:0)==0)
            		valid_payload++;
            }
        }

        if(valid_payload==0){
            mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
            mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
            
        }
    }
    
    /**
     * Same scheme as setupAudioCodecs, with 5 video slots reset to disabled VP8. H.264 is the only
     * entry that passes 1 in the rate field, both in the list and in the default set.
     */
    public void setupVideoCodecs() {
    	mAccount.OnloadPreferenceVideoCodecs(this);
    	// reset every slot to a disabled VP8 entry before configuring
        for (int k = 0; k < 5; k++) {
            mAmsipTask.amvideocodecinfomodify(k, 0, "VP8/90000", 0, 0, 0);
        }

    	if(mAccount.key_videocodec_list==null){
    		mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
    		return;
    	}
    	int valid_payload = 0;
        String[] codec_list = TextUtils.split(mAccount.key_videocodec_list, "‚‗‚");
        
    	for(String codec_item : codec_list) {
    		if(valid_payload>=5)
                break;
    		Boolean value = false;
    		int rate = 0;
    		if (codec_item.equalsIgnoreCase("VP8/90000")) {
    			value = mAccount.key_videocodec_vp8;
    		} else if (codec_item.equalsIgnoreCase("VP9/90000")) {
                value = mAccount.key_videocodec_vp9;
            } else if (codec_item.equalsIgnoreCase("H264/90000")) {
    			value = mAccount.key_videocodec_h264;
    			rate = 1;
    		} else if (codec_item.equalsIgnoreCase("MP4V-ES/90000")) {
    			value = mAccount.key_videocodec_mp4v;
    		} else if (codec_item.equalsIgnoreCase("H263-1998/90000")) {
                value = mAccount.key_videocodec_h2631998;
            } else if (codec_item.equalsIgnoreCase("H263/90000")) {
                value = mAccount.key_videocodec_h263;
            } else if (codec_item.equalsIgnoreCase("XVP9/90000")) {
                value = mAccount.key_videocodec_xvp9;
            } else {
                AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "unknown codec from preference: " + codec_item);
            }

            if (value) {
                if(mAmsipTask.amvideocodecinfomodify(valid_payload, 1, codec_item, rate, 0, 0)==0)
                    valid_payload++;
            }
    	}

    	if(valid_payload==0){
    		mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
    		
    	}
	}

    /**
     * Brings up the SIP layer for the current account and returns -999 without an account, -1 when
     * the reset or the network start fails, and otherwise the registration id, which may be
     * negative. It publishes status -1, resets the native layer if needed, applies filters,
     * codecs, audio and SIP options, opens the transport, starts registration and event delivery
     * to messageHandler, and sets the refresh alarm.
     */
    private int StartAmsipLayer() {
    	Log.i(AmsipServiceBase.class.getSimpleName(),
    			"HW-INFO:" + Build.MODEL + "/" + Build.VERSION.RELEASE
    			+ "/" + Build.DEVICE + "/" + Build.BRAND + "/av:" + mAmsipTask.amoptiongetversion());
        if(!mAccount.isDefined()){
        	mCurrent_status_event = -2;
        	mCurrent_status_code = -1;
        	mCurrent_status_reason = null;
            if (mAmsipNotificationManager != null)
            	mAmsipNotificationManager.notifyAppStatus(-2, -1, null, false);
			
			synchronized (mListeners) {
				for (OnAmsipEventListener listener : mListeners) {
					listener.notifyAppStatus(-2, -1, null);
				}
			}
            return -999;
        }

        mCurrent_status_event = -1;
    	mCurrent_status_code = -1;
    	mCurrent_status_reason = null;
        if (mAmsipNotificationManager != null)
        	mAmsipNotificationManager.notifyAppStatus(-1, -1, null, false);
		
		synchronized (mListeners) {
			for (OnAmsipEventListener listener : mListeners) {
				listener.notifyAppStatus(-1, -1, null);
			}
		}
		
        // The reset is skipped when initAmsipLayer or StopAmsipLayer already reset the layer.
        // Either way the flag is consumed, so the next StopAmsipLayer resets again.
        if (amreset_done == false
        		&& 0 != mAmsipTask.amreset(mAccount.getKey_debug_level())) {
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amreset failed");
            return -1;
        } else
            amreset_done = false;

        // select the file recorder class
        if (mAccount.key_use_opusbychunk_recorder) {
            mAmsipTask.amoptionsetoptionstring(1023, "MSFileRecOpusByChunk");
            mAmsipTask.amoptionsetoptionstring(1024, "MSFileRec");
        } else {
            mAmsipTask.amoptionsetoptionstring(1024, "MSFileRecOpusByChunk");
            mAmsipTask.amoptionsetoptionstring(1023, "MSFileRec");
        }
        
        if (mAccount.key_video_out_opengl) {
        	mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutGlAndroid");
        	mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutAndroid");
        } else {
        	mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutGlAndroid");
        	mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutAndroid");
        }

        // Relists hardware codecs only when a hardware option is on and its list is still empty,
        // without forcing a wait.
        configureH264Hardware(false, 1000);
        setupPreferenceH264Filter();

        mAccount.OnloadPreferenceAudioCodecs(this);
        setupAudioCodecs();
        mAccount.OnloadPreferenceVideoCodecs(this);
        setupVideoCodecs();
        mAccount.OnloadPreferenceSecondary(this);
        setupPreferenceSecondary();

		mAmsipTask.amoptionsetoptionstring(1200,
				mAccount.app_name + "/" + mAccount.app_version +
				" " + Build.MODEL + "/" + Build.VERSION.RELEASE);
    	
		mAmsipTask.amoptionsetaudiooptioninteger(5000,
				AudioCompatibility.getRate(mAccount.key_samplerate));
		mAccount.OnloadPreferenceVoice(this);
		if (mAccount.key_ipv6)
			mAmsipTask.amoptionsetoptioninteger(2004, 2);
		else
			mAmsipTask.amoptionsetoptioninteger(2004, 0);
		
        mAmsipTask.amoptionsetoptioninteger(1003, 1);
        mAmsipTask.amoptionsetoptioninteger(1005, 1);

        if (0 != mAmsipTask.amoptionselectinsoundcard(0)){
             AmsipLog.e(
                     AmsipServiceBase.class.getSimpleName(), "amoptionselectinsoundcard failed");}
        if (0 != mAmsipTask.amoptionselectoutsoundcard(0))
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amoptionselectoutsoundcard failed");

        AmsipLog.i(AmsipServiceBase.class.getSimpleName(), "key_apm_alternative = "
                + mAccount.key_apm_alternative);
        // Audio processing is first set up with force equal to whether the device has an earpiece;
        // the speaker mode jobs set it up again on each routing change.
        if (mAccount.key_apm_alternative.equalsIgnoreCase("0"))
            webrtcapm_configure(mAccount.key_haveearpiecemode);
        else
            amsipapm_configure(mAccount.key_haveearpiecemode);

        // supported SIP methods and extensions
        mAmsipTask.amoptionsetoptionstring(1204,
                "INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, "
                        + "REFER, NOTIFY, MESSAGE");
        mAmsipTask.amoptionsetoptionstring(1203, "100rel, replaces");
        mAmsipTask.amoptionsetoptioninteger(1201, 0);

    	if (0 != mAmsipTask.amoptionsetoptionstring(1021, mAccount.getDomain()))
    		 AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amoptionsetipv4forgateway failed");

        if (mAccount.key_automaticmasquerading)
            mAmsipTask.amoptionsetoptioninteger(1025, 1);
        else
            mAmsipTask.amoptionsetoptioninteger(1025, 0);

    	String normal_account_password = mAccount.getPasswd();
    	if (normal_account_password != null) {
    		mAmsipTask.amoptionsetpassword("", mAccount.getUserid(), normal_account_password);
      	}

        mAmsipTask.amoptionsetoptioninteger(1008, mAccount.key_dscp_sip);

        String real_transport = mAccount.getTransport();
        // Both TLS labels become plain "TLS". The verifying variant also installs files/roots.pem,
        // written during onCreate, as the CA file; any other transport name is passed on
        // unchanged.
        if(real_transport.equalsIgnoreCase("TLS (Accept all certificates)")){
        	real_transport = "TLS";
        }
        
        if(real_transport.equalsIgnoreCase("TLS (Verify certificates)")){
        	String certificates_filename = new File(getFilesDir(), "roots.pem").getAbsolutePath();
        	mAmsipTask.amoptionsettlscertificate(null,
        			null, null, certificates_filename);
        	real_transport = "TLS";
        }

        String sipinstance_key = mAccount.key_sip_instance;
        // The value "0" means no instance is configured, so option 1208 is set only for other
        // values.
        if (sipinstance_key != null
        		&& sipinstance_key.equalsIgnoreCase("0")==false) {
            mAmsipTask.amoptionsetoptionstring(1208, sipinstance_key);
        }

        // fall back to any local port if the configured one cannot be used
    	int local_sip_port_candidate = mAmsipTask.amnetworkstart(real_transport, mAccount.key_local_sip_port);
    	if (local_sip_port_candidate<0) {
        	local_sip_port_candidate = mAmsipTask.amnetworkstart(real_transport, 0);
        	if (local_sip_port_candidate<0){
	            AmsipLog.e(
	                    AmsipServiceBase.class.getSimpleName(), "amnetworkstart failed");
	            mCurrent_status_event = -3;
	        	mCurrent_status_code = -1;
	        	mCurrent_status_reason = null;
	            if (mAmsipNotificationManager != null)
	            	mAmsipNotificationManager.notifyAppStatus(-3, -1, null, false);
				
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : mListeners) {
						listener.notifyAppStatus(-3, -1, null);
					}
				}
	            return -1;
        	}
        }

        // The subclass hook runs after the transport is open and before registration starts.
        onSipLayerStarted();

        registration_id = mAmsipTask.amregisterstartwithparameters((mAccount.getIdentity()),
                ("sip:" + mAccount.getDomain()), mAccount.getOutboundProxy(),
                mAccount.getRegisterInterval(), mAccount.key_pnprovider, mAccount.key_pnparam, mAccount.key_pnprid);

        // From here on, native events are delivered to messageHandler.
        mAmsipTask.start(messageHandler);

        // A 32-second wake lock keeps the CPU awake for the first registration exchange.
        if (registration_id > 0)
            AmsipWakeLock.acquireOutgoingWakeLock(32000);

        // Fallback refresh alarm at 4/5 of the interval; the registration result reschedules it.
        amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), 4*mAccount.getRegisterInterval()/5, mAccount.getRegisterInterval()/5);

        if (registration_id < 0) {
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amregisterstart failed error=" + registration_id);
        }

        lcv.pingServer(this);
        return registration_id;
    }

    /**
     * Applies bandwidth, DSCP, STUN and TURN, and media profile options. Empty or null server and
     * credential values are sent as empty strings, so settings from an earlier start are cleared.
     * "RTP" and "SRTP" are first mapped to "RTP/AVP" and "RTP/SAVP". A profile name that matches
     * none of the branches leaves options 1014 and 1015 as they were.
     */
    public void setupPreferenceSecondary(){
        if(mAccount.key_wifi_mode)
        	mAmsipTask.amcodecattrmodify(0, 0);
        else 
        	mAmsipTask.amcodecattrmodify(0, 30);
        mAmsipTask.amvideocodecattrmodify(mAccount.key_videouploadrate, mAccount.key_videodownloadrate);

    	mAmsipTask.amoptionsetoptioninteger(1009, mAccount.key_dscp_audio);
    	mAmsipTask.amoptionsetoptioninteger(1010, mAccount.key_dscp_video);
    	
    	if (mAccount.key_stunserver != null && mAccount.key_stunserver.length() > 0) {
            mAmsipTask.amoptionsetoptionstring(1019, mAccount.key_stunserver);
        } else {
            mAmsipTask.amoptionsetoptionstring(1019, "");
        }
    	
    	if (mAccount.key_turnserver != null && mAccount.key_turnserver.length() > 0) {
            mAmsipTask.amoptionsetoptionstring(1020, mAccount.key_turnserver);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1020, "");
        }

        if (mAccount.key_turnlogin != null && mAccount.key_turnlogin.length() > 0) {
        	mAmsipTask.amoptionsetoptionstring(1026, mAccount.key_turnlogin);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1026, "");
        }

        if (mAccount.key_turnpassword != null && mAccount.key_turnpassword.length() > 0) {
        	mAmsipTask.amoptionsetoptionstring(1027, mAccount.key_turnpassword);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1027, "");
        }

    	mAmsipTask.amoptionsetoptioninteger(1002, 1);
    	
    	String media_encryption_requested = mAccount.key_rtp_profile;
    	
        // map short profile names to their full form
        if (media_encryption_requested.equalsIgnoreCase("RTP")){
        	media_encryption_requested = "RTP/AVP";
        } else if (media_encryption_requested.equalsIgnoreCase("SRTP")){
        	media_encryption_requested = "RTP/SAVP";
        }
        
        // Option 1006 is 1 only for "RTP/AVP (+optional SRTP)", which still advertises RTP/AVP in
        // options 1014 and 1015.
        if (media_encryption_requested.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
			mAmsipTask.amoptionsetoptioninteger(1006, 1);
		} else {
			mAmsipTask.amoptionsetoptioninteger(1006, 0);
		}

        if (media_encryption_requested.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
            mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
            mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/AVP")){
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/AVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/SAVP")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/SAVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/SAVP")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVP");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/AVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/AVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/AVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/SAVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVPF");
        }
        
    	mAmsipTask.amoptionsetoptioninteger(1001, mAccount.key_rtp_port_range);
    	
        mAmsipTask.amoptionsetjittermode(-40);
        mAmsipTask.amoptionvideosetjittermode(-20);
    }

    /**
     * On API 16 and later it starts a thread that lists the "video/avc" codecs when asked to wait,
     * or when a hardware option is on but its list is empty. It then polls codec_loaded every 20
     * ms, timeout/20 times, only when a hardware option is on. Example: 1000 gives 50 polls, about
     * one second, after which it continues whether or not the list is ready.
     */
    private void configureH264Hardware(final boolean wait_mediacodec_caps, final int time_out_codec_loading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (wait_mediacodec_caps
                    || (AmsipMediaCodecFinder.AvcEncoders.size() == 0 && mAccount.key_videocodec_h264_hw_encoder)
                    || (AmsipMediaCodecFinder.AvcDecoders.size() == 0 && mAccount.key_videocodec_h264_hw_decoder)) {
                Thread codecListThread = new Thread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void run() {
                        try {
                            AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", 1, mAccount.key_videocodec_h264_hw_encoder, mAccount.key_videocodec_h264_hw_decoder);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                codecListThread.start();

                // wait for the codec list, polling every 20ms up to the given time out
                if (time_out_codec_loading >= 20 && !AmsipMediaCodecFinder.codec_loaded) {
                    if (mAccount.key_videocodec_h264_hw_encoder || mAccount.key_videocodec_h264_hw_decoder) {
                        try {
                            int num_attempt = time_out_codec_loading / 20;
                            while (!AmsipMediaCodecFinder.codec_loaded && num_attempt > 0) {
                                num_attempt--;
                                Thread.sleep(20);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both selected codecs, then, if the codec list is loaded, registers the hardware
     * factories and picks an encoder and decoder. A preference other than "default" is matched
     * without case against "<codec name>(<color label>)", where the label comes from the color
     * format, for example "NV12" for COLOR_FormatYUV420SemiPlanar. "default" picks the first
     * entry. With no match the selection stays null, which makes the option block below prefer the
     * software encoder.
     */
    private void setupPreferenceH264Filter() {
        H264MediaCodecEncoder.mMediaCodecInfo = null;
        H264MediaCodecDecoder.mMediaCodecInfo = null;
        // Did we find anything?
        if (AmsipMediaCodecFinder.codec_loaded) {
            // Yes, do we have any encoders at all?
            if (AmsipMediaCodecFinder.AvcEncoders.size() > 0) {
                // Yes, add a factory for them
                int ret = mAmsipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT);
                if(ret>=0)
                    AmsipLog.i("AmsipServiceBase", "MediaCodec Encoder H264 available!");
                String AmsipMediaCodecH264ListPref = mAccount.key_h264_hardware_encoder_name;

                if (!AmsipMediaCodecH264ListPref.equalsIgnoreCase("default")) {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 preference = " + AmsipMediaCodecH264ListPref);
                    for (int i = 0; i < AmsipMediaCodecFinder.AvcEncoders.size(); i++) {
                        AmsipMediaCodecInfo mediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(i);

                        String colorFormatLabel = "?";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            colorFormatLabel = "YUV";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            colorFormatLabel = "YUVPP";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            colorFormatLabel = "NV12";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            colorFormatLabel = "YUVPPS";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                            colorFormatLabel = "TIYUVPSP";
                        if (mediaCodecInfo.mColorFormat == 2130706433)
                            colorFormatLabel = "TIYUVPSPI";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
                            colorFormatLabel = "QYUVSP";

                        if ((mediaCodecInfo.getName() + "(" + colorFormatLabel + ")").equalsIgnoreCase(AmsipMediaCodecH264ListPref)) {
                            H264MediaCodecEncoder.mMediaCodecInfo = mediaCodecInfo;
                            AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 selected = " + mediaCodecInfo.getName() + " (" + mediaCodecInfo.mColorFormat + ")");
                            break;
                        }
                    }
                } else {
                    // choose default encoder
                    H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 default selected = " + H264MediaCodecEncoder.mMediaCodecInfo.getName() + " (" + H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat + ")");
                }
            }

            // Do we have any decoders at all?
            if (AmsipMediaCodecFinder.AvcDecoders.size() > 0) {
                // Yes, add a factory for them
                int ret = mAmsipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT);
                if(ret>=0)
                    AmsipLog.i("AmsipServiceBase", "MediaCodec Decoder H264 available!");
                String AmsipMediaCodecH264ListPref = mAccount.key_h264_hardware_decoder_name;

                if (!AmsipMediaCodecH264ListPref.equalsIgnoreCase("default")) {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder H264 preference = " + AmsipMediaCodecH264ListPref);
                    for (int i = 0; i < AmsipMediaCodecFinder.AvcDecoders.size(); i++) {
                        AmsipMediaCodecInfo mediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(i);

                        String colorFormatLabel = "?";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            colorFormatLabel = "YUV";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            colorFormatLabel = "YUVPP";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            colorFormatLabel = "NV12";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            colorFormatLabel = "YUVPPS";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                            colorFormatLabel = "TIYUVPSP";
                        if (mediaCodecInfo.mColorFormat == 2130706433)
                            colorFormatLabel = "TIYUVPSPI";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
                            colorFormatLabel = "QYUVSP";

                        if ((mediaCodecInfo.getName() + "(" + colorFormatLabel + ")").equalsIgnoreCase(AmsipMediaCodecH264ListPref)) {
                            H264MediaCodecDecoder.mMediaCodecInfo = mediaCodecInfo;
                            AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder Decoder H264 selected = " + mediaCodecInfo.getName() + " (" + mediaCodecInfo.mColorFormat + ")");
                            break;
                        }
                    }
                } else {
                    // choose default decoder
                    H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecDecoder H264 default selected = " + H264MediaCodecDecoder.mMediaCodecInfo.getName() + " (" + H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat + ")");
                }
            }

            // A hardware encoder is preferred on option 1023 only when it is enabled and one was
            // selected; otherwise it is moved to 1024 and the software encoders to 1023.
            if (mAccount.key_videocodec_h264_hw_encoder && H264MediaCodecEncoder.mMediaCodecInfo != null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }
            if (mAccount.key_videocodec_h264_hw_decoder && H264MediaCodecDecoder.mMediaCodecInfo != null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecDec");
            } else
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecDec");

        }
    }

    // note, this one is "emptying" itself
    public boolean getAutoExitApp() {
        // Reading clears the flag, so only the first reader after an outgoing call request sees
        // true.
        boolean autoExitApp = mAutoExitApp;
        mAutoExitApp = false;
        return autoExitApp;
    }

    /**
     * Registered without a handler, so it runs on the main thread. Adapter off releases the
     * proxies; adapter on reopens them. ACL connect and disconnect set the connection flag
     * directly, connection-state changes are only logged, and a wired headset plug sets
     * mHeadsetIsConnected when "state" is 1.
     */
    protected class AmsipBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + prevState + " -> " + state);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
                        closeBluetoothDevice();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
                        checkBluetoothDevice(context);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
                        break;
                    default:
                        break;
                }
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) + ") connected!");
                mBluetoothDeviceIsConnected = true;
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) + ") disconnected!");
                mBluetoothDeviceIsConnected = false;
            }
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;

                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + device.getName() + " state " + prevState + " -> " + state);
                return;
            }
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                try {
                    final int state = intent.getIntExtra("state", -1);
                    final int microphone = intent.getIntExtra("microphone", -1);
                    final String name = intent.getStringExtra("name");

                    AmsipLog.i("AmsipServiceBase", "HeadsetStateReceiver: state=" + state + " mic=" + microphone + " name=" + name);

                    if (state == 1)
                        mHeadsetIsConnected = true;
                    else
                        mHeadsetIsConnected = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the answer, hang-up and decline actions from the call notification by calling the
     * public methods on the running service; with no running service the broadcast is ignored.
     * Each action acts on the first matching call only. Holding the listener lock while scanning
     * is short, because the called methods only queue jobs.
     */
    public static class AmsipNotificationBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_ANSWER_VOICE_INCOMING_CALL";
        public static final String ACTION_HANG_UP_ONGOING_CALL = "com.beldanix.amsip.intent.action.ACTION_HANG_UP_ONGOING_CALL";
        public static final String ACTION_DECLINE_INCOMING_CALL = "com.beldanix.amsip.intent.action.ACTION_DECLINE_INCOMING_CALL";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AmsipLog.i("NotificationBroadcast", "Broadcast from Notification: " + action);

            AmsipServiceBase service = getService();
            if (service == null) return;

            synchronized (service.mListeners) {
                char actionType = 9;
                switch (action) {
                    case ACTION_ANSWER_VOICE_INCOMING_CALL:
                        actionType = 0;
                        break;
                    case ACTION_HANG_UP_ONGOING_CALL:
                        actionType = 1;
                        break;
                    case ACTION_DECLINE_INCOMING_CALL:
                        actionType = 2;
                        break;
                    default:
                        actionType = 9;
                        break;
                }
                switch (actionType) {
                    case 0:
                        for (AmsipCall call : service.mAmsipCalls) {
                            if (call.getCid() > 0 && call.getStatus() < 2 && call.isIncomingCall()) {
                                service.answerCall(call);
                                break;
                            }
                        }
                        break;
                    case 1:
                        for (AmsipCall call : service.mAmsipCalls) {
                            if (call.getCid() > 0 && call.getStatus() == 2) {//Connected
                                service.terminateCall(call, null);
                                break;
                            }
                        }
                        break;
                    case 2:
                        for (AmsipCall call : service.mAmsipCalls) {
                            // Decline applies to the first call that is not yet connected: an
                            // incoming one is rejected with 603 and an outgoing one is cancelled
                            // through terminateCall.
                            if (call.getCid() > 0 && call.getStatus() < 2) {//Ringing
                                if (call.isIncomingCall())
                                    service.rejectCall(call, 603, null);
                                else
                                    service.terminateCall(call, null);
                                break;
                            }
                        }
                        break;
                    case 9: //Unknown intent?
                        break;
                }

            }
        }
    }

    /**
     * Reacts to cellular call state. Broadcasts whose "subscription" extra equals 1 are ignored;
     * it is checked as both long and int because its type can differ. The vibrator is cancelled on
     * every state change. Then, only while a SIP call is connected: idle resumes connected calls,
     * ringing vibrates before API 21, and off-hook puts connected calls on hold with the hold
     * music copied in onCreate.
     */
    private class AmsipPhoneStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
                return;

            final String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (!intent.hasExtra(TelephonyManager.EXTRA_STATE))
                return;

            // ignore broadcasts for subscription 1
            try {
                if (intent.hasExtra("subscription") && intent.getLongExtra("subscription", 0) == 1) {
                    return;
                }
            } catch (Exception exception) {
                AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getLongExtra...", exception);
            }
            try {
                if (intent.hasExtra("subscription") && intent.getIntExtra("subscription", 0) == 1) {
                    return;
                }
            } catch (Exception exception) {
                AmsipLog.e("AmsipServiceBase", "Exception occured // intent.getIntExtra...", exception);
            }

            try {
                if (mVibrator != null)
                    mVibrator.cancel();
            } catch (Exception e) {
                AmsipLog.e("AmsipServiceBase", "Exception occured // exception" + e);
            }

            synchronized (mListeners) {
                AmsipServiceBase service = getService();
                if (service == null) return;

                // return immediately if not in call
                int nCalls = 0;
                for (AmsipCall call : mAmsipCalls) {
                    if (call.getCid() > 0 && call.getStatus() == 2)
                        nCalls++;
                }
                if (nCalls == 0)
                    return;

                if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                    // take connected calls off hold
                    for (AmsipCall call : mAmsipCalls) {
                        if (call.getCid() > 0 && call.getStatus() == 2) {
                            service.offHoldCall(call);
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                    //Enable ring signal
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if (mVibrator != null) {
                            long[] pattern_phone = {0, 300, 200, 300, 200};
                            // Repeats until the next phone-state change cancels the vibrator
                            // above.
                            mVibrator.vibrate(pattern_phone, 0);
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    String application_hold_dir = AmsipServiceBase.this.getFilesDir().getAbsolutePath() + "/rings";

                    final File holdmusic = new File(application_hold_dir, "holdmusic.wav");

                    for (AmsipCall call : mAmsipCalls) {
                        if (call.getCid() > 0 && call.getStatus() == 2) {
                            service.holdCall(call, holdmusic.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts entries named cpu followed by digits under /sys/devices/system/cpu, for example
     * cpu0..cpu7 gives 8. Any failure, including an unreadable directory, gives 1.
     */
    private int getNumCores() {
        // Local class to list only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Samples /proc/stat and logs the load of each line read, the aggregate line first and then
     * one per core, reading cores + 1 lines. Work is user + nice + system; total adds idle,
     * iowait, irq, softirq and steal. The load is the change in work over the change in total,
     * times 100, and the first sample of a line only stores values. Example: work 1000 to 1300 and
     * total 5000 to 6000 gives 30%.
     */
    private float readCore() {
        RandomAccessFile reader;

        int NUMBER_OF_CORES = getNumCores();

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            for (int i = 0; i < NUMBER_OF_CORES + 1; i++) {
                String load = reader.readLine();

                if (load.contains("cpu")) {
                    String[] toks = load.split(" +"); // Split on one or more spaces

                    long totalWork =
                            Long.parseLong(toks[1])
                                    + Long.parseLong(toks[2])
                                    + Long.parseLong(toks[3]);

                    long totalTime =
                            Long.parseLong(toks[1])
                                    + Long.parseLong(toks[2])
                                    + Long.parseLong(toks[3])
                                    + Long.parseLong(toks[4])
                                    + Long.parseLong(toks[5])
                                    + Long.parseLong(toks[6])
                                    + Long.parseLong(toks[7])
                                    + Long.parseLong(toks[8]);

                    if (workValues[i] != 0) {
                        cpuUsage[i] = (float) (totalWork - workValues[i]) / (totalTime - totalValues[i]) * 100;
                    }

                    workValues[i] = totalWork;
                    totalValues[i] = totalTime;
                }
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        for (int i = 0; i < NUMBER_OF_CORES + 1; i++) {
            AmsipLog.i("AmsipServiceBase", "cpu =" + cpuUsage[i] + "%");
        }
        return 0f;
    }

    /**
     * Called on the worker thread for a new incoming call, together with the ringtone and the
     * screen lock.
     */
    protected abstract void startNewIncomingCallActivity(AmsipCall amsipCall);

    /**
     * Called by StopAmsipLayer after a successful native reset.
     */
    protected abstract void onSipLayerStopped();

    /**
     * Called by StartAmsipLayer once the transport is open and before registration starts.
     */
    protected abstract void onSipLayerStarted();

    private void onOutgoingSubscriptionEventJob(int evt, long lid) {
    }

    private void onIncomingSubscriptionEventJob(int evt, long lid) {
    }

    /**
     * Turns connectivity broadcasts into SIP layer actions on the worker thread. On API 26 and
     * later it compares the new active network with current_active_network; before that it uses
     * previous_network. A lost network stops the layer, a network replacing a connected one
     * refreshes it, and a first network stops and then restarts it. restartNetworkDetection clears
     * both fields to force a restart.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "AmsipServiceBase";

        public  NetworkInfo previous_network = null;
        public  NetworkInfo current_active_network = null;

        private void debugIntent(Intent intent) {
            AmsipLog.v(TAG, "action: "+intent.getAction());
            if (intent.getExtras() != null) {
                String ret = "";
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    ret += "[" + key + ":" + value + "]";
                }
                AmsipLog.v(TAG, "CONNECTIVITY_ACTION keys: " + ret);
            } else {
                AmsipLog.v(TAG, "CONNECTIVITY_ACTION keys: " + "[" + "]");
            }

        }

        /**
         * Stores the status that addListener replays and notifies the notification manager and
         * listeners; it runs on the worker thread from the processing jobs.
         */
        private  void notifyAppStatus(final int event, final int code, String reason) {
            mCurrent_status_event = event;
            mCurrent_status_code = code;
            mCurrent_status_reason = reason;
            if (mAmsipNotificationManager!=null) {
                mAmsipNotificationManager.notifyAppStatus(event, code, reason, false);
            }

            synchronized (mListeners) {
                for (final OnAmsipEventListener listener : mListeners) {
                    listener.notifyAppStatus(event, code, reason);
                }
            }
        }

        /**
         * Only a CONNECTED active network counts. With none, the layer is stopped and status -4
         * published. A broadcast with the same type, extra info (compared without case; two nulls
         * are equal) and state is a duplicate. A different network while one is known refreshes
         * the layer. With none known, the layer is stopped and, when domain and user id are set,
         * started again; otherwise status -2 is published.
         */
        private void processConnectivityActionAndroidO(Context context) {
            // Used on Android O or higher.
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null) {
                if(activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
                    AmsipLog.i(TAG,"network event discarded: "+activeNetwork.toString());
                    activeNetwork = null;
                }
            }

            if (activeNetwork==null) {
                // there is really no active network
                current_active_network = null;
                AmsipLog.i(TAG,"CONNECTIVITY_ACTION network is not active any more");
                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    // Jobs queued from inside a job run after it, in order, so the stop queued
                    // here completes before any later start.
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) StopAmsipLayer");
                            StopAmsipLayer();
                            AmsipLog.i(TAG, "job(end) StopAmsipLayer");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
                    e.printStackTrace();
                }
                notifyAppStatus(-4, -1, null);
                return;
            }

            AmsipLog.i(TAG,"CONNECTIVITY_ACTION NetworkInfo active:" + activeNetwork.toString());

            if(current_active_network != null) {
                int type_saved = current_active_network.getType();
                String extra_info_saved = current_active_network.getExtraInfo();
                NetworkInfo.State state_saved = current_active_network.getState();

                int type_new = activeNetwork.getType();
                String extra_info_new = activeNetwork.getExtraInfo();
                NetworkInfo.State state_new = activeNetwork.getState();


                if(type_saved == type_new
                        && ((extra_info_saved != null && extra_info_new != null && extra_info_saved.equalsIgnoreCase(extra_info_new))
                        || (extra_info_saved ==null && extra_info_new == null))
                        && state_saved == state_new
                ) {
                    // same type, extra info and state as the saved network
                    AmsipLog.i(TAG,"CONNECTIVITY_ACTION detected duplicate broadcast");
                    return;
                }

            }

            if(current_active_network != null) {
                // we already have a current active network
                AmsipLog.i(TAG,"CONNECTIVITY_ACTION The active network was lost: a new one is already connected");
                current_active_network = activeNetwork;
                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) RefreshAmsipLayer");
                            RefreshAmsipLayer();
                            AmsipLog.i(TAG, "job(end) RefreshAmsipLayer");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) RefreshAmsipLayer");
                    e.printStackTrace();
                }
                return;
            } else {
                // we got a new network
                AmsipLog.i(TAG,"CONNECTIVITY_ACTION let's connect to a new established network");
                current_active_network = activeNetwork;
                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) StopAmsipLayer");
                            StopAmsipLayer();
                            AmsipLog.i(TAG, "job(end) StopAmsipLayer");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
                    e.printStackTrace();
                }
                // Wi-Fi mode is taken from the network type before the preferences are reloaded,
                // and it changes codec choices such as the Speex settings in the next start.
                mAccount.key_wifi_mode = (activeNetwork.getType()==ConnectivityManager.TYPE_WIFI ? true:false);
                mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
                if (TextUtils.isEmpty(mAccount.getDomain()) || TextUtils.isEmpty(mAccount.getUserid())) {
                    notifyAppStatus(-2, -1, null);
                    return;
                }
                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) StartAmsipLayer");
                            StartAmsipLayer();
                            AmsipLog.i(TAG, "job(end) StartAmsipLayer");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) StartAmsipLayer");
                    e.printStackTrace();
                }
                return;
            }

        }

        /**
         * Before API 26, broadcasts are compared by their full toString text. Losing the network
         * stops the layer and publishes -4. A new connected network replacing a connected one is
         * only remembered, with no refresh. One replacing a network that was not connected
         * refreshes the layer. A first connected network stops and restarts it, and a network that
         * is not connected stops it and publishes -4.
         */
        private void processConnectivityActionAndroid(Context context) {
            // Used on Android versions lower than O.
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            NetworkInfo activeWimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            NetworkInfo activeWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo activeMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if(activeNetwork != null) {
                AmsipLog.i(TAG,"NetworkInfo active:" + activeNetwork.toString());
            }
            if(activeWimax != null) {
                AmsipLog.i(TAG,"NetworkInfo WIMAX:" + activeWimax.toString());
            }
            if(activeWifi != null) {
                AmsipLog.i(TAG,"NetworkInfo WIFI:" + activeWifi.toString());
            }
            if(activeMobile != null) {
                AmsipLog.i(TAG,"NetworkInfo MOBILE:" + activeMobile.toString());
            }

            if(activeNetwork==null && previous_network==null) {
                // no active network yet
                AmsipLog.i(TAG,"no active network yet");
                return;
            }

            if(previous_network != null) {
                if(activeNetwork==null) {

                    // there is really no active network
                    previous_network = null;
                    AmsipLog.i(TAG,"network is not active any more");
                    if(broadcastReceiversIsInitialized == false) {
                        return;
                    }
                    try {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                AmsipLog.i(TAG, "job(start) StopAmsipLayer");
                                StopAmsipLayer();
                                AmsipLog.i(TAG, "job(end) StopAmsipLayer");
                            }
                        });
                    } catch (Exception e) {
                        AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
                        e.printStackTrace();
                    }
                    notifyAppStatus(-4, -1, null);
                    return;
                }

                // A broadcast whose NetworkInfo text equals the last one is treated as a duplicate
                // and ignored.
                if(activeNetwork.toString().compareTo(previous_network.toString()) == 0) {
                    AmsipLog.i(TAG,"detected duplicate broadcast");
                    return;
                }

            }

            if(activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                if(previous_network!=null
                        && previous_network.getState() == NetworkInfo.State.CONNECTED ) {
                    // keep current network
                    AmsipLog.i(TAG,"new network info: " + activeNetwork.toString());
                    AmsipLog.i(TAG,"keep old network: " + previous_network.toString());
                    previous_network = activeNetwork;
                    return;
                } else if(previous_network!=null) {
                    // discard previous network
                    AmsipLog.i(TAG,"switch to new network info: " + activeNetwork.toString());
                    AmsipLog.i(TAG,"discard disconnected network: " + previous_network.toString());
                    previous_network = activeNetwork;
                    if(broadcastReceiversIsInitialized == false) {
                        return;
                    }
                    try {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                AmsipLog.i(TAG, "job(start) RefreshAmsipLayer");
                                RefreshAmsipLayer();
                                AmsipLog.i(TAG, "job(end) RefreshAmsipLayer");
                            }
                        });
                    } catch (Exception e) {
                        AmsipLog.e(TAG, "job(failure) RefreshAmsipLayer");
                        e.printStackTrace();
                    }
                } else {
                    // we got a new connection
                    previous_network = activeNetwork;
                    if(broadcastReceiversIsInitialized == false) {
                        return;
                    }
                    try {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                AmsipLog.i(TAG, "job(start) StopAmsipLayer");
                                StopAmsipLayer();
                                AmsipLog.i(TAG, "job(end) StopAmsipLayer");
                            }
                        });
                    } catch (Exception e) {
                        AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
                        e.printStackTrace();
                    }

                    mAccount.key_wifi_mode = (activeNetwork.getType()==ConnectivityManager.TYPE_WIFI ? true:false);
                    mAccount.OnloadPreferenceMain(AmsipServiceBase.this);
                    if (TextUtils.isEmpty(mAccount.getDomain()) || TextUtils.isEmpty(mAccount.getUserid())) {
                        notifyAppStatus(-2, -1, null);
                        return;
                    }
                    if(broadcastReceiversIsInitialized == false) {
                        return;
                    }
                    try {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                AmsipLog.i(TAG, "job(start) StartAmsipLayer");
                                StartAmsipLayer();
                                AmsipLog.i(TAG, "job(end) StartAmsipLayer");
                            }
                        });
                    } catch (Exception e) {
                        AmsipLog.e(TAG, "job(failure) StartAmsipLayer");
                        e.printStackTrace();
                    }
                }
            } else {
            	// network not connected
                previous_network = activeNetwork;
                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) StopAmsipLayer");
                            StopAmsipLayer();
                            AmsipLog.i(TAG, "job(end) StopAmsipLayer");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) StopAmsipLayer");
                    e.printStackTrace();
                }
                notifyAppStatus(-4, -1, null);
            }


        }

        /**
         * All work is moved to the worker thread, keeping it in order with call and registration
         * jobs. On API 26 and later the intent extras are also written to the verbose log.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) processConnectivityActionAndroidO");
                            debugIntent(intent);
                            processConnectivityActionAndroidO(context);
                            AmsipLog.i(TAG, "job(end) processConnectivityActionAndroidO");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) processConnectivityActionAndroidO");
                    e.printStackTrace();
                }

                return;
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ) {

                if(broadcastReceiversIsInitialized == false) {
                    return;
                }
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AmsipLog.i(TAG, "job(start) processConnectivityActionAndroid");
                            processConnectivityActionAndroid(context);
                            AmsipLog.i(TAG, "job(end) processConnectivityActionAndroid");
                        }
                    });
                } catch (Exception e) {
                    AmsipLog.e(TAG, "job(failure) processConnectivityActionAndroid");
                    e.printStackTrace();
                }

                return;
            }
        }


    }

    /**
     * Each alarm takes a 5-second wake lock when a registration exists, queues a registration
     * refresh, and sets a 50-second fallback alarm. The registration result then replaces that
     * alarm with 4/5 of the interval on success, or another 50 seconds on failure.
     */
    public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String TAG = "AmsipServiceBase";
            AmsipLog.i(TAG, "AmsipAlarmBroadcastReceiver onReceive");
            if (registration_id>0) {
                // keep the CPU awake while the registration refresh runs
                AmsipWakeLock.acquireOutgoingWakeLock(5000);
            }
            try {
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AmsipLog.i(TAG, "job(start) amregisterrefresh");
                        mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());
                        AmsipLog.i(TAG, "job(end) amregisterrefresh");
                    }
                });
            } catch (Exception e) {
                AmsipLog.e(TAG, "job(failure) amregisterrefresh");
                e.printStackTrace();
            }
            amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
            amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),50, 10);
        }

        /**
         * delay and fuzzy are seconds. On API 23 and later the alarm fires at now + delay, even in
         * idle mode, and fuzzy is not used. On API 19..22 it fires within the window that ends at
         * now + delay. Example: (50, 10) gives 40..50 s. Because every call builds the same
         * PendingIntent, a new alarm replaces the previous one.
         */
        public void SetAlarm(Context context, int delay, int fuzzy)
        {
            final String TAG = "AmsipServiceBase";
            AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(VBYANTISIP_ALARM_WAKEUP);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            long now = System.currentTimeMillis();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        now + (delay * 1000), pi);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setWindow(AlarmManager.RTC_WAKEUP,
                            now + ((delay - fuzzy) * 1000), fuzzy * 1000, pi);
                }else{
                    am.set(AlarmManager.RTC_WAKEUP,
                            now + (delay * 1000), pi);
                }
            }
            AmsipLog.i(TAG, "AmsipAlarm SetAlarm");
        }

        /**
         * Builds the same PendingIntent as SetAlarm, so cancel removes the alarm that SetAlarm
         * scheduled.
         */
        public void CancelAlarm(Context context)
        {
            final String TAG = "AmsipServiceBase";
            Intent intent = new Intent(VBYANTISIP_ALARM_WAKEUP);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (sender != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(sender);
                AmsipLog.i(TAG, "AmsipAlarm CancelAlarm");
            } else {
                AmsipLog.e(TAG, "AmsipAlarm CancelAlarm (FAILURE)");
            }
        }
    }
}
