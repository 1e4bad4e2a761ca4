package com.beldanix.amsip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AmsipServiceBase extends Service {
    private final List<OnAmsipEventListener> mListeners;
    String mCurrent_status_reason;
    int mCurrent_status_code;
    int mCurrent_status_event;
    private  AmsipAccount mAccount;
    private  AmsipTask mAmsipTask;
    private  ExecutorService mExecutorService;
    private AmsipNotificationManager mAmsipNotificationManager;

    /**
     * Passed to the register refresh. A value above 0 makes the alarm take a wake lock first.
     */
    private int registration_id;

    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "AmsipServiceBase";

        public  NetworkInfo previous_network = null;
        public  NetworkInfo current_active_network = null;

        /**
         * Logs the action and every extra as [key:value]. An intent without extras logs an empty
         * [].
         */
        private void debugIntent(Intent intent) {
            final String TAG = "AmsipServiceBase";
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
         * The status is stored before anyone is notified, so the fields hold the last status sent.
         */
        private  void notifyAppStatus(final int event, final int code, String reason) {
            mCurrent_status_event = event;
            mCurrent_status_code = code;
            mCurrent_status_reason = reason;
            if (mAmsipNotificationManager!=null) {
                mAmsipNotificationManager.notifyAppStatus(event, code, reason, false);
            }

            // Listeners are called while holding the lock on mListeners. Code that adds or removes
            // listeners must lock the same list, and a listener that blocks delays every later
            // status.
            synchronized (mListeners) {
                for (final OnAmsipEventListener listener : mListeners) {
                    listener.notifyAppStatus(event, code, reason);
                }
            }
        }

        /**
         * Android O and newer: an active network that is not CONNECTED is treated as no network at
         * all.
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
                // Status -4 is sent even when queuing the stop job fails. It is not sent when the
                // receivers are not initialized.
                notifyAppStatus(-4, -1, null);
                return;
            }

            AmsipLog.i(TAG,"CONNECTIVITY_ACTION NetworkInfo active:" + activeNetwork.toString());

            if(current_active_network != null) {
                int type_saved = current_active_network.getType();
                String extra_type_saved = current_active_network.getExtraInfo();
                NetworkInfo.State state_saved = current_active_network.getState();

                int type_new = activeNetwork.getType();
                String extra_type_new = activeNetwork.getExtraInfo();
                NetworkInfo.State state_new = activeNetwork.getState();


                // A repeated broadcast needs the same type, the same state and matching extra
                // info. Extra info matches when both are null or when they are equal ignoring
                // case. If only one of them is null, the event counts as a change.
                if(type_saved == type_new
                        && ((extra_type_saved != null && extra_type_new != null && extra_type_saved.equalsIgnoreCase(extra_type_new))
                        || (extra_type_saved ==null && extra_type_new == null))
                        && state_saved == state_new
                ) {
                    // same type, extra info and state as the saved network
                    AmsipLog.i(TAG,"CONNECTIVITY_ACTION detected duplicate broadcast");
                    return;
                }

            }

            // The saved network is replaced before the initialization check. The next event is
            // therefore compared against it even when no job was queued.
            if(current_active_network != null) {
                // we already have a current active network
                AmsipLog.i(TAG,"CONNECTIVITY_ACTION The active network was lost: a new one is already connected");
                // A switch between two connected networks only refreshes the layer. It does not
                // stop and restart it.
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
                // A first network after none stops the layer, reloads the account and then starts
                // the layer again. Stop is submitted before Start, so an executor that runs jobs
                // in order tears the layer down before the restart.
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
                mAccount.key_wifi_mode = (activeNetwork.getType()==ConnectivityManager.TYPE_WIFI ? true:false);
                // Preferences are reloaded on each new network so the domain and user id checked
                // next are current. If either is empty, status -2 is sent and the layer stays
                // stopped.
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
         * Used below Android O. The WIMAX, WIFI and MOBILE lookups are only logged. The decisions
         * rest on the active network and the network saved from the previous event.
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

                // Duplicates are found by comparing the full text of the network info. Any field
                // that differs in that text counts as a new event.
                if(activeNetwork.toString().compareTo(previous_network.toString()) == 0) {
                    AmsipLog.i(TAG,"detected duplicate broadcast");
                    return;
                }

            }

            // Connected after connected keeps the layer as it is and only saves the new info.
            // Connected after a saved network that was not connected refreshes the layer.
            // Connected with nothing saved stops and then starts the layer.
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
         * All connectivity work runs on the executor so onReceive returns quickly. The Android
         * version decides which handler processes the same action.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both branches drop the event if the receivers are not initialized, so events that
            // arrive earlier are lost rather than queued.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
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
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) ) {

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

    private boolean broadcastReceiversIsInitialized = false;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;

    /**
     * Each alarm queues a registration refresh and arms the next alarm, which keeps the refresh
     * cycle running.
     */
    public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String TAG = "AmsipServiceBase";
            AmsipLog.i(TAG, "AmsipAlarmBroadcastReceiver onReceive");
            // The wake lock is taken only when there is a registration to refresh. It is held for
            // 5000 ms.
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
            // The alarm is cancelled before it is set again, so only one pending alarm exists. The
            // next one is due in about 50 s with 10 s of slack.
            amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
            amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),50, 10);
        }

        /**
         * delay and fuzzy are in seconds. fuzzy must not exceed delay, otherwise the window starts
         * in the past. The products are computed in int, so delay must stay below about 2,147,483
         * s.
         */
        public void SetAlarm(Context context, int delay, int fuzzy)
        {
            final String TAG = "AmsipServiceBase";
            AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent("com.beldanix.VBYANTISIP_ALARM_WAKEUP");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            long now = System.currentTimeMillis();
            // From API 23, the alarm fires at now + delay even in idle mode. From API 19 to 22, it
            // fires within a window from now + delay - fuzzy to now + delay; with 50 and 10 that
            // is 40 to 50 s. Before API 19, it fires at now + delay.
            if(Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        now + (delay * 1000), pi);
            } else {
                if(Build.VERSION.SDK_INT >= 19) {
                    am.setWindow(AlarmManager.RTC_WAKEUP,
                            now + ((delay - fuzzy) * 1000), fuzzy * 1000, pi);
                }else{
                    am.set(AlarmManager.RTC_WAKEUP,
                            now + (delay * 1000), pi);
                }
            }
            AmsipLog.i(TAG, "AmsipAlarm SetAlarm");
        }

        public void CancelAlarm(Context context)
        {
            final String TAG = "AmsipServiceBase";
            Intent intent = new Intent("com.beldanix.VBYANTISIP_ALARM_WAKEUP");
            // The same action and request code 0 as in SetAlarm make this PendingIntent match the
            // one that is scheduled, so cancel removes that alarm.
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
