/*
 * Loads the SIP account and its media settings from the default SharedPreferences into fields,
 * split into five groups that the constructor loads one after another. Each OnloadPreference*
 * method re-reads only its own group of keys, so a caller can refresh one group after the
 * preferences change without touching the others. The groups set disjoint fields, so their order
 * does not matter. Numbers go through getInt and getFloat, which accept a value stored either as a
 * number or as text. The getters expose the private main fields, and isDefined and getIdentity
 * combine the domain and the user id.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The SIP account and settings, read from the default SharedPreferences under keys equal to the
 * field names. Numbers may be stored as numbers or as strings; a missing or bad one gives the
 * default. The app creates it, may change the public fields, and hands it to
 * AmsipServiceBase.setAccount before onCreate; the service reloads parts with OnloadPreference*.
 */
public class AmsipAccount {

    /** User-Agent "app_name/app_version": package name and version name unless the app sets them */
    public String app_name;
    /**
     * Filled by the constructor from the package's versionName, or "0" when the package manager
     * cannot find the package; the app may overwrite it afterwards.
     */
    public String app_version;

    /* OnloadPreferenceMain */
    private String key_domain;
    /**
     * key_domain and key_userid default to "", not null, so isDefined stays false and getIdentity
     * still builds a string until both are stored.
     */
    private String key_userid;
    /**
     * Defaults to null, so getPasswd returns null rather than "" when no password was ever stored.
     */
    private String key_passwd;
    private String key_identity;
    private String key_outboundproxy;
    /**
     * Default 600, in seconds as getRegisterInterval says; read through getInt, so a text value
     * such as "300" works.
     */
    private int key_registerinterval;
    /**
     * Default "UDP"; getTransport hands the stored text back unchanged, without checking it
     * against any list.
     */
    private String key_transport;
    private int key_debug_level;
    /**
     * Default 0 when missing or when the stored text is not an integer.
     */
    public int key_local_sip_port;
    public String key_sip_instance;
    public boolean key_automaticmasquerading;
    public String key_pnprovider;
    public String key_pnparam;
    public String key_pnprid;
    public boolean key_enum_e164arpa;
    public boolean key_enum_enumererorg;
    public boolean key_enum_bypass_provider;
    public boolean key_use_opusbychunk_recorder;
    public boolean key_video_out_opengl;

    /* OnloadPreferenceAudioCodecs */
    public String key_audiocodec_list;
    /**
     * Out of the box only opus, gsm, pcmu and pcma default to true; every other audio codec flag
     * defaults to false.
     */
    public boolean key_audiocodec_opus;
    public boolean key_audiocodec_silkwb;
    public boolean key_audiocodec_silknb;
    public boolean key_audiocodec_isac16;
    public boolean key_audiocodec_speex16;
    public boolean key_audiocodec_speex8;
    public boolean key_audiocodec_g722;
    public boolean key_audiocodec_ilbc;
    public boolean key_audiocodec_gsm;
    public boolean key_audiocodec_pcmu;
    public boolean key_audiocodec_pcma;
    public boolean key_audiocodec_g729;
    /**
     * Default 101; a text value that is not an integer also gives 101.
     */
    public int key_telephoneevent_payload;
    public String key_dtmfmode;

    /* OnloadPreferenceVideoCodecs */
    public String key_videocodec_list;
    /**
     * Out of the box only vp8, h264 and h2631998 default to true among the video codec flags.
     */
    public boolean key_videocodec_vp8;
    public boolean key_videocodec_vp9;
    public boolean key_videocodec_h264;
    public boolean key_videocodec_mp4v;
    public boolean key_videocodec_h2631998;
    public boolean key_videocodec_h263;
    public boolean key_videocodec_xvp9;
    public boolean key_videocodec_h264_hw_encoder;
    public boolean key_videocodec_h264_hw_decoder;
    /**
     * Both hardware codec names default to the literal text "default".
     */
    public String key_h264_hardware_encoder_name;
    public String key_h264_hardware_decoder_name;
    public boolean key_video_enableinoutgoingcalls;

