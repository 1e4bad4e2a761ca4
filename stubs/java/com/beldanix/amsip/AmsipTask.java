/*
 * Stand-in for the native amsip engine (SIP and media library), which can't be had here:
 * SIP runs for real through JAIN-SIP, NAT discovery through ice4j, media is only recorded.
 */
package com.beldanix.amsip;

import android.os.Handler;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.ice4j.stack.StunStack;
import org.ice4j.stunclient.NetworkConfigurationDiscoveryProcess;
import org.ice4j.stunclient.SimpleAddressDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A single shared instance answers every call, and its SIP work only happens after amnetworkstart
 * has built a stack and provider; until then, and after amreset or amquit, the register, invite
 * and in-dialog methods return -1. Requests are built here and sent on client transactions whose
 * application data is the Reg or Call they belong to, so the SipListener callbacks can route each
 * response or timeout back to its owner. Those callbacks turn outcomes into numbered events, each
 * stored under a new handle and queued. The thread from start(Handler) posts each queued handle to
 * the handler, and the app then reads the event's fields by handle until ameventrelease or amreset
 * drops it. The registrations, calls, server transactions and options are shared between the app's
 * calls and the stack's callback threads, and are used under this object's lock.
 */
public class AmsipTask implements SipListener {
    private static final String TAG = "AmsipTask";
    private static final String[] PN = {"pn-provider", "pn-param", "pn-prid"};
    public static int global_failure = 0;
    private static AmsipTask instance;

    public volatile boolean running = false;
    public volatile boolean thread_started = false;

    private AddressFactory af;
    private HeaderFactory hf;
    private MessageFactory mf;
    private SipFactory factory;
    private SipStack stack;
    private SipProvider provider;
    private String transport = "UDP";
    private String localIp = "127.0.0.1";
    private int localPort;
    private String publicIp;
    private int publicPort;
    private int stackCount;

    // options, credentials and recorded media settings; cleared by amreset
    private final Map<Integer, Object> options = new HashMap<>();
    private final Map<String, Object> media = new HashMap<>();
    private String authUser, authPass, tlsRoots;
    private String user = "amsip";

    private final Map<Long, Ev> events = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    private long lastHandle;
    private Handler handler;
    private Thread thread;

    private int lastId;
    private int nonceCount;
    private final Map<Integer, Reg> regs = new HashMap<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Map<Integer, ServerTransaction> serverTx = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Ev {
        int type, tid, cid, did, rid;
        Request req;
        Response resp;
    }
    private static final Ev NONE = new Ev();

    private static class Reg {
        int rid, expires, challenges;
        long cseq;
        String identity, proxy, outbound, callId, tag;
        String[] pn;
        Response challenge;
        boolean remove;
    }

    /** did is cid once the call has a dialog */
    private static class Call {
        int cid, did, challenges, sdpVersion;
        boolean incoming, up, video;
        String tag, dir = "sendrecv";
        long sessId = System.currentTimeMillis();
        Request invite;
        ServerTransaction st;
        ClientTransaction ct;
        Dialog dialog;
    }

    public static synchronized AmsipTask getAmsipTask() {
        if (instance == null)
            instance = new AmsipTask();
        return instance;
    }

    private AmsipTask() {
        try {
            factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            af = factory.createAddressFactory();
            hf = factory.createHeaderFactory();
            mf = factory.createMessageFactory();
        } catch (Exception e) {
            AmsipLog.e(TAG, "JAIN-SIP unavailable", e);
            global_failure = 1;
        }
    }

    // ---- life cycle and events

    public int aminit(int debug_level) {
        return amreset(debug_level);
    }

    /** closes the stack and forgets registrations, calls, events and options */
    public int amreset(int debug_level) {
        amnetworkstop();
        synchronized (this) {
            publicIp = authUser = authPass = tlsRoots = null;
            regs.clear();
            calls.clear();
            serverTx.clear();
            events.clear();
            queue.clear();
            options.clear();
            media.clear();
        }
        return 0;
    }

    public int amquit() {
        stop();
        return amreset(0);
    }

