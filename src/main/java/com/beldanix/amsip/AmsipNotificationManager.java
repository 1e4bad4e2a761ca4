package com.beldanix.amsip;

/**
 * Implemented by the app to show the service status (see AmsipServiceBase.setAmsipNotificationManager).
 */
public interface AmsipNotificationManager {

    /** event as in OnAmsipEventListener.notifyAppStatus; first is true only for the status sent by onCreate */
    void notifyAppStatus(int event, int code, String reason, boolean first);

    /** the service is destroyed */
    void removeListener();
}
