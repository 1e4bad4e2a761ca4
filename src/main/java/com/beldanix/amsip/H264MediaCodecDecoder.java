package com.beldanix.amsip;

/**
 * H264 decoding through MediaCodec.
 */
public class H264MediaCodecDecoder {

    /** decoder chosen by the service; null: none */
    public static volatile AmsipMediaCodecInfo mMediaCodecInfo;
}
