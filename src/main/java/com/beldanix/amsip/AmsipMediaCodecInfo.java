package com.beldanix.amsip;

/**
 * One MediaCodec and one of its color formats.
 */
public class AmsipMediaCodecInfo {

    private final String mName;
    /** MediaCodecInfo.CodecCapabilities color format */
    public final int mColorFormat;

    public AmsipMediaCodecInfo(String name, int colorFormat) {
        mName = name;
        mColorFormat = colorFormat;
    }

    public String getName() {
        return mName;
    }
}
