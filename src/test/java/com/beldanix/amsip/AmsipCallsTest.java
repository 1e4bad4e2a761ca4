/*
 * Runs real calls against a registered Softphone test helper. Each peer is a separate process
 * playing a named scenario, and most tests finish by destroying the helper's controller. The tests
 * cover answering, busy and declined calls, cancellation, hold, mute, DTMF, adding video, speaker
 * and headset routes, notification actions and phone-state broadcasts. The last test checks that
 * outgoing and transfer calls send no INVITE while the licence check refuses.
 */
package com.beldanix.amsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AmsipCallsTest {

    /**
     * Waits up to 20 s until at least n incoming calls are recorded, then returns the n-th one
     * (1-based). Within a test the list keeps growing, so the second call is fetched with n = 2.
     */
    private static AmsipCall ringing(Softphone phone, int n) throws Exception {
        Softphone.waitFor(() -> ExampleSoftphoneService.incomingCalls.size() >= n, 20000);
        return ExampleSoftphoneService.incomingCalls.get(n - 1);
    }

    /**
     * Waits up to 60 s for the peer process to exit and fails the test on any non-zero exit value.
     */
    private static void ended(Process sipp) throws Exception {
        Softphone.waitFor(() -> !sipp.isAlive(), 60000);
        assertEquals(0, sipp.exitValue());
    }

    /**
     * Calls onReceive directly on a fresh receiver with the application as context, so the action
     * runs on the test thread without the receiver being registered.
     */
    private static void notification(String action) {
        new AmsipServiceBase.AmsipNotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(action));
    }

    /**
     * Sends the system phone-state broadcast with the given state, as a cellular call would, for
     * whatever receiver the service has registered.
     */
    private static void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void incomingCallRingsIsAnsweredAndEndsOnPeerBye() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        phone.register();
        Process peer = phone.sipp("call_peer_bye");
        AmsipCall call = ringing(phone, 1);
        assertSame(call, phone.calls.get(0));
        assertTrue(call.isIncomingCall());

        // The peer hangs up after the answer, so the test waits for the peer to exit and then for
        // the "remove" event.
        phone.service.answerCall(call);
        ended(peer);
        Softphone.waitFor(() -> phone.events.contains("remove"), 20000);
        assertTrue(phone.events.contains("2xx sent"));
        // 3 is the closed status.
        assertEquals(3, call.getStatus());

        // the next call asks for the audio focus anew, not through the listener abandoned at the first's end
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        // Waiting here ensures the listener captured next belongs to the first call, not one from
        // an earlier state.
        Softphone.waitFor(() -> audio.getLastAbandonedAudioFocusListener() != null, 20000);
        AudioManager.OnAudioFocusChangeListener abandoned = audio.getLastAbandonedAudioFocusListener();
        Process next = phone.sipp("call_peer_bye");
        phone.service.answerCall(ringing(phone, 2));
        // Compared by reference: this passes only once a focus request with a different listener
        // object has been made.
        Softphone.waitFor(() -> audio.getLastAudioFocusRequest().listener != abandoned, 20000);
        ended(next);
        phone.controller.destroy();
    }

    @Test
    public void busyDeclinedAndCancelledCalls() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        phone.register();
        Process first = phone.sipp("call_refused");
        AmsipCall call = ringing(phone, 1);
        // a second call while one is up is refused with 486, without a new call
        ended(phone.sipp("call_refused"));
        // Still one entry: the refused second call never reached the incoming list.
        assertEquals(1, ExampleSoftphoneService.incomingCalls.size());

        // 603 declines the call that is still ringing.
        phone.service.rejectCall(call, 603, null);
        ended(first);

        Process cancelled = phone.sipp("call_cancelled");
        AmsipCall missed = ringing(phone, 2);
        ended(cancelled);
        // A caller cancelling while it rings leaves the call closed (status 3) and flagged as
        // missed.
        Softphone.waitFor(() -> missed.getStatus() == 3, 20000);
        assertTrue(missed.isMissedCall());
        phone.controller.destroy();
    }

    @Test
    public void answeredCallHoldsMutesSendsDtmfAddsVideoAndHangsUp() throws Exception {
        // The second argument differs from the other tests; together with the single "answer
        // received" expected after the DTMF it concerns how the digit is sent.
        Softphone phone = new Softphone("demopass", "INFO");
        phone.register();
        Process peer = phone.sipp("call_answered");
        AmsipCall call = ringing(phone, 1);
        phone.service.answerCall(call);
        Softphone.waitFor(() -> phone.events.contains("2xx sent"), 20000);

        phone.service.holdCall(call, null);
        // Hold, off hold and add video each add one "update 2xx received", giving the counts 1, 2
        // and 3 in that order; mute and unmute do not change the count.
        Softphone.waitFor(() -> phone.count("update 2xx received") == 1, 20000);
        phone.service.offHoldCall(call);
        Softphone.waitFor(() -> phone.count("update 2xx received") == 2, 20000);
        phone.service.muteCall(call);
        phone.service.unmuteCall(call);
        phone.service.sendDtmfCall(call, "1");
        Softphone.waitFor(() -> phone.count("answer received") == 1, 20000);
        phone.service.addVideo(call);
        Softphone.waitFor(() -> phone.count("update 2xx received") == 3, 20000);

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        phone.service.setSpeakerModeOn();
        // The route may change asynchronously, so the test polls instead of asserting at once.
        Softphone.waitFor(audio::isSpeakerphoneOn, 20000);
        phone.service.setSpeakerModeOff();
        Softphone.waitFor(() -> !audio.isSpeakerphoneOn(), 20000);
        // no Bluetooth device: the toggle leaves the route alone
        phone.service.toggleBluetoothSupport();
        assertFalse(audio.isBluetoothScoOn());
        // A headset plug broadcast with state 1 must make IsHeadsetConnected true.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Softphone.waitFor(phone.service::IsHeadsetConnected, 20000);

        phone.service.terminateCall(call, null);
        ended(peer);
        phone.controller.destroy();
    }

    @Test
    public void notificationActionsAndPhoneStateActOnTheCall() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        phone.register();
        Process peer = phone.sipp("call_answered");
        ringing(phone, 1);
        notification(AmsipServiceBase.AmsipNotificationBroadcastReceiver.ACTION_ANSWER_VOICE_INCOMING_CALL);
        Softphone.waitFor(() -> phone.events.contains("2xx sent"), 20000);

        // OFFHOOK is expected to trigger one media update, which raises the count to 1; IDLE
        // triggers a second one, which raises it to 2.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Softphone.waitFor(() -> phone.count("update 2xx received") == 1, 20000);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        Softphone.waitFor(() -> phone.count("update 2xx received") == 2, 20000);

        notification(AmsipServiceBase.AmsipNotificationBroadcastReceiver.ACTION_HANG_UP_ONGOING_CALL);
        ended(peer);

        Process declined = phone.sipp("call_refused");
        ringing(phone, 2);
        notification(AmsipServiceBase.AmsipNotificationBroadcastReceiver.ACTION_DECLINE_INCOMING_CALL);
        ended(declined);
        phone.controller.destroy();
    }

    @Test
    public void outgoingCallsAndTransferStopAtTheLicenceCheck() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        phone.register();
        // A loopback socket on an ephemeral port stands for the other party; nothing may reach it.
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            String target = "sip:other@127.0.0.1:" + other.getLocalPort();
            // Both calls are attempted, but neither may send anything, which the receive timeout
            // below checks.
            phone.service.initiateOutgoingCall(target, false);
            phone.service.initiateOutgoingVideoCall(target, false);
            // the peer's REFER is accepted (202), but the transfer call is not placed either
            Process peer = phone.sipp("call_refer", "-key", "refer_port", String.valueOf(other.getLocalPort()));
            AmsipCall call = ringing(phone, 1);
            phone.service.answerCall(call);
            Softphone.waitFor(() -> phone.events.contains("request received"), 20000);
            // Three seconds without a datagram is the passing case; any packet that arrives fails
            // the test.
            other.setSoTimeout(3000);
            try {
                other.receive(new DatagramPacket(new byte[2048], 2048));
                throw new AssertionError("an INVITE left");
            } catch (SocketTimeoutException expected) {
            }
            phone.service.terminateCall(call, null);
            ended(peer);
        }
        // Only the incoming call is listed; neither outgoing attempt nor the transfer created a
        // call.
        assertEquals(1, phone.calls.size());
        // The licence is still refused at the end, which is why no INVITE left.
        assertTrue(phone.service.lcv.isNotAcceptable());
        phone.controller.destroy();
    }
}
