package com.beldanix.amsip;

import android.annotation.SuppressLint;
import android.app.Service;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.util.List;

public abstract class AmsipServiceBase extends Service {

	private AmsipAccount mAccount;
	private AmsipTask mAmsipTask;
	private AmsipNotificationManager mAmsipNotificationManager;
	int mCurrent_status_event;
	int mCurrent_status_code;
	String mCurrent_status_reason;
	
    private final List<OnAmsipEventListener> mListeners;

    AmsipLicenseCheck lcv;
	
	private boolean amreset_done;
	@SuppressLint("HandlerLeak")
	private Handler messageHandler;
    private int registration_id;
    private AmsipAlarmBroadcastReceiver amsipAlarmBroadcastReceiver;

    public void setupAudioCodecs() {
        if (mAccount.key_telephoneevent_payload >= 96 && mAccount.key_telephoneevent_payload <= 127) {
            mAmsipTask.amoptionsetoptioninteger(1039, mAccount.key_telephoneevent_payload);
        }

        // reset every slot to a disabled PCMU entry before configuring
        for (int k = 0; k < 10; k++) {
            mAmsipTask.amcodecinfomodify(k, 0, "PCMU/8000", 0, 0, 0);
        }

        if (mAccount.key_audiocodec_list == null) {
            mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
            mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
            return;
        }
        int valid_payload = 0;
        String[] codec_list = TextUtils.split(mAccount.key_audiocodec_list, "‚‗‚");

        for (String codec_item : codec_list) {
            if(valid_payload>=10)
                break;
            Boolean value = false;
            boolean use_vbr = false;
            boolean use_fec = false;
            int rate = 0;
            if (codec_item.equalsIgnoreCase("SILK/16000")) {
                value = mAccount.key_audiocodec_silkwb;
            } else if (codec_item.equalsIgnoreCase("OPUS/48000")) {
                value = mAccount.key_audiocodec_opus;
                use_vbr = true;
                use_fec = true;
                rate = 65;
            } else if (codec_item.equalsIgnoreCase("iSAC/16000")) {
            	value = mAccount.key_audiocodec_isac16;
            } else if (codec_item.equalsIgnoreCase("speex/16000")) {
            	value = mAccount.key_audiocodec_speex16;
            	if(mAccount.key_wifi_mode){
            		use_vbr = false;
            		use_fec = false;
            		rate = 6;
            	} else {
            		use_vbr = true;
            		use_fec = true;
            		rate = 2;
            	}
            } else if (codec_item.equalsIgnoreCase("g722/8000")) {
                value = mAccount.key_audiocodec_g722;
            } else if (codec_item.equalsIgnoreCase("SILK/8000")) {
                value = mAccount.key_audiocodec_silknb;
            } else if (codec_item.equalsIgnoreCase("speex/8000")) {
            	value = mAccount.key_audiocodec_speex8;
            	if(mAccount.key_wifi_mode){
            		use_vbr = false;
            		use_fec = false;
            		rate = 6;
            	} else {
            		use_vbr = true;
            		use_fec = true;
            		rate = 2;
            	}
            } else if (codec_item.equalsIgnoreCase("iLBC/8000")) {
                value = mAccount.key_audiocodec_ilbc;
                rate = 30;
            } else if (codec_item.equalsIgnoreCase("gsm/8000")) {
            	value = mAccount.key_audiocodec_gsm;
            } else if (codec_item.equalsIgnoreCase("PCMU/8000")) {
            	value = mAccount.key_audiocodec_pcmu;
            } else if (codec_item.equalsIgnoreCase("PCMA/8000")) {
            	value = mAccount.key_audiocodec_pcma;
            } else if (codec_item.equalsIgnoreCase("g729/8000")) {
                value = mAccount.key_audiocodec_g729;
            } else {
                AmsipLog.i(AmsipServiceBase.class.getSimpleName(), "unknown codec from preference: " + codec_item);
            }
            
            if (value) {
                AmsipLog.i(AmsipServiceBase.class.getSimpleName(),
                        "audio codec enabled: idx=[" + valid_payload + "] codec=[" + codec_item + "]");

            	if(mAmsipTask.amcodecinfomodify(valid_payload, 1, codec_item, rate, use_vbr?1:0, use_fec?1:0)==0)
            		valid_payload++;
            }
        }

        if(valid_payload==0){
            mAmsipTask.amcodecinfomodify(0, 1, "OPUS/48000", 65, 1, 1);
            mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(2, 1, "PCMU/8000", 0, 0, 0);
            mAmsipTask.amcodecinfomodify(3, 1, "PCMA/8000", 0, 0, 0);
            
        }
    }
    
