/*
 * Wraps ExampleSoftphoneService in a Robolectric service controller. The account, on a freshly
 * chosen local port, is written into the default SharedPreferences before the service is created.
 * The Softphone registers itself as the service's listener and turns each callback into a short
 * string in events, and it also keeps new calls in calls. Tests poll these lists with waitFor,
 * which idles the main looper between checks so that broadcasts and posted work get delivered.
 * Construction resets the service's static counters and its incoming-call list, so their values
 * reflect only the latest Softphone.
 */
package com.beldanix.amsip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The example service with an account on the registrar of stubs/servers.sh (demouser), and a
 * listener that writes down what the service tells it.
 */
public final class Softphone implements OnAmsipEventListener {
    /**
     * Polling lambdas read these lists while callbacks add to them; copy-on-write lets iteration
     * and counting run without locking.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final List<AmsipCall> calls = new CopyOnWriteArrayList<AmsipCall>();
    final ServiceController<ExampleSoftphoneService> controller;
    final ExampleSoftphoneService service;
    /**
     * Chosen once at construction, stored as key_local_sip_port, and used as the default target of
     * sipp(scenario).
     */
    final int port;

    /** Starts the service and waits for its start jobs; the SIP layer starts on a network broadcast. */
    Softphone(String password, String dtmfmode) throws Exception {
        port = freePort();
        // commit is synchronous, so the values are in place before create runs onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_domain", "127.0.0.1").putString("key_userid", "demouser")
                .putString("key_passwd", password).putString("key_local_sip_port", String.valueOf(port))
                .putString("key_dtmfmode", dtmfmode).commit();
        // These are static, so leftovers from an earlier test are cleared here.
        ExampleSoftphoneService.incomingCalls.clear();
        ExampleSoftphoneService.layerStarted = 0;
        ExampleSoftphoneService.layerStopped = 0;
        controller = Robolectric.buildService(ExampleSoftphoneService.class).create();
        service = controller.get();
        // The listener is added only after the receivers exist, so the first event it records is
        // the replayed last status.
        waitFor(Softphone::networkReceiverRegistered, 20000);
        service.addListener(this);
    }

    /** Sends the connectivity broadcast and waits for the registrar's answer. */
    void register() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only "status 0 200 OK" ends the wait; a failure status times out after 20 s.
        waitFor(() -> events.contains("status 0 200 OK"), 20000);
    }

    /** the service's start jobs end by registering its receivers, the network one among them */
    static boolean networkReceiverRegistered() {
        // A non-empty list of receivers matching the connectivity action is taken as proof that
        // the receivers are registered.
        return !shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose; the socket closes before the number is returned,
        // so the caller can bind it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A sip-tester scenario from stubs/sipp, sent to the service's port over UDP. */
    Process sipp(String scenario, String... options) throws Exception {
        return sipp(scenario, port, options);
    }

    static Process sipp(String scenario, int target, String... options) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("sipp", "-sf", "stubs/sipp/" + scenario + ".xml",
                "127.0.0.1:" + target, "-i", "127.0.0.1", "-p", String.valueOf(freePort()),
                "-mp", String.valueOf(freePort()), "-m", "1", "-nostdin"));
        command.addAll(Arrays.asList(options));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/sipp-" + scenario + ".log")).start();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked after each idle and before the deadline test, so it is
        // evaluated at least once even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The 50 ms pause gives background threads time to progress between looper runs.
            Thread.sleep(50);
        }
    }

    /**
     * Counts exact matches only, for example "registration 200" after repeated refreshes.
     */
    int count(String event) {
        int n = 0;
        for (String e : events) if (e.equals(event)) n++;
        return n;
    }

    @Override
    public void notifyAppStatus(int event, int code, String reason) {
        // notifyAppStatus(0, 200, "OK") gives "status 0 200 OK", and a null reason is printed as
        // "null".
        events.add("status " + event + " " + code + " " + reason);
    }

    @Override
    public void onRegistrationEvent(int rid, String from, int code, String reason) {
        // Only the code is kept, so registrations with different ids or senders record the same
        // string.
        events.add("registration " + code);
    }

    @Override
    public void onAmsipEventCallNew(AmsipCall call) {
        calls.add(call);
        events.add("new");
    }

    @Override
    public void onAmsipEventCallRemove(AmsipCall call) {
        events.add("remove");
    }

    @Override
    public void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call) {
        events.add("1xx received");
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call) {
        events.add("2xx received");
    }

    @Override
    public void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call) {
        events.add("2xx sent");
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call) {
        events.add("update 2xx received");
    }

    @Override
    public void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call) {
        events.add("update 2xx sent");
    }

    @Override
    public void onAmsipEventCallOtherRequestReceived(AmsipCall call) {
        events.add("request received");
    }

    @Override
    public void onAmsipEventCallOtherAnswerReceived(AmsipCall call) {
        events.add("answer received");
    }
}
