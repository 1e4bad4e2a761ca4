/*
 * Runs one SIP registration check through the native amsip layer and keeps its outcome in fields
 * for the caller to poll. StartAmsipLayer clears the results and checks for a connected network.
 * It then initializes or resets the shared stack, applies codec, audio, TLS and SIP options,
 * starts the transport, sends one REGISTER and hands messageHandler to the task. The handler
 * routes each event by the identifier it carries and releases it afterwards. Registration answers
 * update mProgress, last_code, last_reason, answers_code_list and isDone. StopAmsipLayer ends the
 * registration, stops the task and resets the stack.
 */
package com.beldanix.firewallvoipchecker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;

import java.io.File;

public class AmsipTest {
	private static final String mTag = "AmsipTest";
	private static final int AMSIP_DEBUG_LEVEL = 5;
	
    private String mDomain;
    private String mOutboundProxy;
    private String mUsername;
    private String mPassword;
    private int mVerifyCertificate;
    private String mStunserver;
    private String mProtocol;
    private Activity mParentActivity;


    // AMSIP specific variables
    
	int registration_id;
	/**
	 * Set by StartAmsipLayer and null before that; while it is null, messageHandler drops events
	 * and StopAmsipLayer returns -1.
	 */
	private AmsipTask mAmsipTask;
	/**
	 * Static, so it is shared by every instance and by amsipInit; once it is set, StartAmsipLayer
	 * calls amreset rather than aminit.
	 */
	private static boolean initialized;
	/**
	 * Rises in steps from 10 to 60 during StartAmsipLayer and by 20 for each registration answer;
	 * it returns to 0 when no usable network is found.
	 */
	public int mProgress = 0;


	
    public AmsipTest(String domain, String outboundproxy, String username, String password, String protocol,
    			 String stunserver,  int verifyCertificate, Activity parentActivity) {
    	
        mDomain = domain;
        mOutboundProxy = outboundproxy;
        mUsername = username;
        mPassword = password;
        mProtocol = protocol;
        mStunserver = stunserver;
        mVerifyCertificate = verifyCertificate;
        mParentActivity=parentActivity;
		AmsipWakeLock.configureAmsipWakeLock(mParentActivity.getApplicationContext());
    }


    // Amsip NETWORK specific variables
    String answers_code_list;
    int count_200ok;
    /**
     * Counts the failure answers since the last success; a success sets it back to 0.
     */
    int count_401407;
    int last_code;
    String last_reason;
    /**
     * Marks a final outcome, which is a registration answer that ends the check or an early return
     * from StartAmsipLayer; StartAmsipLayer clears it at the start.
     */
    protected boolean isDone=false;




	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			long aev=0;

			// Events can be posted before the task exists or after its thread stops, so they are
			// dropped without reading them.
			if (mAmsipTask==null) {
				return;
			}
			if (!mAmsipTask.thread_started) {
				return;
			}

			if (msg.what == -1) {
				return;
			}

			// Only non-negative codes carry a Long event handle in obj; any other code leaves aev
			// at 0, and the check below drops it.
			if (msg.what>=0)
				aev=(Long)msg.obj;

			if (aev==0) {
				return;
			}

			Log.i(mTag, "AmsipEvent received (?"+msg.what+" "+msg.arg1+" "+msg.arg2+")\n");

			// call a dedicated method for specific classes
			// registration
			// INVITE
			// SUBSCRIPTIONS

			int _cid = mAmsipTask.ameventgetcid(aev);
			int _rid = mAmsipTask.ameventgetrid(aev);
			int _nid = mAmsipTask.ameventgetnid(aev);
			int _sid = mAmsipTask.ameventgetsid(aev);