    public void setupVideoCodecs() {
    	mAccount.OnloadPreferenceVideoCodecs(this);
    	// reset every slot to a disabled VP8 entry before configuring
        for (int k = 0; k < 5; k++) {
            mAmsipTask.amvideocodecinfomodify(k, 0, "VP8/90000", 0, 0, 0);
        }

    	if(mAccount.key_videocodec_list==null){
    		mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
    		return;
    	}
    	int valid_payload = 0;
        String[] codec_list = TextUtils.split(mAccount.key_videocodec_list, "‚‗‚");
        
    	for(String codec_item : codec_list) {
    		if(valid_payload>=5)
                break;
    		Boolean value = false;
    		int rate = 0;
    		if (codec_item.equalsIgnoreCase("VP8/90000")) {
    			value = mAccount.key_videocodec_vp8;
    		} else if (codec_item.equalsIgnoreCase("VP9/90000")) {
                value = mAccount.key_videocodec_vp9;
            } else if (codec_item.equalsIgnoreCase("H264/90000")) {
    			value = mAccount.key_videocodec_h264;
    			rate = 1;
    		} else if (codec_item.equalsIgnoreCase("MP4V-ES/90000")) {
    			value = mAccount.key_videocodec_mp4v;
    		} else if (codec_item.equalsIgnoreCase("H263-1998/90000")) {
                value = mAccount.key_videocodec_h2631998;
            } else if (codec_item.equalsIgnoreCase("H263/90000")) {
                value = mAccount.key_videocodec_h263;
            } else if (codec_item.equalsIgnoreCase("XVP9/90000")) {
                value = mAccount.key_videocodec_xvp9;
            } else {
                AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "unknown codec from preference: " + codec_item);
            }

            if (value) {
                if(mAmsipTask.amvideocodecinfomodify(valid_payload, 1, codec_item, rate, 0, 0)==0)
                    valid_payload++;
            }
    	}