    /* OnloadPreferenceSecondary */
    public int key_samplerate;
    public boolean key_ipv6;
    public int key_videouploadrate;
    public int key_videodownloadrate;
    /**
     * The three DSCP values default to 26, 46 and 34 and fall back to these when the stored value
     * is missing or cannot be parsed.
     */
    public int key_dscp_sip;
    public int key_dscp_audio;
    public int key_dscp_video;
    public String key_stunserver;
    public String key_turnserver;
    public String key_turnlogin;
    public String key_turnpassword;
    public String key_rtp_profile;
    /**
     * Default 40100 when missing or unparseable.
     */
    public int key_rtp_port_range;

    /* OnloadPreferenceVoice */
    private boolean key_echocancellation;
    /**
     * key_echocancellation, the field just above, is private and defaults to true;
     * isEchoCancellation is its only reader.
     */
    public boolean key_echo_limiter;
    public boolean key_agc;
    public boolean key_noisesuppression;
    public boolean key_highpassfilter;
    public boolean key_apm_in_earpiecemode;
    public String key_apm_alternative;
    public boolean key_haveearpiecemode;
    /**
     * Read through getFloat: threshold and speed default to 0.05 and force to 5, while key_sustain
     * is an int that defaults to 50.
     */
    public float key_threshold;
    public float key_speed;
    public float key_force;
    public int key_sustain;
    /**
     * All four gains default to 1; an int stored as 2 becomes 2.0f through getFloat.
     */
    public float key_inputgain_speakeron;
    public float key_outputgain_speakeron;
    public float key_inputgain_speakeroff;
    public float key_outputgain_speakeroff;
    public boolean key_audio_fastinputsetup;
    public boolean key_audio_fastoutputsetup;

    /** set by the service from the network type, not a preference */
    public boolean key_wifi_mode;

