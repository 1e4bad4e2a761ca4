package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake lock that keeps the CPU awake while SIP messages go out.
 */
public class AmsipWakeLock {

    private static PowerManager.WakeLock mOutgoingWakeLock;

    public static synchronized void configureAmsipWakeLock(Context context) {
        if (mOutgoingWakeLock != null) return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mOutgoingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amsip:AmsipWakeLock");
        // Not reference counted: each acquire replaces the pending timeout, one release frees it.
        mOutgoingWakeLock.setReferenceCounted(false);
    }

    /** Holds the lock for timeout ms; does nothing before configureAmsipWakeLock. */
    public static synchronized void acquireOutgoingWakeLock(long timeout) {
        if (mOutgoingWakeLock != null) mOutgoingWakeLock.acquire(timeout);
    }
}
