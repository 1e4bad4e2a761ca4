package com.beldanix.amsip;

import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caller's part, as a softphone app writes it: an account before super.onCreate, and the
 * three hooks. The account is read from the default SharedPreferences (see AmsipAccount).
 */
public class ExampleSoftphoneService extends AmsipServiceBase {
    static final List<AmsipCall> incomingCalls = new CopyOnWriteArrayList<AmsipCall>();
    static volatile int layerStarted;
    static volatile int layerStopped;

    @Override
    public void onCreate() {
        setAccount(new AmsipAccount(this));
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void startNewIncomingCallActivity(AmsipCall amsipCall) {
        incomingCalls.add(amsipCall);
    }

    @Override
    protected void onSipLayerStarted() {
        layerStarted++;
    }

    @Override
    protected void onSipLayerStopped() {
        layerStopped++;
    }
}
