package com.beldanix.amsip;

import android.content.Context;

/**
 * The licence is refused until a licence server accepts it. No licence server can be reached
 * here, so it stays refused.
 */
public class AmsipLicenseCheck {

    private volatile String mReason = "licence not checked";

    public boolean isValid() {
        return false;
    }

    public boolean isNotAcceptable() {
        return !isValid();
    }

    public String getReason() {
        return mReason;
    }

    /** No licence server answers: records the refusal, sends nothing. */
    public void pingServer(Context context) {
        mReason = "licence server unreachable";
        AmsipLog.i("AmsipLicenseCheck", "licence refused: " + mReason);
    }
}
