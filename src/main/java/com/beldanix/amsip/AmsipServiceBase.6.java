package com.beldanix.amsip;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AmsipServiceBase extends Service {
    public static int mMssocketreader_videoport = 5676;
    // == function queue
    private ExecutorService mExecutorService;

    private final List<OnAmsipEventListener> mListeners;

    /* Data */
    private AmsipAccount mAccount;
    private List<AmsipCall> mAmsipCalls;
    private AmsipTask mAmsipTask;

    private boolean mRegistrationDone;

    private int registration_id;
    private boolean amreset_done;

    AmsipLicenseCheck lcv;

    /**
     * Places an outgoing call to dest. It returns without creating a call when the account is
     * undefined, the task is not running, two calls are already active, the licence check fails,
     * the ENUM domain cannot be extracted, or the session start gives an id of 0 or below.
     */
    private void initiateOutgoingCallJob(final String dest, int video_enabled_for_call, int assisted_transfer_cid, int transfer_did) {

        if (!mAccount.isDefined()) {
            return;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return;

        // Counts calls the stack knows (cid > 0) that have not passed status 2. A third such call
        // is refused, but a call still at cid 0 does not count.
        int nb = 0;
        for (AmsipCall call : mAmsipCalls) {
            if (call.getCid() > 0 && call.getStatus() <= 2)
                nb++;
        }
        if (nb >= 2) {
            return;
        }
        String asked_from = dest.trim();
        String proxy = null;
        boolean peer2peer = false;
        // ENUM lookup is done only for numbers beginning with "+". The e164.arpa zone is tried
        // first, and enum.enumer.org only when the first gives no result. Any result marks the
        // call as peer-to-peer.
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
        // A value of 1 always means video. A value of 0 becomes 1 when the account enables video
        // for outgoing calls. Any other value leaves the call audio-only.
        if (video_enabled_for_call == 0 && mAccount.key_video_enableinoutgoingcalls == true)
            video_enabled_for_call = 1;

        if (video_enabled_for_call == 1) {
            amsipCall.setVideoStarted(true);
            amsipCall.setOpenVideoGUI(true);
        }

        // This is checked after the call object is built but before anything is sent, so a failed
        // check adds nothing to mAmsipCalls.
        if (lcv.isNotAcceptable()) {
            return;
        }

        String proxy_domain = "sip:" + mAccount.getDomain();

        // The outbound proxy becomes a loose-route entry. For example, "proxy.example.org" becomes
        // "<sip:proxy.example.org;lr>". A null or empty proxy leaves proxy null.
        if (mAccount.getOutboundProxy() != null && mAccount.getOutboundProxy().length() > 0) {
            proxy = "<sip:" + mAccount.getOutboundProxy() + ";lr>";
        }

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

        // The user agent string is set again before every call. When the licence is not valid, its
        // reason is added after " LCV/".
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
        if (id > 0) {
            amsipCall.setCid(id);
            // The call is added to the list and the listeners are notified under the same lock, so
            // a listener always finds the new call already in mAmsipCalls.
            synchronized (mListeners) {
                mAmsipCalls.add(amsipCall);
                for (OnAmsipEventListener listener : mListeners) {
                    listener.onAmsipEventCallNew(amsipCall);
                }
            }

            turnKeepScreenActiveOn();

            // These flags are set only once a session exists. StopAmsipLayer clears both.
            if (mAccount.key_audio_fastoutputsetup)
                AudioOutput.beready = true;
            if (mAccount.key_audio_fastinputsetup)
                AudioInput.beready = true;
        }
    }

    /**
     * Each public call-control method queues its job on mExecutorService and returns at once. It
     * does nothing when the task is missing or not running. A failed submit is only logged.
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
     * Each job checks the task state again on the executor thread because the state may have
     * changed while the job was queued. It returns -1 in that case.
     */
    private int holdCallJob(AmsipCall call, String holdmusic) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        int i = call.hold(holdmusic);
        return i;
    }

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

        int i = call.offhold();
        return i;
    }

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

        int i = call.mute();
        return i;
    }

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

        int i = call.unmute();
        return i;
    }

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
        // An empty dtmf mode or "telephone-event" sends the digits in RTP. Any other mode sends
        // them by SIP INFO.
        if (account.key_dtmfmode.isEmpty() || account.key_dtmfmode.equalsIgnoreCase("telephone-event")) {
            call.sendrtpdtmf(dtmf);
        } else {
            call.sendinfodtmf(dtmf);
        }
        return 0;
    }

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

        int i = call.startvideo();
        return i;
    }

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

    private int answerCallJob(AmsipCall call) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        // The call is answered with 200. Only when this succeeds is the player stopped, the
        // speaker turned off and audio put in call mode.
        int i = call.answer(200, 1);
        if (i >= 0) {
            stopPlayerJob();
            setSpeakerModeOffJob();
            setAudioInCallMode();
        }

        return i;
    }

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

    private int rejectCallJob(AmsipCall call, int code, String reason) {
        if (mAmsipTask == null) {
            return -1;
        }
        if (false == mAmsipTask.thread_started || false == mAmsipTask.running)
            return -1;

        // The given final code is tried first, and stop() is used only if that answer fails. The
        // reason is stored in both cases.
        int i = call.answer(code, 0);
        if (i < 0) {
            i = call.stop();
        }
        call.setDescription(reason);
        return i;
    }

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

    private boolean broadcastReceiversIsInitialized = false;

    /**
     * When aminit returns non-zero, nothing else is set up and amreset_done is left unchanged.
     */
    private void initAmsipLayer() {
        int i = mAmsipTask.aminit(mAccount.getKey_debug_level());
        if (i != 0) {
            return;
        }

        // random local port in [50101, 50980]
        mMssocketreader_videoport = (int) (Math.random() * 880) + 50101;
        AmsipLog.i("AmsipServiceBase", "AmsipServiceVideoEnc will use mssocketreader video port = " + mMssocketreader_videoport);
        // The port is both logged and passed to the amsip layer so the video socket reader and the
        // stack use the same value.
        mAmsipTask.amoptionsetoptioninteger(-1000, mMssocketreader_videoport);

        mAmsipTask.registeraudio();
        setupPreferenceH264Filter();
        // While this is true, StopAmsipLayer skips amreset and onSipLayerStopped.
        this.amreset_done = true;
    }

    private void setupBroadcastReceiver() {
        amsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        amsipBroadcastReceiver = new AmsipBroadcastReceiver();
        amsipPhoneStateBroadcastReceiver = new AmsipPhoneStateBroadcastReceiver();

        // Headset and Bluetooth changes all go to one receiver.
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_HEADSET_PLUG);
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter1.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(amsipBroadcastReceiver, filter1);
        IntentFilter filter2 = new IntentFilter("com.beldanix.VBYANTISIP_ALARM_WAKEUP");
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
     * Waits 500 ms first; an interrupt is only logged. It then refreshes the registration if one
     * exists, and refreshes only established calls, meaning cid and did both positive and status
     * 2.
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
     * Teardown runs in this order: stop calls that have a dialog, stop the registration, then stop
     * the task. Every call is then set to status 3 with did 0, listeners are told it was removed,
     * and the list is cleared.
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

        // This needs setupBroadcastReceiver to have run, because it creates this receiver.
        amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());

        // If amreset fails, the method returns with amreset_done still false, so a later stop
        // tries the reset again.
        if (!this.amreset_done) {
            int i = mAmsipTask.amreset(mAccount.getKey_debug_level());
            if (i != 0) {
                AmsipLog.e("AmsipServiceBase", "amreset failed");
                return;
            }
            onSipLayerStopped();
        }
        this.amreset_done = true;
    }

    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;
    private AmsipBroadcastReceiver amsipBroadcastReceiver;
    private AmsipPhoneStateBroadcastReceiver amsipPhoneStateBroadcastReceiver;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
}
