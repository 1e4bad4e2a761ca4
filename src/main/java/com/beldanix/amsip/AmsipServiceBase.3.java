package com.beldanix.amsip;

import android.app.Service;
import android.os.SystemClock;
import android.os.Vibrator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class AmsipServiceBase extends Service {
    private final List<OnAmsipEventListener> mListeners;
    private AmsipTask mAmsipTask;
    private Vibrator mVibrator;
    private AmsipAccount mAccount;
    private boolean mAutoExitApp;
    private List<AmsipCall> mAmsipCalls;
    private List<AmsipCall> mTerminatedAmsipCalls;

    // call status values: 0 calling, 1 ringing, 2 connected, 3 closed
    private void onAmsipCallEventJob(int type, long event) {
        if (event == 0)
            return;

        final int tid = mAmsipTask.ameventgettid(event);
        final int cid = mAmsipTask.ameventgetcid(event);
        final int did = mAmsipTask.ameventgetdid(event);

        AmsipCall call = null;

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

                for (AmsipCall amsipCall : mAmsipCalls) {
                    if (amsipCall.getCid() > 0)
                        if (amsipCall.getStatus() <= 2)
                            cntactivecalls++;
                }
                
                // an incoming call that replaces an existing one (transfer)
                int transfertocall = mAmsipTask.amsessionfindbyreplaces(event); // cid of the to call
                if (transfertocall>0) {
                    // this is the second call (the incoming one), stop the first one
                    for (AmsipCall amsipCall : mAmsipCalls) {
                        if (amsipCall.getCid() == transfertocall)
                            amsipCall.stop();
                    }
                }
                else if (cntactivecalls >= 1) { // 3 way call not allowed
                    mAmsipTask.amsessionanswer(tid, did, 486, 0);

                    if (mVibrator != null) {
                        long[] pattern = {0, 300, 200, 300, 200};  // OFF/ON/OFF/ON...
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

                String assertedidentity = mAmsipTask.ameventgetrequestheader(event, "P-Asserted-Identity", 0);
                if (assertedidentity != null && assertedidentity.length() > 0)
                    call.setRemoteUri(assertedidentity);
                else
                    call.setRemoteUri(mAmsipTask.ameventgetrequestheader(event, "from", 0));
                call.setRemoteUserAgent(mAmsipTask.ameventgetrequestheader(event, "user-agent", 0));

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
                    mAmsipCalls.add(call);
                }


                int videodirection = mAmsipTask.ammessagegetrequestvideortpdirection(event);
                if (videodirection>=0) {
                    AmsipLog.i("AmsipServiceBase", "mAmsipTask.ammessagegetrequestvideortpdirection returns "+videodirection);
                    call.setVideoStarted(true);
                }
                
                if (transfertocall>0)
                    call.answer(200, 1);
                else
                    startRingtoneJob();

                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallNew(call);
                }
                
                if (transfertocall<0) {
                    startNewIncomingCallActivity(call);

                    turnKeepScreenActiveOn();
                }

                return;
            } else {
                AmsipCall call2 = null; // = find if call ID is in a terminated call
                for (AmsipCall amsipCall : mTerminatedAmsipCalls) {
                    if (amsipCall.getCid() > 0)
                        if (amsipCall.getCid() == cid) {
                            // found
                            AmsipLog.i("AmsipServiceBase", "CALL: event for terminated calls");
                            call2 = amsipCall;
                            break;
                        }
                }

                if (call2 != null) {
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

                        call2.setCid(cid);
                        call2.setDid(did);

                        call2.stop(); // this will reject...
                    } else if (type == 7) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx received");

                        call2.setCid(cid);
                        call2.setDid(did);

                        call2.stop(); // this will BYE or ACK/BYE...
                    } else if (type == 4
                            || type == 8
                            || type == 9
                            || type == 10
                            || type == 11) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // code>=300 received");
                        call2.setCid(cid);
                        call2.setDid(did);

                        call2.stop(); // this will reject...
                    } else if (type == 14) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // new request received");

                        // Answering with 200 for everything may not be good for Server POV
                        mAmsipTask.amsessionanswerrequest(tid, did, 200);
                        if (call2.getStatus() < 3)
                            call2.stop();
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
                        if (call2.getStatus() < 3)
                            call2.stop();
                    }
                    else if (type == 12) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // ACK received");
                        if (call2.getStatus() < 3)
                            call2.stop();
                    }
                    else if (type == 16) {
                        AmsipLog.i("AmsipServiceBase", "CALL: mTerminatedAmsipCalls // 2xx for non-INVITE received");
                        // ex: 200 OK for PING (keep alive)
                        // ex: 200 OK for MESSAGE
                        if (call2.getStatus() < 3)
                            call2.stop();
                    }

                    return;
                }
            }
            return;
        }

        if (type == 3) {
            // could add an event to display...
            AmsipLog.i("AmsipServiceBase", "CALL: REINVITE");

            if (call.getStatus() == 2) {
                int videodirection = mAmsipTask.ammessagegetrequestvideortpdirection(event);
                call.setVideoStarted(videodirection >= 0);
            }
        }

        if (type == 13) {
            AmsipLog.i("AmsipServiceBase", "CALL: CANCELLED");

            if (call.getStatus() == 2) {
                call.stop();
                AmsipLog.i("AmsipServiceBase", "stop call because we received CANCEL");
            } else {
                call.setDescription((String) getText(R.string.missed_call));
                call.setMissedCall(true);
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

            if (call.getStatus() < 2
                    && call.isIncomingCall()) {
                call.setDescription((String) getText(R.string.missed_call));
                call.setMissedCall(true);
            }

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

            if (call.getStatus() < 2) {
                synchronized (mListeners) {
                    for (OnAmsipEventListener listener : mListeners)
                        listener.onAmsipEventCallInitial1xxAnswerReceived(call);
                }

                if (call.getTransferCid() > 0 && type == 6) {
                    // send a NOTIFY to originator - 180 RINGING
                    String body = "SIP/2.0 " + statuscode + " " + statustext + "\r\n";
                    mAmsipTask.amsessionsendnotify(call.getTransferDid(), "active;expires=180", "message/sipfrag;version=2.0", body, body.length());
                }

                String content_type_buf = mAmsipTask.ameventgetresponseheader(event, "content-type", 0);
                if (content_type_buf == null) { // so it's not in early media (like ringback tone contained in 183)
                    // how many active sessions are not connected yet:
                    int cnt_active_calls = 0; // (count this one)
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

                setAudioInCallMode();

                setSpeakerModeOffJob();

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
            call.setCid(cid);
            call.setDid(did);
            String userheader = mAmsipTask.ameventgetresponseheader(event, "user-agent", 0);
            if (userheader != null && userheader.length() > 0)
                call.setRemoteUserAgent(userheader);

            String statustext = mAmsipTask.ameventgetreason(event);
            int statuscode = mAmsipTask.ameventgetstatuscode(event);
            String remoteuri = mAmsipTask.ameventgetrequestheader(event, "to", 0);

            if (statuscode <= 0)
                statuscode = 408;
            if (statustext == null)
                statustext = "Timeout - No Answer";

            // only update description for non-connected call
            if (call.getStatus() < 2)
                call.setDescription(statuscode + " " + statustext);

            AmsipLog.i("AmsipServiceBase", "CALL: " + remoteuri + " " + statuscode + " "
                    + statustext);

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
}