			// The first non-zero identifier picks the handler, in the order registration, call,
			// incoming subscription, outgoing subscription. Each branch releases the native event
			// after its handler returns, so handlers must not keep aev.
			if (_rid > 0) { // REGISTRATION
				onAmsipRegistrationEvent(msg);
				mAmsipTask.ameventrelease(aev);
				return;

			} else if (_cid > 0) { // CALL
				onAmsipCallEvent(msg);
				mAmsipTask.ameventrelease(aev);
				return;

			} else if (_nid > 0) { // SUBSCRIBE received
				onIncomingSubscriptionEvent(msg);
				mAmsipTask.ameventrelease(aev);
				return;

			} else if (_sid > 0) { // SUBSCRIBE sent
				onOutgoingSubscriptionEvent(msg);
				mAmsipTask.ameventrelease(aev);
				return;

			} else {

				// answer this kind of request with 200
				if (msg.what == 23){
					// An event with no registration, call or subscription id and code 23 is
					// answered 200 by transaction id; every other such event is only released.
					int _tid = mAmsipTask.ameventgettid(aev);
					mAmsipTask.ammessageanswer(_tid, 200);
				}
				mAmsipTask.ameventrelease(aev);
				return;
			}

		}
	};

    
    /**
     * Returns -1 when there is no event handle, else 0, and messageHandler ignores the result.
     * Codes 2, 3 and 14 act on the session through _tid, _did and _cid; other codes only return,
     * with 21 and 22 logged first.
     */
    private int onAmsipCallEvent(Message msg) {

    	long aev=0;
		int _did = 0;
		int _cid = 0;
		int _tid = 0;
		// This status is used both to answer and to stop sessions, so no branch here leaves a call
		// established.
		int reason = 486;
		if (msg.what>=0)
			aev=(Long)msg.obj;
		if (aev==0) 		{
			return -1;
		}
		_tid = mAmsipTask.ameventgettid(aev);
		_cid = mAmsipTask.ameventgetcid(aev);
		_did = mAmsipTask.ameventgetdid(aev);

		if (msg.what == 2) {
			// automatically decline (Reason 486)
			mAmsipTask.amsessionanswer(_tid, _did, reason, 0);
			return 0;
		} 
		if (msg.what == 3) {
			// decline and terminate the session
			mAmsipTask.amsessionanswer(_tid, _did, reason, 0);
			mAmsipTask.amsessionstop(_cid, _did, reason);
			return 0;
		} 
		if (msg.what == 12) {
			return 0;
		} 
		if (msg.what == 21) {
			Log.i(mTag, "CALL: CLOSED\n");
			return 0;
		}
		if (msg.what == 22) {
			Log.i(mTag, "CALL: RELEASED\n");
			return 0;
		}
		if (msg.what == 14) {
			// accept the in-call request, then terminate the session
			Log.i(mTag, "REQUEST: "+mAmsipTask.ameventgetrequestheader(aev, "from", 0)+"\n");
			mAmsipTask.amsessionanswerrequest(_tid, _did, 200);
			mAmsipTask.amsessionstop(_cid, _did, reason);
		}
		return 0;
    }

    /**
     * Code 0 records a success and code 1 a failure, and other codes are ignored. Each recorded
     * answer appends "REGISTER/code reason" to answers_code_list and adds 20 to mProgress.
     */
    private int onAmsipRegistrationEvent(Message msg) {
		long aev=0;
		if (msg.what>=0) aev=(Long)msg.obj;

		// Log event...
		if (msg.what == 0) {
			String statusText=mAmsipTask.ameventgetreason(aev);
			int statusCode=mAmsipTask.ameventgetstatuscode(aev);
			Log.i(mTag, "REGISTRATION: "+mAmsipTask.ameventgetrequestheader(aev, "from", 0)+" "+statusCode+" "+statusText+"\n");

			// answers_code_list is only set to "" in StartAmsipLayer, so this needs that method to
			// have run first.
			answers_code_list=answers_code_list.concat("REGISTER/"+statusCode+" "+statusText+"\n");

	        mProgress += 20;
			isDone = true;
	        last_code = statusCode;
	        last_reason = statusText;

	        count_200ok = count_200ok + 1;
	        count_401407 = 0;
		} else if (msg.what == 1) {
			String statusText=mAmsipTask.ameventgetreason(aev);
			int statusCode=mAmsipTask.ameventgetstatuscode(aev);
			// A failure without a status code or reason is recorded as 408 Timeout.
			if (statusCode==0) statusCode=408;
			if (statusText==null) statusText="Timeout";
			Log.i(mTag, "REGISTRATION: "+mAmsipTask.ameventgetrequestheader(aev, "from", 0)+" "+statusCode+" "+statusText+"\n");

	        mProgress += 20;
			answers_code_list=answers_code_list.concat("REGISTER/"+statusCode+" "+statusText+"\n");

	        last_code = statusCode;
	        last_reason = statusText;
	        // These three codes do not end the check at once, but a second failure in a row does.
	        // Example: a 401 makes count_401407 1 and leaves isDone false; a following 407 makes
	        // it 2, which is greater than 1, so isDone becomes true.
	        if (statusCode!=401 && statusCode!=407 && statusCode!=422)
	    			isDone = true;

	        count_401407 = count_401407 + 1;
    		if (count_401407>1)
    			{
    			isDone = true;
    			}
		}

		return 0;
    }

    private int onIncomingSubscriptionEvent(Message msg) {
    	return 0;
    }

    private int onOutgoingSubscriptionEvent(Message msg) {
    	return 0;
    }


    /*
     * static global initialization of Amsip
     */
    public static boolean amsipInit() {
    	AmsipTask mAmsipTask;

		// Initializes the shared stack once per process; later calls return true without touching
		// it, and false comes back only when no task can be obtained.
		if (!initialized) {
			mAmsipTask = AmsipTask.getAmsipTask();
			if (mAmsipTask == null) {
				return false;
			}

			mAmsipTask.aminit(AMSIP_DEBUG_LEVEL);
			initialized = true;
		}

    	return true;
    }

    /**
     * Returns the registration id, or -1 with isDone set and the reason in last_reason or the log.
     * On success isDone stays false until a registration answer comes through messageHandler.
     */
    public int StartAmsipLayer() {
		NetworkInfo info;
		int res;
		
        // Clears the previous run's results so one instance can be started again.
        answers_code_list="";
		last_code = 0;
		last_reason = "Initializing";
        count_200ok = 0;
        count_401407 = 0;
        mProgress = 0;
		isDone = false;

		mAmsipTask = AmsipTask.getAmsipTask();

		if (mAmsipTask == null) {
			last_reason="global failure(0) // contact support";
			isDone = true;
					return -1;
		}

		if (AmsipTask.global_failure != 0) {
			last_reason="global failure(1) // contact support";
			isDone = true;
			return -1;
		}
        // Looking whether a network is available and connected 
        ConnectivityManager connectivity = (ConnectivityManager) mParentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        info = connectivity.getActiveNetworkInfo();

        if (info == null) {
			last_reason="no network";
			isDone = true;
			mProgress = 0;
            return -1;
        } else if (!info.isConnected()) {
			last_reason="network is not yet connected";
			isDone = true;
			mProgress = 0;
            return -1;
        }
        mProgress = 10;
        
        // The first run in the process calls aminit and later runs call amreset, both with
        // AMSIP_DEBUG_LEVEL; a non-zero result from either ends the run.
        if (!initialized) {
            res = mAmsipTask.aminit(AMSIP_DEBUG_LEVEL);
            initialized = true;
        } else {
        	res = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL);
        }

        if (res != 0) {
			Log.e(mTag, "amreset failed\n");
			isDone = true;
        	return -1;
		}
        mProgress = 20;
		mAmsipTask.registeraudio();
		mAmsipTask.amcodecinfomodify(0,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(1,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(2,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(3,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(4,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(0,1,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(1,1,"PCMA/8000",0,0,0);
		mAmsipTask.amcodecattrmodify(0,0);
		mAmsipTask.amvideocodecinfomodify(0,1,"VP8/90000",0,0,0);
		mAmsipTask.amvideocodecinfomodify(1,1,"H264/90000",1,0,0);
		mAmsipTask.amvideocodecinfomodify(2,1,"MP4V-ES/90000",0,0,0);
		mAmsipTask.amvideocodecinfomodify(3,1,"H263-1998/90000",0,0,0);
        mProgress = 25;
		mAmsipTask.amvideocodecattrmodify(128,128);
        // Sends a client identity made from the app version, device model and Android release, in
        // the form "fvc/version model/release".
        mAmsipTask.amoptionsetoptionstring(1200, "fvc/"+mParentActivity.getString(R.string.app_version)+" "+Build.MODEL+"/"+Build.VERSION.RELEASE);
        if (mAmsipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(16000)) != 0) {
        	Log.e(mTag, "AMSIP_OPTION_AUDIO_SET_RATE failed\n");
        } 
        mProgress = 30;
        mAmsipTask.amoptionenablewebrtcapm(0, 0, 1, 3, 0, 3, 0, 1, 15, 9, 0);
        mProgress = 35;
		// Failures of most options in this block are only logged, and setup carries on with the
		// rest.
		if (mAmsipTask.amoptionsetoptioninteger(1003,1) != 0) {
		    Log.e(mTag, "AMSIP_OPTION_ENABLE_RPORT failed\n");
		}

		if (mAmsipTask.amoptionsetoptioninteger(1005,1) != 0) {
			Log.e(mTag, "AMSIP_OPTION_ENABLE_NAPTR failed\n");

		}
		
		// sound card selection is retried once on failure
		int insound_code = mAmsipTask.amoptionselectinsoundcard(0);
		if (insound_code != 0) {
			insound_code = mAmsipTask.amoptionselectinsoundcard(0);
		}
		if (insound_code != 0) {
		    Log.e(mTag, "amoptionselectinsoundcard failed\n");
		}
		
		int outsound_code = mAmsipTask.amoptionselectoutsoundcard(0);
		if (outsound_code != 0) {
			outsound_code = mAmsipTask.amoptionselectoutsoundcard(0);
		}
		if (outsound_code != 0) {
		    Log.e(mTag, "amoptionselectoutsoundcard failed\n");
		}
        mProgress = 40;

		if (mAmsipTask.amoptionsetoptionstring(1204, "INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE") != 0) {
			Log.e(mTag, "AMSIP_OPTION_SET_HEADER_ALLOWED failed\n");
		}

		if (mAmsipTask.amoptionsetoptionstring(1203, "100rel, replaces") != 0) {
			Log.e(mTag, "AMSIP_OPTION_SET_HEADER_SUPPORTED failed\n");
		}

		if (mAmsipTask.amoptionsetoptioninteger(1201, 0) != 0) {
			Log.e(mTag, "AMSIP_OPTION_SET_SESSIONTIMERS failed\n");
		}

		if (mAmsipTask.amoptionsetoptionstring(1021,mDomain) != 0) {
			Log.e(mTag, "AMSIP_OPTION_SET_IPV4_FOR_GATEWAY failed\n");
		}
        mProgress = 45;

		// The STUN server option is set only when a non-empty server name is given.
		if (mStunserver != null && mStunserver.length()>0) {
			if (mAmsipTask.amoptionsetoptionstring(1018, mStunserver) != 0) {
				Log.e(mTag, "AMSIP_OPTION_SET_STUN_SERVER_NOICE failed\n");
			}
		}

		int set_cert_code = mAmsipTask.amoptionsetoptioninteger(0, mVerifyCertificate);
		if (set_cert_code != 0 ) {
		    Log.e(mTag, "AMSIP_OPTION_TLS_CHECK_CERTIFICATE failed\n");
		}


		// When certificate checking is on, roots.pem inside certificate/ under the app's files
		// directory is passed as the root file; this code does not check that the file exists.
		if (mVerifyCertificate > 0) {
			File dir = mParentActivity.getApplicationContext().getFilesDir();

			File addDir = new File(dir, "certificate/");
			File roots_pem = new File(addDir, "roots.pem");
			String rootspemfile = roots_pem.getAbsolutePath();
			set_cert_code = mAmsipTask.amoptionsettlscertificate(null, null, null, rootspemfile);
			if (set_cert_code != 0) {
				Log.e(mTag, "amoptionsettlscertificate failed\n");
			}
		}

		if (mAmsipTask.amoptionsetoptioninteger(1002, 1) != 0) {
		    Log.e(mTag, "amoptionenablesymmetricrtp failed\n");
		}
		// Credentials are passed only when both username and password are non-empty.
		if (mUsername != null && mUsername.length()>0 && mPassword != null && mPassword.length()>0) { 
			if (mAmsipTask.amoptionsetpassword("", mUsername, mPassword) != 0) {
				Log.e(mTag, "amoptionsetpassword failed\n");
			}
		}

		if (mAmsipTask.amoptionsetoptioninteger(1006, 0) != 0) {
			Log.e(mTag, "AMSIP_OPTION_ENABLE_OPTIONNAL_ENCRYPTION failed\n");
		}
 
		if (mAmsipTask.amoptionsetoptioninteger(1001, 40100) != 0) {
			Log.e(mTag, "AMSIP_OPTION_SET_INITIALAUDIOPORT failed\n");
		}
        mProgress = 50;
		
		int transport = mAmsipTask.amnetworkstart(mProtocol,0);
		
		// A negative result means no transport started for mProtocol, so the run ends before any
		// REGISTER is built.
		if (transport < 0) {
			Log.e(mTag, "amnetworkstart failed\n");
			isDone = true;
			return -1;
		}
		String myself = "sip:" + mUsername + "@" + mDomain;
		String proxyurl = "sip:" + mDomain;

		int _rid = mAmsipTask.amregisterstart(myself, proxyurl, mOutboundProxy, 600);
        mProgress = 60;
		registration_id = _rid;
    
		if (registration_id <= 0) {
			last_reason="failure to build/send REGISTER";
			isDone = true;
			return -1;
		}
	
		last_reason="waiting for answer";

		// Events reach messageHandler only after this call, and the registration answer arrives
		// that way.
		mAmsipTask.start(messageHandler);

		return _rid;
    }

    
    /**
     * Returns -1 when no task was ever obtained or the reset fails, else 0. It stops the
     * registration while the task still runs, then stops the task and resets the stack; zeroing
     * registration_id keeps a repeat call from stopping it again.
     */
    public int StopAmsipLayer() {
    	if (mAmsipTask==null) {
    		return -1;
    	}
        int res;
                
		if (registration_id > 0) {
			mAmsipTask.amregisterstop(registration_id);
		}
		mAmsipTask.stop();
		registration_id = 0;

		if ((res = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL)) != 0) {
			Log.e(mTag, "amreset failed\n");
			return -1;
		}
		
		return 0;		
    }
}
