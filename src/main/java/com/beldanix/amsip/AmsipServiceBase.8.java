package com.beldanix.amsip;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AmsipServiceBase extends Service {
    private AmsipTask mAmsipTask;
    private AmsipAccount mAccount;

    private boolean mAutoExitApp = false;

    private final List<OnAmsipEventListener> mListeners;

    private List<AmsipCall> mAmsipCalls;

    private Vibrator mVibrator;

    private boolean mHeadsetIsConnected = false;
    private boolean mBluetoothDeviceIsConnected = false;

    /**
     * Starts a background scan of "video/avc" codecs when the caller asks to wait or when the
     * account wants a hardware encoder or decoder but none is listed yet. The caller then blocks
     * for up to time_out_codec_loading milliseconds for the list, and only if a hardware flag is
     * set. A new scan thread is started on every call that meets the condition.
     */
    private void configureH264Hardware(final boolean wait_mediacodec_caps, final int time_out_codec_loading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (wait_mediacodec_caps
                    || (AmsipMediaCodecFinder.AvcEncoders.size() == 0 && mAccount.key_videocodec_h264_hw_encoder)
                    || (AmsipMediaCodecFinder.AvcDecoders.size() == 0 && mAccount.key_videocodec_h264_hw_decoder)) {
                Thread NewT = new Thread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void run() {
                        try {
                            AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", 1, mAccount.key_videocodec_h264_hw_encoder, mAccount.key_videocodec_h264_hw_decoder);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                NewT.start();

                // wait for the codec list, polling every 20ms up to the given time out
                if (time_out_codec_loading >= 20 && !AmsipMediaCodecFinder.codec_loaded) {
                    if (mAccount.key_videocodec_h264_hw_encoder || mAccount.key_videocodec_h264_hw_decoder) {
                        try {
                            // Integer division drops the remainder, so a time out of 50 gives 2
                            // attempts of 20ms, about 40ms in total. A time out under 20 skips the
                            // wait, and the caller carries on while the scan thread still runs.
                            int num_attempt = time_out_codec_loading / 20;
                            while (!AmsipMediaCodecFinder.codec_loaded && num_attempt > 0) {
                                num_attempt--;
                                // An interrupted sleep lands in the catch below and ends the wait
                                // early, with codec_loaded possibly still false.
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
     * Both static selections are cleared first, so a codec chosen on an earlier run never
     * survives. If the codec list has not loaded, they stay null and no filter option is set at
     * all.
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

                // A preference other than "default" must match "name(label)" ignoring case, with
                // the label worked out below. For example, a planar encoder named "enc" matches
                // only "enc(YUV)". If no entry matches, the selection stays null, and the encoder
                // ordering further down falls to the software branch.
                if (!AmsipMediaCodecH264ListPref.equalsIgnoreCase("default")) {
                    AmsipLog.i("AmsipServiceBase", "H264MediaCodecEncoder H264 preference = " + AmsipMediaCodecH264ListPref);
                    for (int i = 0; i < AmsipMediaCodecFinder.AvcEncoders.size(); i++) {
                        AmsipMediaCodecInfo mediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(i);

                        // The format values are distinct, so at most one label applies. A format
                        // outside this list keeps "?", and a preference must then end in "(?)" to
                        // select it.
                        String iYuvClour = "?";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            iYuvClour = "YUV";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            iYuvClour = "YUVPP";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            iYuvClour = "NV12";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            iYuvClour = "YUVPPS";
                        if (mediaCodecInfo.mColorFormat == 2130706688)
                            iYuvClour = "TIYUVPSP";
                        if (mediaCodecInfo.mColorFormat == 2130706433)
                            iYuvClour = "TIYUVPSPI";
                        if (mediaCodecInfo.mColorFormat == 2141391872)
                            iYuvClour = "QYUVSP";

                        if ((mediaCodecInfo.getName() + "(" + iYuvClour + ")").equalsIgnoreCase(AmsipMediaCodecH264ListPref)) {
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

                        String iYuvClour = "?";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            iYuvClour = "YUV";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                            iYuvClour = "YUVPP";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            iYuvClour = "NV12";
                        if (mediaCodecInfo.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                            iYuvClour = "YUVPPS";
                        if (mediaCodecInfo.mColorFormat == 2130706688)
                            iYuvClour = "TIYUVPSP";
                        if (mediaCodecInfo.mColorFormat == 2130706433)
                            iYuvClour = "TIYUVPSPI";
                        if (mediaCodecInfo.mColorFormat == 2141391872)
                            iYuvClour = "QYUVSP";

                        if ((mediaCodecInfo.getName() + "(" + iYuvClour + ")").equalsIgnoreCase(AmsipMediaCodecH264ListPref)) {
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

            // The MediaCodec filter gets 1023 and the software H264 encoders get 1024 only when
            // hardware encoding is enabled and an encoder was actually selected. In every other
            // case the values are swapped.
            if (mAccount.key_videocodec_h264_hw_encoder && H264MediaCodecEncoder.mMediaCodecInfo != null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1024, "MSOPENH264Enc");
            } else {
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecEnc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSX264Enc");
                mAmsipTask.amoptionsetoptionstring(1023, "MSOPENH264Enc");
            }
            // The decoder follows the same rule: 1023 needs both the account flag and a selected
            // decoder.
            if (mAccount.key_videocodec_h264_hw_decoder && H264MediaCodecDecoder.mMediaCodecInfo != null) {
                mAmsipTask.amoptionsetoptionstring(1023, "MSH264MediaCodecDec");
            } else
                mAmsipTask.amoptionsetoptionstring(1024, "MSH264MediaCodecDec");

        }
    }

    // note, this one is "emptying" itself
    public boolean getAutoExitApp() {
        // Read-once flag: it is cleared on read, so only the first call after it is set returns
        // true.
        boolean autoExitApp = mAutoExitApp;
        mAutoExitApp = false;
        return autoExitApp;
    }

    protected class AmsipBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which matches no case below and is ignored.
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
                // The ACL flags only record the last event seen. There is no return here, but the
                // later checks test other actions, so they do not fire for this one.
                mBluetoothDeviceIsConnected = true;
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                AmsipLog.i("AmsipServiceBase", "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) + ") disconnected!");
                mBluetoothDeviceIsConnected = false;
            }
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A state change without a device is dropped before any logging.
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

                    // Only state 1 counts as plugged. Any other value, including the -1 used when
                    // the extra is missing, marks the headset as disconnected.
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
     * Static receiver for notification buttons. It reaches the service through getService() and
     * does nothing when that returns null.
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

            // Holds the same lock as the phone state receiver, so notification actions and
            // telephony holds never walk the call list at the same time.
            synchronized (service.mListeners) {
                // Actions are mapped to 0 answer, 1 hang up, 2 decline, and 9 for anything else,
                // which does nothing.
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
                        // Only the first matching call is acted on. A cid of 0 or less is skipped,
                        // and status below 2 is treated as not yet connected.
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
                            // Declining a ringing incoming call rejects it with 603. A ringing
                            // outgoing call is terminated instead.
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
     * Puts connected SIP calls on hold while the phone line is off hook and takes them off hold
     * when it goes idle.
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
                // The subscription extra may be stored as a long or an int. A typed get on the
                // other type returns the default, so both checks are needed to skip subscription 1
                // either way.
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

            // Any running vibration stops on every phone state change, before the check for
            // connected calls.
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
                // Nothing more happens unless at least one call has a positive cid and status 2.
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
                            // Starts at once, then buzzes 300ms, pauses 200ms, buzzes 300ms and
                            // pauses 200ms. Repeat index 0 loops this until the next phone state
                            // change cancels it. It only runs below Lollipop.
                            long[] pattern_phone = {0, 300, 200, 300, 200};
                            mVibrator.vibrate(pattern_phone, 0);
                        }
                    }
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    // The hold file path is built from the app files directory. Its existence is
                    // not checked here.
                    String application_hold_file = AmsipServiceBase.this.getFilesDir().getAbsolutePath() + "/rings";

                    final File blank = new File(application_hold_file, "holdmusic.wav");

                    for (AmsipCall call : mAmsipCalls) {
                        if (call.getCid() > 0 && call.getStatus() == 2) {
                            service.holdCall(call, blank.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts sysfs entries named "cpu" followed by digits, so entries such as "cpufreq" are
     * excluded. Any exception, including a null listing, gives 1.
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

    private final long[] workValues;
    private final long[] totalValues;
    private final float[] cpuUsage;

    /**
     * Reads the first cores+1 lines of /proc/stat: the aggregate "cpu" line, then one line per
     * core. The three arrays must hold at least that many entries. It always returns 0, and the
     * usage is only logged.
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

                    // Work is user + nice + system, and total adds idle, iowait, irq, softirq and
                    // steal. Usage is measured between two successive reads.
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

                    // The first read only stores a baseline. For example, work going 1000 -> 1300
                    // while total goes 5000 -> 6000 gives 300 / 1000 * 100 = 30%. This is float
                    // division, so an unchanged total yields NaN or Infinity rather than an
                    // exception.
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

    protected abstract void startNewIncomingCallActivity(AmsipCall amsipCall);

    protected abstract void onSipLayerStopped();

    protected abstract void onSipLayerStarted();

    private void onOutgoingSubscriptionEventJob(int evt, long lid) {
    }

    private void onIncomingSubscriptionEventJob(int evt, long lid) {
    }

}
