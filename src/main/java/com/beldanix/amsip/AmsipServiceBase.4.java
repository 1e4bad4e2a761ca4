package com.beldanix.amsip;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * This is the base service that runs SIP registration and subscription event jobs on an executor
 * and manages audio mode, focus, speaker and Bluetooth SCO routing.
 */
public abstract class AmsipServiceBase extends Service {

	private AmsipAccount mAccount;

	private boolean mRegistrationDone = false;
	private AmsipTask mAmsipTask;
	private AmsipNotificationManager mAmsipNotificationManager;

	private ExecutorService mExecutorService;

	private final List<OnAmsipEventListener> mListeners;

	int mCurrent_status_event;
	int mCurrent_status_code;
	String mCurrent_status_reason;

	private boolean mInCallAudioMode = false;
	private boolean mSpeakerModeOn = false;

	private AudioManager.OnAudioFocusChangeListener afChangeListener = null;
	private AudioManager mAManager = null;
	private BluetoothA2dp mBluetoothA2dp;
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mBluetoothScoOn = false;
	private boolean mBluetoothStartedOn = false;

	private boolean mBluetoothDeviceIsConnected = false;

	private boolean mSoloEnabled = false;

	private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;

	private void onAmsipRegistrationEvent(final int event, final long evt) {
		try {
			// The job runs on the executor; if the executor rejects it, the failure is only
			// logged.
			mExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					AmsipLog.i("AmsipServiceBase", "job(start) onAmsipRegistrationEventJob");
					onAmsipRegistrationEventJob(event, evt);
					// The native event handle is released only after the job has read it, so the
					// caller must not release evt itself once it has been queued.
					mAmsipTask.ameventrelease(evt);
					AmsipLog.i("AmsipServiceBase", "job(end) onAmsipRegistrationEventJob");
				}
			});
		} catch (Exception e) {
			AmsipLog.e("AmsipServiceBase", "job(failure) onAmsipRegistrationEventJob");
			e.printStackTrace();
		}
	}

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
				// The last status is kept in these fields along with the event type.
				mCurrent_status_event = event;
				mCurrent_status_code = statuscode;
				mCurrent_status_reason = reason;
				if (mAmsipNotificationManager != null)
					mAmsipNotificationManager.notifyAppStatus(event, statuscode, reason, false);
				mRegistrationDone = true;
				// Listeners are notified while the list is locked, so a listener must not block or
				// change the list from this callback.
				synchronized (mListeners) {
					for (OnAmsipEventListener l : mListeners) {
						l.notifyAppStatus(event, statuscode, reason);
						l.onRegistrationEvent(rid, from, statuscode, reason);
					}
				}
				amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
				// Re-registration is scheduled at four fifths of the register interval, with the
				// remaining fifth passed as the second argument. Integer division applies, so an
				// interval of 600 gives 480 and 120, and an interval of 3 gives 2 and 0.
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), mAccount.getRegisterInterval() * 4 / 5,
						mAccount.getRegisterInterval() / 5);
				// A wake lock is held for 1000 after the alarm is set.
				AmsipWakeLock.acquireOutgoingWakeLock(1000);

				break;
			}
			case 1 : {
				// registration failed
				reason = mAmsipTask.ameventgetreason(evt);
				statuscode = mAmsipTask.ameventgetstatuscode(evt);
				// When the event carries no reason, one is built from the outbound proxy, or from
				// the domain when the proxy is null or empty.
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
				// After a failure, a retry uses fixed values of 50 and 10 instead of values
				// derived from the register interval.
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), 50, 10);
				AmsipWakeLock.acquireOutgoingWakeLock(1000);

				break;
			}
		}
	}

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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkIfBluetoothDeviceIsConnected() {
		try {
			// The flag is cleared first so a device that has disconnected does not leave it true.
			// Only a connected headset sets it; A2DP devices are only logged.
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
			// All Bluetooth references are dropped, so later calls return early at the null
			// adapter check and Bluetooth stays unused for the rest of this service's life.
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
						// Each flag is set only after its own call succeeds. If startBluetoothSco
						// throws, mBluetoothStartedOn stays false, so stopRoutingAudioToBluetooth
						// skips stopBluetoothSco but still turns SCO off.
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

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void stopRoutingAudioToBluetooth() {
		// Nothing is undone unless SCO was turned on by startRoutingAudioToBluetooth.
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

	private void setAudioInCallMode() {

		// Repeated calls do nothing until setAudioNormalMode clears mInCallAudioMode.
		if (mInCallAudioMode) {
			return;
		}
		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")";

		AmsipLog.i("AmsipServiceBase", ui_callmode);

		// The listener is created once, and audio focus is requested only at that first creation.
		if (afChangeListener == null) {
			afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {

					boolean isMain = false;
					isMain = Looper.getMainLooper().getThread() == Thread.currentThread();

					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
						// End Solo request
						String ui_callmode_event = "UI=" + isMain;
						ui_callmode_event += " OnAudioFocusChangeListener: "
								+ "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT";
						AmsipLog.i("AmsipServiceBase", ui_callmode_event);

						// Not receiving focus any longer... defocusing...
						if (mSoloEnabled)
							mAManager.setMode(AudioManager.MODE_NORMAL);
						// On a transient loss, the mode goes back to normal only if this service
						// had set it. The audio input and output are then marked not ready.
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
				int streaminternal = AudioManager.AUDIOFOCUS_GAIN;
				// From API 19 on, exclusive transient focus is requested; older versions get plain
				// gain.
				if (Build.VERSION.SDK_INT >= 19) {
					streaminternal = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
				}
				if (mAManager.requestAudioFocus(
						afChangeListener,
						AudioCompatibility.mAudiomanager_stream_type,
						streaminternal) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus granted");
				}
			} catch (Exception e) {
				AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
			}
		}

		// A negative value means no extra mode is set before the call mode.
		if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0) {
			mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);
		}
		if (!mSoloEnabled) {
			mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
			AccessibilityManager manager = (AccessibilityManager) getApplication().getApplicationContext()
					.getSystemService(Context.ACCESSIBILITY_SERVICE);
		}

		// restart audio engine
		mSoloEnabled = true;
		AudioInput.restart = true;
		AudioOutput.restart = true;
		mInCallAudioMode = true;
	}

	private void setAudioNormalMode() {

		// Repeated calls do nothing until setAudioInCallMode has run again.
		if (mInCallAudioMode == false)
			return;

		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: MODE_NORMAL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")";

		AmsipLog.i("AmsipServiceBase", ui_callmode);

		// The mode is reset to normal only if this service had put it in call mode.
		if (mSoloEnabled) {
			AccessibilityManager manager = (AccessibilityManager) getApplication().getApplicationContext()
					.getSystemService(Context.ACCESSIBILITY_SERVICE);
			mAManager.setMode(AudioManager.MODE_NORMAL);
			mSoloEnabled = false;
		}
		mInCallAudioMode = false;
		try {
			mAManager.abandonAudioFocus(afChangeListener);
		} catch (Exception e) {
			AmsipLog.i("AmsipServiceBase", "AudioMode: requestAudioFocus failure");
		}
	}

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

	private void setSpeakerModeOffJob() {
		String ui_callmode = "UI=false";
		boolean isMain = false;
		isMain = Looper.getMainLooper().getThread() == Thread.currentThread();
		ui_callmode = "UI=" + isMain;

		ui_callmode += " AudioMode: setSpeakerModeOff";
		AmsipLog.i("AmsipServiceBase", ui_callmode);

		mSpeakerModeOn = false;

		// Voice preferences are reloaded so the gains below reflect current settings.
		mAccount.OnloadPreferenceVoice(AmsipServiceBase.this);

		mAmsipTask.amoptionsetvolumegain(mAccount.key_inputgain_speakeroff, mAccount.key_outputgain_speakeroff);
		// A gain of 1 on both sides is treated as no adjustment and is not logged.
		if (mAccount.key_inputgain_speakeroff != 1 || mAccount.key_outputgain_speakeroff != 1) {
			AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff: amoptionsetvolumegain enabled " + "(input="
					+ mAccount.key_inputgain_speakeroff + "output=" + mAccount.key_outputgain_speakeroff + ")");
		}

		checkIfBluetoothDeviceIsConnected();
		// Earpiece routing is used only when the account allows earpiece mode or a Bluetooth
		// headset is connected. Otherwise the speaker state is left as is, except on the model
		// checked below.
		if (mAccount.key_haveearpiecemode || mBluetoothDeviceIsConnected) {
			// The mode is not set when the internal mode equals the speaker mode.
			if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);

			mAManager.setSpeakerphoneOn(false);
			// An alternative value of "0" selects the webrtc processing; any other value selects
			// the amsip one.
			if (mAccount.key_apm_alternative.equalsIgnoreCase(String.valueOf(0))) {
				webrtcapm_configure(true);
			} else {
				amsipapm_configure(true);
			}

			// This is cleared before routing so that only a successful
			// startRoutingAudioToBluetooth leaves it true.
			mBluetoothScoOn = false;
			if (mBluetoothDeviceIsConnected) {
				startRoutingAudioToBluetooth();
			}
			// The input source is updated only when it differs from the internal one.
			if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source) {
				AmsipLog.i("AmsipServiceBase", "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
			}

		} else if ("SM-T550".equalsIgnoreCase(android.os.Build.MODEL)) {
			mAManager.setSpeakerphoneOn(true);
		}
	}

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

}