    	if(valid_payload==0){
    		mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(1, 1, "H264/90000", 1, 0, 0);
    		mAmsipTask.amvideocodecinfomodify(2, 1, "H263-1998/90000", 0, 0, 0);
    		
    	}
	}

    private int StartAmsipLayer() {
    	Log.i(AmsipServiceBase.class.getSimpleName(),
    			"HW-INFO:" + Build.MODEL + "/" + Build.VERSION.RELEASE
    			+ "/" + Build.DEVICE + "/" + Build.BRAND + "/av:" + mAmsipTask.amoptiongetversion());
        if(!mAccount.isDefined()){
        	mCurrent_status_event = -2;
        	mCurrent_status_code = -1;
        	mCurrent_status_reason = null;
            if (mAmsipNotificationManager != null)
            	mAmsipNotificationManager.notifyAppStatus(-2, -1, null, false);
			
			synchronized (mListeners) {
				for (OnAmsipEventListener listener : mListeners) {
					listener.notifyAppStatus(-2, -1, null);
				}
			}
            return -999;
        }

        mCurrent_status_event = -1;
    	mCurrent_status_code = -1;
    	mCurrent_status_reason = null;
        if (mAmsipNotificationManager != null)
        	mAmsipNotificationManager.notifyAppStatus(-1, -1, null, false);
		
		synchronized (mListeners) {
			for (OnAmsipEventListener listener : mListeners) {
				listener.notifyAppStatus(-1, -1, null);
			}
		}
		
        if (amreset_done == false
        		&& 0 != mAmsipTask.amreset(mAccount.getKey_debug_level())) {
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amreset failed");
            return -1;
        } else
            amreset_done = false;

        // select the file recorder class
        if (mAccount.key_use_opusbychunk_recorder) {
            mAmsipTask.amoptionsetoptionstring(1023, "MSFileRecOpusByChunk");
            mAmsipTask.amoptionsetoptionstring(1024, "MSFileRec");
        } else {
            mAmsipTask.amoptionsetoptionstring(1024, "MSFileRecOpusByChunk");
            mAmsipTask.amoptionsetoptionstring(1023, "MSFileRec");
        }
        
        if (mAccount.key_video_out_opengl) {
        	mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutGlAndroid");
        	mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutAndroid");
        } else {
        	mAmsipTask.amoptionsetoptionstring(1024, "MSVideoOutGlAndroid");
        	mAmsipTask.amoptionsetoptionstring(1023, "MSVideoOutAndroid");
        }

        configureH264Hardware(false, 1000);
        setupPreferenceH264Filter();

        mAccount.OnloadPreferenceAudioCodecs(this);
        setupAudioCodecs();
        mAccount.OnloadPreferenceVideoCodecs(this);
        setupVideoCodecs();
        mAccount.OnloadPreferenceSecondary(this);
        setupPreferenceSecondary();

		mAmsipTask.amoptionsetoptionstring(1200,
				mAccount.app_name + "/" + mAccount.app_version +
				" " + Build.MODEL + "/" + Build.VERSION.RELEASE);
    	
		mAmsipTask.amoptionsetaudiooptioninteger(5000,
				AudioCompatibility.getRate(mAccount.key_samplerate));
		mAccount.OnloadPreferenceVoice(this);
		if (mAccount.key_ipv6)
			mAmsipTask.amoptionsetoptioninteger(2004, 2);
		else
			mAmsipTask.amoptionsetoptioninteger(2004, 0);
		
        mAmsipTask.amoptionsetoptioninteger(1003, 1);
        mAmsipTask.amoptionsetoptioninteger(1005, 1);

        if (0 != mAmsipTask.amoptionselectinsoundcard(0)){
             AmsipLog.e(
                     AmsipServiceBase.class.getSimpleName(), "amoptionselectinsoundcard failed");}
        if (0 != mAmsipTask.amoptionselectoutsoundcard(0))
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amoptionselectoutsoundcard failed");

        AmsipLog.i(AmsipServiceBase.class.getSimpleName(), "key_apm_alternative = "
                + mAccount.key_apm_alternative);
        if (mAccount.key_apm_alternative.equalsIgnoreCase("0"))
            webrtcapm_configure(mAccount.key_haveearpiecemode);
        else
            amsipapm_configure(mAccount.key_haveearpiecemode);

        // supported SIP methods and extensions
        mAmsipTask.amoptionsetoptionstring(1204,
                "INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, "
                        + "REFER, NOTIFY, MESSAGE");
        mAmsipTask.amoptionsetoptionstring(1203, "100rel, replaces");
        mAmsipTask.amoptionsetoptioninteger(1201, 0);

    	if (0 != mAmsipTask.amoptionsetoptionstring(1021, mAccount.getDomain()))
    		 AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amoptionsetipv4forgateway failed");

        if (mAccount.key_automaticmasquerading)
            mAmsipTask.amoptionsetoptioninteger(1025, 1);
        else
            mAmsipTask.amoptionsetoptioninteger(1025, 0);

    	String normal_account_password = mAccount.getPasswd();
    	if (normal_account_password != null) {
    		mAmsipTask.amoptionsetpassword("", mAccount.getUserid(), normal_account_password);
      	}

        mAmsipTask.amoptionsetoptioninteger(1008, mAccount.key_dscp_sip);

        String real_transport = mAccount.getTransport();
        if(real_transport.equalsIgnoreCase("TLS (Accept all certificates)")){
        	real_transport = "TLS";
        }
        
        if(real_transport.equalsIgnoreCase("TLS (Verify certificates)")){
        	String certificates_filename = new File(getFilesDir(), "roots.pem").getAbsolutePath();
        	mAmsipTask.amoptionsettlscertificate(null,
        			null, null, certificates_filename);
        	real_transport = "TLS";
        }

        String sipinstance_key = mAccount.key_sip_instance;
        if (sipinstance_key != null
        		&& sipinstance_key.equalsIgnoreCase("0")==false) {
            mAmsipTask.amoptionsetoptionstring(1208, sipinstance_key);
        }

        // fall back to any local port if the configured one cannot be used
    	int local_sip_port_candidate = mAmsipTask.amnetworkstart(real_transport, mAccount.key_local_sip_port);
    	if (local_sip_port_candidate<0) {
        	local_sip_port_candidate = mAmsipTask.amnetworkstart(real_transport, 0);
        	if (local_sip_port_candidate<0){
	            AmsipLog.e(
	                    AmsipServiceBase.class.getSimpleName(), "amnetworkstart failed");
	            mCurrent_status_event = -3;
	        	mCurrent_status_code = -1;
	        	mCurrent_status_reason = null;
	            if (mAmsipNotificationManager != null)
	            	mAmsipNotificationManager.notifyAppStatus(-3, -1, null, false);
				
				synchronized (mListeners) {
					for (OnAmsipEventListener listener : mListeners) {
						listener.notifyAppStatus(-3, -1, null);
					}
				}
	            return -1;
        	}
        }

        onSipLayerStarted();

        registration_id = mAmsipTask.amregisterstartwithparameters((mAccount.getIdentity()),
                ("sip:" + mAccount.getDomain()), mAccount.getOutboundProxy(),
                mAccount.getRegisterInterval(), mAccount.key_pnprovider, mAccount.key_pnparam, mAccount.key_pnprid);

        mAmsipTask.start(messageHandler);

        if (registration_id > 0)
            AmsipWakeLock.acquireOutgoingWakeLock(32000);

        amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(), 4*mAccount.getRegisterInterval()/5, mAccount.getRegisterInterval()/5);

        if (registration_id < 0) {
            AmsipLog.e(AmsipServiceBase.class.getSimpleName(), "amregisterstart failed error=" + registration_id);
        }

        lcv.pingServer(this);
        return registration_id;
    }

    public void setupPreferenceSecondary(){
        if(mAccount.key_wifi_mode)
        	mAmsipTask.amcodecattrmodify(0, 0);
        else 
        	mAmsipTask.amcodecattrmodify(0, 30);
        mAmsipTask.amvideocodecattrmodify(mAccount.key_videouploadrate, mAccount.key_videodownloadrate);

    	mAmsipTask.amoptionsetoptioninteger(1009, mAccount.key_dscp_audio);
    	mAmsipTask.amoptionsetoptioninteger(1010, mAccount.key_dscp_video);
    	
    	if (mAccount.key_stunserver != null && mAccount.key_stunserver.length() > 0) {
            mAmsipTask.amoptionsetoptionstring(1019, mAccount.key_stunserver);
        } else {
            mAmsipTask.amoptionsetoptionstring(1019, "");
        }
    	
    	if (mAccount.key_turnserver != null && mAccount.key_turnserver.length() > 0) {
            mAmsipTask.amoptionsetoptionstring(1020, mAccount.key_turnserver);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1020, "");
        }

        if (mAccount.key_turnlogin != null && mAccount.key_turnlogin.length() > 0) {
        	mAmsipTask.amoptionsetoptionstring(1026, mAccount.key_turnlogin);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1026, "");
        }

        if (mAccount.key_turnpassword != null && mAccount.key_turnpassword.length() > 0) {
        	mAmsipTask.amoptionsetoptionstring(1027, mAccount.key_turnpassword);
        } else {
        	mAmsipTask.amoptionsetoptionstring(1027, "");
        }

    	mAmsipTask.amoptionsetoptioninteger(1002, 1);
    	
    	String media_encryption_requested = mAccount.key_rtp_profile;
    	
        // map short profile names to their full form
        if (media_encryption_requested.equalsIgnoreCase("RTP")){
        	media_encryption_requested = "RTP/AVP";
        } else if (media_encryption_requested.equalsIgnoreCase("SRTP")){
        	media_encryption_requested = "RTP/SAVP";
        }
        
        if (media_encryption_requested.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
			mAmsipTask.amoptionsetoptioninteger(1006, 1);
		} else {
			mAmsipTask.amoptionsetoptioninteger(1006, 0);
		}

        if (media_encryption_requested.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
            mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
            mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/AVP")){
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/AVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/SAVP")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVP");
        } else if (media_encryption_requested.equalsIgnoreCase("RTP/SAVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/SAVP")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVP");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVP");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/AVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/AVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/AVPF");
        } else if (media_encryption_requested.equalsIgnoreCase("UDP/TLS/RTP/SAVPF")) {
        	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVPF");
        	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVPF");
        }
        
    	mAmsipTask.amoptionsetoptioninteger(1001, mAccount.key_rtp_port_range);
    	
        mAmsipTask.amoptionsetjittermode(-40);
        mAmsipTask.amoptionvideosetjittermode(-20);
    }
}