    /** delivers queued and later events to h, one Message each: what = type, obj = handle */
    public synchronized void start(Handler h) {
        handler = h;
        running = thread_started = true;
        if (thread != null)
            return;
        thread = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, "amsip-events");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = thread_started = false;
            t = thread;
            thread = null;
        }
        if (t == null)
            return;
        t.interrupt();
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        try {
            while (running) {
                Long handle = queue.take();
                Ev ev = events.get(handle);
                if (ev != null)
                    deliver(handler, ev.type, handle);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private static void deliver(Handler h, int type, long handle) {
        h.sendMessage(h.obtainMessage(type, Long.valueOf(handle)));
    }

    private void post(int type, int tid, Call c, Reg r, Request req, Response resp) {
        Ev ev = new Ev();
        ev.type = type;
        ev.tid = tid;
        ev.cid = c == null ? 0 : c.cid;
        ev.did = c == null ? 0 : c.did;
        ev.rid = r == null ? 0 : r.rid;
        ev.req = req;
        ev.resp = resp;
        events.put(++lastHandle, ev);
        queue.offer(lastHandle);
    }

    private Ev ev(long event) {
        Ev e = events.get(event);
        return e != null ? e : NONE;
    }

    public void ameventrelease(long event) { events.remove(event); }
    public int ameventgettid(long event) { return ev(event).tid; }
    public int ameventgetcid(long event) { return ev(event).cid; }
    public int ameventgetdid(long event) { return ev(event).did; }
    public int ameventgetrid(long event) { return ev(event).rid; }
    /** no subscriptions here */
    public int ameventgetnid(long event) { return 0; }
    public int ameventgetsid(long event) { return 0; }

    public int ameventgetstatuscode(long event) {
        return ev(event).resp == null ? 0 : ev(event).resp.getStatusCode();
    }

    public String ameventgetreason(long event) {
        return ev(event).resp == null ? null : ev(event).resp.getReasonPhrase();
    }

    public String ameventgetmethod(long event) {
        return ev(event).req == null ? null : ev(event).req.getMethod();
    }

    public String ameventgetrequestheader(long event, String name, int pos) {
        return header(ev(event).req, name, pos);
    }

    public String ameventgetresponseheader(long event, String name, int pos) {
        return header(ev(event).resp, name, pos);
    }

    public byte[] ameventgetrequestbody(long event, int pos) {
        return ev(event).req == null ? null : ev(event).req.getRawContent();
    }

    /** 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive, -1 no video */
    public int ammessagegetrequestvideortpdirection(long event) {
        return direction(body(ev(event).req), "video");
    }

    /** cid of the call a Replaces header names, -1 if none */
    public synchronized int amsessionfindbyreplaces(long event) {
        String v = header(ev(event).req, "Replaces", 0);
        if (v == null)
            return -1;
        for (Call c : calls.values())
            if (c.cid != ev(event).cid && v.split(";")[0].trim().equals(callId(c.invite)))
                return c.cid;
        return -1;
    }

    // ---- options

    public synchronized int amoptionsetoptioninteger(int option, int value) {
        options.put(option, value);
        return 0;
    }

    public synchronized int amoptionsetoptionstring(int option, String value) {
        options.put(option, value);
        return 0;
    }

    public synchronized int amoptionsetpassword(String realm, String username, String password) {
        authUser = username;
        authPass = password;
        return 0;
    }

    public synchronized int amoptionsettlscertificate(String certificate, String privatekey, String password, String rootca) {
        tlsRoots = rootca;
        return 0;
    }

    public String amoptiongetversion() {
        return "amsip-stand-in (JAIN-SIP)";
    }

    private String optString(int option) {
        Object o = options.get(option);
        return o instanceof String && ((String) o).length() > 0 ? (String) o : null;
    }

    private int optInt(int option, int def) {
        Object o = options.get(option);
        return o instanceof Integer ? (Integer) o : def;
    }

    // ---- media: recorded only

    private synchronized int rec(String name, Object... values) {
        media.put(name, values);
        return 0;
    }

    public int amoptionsetaudiooptioninteger(int option, int value) { return rec("audiooption" + option, value); }
    public int registeraudio() { return rec("registeraudio"); }
    public int registermsh264mediaencoder(int sdk) { return rec("h264encoder", sdk); }
    public int registermsh264mediadecoder(int sdk) { return rec("h264decoder", sdk); }
    public int amcodecinfomodify(int pos, int enable, String name, int rate, int vbr, int fec) { return rec("codec" + pos, enable, name, rate, vbr, fec); }
    public int amcodecattrmodify(int ptime, int maxptime) { return rec("codecattr", ptime, maxptime); }
    public int amvideocodecinfomodify(int pos, int enable, String name, int rate, int a, int b) { return rec("videocodec" + pos, enable, name, rate, a, b); }
    public int amvideocodecattrmodify(int uploadrate, int downloadrate) { return rec("videocodecattr", uploadrate, downloadrate); }
    public int amoptionselectinsoundcard(int card) { return rec("insoundcard", card); }
    public int amoptionselectoutsoundcard(int card) { return rec("outsoundcard", card); }
    public int amoptionenableechocanceller(int enable, int framesize, int tail) { return rec("echocanceller", enable, framesize, tail); }
    public int amoptionsetecholimitation(int enable, float threshold, float speed, float force, int sustain) { return rec("echolimitation", enable, threshold, speed, force, sustain); }
    public int amoptionsetvolumegain(float input, float output) { return rec("volumegain", input, output); }
    public int amoptionsetjittermode(int mode) { return rec("jitter", mode); }
    public int amoptionvideosetjittermode(int mode) { return rec("videojitter", mode); }

    public int amoptionenablewebrtcapm(int enable, int aec, int aecmode, int aecm, int ns, int nslevel,
            int agc, int agcmode, int agctarget, int agcgain, int hpf) {
        return rec("webrtcapm", enable, aec, aecmode, aecm, ns, nslevel, agc, agcmode, agctarget, agcgain, hpf);
    }

    // ---- network

    /** opens UDP, TCP or TLS on port (a free one when port <= 0); answers the port or -1 */
    public int amnetworkstart(String transportName, int port) {
        amnetworkstop();
        synchronized (this) {
            String t = transportName.toUpperCase(Locale.US);
            SipStack s = null;
            try {
                String gw = optString(1021);
                localIp = "127.0.0.1";
                if (gw != null) {
                    try (DatagramSocket d = new DatagramSocket()) {
                        d.connect(InetAddress.getByName(gw), ListeningPoint.PORT_5060);
                        if (!d.getLocalAddress().isAnyLocalAddress())
                            localIp = d.getLocalAddress().getHostAddress();
                    }
                }
                if (port <= 0)
                    port = freePort(t.equals("UDP"));
                stun(t.equals("UDP") ? port : 0);
                Properties p = new Properties();
                p.setProperty("javax.sip.STACK_NAME", "amsip" + (++stackCount));
                p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
                p.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", "TLSv1.2, TLSv1.3");
                // the stack's default list names suites that Android's TLS provider lacks
                p.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", "TLS_AES_128_GCM_SHA256 TLS_AES_256_GCM_SHA384"
                        + " TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
                if (t.equals("TLS"))
                    tlsProperties(p);
                s = factory.createSipStack(p);
                ListeningPoint lp = s.createListeningPoint(localIp, port, t);
                provider = s.createSipProvider(lp);
                provider.addSipListener(this);
                s.start();
                stack = s;
                transport = t;
                localPort = port;
                return port;
            } catch (Exception e) {
                AmsipLog.e(TAG, "amnetworkstart " + transportName + " " + port + ": " + e);
                provider = null;
                if (s != null)
                    s.stop();
                return -1;
            }
        }
    }

    private void amnetworkstop() {
        SipStack s;
        synchronized (this) {
            s = stack;
            if (provider != null)
                provider.removeSipListener(this);
            stack = null;
            provider = null;
        }
        if (s != null) {
            try {
                s.stop();
            } catch (NullPointerException e) {
                // the stack's UDP processor, stopped before its thread ran, is closed and out of
                // the stack: stop the rest
                s.stop();
            }
        }
    }

    private int freePort(boolean udp) throws Exception {
        InetAddress a = InetAddress.getByName(localIp);
        if (udp) {
            try (DatagramSocket d = new DatagramSocket(0, a)) {
                return d.getLocalPort();
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, a)) {
            return s.getLocalPort();
        }
    }

    /** with a STUN server set (1019 or 1018), Via and Contact carry the address it reports */
    private void stun(int port) {
        publicIp = null;
        String server = optString(1019) != null ? optString(1019) : optString(1018);
        if (server == null)
            return;
        String[] hp = server.split(":");
        SimpleAddressDetector d = new SimpleAddressDetector(
                new TransportAddress(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 3478, Transport.UDP));
        try (DatagramSocket s = new DatagramSocket(port, InetAddress.getByName(localIp))) {
            d.start();
            TransportAddress m = d.getMappingFor(new IceUdpSocketWrapper(s));
            if (m != null) {
                publicIp = m.getHostAddress();
                publicPort = port > 0 ? m.getPort() : 0;
            }
        } catch (Exception e) {
            AmsipLog.e(TAG, "STUN " + server + ": " + e);
        } finally {
            d.shutDown();
        }
    }

    private void tlsProperties(Properties p) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        p.setProperty("javax.net.ssl.keyStore", store(keys));
        p.setProperty("javax.net.ssl.keyStorePassword", "amsip");
        p.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        if (optInt(0, tlsRoots != null ? 1 : 0) != 1) {
            p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "DisabledAll");
            return;
        }
        KeyStore roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        if (tlsRoots != null) {
            try (InputStream in = new FileInputStream(tlsRoots)) {
                int i = 0;
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in))
                    roots.setCertificateEntry("root" + i++, c);
            }
        }
        p.setProperty("javax.net.ssl.trustStore", store(roots));
        p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
    }

    private static String store(KeyStore ks) throws Exception {
        File f = File.createTempFile("amsip", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, "amsip".toCharArray());
        }
        return f.getPath();
    }

    /** NAT type discovery against a classic STUN server; answers the report's text */
    public String amnetworkgetnatinfo(String server, int port) {
        StunStack ss = new StunStack();
        NetworkConfigurationDiscoveryProcess p = null;
        try {
            InetAddress dst = InetAddress.getByName(server);
            InetAddress src;
            int srcPort;
            try (DatagramSocket d = new DatagramSocket()) {
                d.connect(dst, port);
                src = d.getLocalAddress();
                srcPort = d.getLocalPort();
            }
            p = new NetworkConfigurationDiscoveryProcess(ss, new TransportAddress(src, srcPort, Transport.UDP),
                    new TransportAddress(dst, port, Transport.UDP));
            p.start();
            return p.determineAddress().toString();
        } catch (Exception e) {
            return "NAT discovery failed: " + e;
        } finally {
            if (p != null)
                p.shutDown();
            ss.shutDown();
        }
    }

    // ---- registrations

    public int amregisterstart(String identity, String proxy, String outboundproxy, int expires) {
        return amregisterstartwithparameters(identity, proxy, outboundproxy, expires, null, null, null);
    }

    /** pn* go to the Contact as RFC 8599 parameters when set */
    public synchronized int amregisterstartwithparameters(String identity, String proxy, String outboundproxy,
            int expires, String pnprovider, String pnparam, String pnprid) {
        if (provider == null)
            return -1;
        Reg r = new Reg();
        r.rid = ++lastId;
        r.identity = identity;
        r.proxy = proxy;
        r.outbound = outboundproxy;
        r.expires = expires;
        r.pn = new String[] {pnprovider, pnparam, pnprid};
        r.callId = provider.getNewCallId().getCallId();
        r.tag = tag();
        try {
            user = ((SipURI) addr(identity).getURI()).getUser();
        } catch (Exception e) {
            AmsipLog.e(TAG, "REGISTER identity " + identity + ": " + e);
            return -1;
        }
        regs.put(r.rid, r);
        if (register(r, null) == 0)
            return r.rid;
        regs.remove(r.rid);
        return -1;
    }

    public synchronized int amregisterrefresh(int rid, int expires) {
        Reg r = regs.get(rid);
        if (r == null || provider == null)
            return -1;
        r.expires = expires;
        return register(r, r.challenge);
    }

    /** unREGISTER (Expires 0), the registration is kept */
    public synchronized int amregisterstop(int rid) {
        return amregisterrefresh(rid, 0);
    }

    /** unREGISTER, the registration is forgotten once it is answered */
    public synchronized int amregisterremove(int rid) {
        Reg r = regs.get(rid);
        if (r == null)
            return -1;
        r.remove = true;
        return amregisterrefresh(rid, 0);
    }

    private int register(Reg r, Response challenge) {
        try {
            Request q = mf.createRequest(af.createURI(r.proxy), Request.REGISTER, hf.createCallIdHeader(r.callId),
                    hf.createCSeqHeader(++r.cseq, Request.REGISTER), hf.createFromHeader(addr(r.identity), r.tag),
                    hf.createToHeader(addr(r.identity), null), Collections.singletonList(via()), hf.createMaxForwardsHeader(70));
            ContactHeader contact = contact();
            for (int i = 0; i < PN.length; i++)
                if (r.pn[i] != null)
                    ((SipURI) contact.getAddress().getURI()).setParameter(PN[i], r.pn[i]);
            q.addHeader(contact);
            q.addHeader(hf.createExpiresHeader(r.expires));
            route(q, r.outbound);
            common(q);
            if (challenge != null)
                authorize(q, challenge);
            send(q, r);
            return 0;
        } catch (Exception e) {
            AmsipLog.e(TAG, "REGISTER: " + e);
            return -1;
        }
    }

    private void onRegister(Reg r, Request q, Response res) {
        int code = res.getStatusCode();
        if (code < 200)
            return;
        if (code < 300) {
            r.challenges = 0;
            post(0, 0, null, r, q, res);
            if (r.remove)
                regs.remove(r.rid);
            return;
        }
        post(1, 0, null, r, q, res);
        if ((code == 401 || code == 407) && authUser != null && r.challenges++ == 0) {
            r.challenge = res;
            register(r, res);
        } else {
            r.challenges = 0;
            if (r.remove)
                regs.remove(r.rid);
        }
    }

    // ---- requests outside calls

    public synchronized int ammessageanswer(int tid, int code) {
        return answer(tid, code);
    }

    private int answer(int tid, int code) {
        ServerTransaction st = serverTx.remove(tid);
        if (st == null)
            return -1;
        try {
            Response r = mf.createResponse(code, st.getRequest());
            ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
            if (to.getTag() == null)
                to.setTag(tag());
            common(r);
            st.sendResponse(r);
            return 0;
        } catch (Exception e) {
            AmsipLog.e(TAG, "answer " + code + ": " + e);
            return -1;
        }
    }

    // ---- calls

    public synchronized int amsessionstart(String identity, String url, String proxy, String outboundproxy) {
        return invite(identity, url, proxy, outboundproxy, false);
    }

    public synchronized int amsessionstartwithvideo(String identity, String url, String proxy, String outboundproxy) {
        return invite(identity, url, proxy, outboundproxy, true);
    }

    private int invite(String identity, String url, String proxy, String outbound, boolean video) {
        if (provider == null)
            return -1;
        try {
            Call c = new Call();
            c.cid = ++lastId;
            c.video = video;
            Address to = addr(url);
            Request q = mf.createRequest(to.getURI(), Request.INVITE, provider.getNewCallId(),
                    hf.createCSeqHeader(1L, Request.INVITE), hf.createFromHeader(addr(identity), tag()),
                    hf.createToHeader(to, null), Collections.singletonList(via()), hf.createMaxForwardsHeader(70));
            user = ((SipURI) addr(identity).getURI()).getUser();
            q.addHeader(contact());
            if (outbound == null || outbound.length() == 0) {
                outbound = proxy;
                if (proxy != null && to.getURI() instanceof SipURI) {
                    SipURI p = (SipURI) addr(proxy).getURI(), d = (SipURI) to.getURI();
                    if (p.getHost().equalsIgnoreCase(d.getHost()) && p.getPort() == d.getPort())
                        outbound = null;
                }
            }
            route(q, outbound);
            common(q);
            q.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
            c.invite = q;
            calls.put(c.cid, c);
            send(q, c);
            return c.cid;
        } catch (Exception e) {
            AmsipLog.e(TAG, "INVITE: " + e);
            return -1;
        }
    }

    /** 1xx, 2xx with the SDP answer, or a final error to an incoming INVITE */
    public synchronized int amsessionanswer(int tid, int did, int code, int enable_audio) {
        ServerTransaction st = serverTx.get(tid);
        Call c = calls.get(did);
        if (st == null || c == null)
            return -1;
        try {
            Response r = mf.createResponse(code, st.getRequest());
            ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
            if (code < 300)
                r.addHeader(contact());
            common(r);
            if (code >= 200 && code < 300)
                r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
            st.sendResponse(r);
            if (code >= 200) {
                serverTx.remove(tid);
                c.st = null;
            }
            if (code >= 200 && code < 300) {
                c.up = true;
                c.dialog = st.getDialog();
            } else if (code >= 300 && !c.up) {
                release(c);
            }
            return 0;
        } catch (Exception e) {
            AmsipLog.e(TAG, "answer INVITE " + code + ": " + e);
            return -1;
        }
    }

    public synchronized int amsessionanswerrequest(int tid, int did, int code) {
        return answer(tid, code);
    }

    /** CANCEL an unanswered outgoing call, decline an unanswered incoming one, BYE an established one */
    public synchronized int amsessionstop(int cid, int did, int code) {
        Call c = calls.get(cid);
        if (c == null || provider == null)
            return -1;
        try {
            if (c.up) {
                c.up = false;
                return request(c, Request.BYE, null, null);
            }
            if (c.incoming) {
                if (c.st == null)
                    return -1;
                Response r = mf.createResponse(code >= 300 ? code : 603, c.st.getRequest());
                ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
                c.st.sendResponse(r);
                release(c);
                return 0;
            }
            if (c.ct == null)
                return -1;
            ClientTransaction cancel = provider.getNewClientTransaction(c.ct.createCancel());
            cancel.setApplicationData(c);
            cancel.sendRequest();
            return 0;
        } catch (Exception e) {
            AmsipLog.e(TAG, "stop call " + cid + ": " + e);
            return -1;
        }
    }

    public synchronized int amsessionrefresh(int did) {
        return reinvite(did, null, false);
    }

    public synchronized int amsessionhold(int did, String holdmusic) {
        rec("holdmusic", did, holdmusic);
        return reinvite(did, "sendonly", false);
    }

    public synchronized int amsessionoffhold(int did) {
        return reinvite(did, "sendrecv", false);
    }

    public synchronized int amsessionaddvideo(int did) {
        return reinvite(did, null, true);
    }

    public synchronized int amsessionmute(int did) {
        return calls.get(did) == null ? -1 : rec("mute" + did, true);
    }

    public synchronized int amsessionunmute(int did) {
        return calls.get(did) == null ? -1 : rec("mute" + did, false);
    }

    public synchronized int amsessionsenddtmf(int did, char dtmf) {
        return calls.get(did) == null ? -1 : rec("rtpdtmf", did, dtmf);
    }

    public synchronized int amsessionsendinfodtmf(int did, char dtmf) {
        return request(calls.get(did), Request.INFO, "application/dtmf-relay", "Signal=" + dtmf + "\r\nDuration=250\r\n");
    }

    public synchronized int amsessionsendnotify(int did, String substate, String contenttype, String body, int length) {
        return request(calls.get(did), Request.NOTIFY, contenttype, body.substring(0, Math.min(length, body.length())),
                "Event: refer", "Subscription-State: " + substate);
    }

    /** re-INVITE with our direction dir (null: unchanged), adding video if asked */
    private int reinvite(int did, String dir, boolean video) {
        Call c = calls.get(did);
        if (c == null || !c.up)
            return -1;
        c.dir = dir != null ? dir : c.dir;
        c.video |= video;
        return request(c, Request.INVITE, "application/sdp", sdp(c));
    }

    /** a request inside the call's dialog; extra headers as "Name: value" */
    private int request(Call c, String method, String contentType, String body, String... extra) {
        if (c == null || c.dialog == null || provider == null)
            return -1;
        try {
            Request q = c.dialog.createRequest(method);
            if (method.equals(Request.INVITE))
                q.setHeader(contact());
            common(q);
            for (String h : extra) {
                int i = h.indexOf(':');
                q.addHeader(hf.createHeader(h.substring(0, i), h.substring(i + 1).trim()));
            }
            if (body != null)
                q.setContent(body, (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, contentType));
            ClientTransaction ct = provider.getNewClientTransaction(q);
            ct.setApplicationData(c);
            c.dialog.sendRequest(ct);
            if (method.equals(Request.INVITE))
                c.invite = q;
            return 0;
        } catch (Exception e) {
            AmsipLog.e(TAG, method + " in call " + c.cid + ": " + e);
            return -1;
        }
    }

    private void onCallResponse(Call c, ClientTransaction ct, Response res) throws Exception {
        Request q = ct.getRequest();
        int code = res.getStatusCode();
        if (!q.getMethod().equals(Request.INVITE)) {
            post(code < 200 ? 15 : code < 300 ? 16 : code < 400 ? 17 : code < 500 ? 18 : code < 600 ? 19 : 20,
                    0, c, null, q, res);
            if (code >= 200 && q.getMethod().equals(Request.BYE))
                release(c);
            return;
        }
        if (((ToHeader) res.getHeader(ToHeader.NAME)).getTag() != null && code > 100) {
            c.did = c.cid;
            c.dialog = ct.getDialog();
        }
        if (code < 200) {
            post(code >= 180 && code < 190 ? 6 : 5, 0, c, null, q, res);
            return;
        }
        if (code < 300) {
            Dialog d = ct.getDialog();
            d.sendAck(d.createAck(((CSeqHeader) res.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            c.up = true;
            c.ct = null;
            c.challenges = 0;
            post(7, 0, c, null, q, res);
            return;
        }
        post(code < 400 ? 8 : code < 500 ? 9 : code < 600 ? 10 : 11, 0, c, null, q, res);
        if ((code == 401 || code == 407) && !c.up && authUser != null && c.challenges++ == 0) {
            Request r = (Request) q.clone();
            r.removeHeader(ViaHeader.NAME);
            r.addHeader(via());
            CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
            cs.setSeqNumber(cs.getSeqNumber() + 1);
            authorize(r, res);
            c.invite = r;
            send(r, c);
        } else if (!c.up) {
            release(c);
        }
    }

    private void release(Call c) {
        if (calls.remove(c.cid) != null)
            post(22, 0, c, null, c.invite, null);
    }

    // ---- SipListener

    public void processRequest(RequestEvent e) {
        synchronized (this) {
            if (e.getSource() != provider)
                return;
            Request q = e.getRequest();
            String m = q.getMethod();
            Call c = byCallId(q);
            try {
                if (m.equals(Request.ACK)) {
                    if (c != null && c.invite != null && c.up)
                        post(12, 0, c, null, c.invite, null);
                    return;
                }
                ServerTransaction st = e.getServerTransaction();
                if (st == null)
                    st = provider.getNewServerTransaction(q);
                if (m.equals(Request.CANCEL)) {
                    st.sendResponse(mf.createResponse(c != null ? 200 : 481, q));
                    if (c != null && c.st != null) {
                        Response r = mf.createResponse(487, c.st.getRequest());
                        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.tag);
                        c.st.sendResponse(r);
                        c.st = null;
                        post(13, 0, c, null, c.invite, null);
                        release(c);
                    }
                    return;
                }
                int tid = ++lastId;
                boolean inDialog = ((ToHeader) q.getHeader(ToHeader.NAME)).getTag() != null;
                if (!inDialog && m.equals(Request.INVITE)) {
                    c = new Call();
                    c.cid = c.did = ++lastId;
                    c.incoming = true;
                    c.tag = tag();
                    c.st = st;
                    c.invite = q;
                    offer(c, body(q));
                    calls.put(c.cid, c);
                    serverTx.put(tid, st);
                    post(2, tid, c, null, q, null);
                    return;
                }
                if (!inDialog) {
                    serverTx.put(tid, st);
                    post(23, tid, null, null, q, null);
                    return;
                }
                if (c == null) {
                    st.sendResponse(mf.createResponse(481, q));
                    return;
                }
                if (m.equals(Request.INVITE)) {
                    // re-INVITE: answered here, the application is told by event 3
                    offer(c, body(q));
                    c.invite = q;
                    Response r = mf.createResponse(200, q);
                    r.addHeader(contact());
                    common(r);
                    r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
                    st.sendResponse(r);
                    post(3, tid, c, null, q, null);
                    return;
                }
                if (m.equals(Request.BYE)) {
                    st.sendResponse(mf.createResponse(200, q));
                    c.up = false;
                    post(14, tid, c, null, q, null);
                    post(21, 0, c, null, q, null);
                    release(c);
                    return;
                }
                serverTx.put(tid, st);
                post(14, tid, c, null, q, null);
            } catch (Exception ex) {
                AmsipLog.e(TAG, "incoming " + m + ": " + ex);
            }
        }
    }

    public void processResponse(ResponseEvent e) {
        synchronized (this) {
            ClientTransaction ct = e.getClientTransaction();
            if (e.getSource() != provider || ct == null)
                return;
            Object o = ct.getApplicationData();
            try {
                if (o instanceof Reg && regs.containsValue(o))
                    onRegister((Reg) o, ct.getRequest(), e.getResponse());
                else if (o instanceof Call)
                    onCallResponse((Call) o, ct, e.getResponse());
            } catch (Exception ex) {
                AmsipLog.e(TAG, "response: " + ex);
            }
        }
    }

    public void processTimeout(TimeoutEvent e) {
        synchronized (this) {
            if (e.getSource() == provider && !e.isServerTransaction())
                failed(e.getClientTransaction());
        }
    }

    /** send errors are met in send(); later ones end in a timeout */
    public void processIOException(IOExceptionEvent e) {
        AmsipLog.e(TAG, "transport error to " + e.getHost() + ":" + e.getPort() + "/" + e.getTransport());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    public void processDialogTerminated(DialogTerminatedEvent e) {
    }

    /** no answer: registration failure 1, call 4 (INVITE) or 18, without response */
    private void failed(ClientTransaction ct) {
        Object o = ct.getApplicationData();
        Request q = ct.getRequest();
        if (o instanceof Reg && regs.containsValue(o)) {
            post(1, 0, null, (Reg) o, q, null);
        } else if (o instanceof Call) {
            Call c = (Call) o;
            if (!calls.containsKey(c.cid))
                return;
            post(q.getMethod().equals(Request.INVITE) ? 4 : 18, 0, c, null, q, null);
            if (q.getMethod().equals(Request.BYE) || !c.up && q.getMethod().equals(Request.INVITE))
                release(c);
        }
    }

    private void send(Request q, Object owner) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(q);
        ct.setApplicationData(owner);
        if (owner instanceof Call && q.getMethod().equals(Request.INVITE))
            ((Call) owner).ct = ct;
        try {
            ct.sendRequest();
        } catch (Exception e) {
            AmsipLog.e(TAG, "send " + q.getMethod() + ": " + e);
            failed(ct);
        }
    }

    // ---- SIP helpers

    private Address addr(String s) throws Exception {
        return af.createAddress(s.trim());
    }

    private static String callId(Request q) {
        return q == null ? null : ((CallIdHeader) q.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private Call byCallId(Request q) {
        String id = callId(q);
        for (Call c : calls.values())
            if (id.equals(callId(c.invite)))
                return c;
        return null;
    }

    private String tag() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private String host() {
        return publicIp != null ? publicIp : localIp;
    }

    private int port() {
        return publicIp != null && publicPort > 0 ? publicPort : localPort;
    }

    private ViaHeader via() throws Exception {
        ViaHeader v = hf.createViaHeader(host(), port(), transport, null);
        v.setRPort();
        return v;
    }

    private ContactHeader contact() throws Exception {
        String t = transport.equals("UDP") ? "" : ";transport=" + transport.toLowerCase(Locale.US);
        return hf.createContactHeader(addr("<sip:" + user + "@" + host() + ":" + port() + t + ">"));
    }

    private void route(Request q, String proxy) throws Exception {
        if (proxy == null || proxy.length() == 0)
            return;
        Address a = addr(proxy.startsWith("sip") || proxy.startsWith("<") ? proxy : "sip:" + proxy);
        ((SipURI) a.getURI()).setLrParam();
        q.addHeader(hf.createRouteHeader(a));
    }

    /** User-Agent (1200), Allow (1204), Supported (1203) */
    private void common(Message m) throws Exception {
        if (optString(1200) != null)
            m.setHeader(hf.createHeader("User-Agent", optString(1200)));
        list(m, "Allow", optString(1204));
        list(m, "Supported", optString(1203));
    }

    private void list(Message m, String name, String csv) throws Exception {
        if (csv == null)
            return;
        m.removeHeader(name);
        for (String v : csv.split(","))
            if (v.trim().length() > 0)
                m.addHeader(hf.createHeader(name, v.trim()));
    }

    private static String header(Message m, String name, int pos) {
        if (m == null)
            return null;
        ListIterator<?> it = m.getHeaders(name);
        for (int i = 0; it != null && it.hasNext(); i++) {
            String s = it.next().toString();
            if (i == pos)
                return s.substring(s.indexOf(':') + 1).trim();
        }
        return null;
    }

    private void authorize(Request q, Response challenge) throws Exception {
        boolean proxy = challenge.getStatusCode() == 407;
        WWWAuthenticateHeader w = (WWWAuthenticateHeader) challenge.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        if (w == null || authUser == null)
            return;
        AuthorizationHeader a = proxy ? hf.createProxyAuthorizationHeader("Digest") : hf.createAuthorizationHeader("Digest");
        String uri = q.getRequestURI().toString();
        String ha1 = md5(authUser + ":" + w.getRealm() + ":" + authPass);
        String ha2 = md5(q.getMethod() + ":" + uri);
        a.setUsername(authUser);
        a.setRealm(w.getRealm());
        a.setNonce(w.getNonce());
        a.setURI(q.getRequestURI());
        a.setAlgorithm("MD5");
        if (w.getOpaque() != null)
            a.setOpaque(w.getOpaque());
        String qop = w.getQop();
        if (qop != null && Pattern.compile("(^|[ ,])auth($|[ ,])").matcher(qop).find()) {
            String cnonce = tag();
            a.setQop("auth");
            a.setCNonce(cnonce);
            a.setNonceCount(++nonceCount);
            a.setResponse(md5(ha1 + ":" + w.getNonce() + ":" + String.format("%08x", nonceCount) + ":" + cnonce + ":auth:" + ha2));
        } else {
            a.setResponse(md5(ha1 + ":" + w.getNonce() + ":" + ha2));
        }
        q.setHeader(a);
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    // ---- SDP

    private static String body(Request q) {
        byte[] b = q == null ? null : q.getRawContent();
        return b == null ? null : new String(b);
    }

    /** direction of the first m=<media> line: 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive; -1 none or port 0 */
    private static int direction(String sdp, String media) {
        if (sdp == null)
            return -1;
        int dir = 0, found = -1;
        boolean in = false;
        for (String l : sdp.split("\r?\n")) {
            if (l.startsWith("m=")) {
                if (in)
                    break;
                in = found < 0 && l.startsWith("m=" + media + " ");
                if (in && l.split(" ")[1].equals("0"))
                    return -1;
                if (in)
                    found = dir;
                continue;
            }
            int d = l.startsWith("a=sendrecv") ? 0 : l.startsWith("a=sendonly") ? 1 : l.startsWith("a=recvonly") ? 2
                    : l.startsWith("a=inactive") ? 3 : -1;
            if (d >= 0 && in)
                found = d;
            else if (d >= 0 && found < 0)
                dir = d;
        }
        return found;
    }

    /** takes an offer: our direction mirrors the offered audio one, video when offered */
    private static void offer(Call c, String sdp) {
        if (sdp == null)
            return;
        int d = direction(sdp, "audio");
        c.dir = d == 1 ? "recvonly" : d == 2 ? "sendonly" : d == 3 ? "inactive" : "sendrecv";
        c.video = direction(sdp, "video") >= 0;
    }

    private String sdp(Call c) {
        String ip = host();
        int port = optInt(1001, 40100);
        String s = "v=0\r\no=amsip " + c.sessId + " " + (++c.sdpVersion) + " IN IP4 " + ip + "\r\ns=amsip\r\n"
                + "c=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + port + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=" + c.dir + "\r\n";
        if (c.video)
            s += "m=video " + (port + 2) + " RTP/AVP 96\r\na=rtpmap:96 VP8/90000\r\na=" + c.dir + "\r\n";
        return s;
    }

    // ---- URIs and ENUM

    public String amurigetdomain(String uri) {
        try {
            return ((SipURI) addr(uri).getURI()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** the port, 0 when the URI has none, -1 when it can't be read */
    public int amurigetport(String uri) {
        try {
            return Math.max(((SipURI) addr(uri).getURI()).getPort(), 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** ENUM (NAPTR, E2U+sip) for number under domain; nameserver "host[:port]" or null for the system's */
    public String amoptionenumlookup(String domain, String number, String nameserver) {
        String digits = number.replaceAll("[^0-9]", "");
        StringBuilder name = new StringBuilder();
        for (int i = digits.length() - 1; i >= 0; i--)
            name.append(digits.charAt(i)).append('.');
        name.append(domain);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        if (nameserver != null)
            env.put(Context.PROVIDER_URL, "dns://" + nameserver);
        try {
            Attribute a = new InitialDirContext(env).getAttributes(name.toString(), new String[] {"NAPTR"}).get("NAPTR");
            String best = null;
            long rank = Long.MAX_VALUE;
            for (NamingEnumeration<?> en = a == null ? null : a.getAll(); en != null && en.hasMore();) {
                // order preference "flags" "service" "regexp" replacement
                String[] f = en.next().toString().split(" ");
                if (f.length < 5 || !f[3].toUpperCase(Locale.US).contains("E2U+SIP"))
                    continue;
                long r = Long.parseLong(f[0]) * 65536 + Long.parseLong(f[1]);
                if (r < rank) {
                    rank = r;
                    best = f[4].replace("\"", "");
                }
            }
            if (best == null)
                return null;
            String[] re = best.substring(1).split(Pattern.quote(best.substring(0, 1)));
            return ("+" + digits).replaceFirst(re[0], re[1].replaceAll("\\\\(\\d)", "\\$$1"));
        } catch (Exception e) {
            AmsipLog.e(TAG, "ENUM " + name + ": " + e);
            return null;
        }
    }
}
