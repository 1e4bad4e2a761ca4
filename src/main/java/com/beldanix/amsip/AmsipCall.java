package com.beldanix.amsip;

import android.os.SystemClock;

/**
 * One call. Its actions go to the engine and return 0 or more on success, negative on error.
 */
public class AmsipCall {

    private int tid;
    private int cid;
    private int did;
    /** 0 calling, 1 ringing, 2 connected, 3 closed */
    private int status;
    private String remoteUri;
    private String remoteUserAgent;
    private long establishedDate;
    private long endDate;
    private int transferCid;
    private int transferDid;
    private boolean incomingCall;
    private boolean missedCall;
    private boolean videoStarted;
    private boolean openVideoGUI;
    private String description;

    /** A 2xx connects the call, a final code of 300 or more closes it. */
    public int answer(int code, int enable_audio) {
        int i = AmsipTask.getAmsipTask().amsessionanswer(tid, did, code, enable_audio);
        if (i >= 0 && code >= 200 && code < 300) {
            establishedDate = SystemClock.elapsedRealtime();
            status = 2;
        } else if (i >= 0 && code >= 300) {
            status = 3;
        }
        return i;
    }

    /** CANCEL, BYE or reject, as the engine sees fit; on success the call is closed. */
    public int stop() {
        int i = AmsipTask.getAmsipTask().amsessionstop(cid, did, 486);
        if (i >= 0) {
            if (status == 2) endDate = System.currentTimeMillis();
            status = 3;
        }
        return i;
    }

    public int hold(String holdmusic) {
        return AmsipTask.getAmsipTask().amsessionhold(did, holdmusic);
    }

    public int offhold() {
        return AmsipTask.getAmsipTask().amsessionoffhold(did);
    }

    public int mute() {
        return AmsipTask.getAmsipTask().amsessionmute(did);
    }

    public int unmute() {
        return AmsipTask.getAmsipTask().amsessionunmute(did);
    }

    public int startvideo() {
        return AmsipTask.getAmsipTask().amsessionaddvideo(did);
    }

    /** dtmf digits in RTP; stops at the first error */
    public int sendrtpdtmf(String dtmf) {
        int i = 0;
        for (char c : dtmf.toCharArray()) {
            i = AmsipTask.getAmsipTask().amsessionsenddtmf(did, c);
            if (i < 0) break;
        }
        return i;
    }

    /** dtmf digits by SIP INFO; stops at the first error */
    public int sendinfodtmf(String dtmf) {
        int i = 0;
        for (char c : dtmf.toCharArray()) {
            i = AmsipTask.getAmsipTask().amsessionsendinfodtmf(did, c);
            if (i < 0) break;
        }
        return i;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void setRemoteUserAgent(String remoteUserAgent) {
        this.remoteUserAgent = remoteUserAgent;
    }

    public void setEstablishedDate(long establishedDate) {
        this.establishedDate = establishedDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getTransferCid() {
        return transferCid;
    }

    public void setTransferCid(int transferCid) {
        this.transferCid = transferCid;
    }

    public int getTransferDid() {
        return transferDid;
    }

    public void setTransferDid(int transferDid) {
        this.transferDid = transferDid;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    /** an incoming call that ended before it was answered, for the app's call list */
    public boolean isMissedCall() {
        return missedCall;
    }

    public void setMissedCall(boolean missedCall) {
        this.missedCall = missedCall;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    public void setOpenVideoGUI(boolean openVideoGUI) {
        this.openVideoGUI = openVideoGUI;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
