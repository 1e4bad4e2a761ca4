package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaCodec encoders and decoders for H264 ("video/avc").
 */
public class AmsipMediaCodecFinder {

    public static volatile List<AmsipMediaCodecInfo> AvcEncoders = new ArrayList<AmsipMediaCodecInfo>();
    public static volatile List<AmsipMediaCodecInfo> AvcDecoders = new ArrayList<AmsipMediaCodecInfo>();
    /** set once a scan has finished */
    public static volatile boolean codec_loaded = false;

    /**
     * Lists the codecs of mimeType, encoders if encoders is set and decoders if decoders is set,
     * one entry per color format, then sets codec_loaded. verbose > 0 logs each entry.
     */
    public static void ListAllMediaCodec(String mimeType, int verbose, boolean encoders, boolean decoders) {
        List<AmsipMediaCodecInfo> enc = new ArrayList<AmsipMediaCodecInfo>();
        List<AmsipMediaCodecInfo> dec = new ArrayList<AmsipMediaCodecInfo>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder() ? !encoders : !decoders) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                for (int color : info.getCapabilitiesForType(type).colorFormats) {
                    (info.isEncoder() ? enc : dec).add(new AmsipMediaCodecInfo(info.getName(), color));
                    if (verbose > 0)
                        AmsipLog.i("AmsipMediaCodecFinder", (info.isEncoder() ? "encoder " : "decoder ") + info.getName() + " color=" + color);
                }
            }
        }
        AvcEncoders = enc;
        AvcDecoders = dec;
        codec_loaded = true;
    }
}
