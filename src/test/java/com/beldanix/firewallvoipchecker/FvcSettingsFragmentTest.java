/*
 * Checks the settings page of the main activity. Stored preferences fill the fields, a missing
 * password shows its default text, and missing alternate ports show empty. Each edit to a field is
 * written to SharedPreferences at once, with no save step.
 */
package com.beldanix.firewallvoipchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FvcSettingsFragmentTest {

	@Test
	public void fieldsLoadStoredValuesOrDefaultsAndEachEditIsStored() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication());
		// Server, user and turn are stored; the password and both alternate ports are not, which
		// exercises the default-text and empty cases.
		prefs.edit().putString("sip_server", "127.0.0.1").putString("sip_user", "").putString("turn_server", "")
				.commit();
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();

		TextView device = activity.findViewById(R.id.fragment_subtitle);
		// Prints the device line and two fields into the run log.
		System.out.println("[FvcSettingsFragment] " + device.getText() + " server=" + text(activity, R.id.et_sip_server)
				+ " password=" + text(activity, R.id.et_sip_password));
		// The subtitle starts with "Device:" followed by the build model and a slash.
		assertTrue(device.getText().toString().startsWith("Device:" + Build.MODEL + "/"));
		assertEquals("127.0.0.1", text(activity, R.id.et_sip_server));
		assertEquals("", text(activity, R.id.et_sip_user));
		assertEquals("YOUR_SIP_PASSWORD", text(activity, R.id.et_sip_password));
		assertEquals("", text(activity, R.id.et_turn_server));
		assertEquals("", text(activity, R.id.et_alt_port));
		assertEquals("", text(activity, R.id.et_alt_port_tls));

		((EditText) activity.findViewById(R.id.et_sip_password)).setText("demopass");
		((EditText) activity.findViewById(R.id.et_alt_port)).setText("5070");
		((EditText) activity.findViewById(R.id.et_sip_server)).setText("");
		// Setting the text alone updates the stored value, so the fields write through on each
		// change.
		assertEquals("demopass", prefs.getString("sip_password", null));
		assertEquals("5070", prefs.getString("alt_port", null));
		// an emptied field stays empty: the default does not come back
		assertEquals("", prefs.getString("sip_server", null));
	}

	private static String text(FvcMainActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
