package com.beldanix.amsip;

/**
 * Implemented by the app to follow registration and calls (see AmsipServiceBase.addListener).
 * Called with the service's listener list locked: don't block, don't add or remove listeners.
 */
public interface OnAmsipEventListener {

    /** event: -4 network lost, -3 network start failed, -2 no account, -1 starting, 0 registered, 1 failed */
    void notifyAppStatus(int event, int code, String reason);

    void onRegistrationEvent(int rid, String from, int code, String reason);

    /** call may be null (event without a call) */
    void onAmsipEventCallNew(AmsipCall call);

    void onAmsipEventCallRemove(AmsipCall call);

    void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call);

    void onAmsipEventCallOtherRequestReceived(AmsipCall call);

    void onAmsipEventCallOtherAnswerReceived(AmsipCall call);
}
