package com.beldanix.amsip;

/**
 * H264 encoding through MediaCodec.
 */
public class H264MediaCodecEncoder {

    /** encoder chosen by the service; null: none */
    public static volatile AmsipMediaCodecInfo mMediaCodecInfo;
}
