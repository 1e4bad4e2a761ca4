/*
 * Tests the SIP service base under Robolectric by building a Softphone, which is the example
 * service plus a listener that records each callback as a string. Each test drives it with
 * connectivity or alarm broadcasts and asserts on those strings. The network state is faked on the
 * shadow ConnectivityManager before a connectivity broadcast is sent, so setNetwork must come
 * first. Some tests also run sipp scenarios against the loopback registrar and check their exit
 * codes. Every test that builds a Softphone destroys its controller, which clears the static
 * service reference and unregisters the receivers.
 */
package com.beldanix.amsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmsipServiceBaseTest {

    /**
     * The service's receivers get this only when the main looper runs, which is why every call is
     * followed by Softphone.waitFor, since it idles that looper.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }

    private static void setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network makes getActiveNetworkInfo return null, and the loss case relies on this.
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    @Test
    public void createCopiesFilesAndRegistersReceiversDestroyTearsAllDown() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        File files = phone.service.getFilesDir();
        // The file is polled rather than asserted at once, and the hold-music file is checked only
        // after roots.pem has content.
        Softphone.waitFor(() -> new File(files, "roots.pem").length() > 0, 20000);
        assertTrue(new File(files, "rings/holdmusic.wav").length() > 0);
        assertSame(phone.service, AmsipServiceBase.getService());
        // A newly added listener first hears the last status, and before any registration that
        // status is "-1 -1 null".
        assertEquals("status -1 -1 null", phone.events.get(0));

        phone.controller.destroy();
        assertNull(AmsipServiceBase.getService());
        // The shadow's receiver list for the connectivity action must be empty after destroy.
        assertFalse(Softphone.networkReceiverRegistered());
    }

    @Test
    public void networkStartsRegistrationAlarmAndSwitchRefreshLossStops() throws Exception {
        Softphone phone = new Softphone("demopass", "");
        phone.register();
        assertTrue(phone.events.contains("registration 200"));
        // The one connectivity broadcast sent by register starts the layer exactly once.
        assertEquals(1, ExampleSoftphoneService.layerStarted);

        // a new listener first hears the last status
        phone.service.removeListener(phone);
        // Clearing first makes index 0 the replayed status, and it restarts the registration
        // counts below from zero.
        phone.events.clear();
        phone.service.addListener(phone);
        assertEquals("status 0 200 OK", phone.events.get(0));

        broadcast("com.beldanix.VBYANTISIP_ALARM_WAKEUP");
        // Counts after the clear: the alarm refresh gives 1, the Wi-Fi broadcast gives 2, and
        // deleteRegistration gives 3.
        Softphone.waitFor(() -> phone.count("registration 200") == 1, 20000);

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        Softphone.waitFor(() -> phone.count("registration 200") == 2, 20000);

        // registered: the registrar hands a MESSAGE to the service, which shows it and answers 200
        Process message = Softphone.sipp("message", 5060);
        Softphone.waitFor(() -> !message.isAlive(), 30000);
        // Exit value 0 means the scenario got the answer it expects.
        assertEquals(0, message.exitValue());
        assertEquals("Chat Message: \nhello", ShadowToast.getTextOfLatestToast());

        phone.service.deleteRegistration();
        Softphone.waitFor(() -> phone.count("registration 200") == 3, 20000);
        Process unknown = Softphone.sipp("message", 5060);
        Softphone.waitFor(() -> !unknown.isAlive(), 30000);
        // Once the registration is deleted, the same scenario gets no expected answer and sipp
        // exits non-zero.
        assertNotEquals(0, unknown.exitValue());

        setNetwork(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // Losing the network must both report status -4 and call the layer-stopped hook.
        Softphone.waitFor(() -> phone.events.contains("status -4 -1 null") && ExampleSoftphoneService.layerStopped > 0, 20000);
        phone.controller.destroy();
    }

    @Test
    public void tlsVerifyingCertificatesFailsOnTheSelfSignedRegistrarAcceptingAllRegisters() throws Exception {
        // The commit is synchronous and happens before construction, because the example service
        // reads its account in onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_transport", "TLS (Verify certificates)").commit();
        Softphone verifying = new Softphone("demopass", "");
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only the prefix is matched, so the test does not depend on which code and reason the
        // failed verification reports; it has a 60 s limit.
        Softphone.waitFor(() -> verifying.events.stream().anyMatch(e -> e.startsWith("status 1 ")), 60000);
        assertFalse(verifying.events.contains("registration 200"));
        verifying.controller.destroy();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_transport", "TLS (Accept all certificates)").commit();
        Softphone accepting = new Softphone("demopass", "");
        // register throws a timeout AssertionError unless "status 0 200 OK" arrives with
        // certificates accepted.
        accepting.register();
        accepting.controller.destroy();
    }

    /** a softphone that forgets its account */
    public static class NoAccountService extends AmsipServiceBase {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        protected void startNewIncomingCallActivity(AmsipCall amsipCall) {
        }

        @Override
        protected void onSipLayerStarted() {
        }

        @Override
        protected void onSipLayerStopped() {
        }
    }

    @Test
    public void withoutAccountCreateStopsBeforeTheReceivers() {
        // NoAccountService never sets an account before super.onCreate, so create stops early: it
        // sets no service reference and registers no receivers.
        Robolectric.buildService(NoAccountService.class).create();
        assertNull(AmsipServiceBase.getService());
        assertFalse(Softphone.networkReceiverRegistered());
    }

    @Test
    public void wrongPasswordGivesStatusOne() throws Exception {
        Softphone phone = new Softphone("wrong", "");
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // The registrar rejects the wrong password with 403, which arrives as status event 1.
        Softphone.waitFor(() -> phone.events.contains("status 1 403 Forbidden"), 20000);
        phone.controller.destroy();
    }
}
