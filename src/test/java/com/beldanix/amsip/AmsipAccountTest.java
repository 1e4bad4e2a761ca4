/*
 * Checks under Robolectric that AmsipAccount reads numbers stored as text or as ints, uses
 * defaults for missing or unparseable ones and builds the default identity. It also checks that
 * reloading only the main group picks up a cleared user id.
 */
package com.beldanix.amsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmsipAccountTest {

    @Test
    public void loadsNumbersStoredAsTextOrNumbersAndDefaultsForMissingOrBadOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // "loud" cannot be parsed as an int, so key_sustain is expected to fall back to its
        // default of 50.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_domain", "127.0.0.1")
                .putString("key_userid", "demouser").putString("key_registerinterval", "300")
                .putInt("key_local_sip_port", 5090).putString("key_sustain", "loud").commit();
        AmsipAccount account = new AmsipAccount(context);

        assertTrue(account.isDefined());
        assertEquals("sip:demouser@127.0.0.1", account.getIdentity());
        assertEquals(300, account.getRegisterInterval());
        assertEquals(5090, account.key_local_sip_port);
        assertEquals(50, account.key_sustain);
        assertEquals("UDP", account.getTransport());

        // The account object does not track the preferences by itself: isDefined turns false only
        // after OnloadPreferenceMain re-reads the now empty user id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_userid", "").commit();
        account.OnloadPreferenceMain(context);
        assertFalse(account.isDefined());
    }
}