    /**
     * Only the context is used, and only here; no reference to it is kept.
     */
    public AmsipAccount(Context context) {
        app_name = context.getPackageName();
        try {
            // Flags 0 ask for no extra package data, because only versionName is needed.
            app_version = context.getPackageManager().getPackageInfo(app_name, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            app_version = "0";
        }
        // The same five loaders can be called again later to reload one group; none of them
        // depends on what another has set.
        OnloadPreferenceMain(context);
        OnloadPreferenceAudioCodecs(context);
        OnloadPreferenceVideoCodecs(context);
        OnloadPreferenceSecondary(context);
        OnloadPreferenceVoice(context);
    }

    /**
     * Re-reading replaces every field of this group, including those the app may have changed by
     * hand since the last load.
     */
    public void OnloadPreferenceMain(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        key_domain = p.getString("key_domain", "");
        key_userid = p.getString("key_userid", "");
        // The identity, the outbound proxy and the push keys also default to null, so callers must
        // handle null as well as "".
        key_passwd = p.getString("key_passwd", null);
        key_identity = p.getString("key_identity", null);
        key_outboundproxy = p.getString("key_outboundproxy", null);
        // For example, a value stored with putString("key_registerinterval", "300") comes back as
        // 300, and one stored with putInt comes back unchanged.
        key_registerinterval = getInt(p, "key_registerinterval", 600);
        key_transport = p.getString("key_transport", "UDP");
        key_debug_level = getInt(p, "key_debug_level", 0);
        key_local_sip_port = getInt(p, "key_local_sip_port", 0);
        // A string, not an int, with the default "0".
        key_sip_instance = p.getString("key_sip_instance", "0");
        key_automaticmasquerading = p.getBoolean("key_automaticmasquerading", false);
        key_pnprovider = p.getString("key_pnprovider", null);
        key_pnparam = p.getString("key_pnparam", null);
        key_pnprid = p.getString("key_pnprid", null);
        key_enum_e164arpa = p.getBoolean("key_enum_e164arpa", false);
        key_enum_enumererorg = p.getBoolean("key_enum_enumererorg", false);
        key_enum_bypass_provider = p.getBoolean("key_enum_bypass_provider", false);
        key_use_opusbychunk_recorder = p.getBoolean("key_use_opusbychunk_recorder", false);
        key_video_out_opengl = p.getBoolean("key_video_out_opengl", false);
    }

    /**
     * Reloads only the codec flags, the telephone-event payload and the DTMF mode; key_dtmfmode
     * defaults to "telephone-event".
     */
    public void OnloadPreferenceAudioCodecs(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        key_audiocodec_list = p.getString("key_audiocodec_list", null);
        key_audiocodec_opus = p.getBoolean("key_audiocodec_opus", true);
        key_audiocodec_silkwb = p.getBoolean("key_audiocodec_silkwb", false);
        key_audiocodec_silknb = p.getBoolean("key_audiocodec_silknb", false);
        key_audiocodec_isac16 = p.getBoolean("key_audiocodec_isac16", false);
        key_audiocodec_speex16 = p.getBoolean("key_audiocodec_speex16", false);
        key_audiocodec_speex8 = p.getBoolean("key_audiocodec_speex8", false);
        key_audiocodec_g722 = p.getBoolean("key_audiocodec_g722", false);
        key_audiocodec_ilbc = p.getBoolean("key_audiocodec_ilbc", false);
        key_audiocodec_gsm = p.getBoolean("key_audiocodec_gsm", true);
        key_audiocodec_pcmu = p.getBoolean("key_audiocodec_pcmu", true);
        key_audiocodec_pcma = p.getBoolean("key_audiocodec_pcma", true);
        key_audiocodec_g729 = p.getBoolean("key_audiocodec_g729", false);
        key_telephoneevent_payload = getInt(p, "key_telephoneevent_payload", 101);
        key_dtmfmode = p.getString("key_dtmfmode", "telephone-event");
    }

    /**
     * Reloads the video codec flags, the hardware codec choice and
     * key_video_enableinoutgoingcalls, which defaults to false.
     */
    public void OnloadPreferenceVideoCodecs(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        key_videocodec_list = p.getString("key_videocodec_list", null);
        key_videocodec_vp8 = p.getBoolean("key_videocodec_vp8", true);
        key_videocodec_vp9 = p.getBoolean("key_videocodec_vp9", false);
        key_videocodec_h264 = p.getBoolean("key_videocodec_h264", true);
        key_videocodec_mp4v = p.getBoolean("key_videocodec_mp4v", false);
        key_videocodec_h2631998 = p.getBoolean("key_videocodec_h2631998", true);
        key_videocodec_h263 = p.getBoolean("key_videocodec_h263", false);
        key_videocodec_xvp9 = p.getBoolean("key_videocodec_xvp9", false);
        key_videocodec_h264_hw_encoder = p.getBoolean("key_videocodec_h264_hw_encoder", false);
        key_videocodec_h264_hw_decoder = p.getBoolean("key_videocodec_h264_hw_decoder", false);
        key_h264_hardware_encoder_name = p.getString("key_h264_hardware_encoder_name", "default");
        key_h264_hardware_decoder_name = p.getString("key_h264_hardware_decoder_name", "default");
        key_video_enableinoutgoingcalls = p.getBoolean("key_video_enableinoutgoingcalls", false);
    }

    /**
     * Reloads rates, DSCP values, the STUN and TURN settings (null when unset) and the RTP
     * profile, which defaults to "RTP/AVP".
     */
    public void OnloadPreferenceSecondary(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        key_samplerate = getInt(p, "key_samplerate", 16000);
        key_ipv6 = p.getBoolean("key_ipv6", false);
        key_videouploadrate = getInt(p, "key_videouploadrate", 128);
        key_videodownloadrate = getInt(p, "key_videodownloadrate", 128);
        key_dscp_sip = getInt(p, "key_dscp_sip", 26);
        key_dscp_audio = getInt(p, "key_dscp_audio", 46);
        key_dscp_video = getInt(p, "key_dscp_video", 34);
        key_stunserver = p.getString("key_stunserver", null);
        key_turnserver = p.getString("key_turnserver", null);
        key_turnlogin = p.getString("key_turnlogin", null);
        key_turnpassword = p.getString("key_turnpassword", null);
        key_rtp_profile = p.getString("key_rtp_profile", "RTP/AVP");
        key_rtp_port_range = getInt(p, "key_rtp_port_range", 40100);
    }

    /**
     * Reloads the voice processing and gain settings; key_apm_alternative is text with the default
     * "0", and key_haveearpiecemode defaults to true.
     */
    public void OnloadPreferenceVoice(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        key_echocancellation = p.getBoolean("key_echocancellation", true);
        key_echo_limiter = p.getBoolean("key_echo_limiter", false);
        key_agc = p.getBoolean("key_agc", false);
        key_noisesuppression = p.getBoolean("key_noisesuppression", false);
        key_highpassfilter = p.getBoolean("key_highpassfilter", false);
        key_apm_in_earpiecemode = p.getBoolean("key_apm_in_earpiecemode", false);
        key_apm_alternative = p.getString("key_apm_alternative", "0");
        key_haveearpiecemode = p.getBoolean("key_haveearpiecemode", true);
        key_threshold = getFloat(p, "key_threshold", 0.05f);
        key_speed = getFloat(p, "key_speed", 0.05f);
        key_force = getFloat(p, "key_force", 5f);
        key_sustain = getInt(p, "key_sustain", 50);
        key_inputgain_speakeron = getFloat(p, "key_inputgain_speakeron", 1f);
        key_outputgain_speakeron = getFloat(p, "key_outputgain_speakeron", 1f);
        key_inputgain_speakeroff = getFloat(p, "key_inputgain_speakeroff", 1f);
        key_outputgain_speakeroff = getFloat(p, "key_outputgain_speakeroff", 1f);
        key_audio_fastinputsetup = p.getBoolean("key_audio_fastinputsetup", false);
        key_audio_fastoutputsetup = p.getBoolean("key_audio_fastoutputsetup", false);
    }

    /**
     * Takes the raw stored object from getAll and parses its toString, so an Integer and a String
     * both work; SharedPreferences.getInt would throw ClassCastException on a value stored as a
     * String. For example, " 5090 " gives 5090 after trim, "loud" throws NumberFormatException and
     * gives def, and an out-of-range "3000000000", a Float such as 5.0 ("5.0") or a Boolean
     * ("true") also give def.
     */
    private static int getInt(SharedPreferences p, String key, int def) {
        Object v = p.getAll().get(key);
        try {
            return v == null ? def : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same approach as getInt but with Float.parseFloat: an Integer 1 gives "1", which becomes
     * 1.0f, and "0.05" gives 0.05f. Any text that parseFloat rejects gives def.
     */
    private static float getFloat(SharedPreferences p, String key, float def) {
        Object v = p.getAll().get(key);
        try {
            return v == null ? def : Float.parseFloat(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** true when domain and user id are set */
    public boolean isDefined() {
        // TextUtils.isEmpty is true only for null or length 0, so a value made only of spaces
        // counts as set.
        return !TextUtils.isEmpty(key_domain) && !TextUtils.isEmpty(key_userid);
    }

    public String getDomain() {
        return key_domain;
    }

    public String getUserid() {
        return key_userid;
    }

    public String getPasswd() {
        return key_passwd;
    }

    /** key_identity, or "sip:userid@domain" when unset */
    public String getIdentity() {
        if (!TextUtils.isEmpty(key_identity)) return key_identity;
        return "sip:" + key_userid + "@" + key_domain;
    }

    public String getOutboundProxy() {
        return key_outboundproxy;
    }

    /** seconds */
    public int getRegisterInterval() {
        // The value as last loaded; it does not follow later preference edits until
        // OnloadPreferenceMain runs again.
        return key_registerinterval;
    }

    /** "UDP", "TCP", "TLS", "TLS (Accept all certificates)" or "TLS (Verify certificates)" */
    public String getTransport() {
        return key_transport;
    }

    public int getKey_debug_level() {
        // Default 0 when missing or when the stored text is not an integer.
        return key_debug_level;
    }

    public boolean isEchoCancellation() {
        // Reflects only the last OnloadPreferenceVoice call, with true as the default.
        return key_echocancellation;
    }
}
