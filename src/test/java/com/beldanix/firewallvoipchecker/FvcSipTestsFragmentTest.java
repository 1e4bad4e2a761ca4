/*
 * Shows the third page, the SIP register checks, with loopback settings and waits up to 240 s for
 * its progress to reach "100 %" before reading the rows. Alternate ports add rows, so the full set
 * of settings gives ten REGISTER rows and the minimal set gives four. Further tests cover an empty
 * user, a page shown before it is created, and an AmsipTest driven directly with the network
 * switched off and on.
 */
package com.beldanix.firewallvoipchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import com.beldanix.amsip.Softphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FvcSipTestsFragmentTest {

	private static FvcSipTestsFragment showSipPage() {
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();
		Button next = activity.findViewById(R.id.next);
		next.performClick();
		// Two presses take the pager from page 0 to page 2.
		next.performClick();
		return Pages.page(activity, FvcSipTestsFragment.class);
	}

	private static List<Map<String, String>> finishedRows(FvcSipTestsFragment page) throws InterruptedException {
		TextView progress = page.getView().findViewById(R.id.tv_progress_bar);
		Softphone.waitFor(() -> progress.getText().toString().equals("100 %"), 240000);
		return Pages.rows(page);
	}

	@Test
	public void shownPageRegistersOverEachTransportPortAndStun() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "127.0.0.1", "5070", "5071");
		List<Map<String, String>> rows = finishedRows(showSipPage());

		// With alternate ports 5070 and 5071 the list grows to ten rows, and the ports appear in
		// four of the titles.
		String[] titles = { "REGISTER with UDP", "REGISTER with TCP", "REGISTER with TLS without certificate check",
				"REGISTER with TLS with certificates check", "REGISTER with UDP on port 5070",
				"REGISTER with TCP on port 5070", "REGISTER with UDP/STUN", "REGISTER with TCP/STUN",
				"REGISTER with TLS/STUN", "REGISTER with TLS/PORT 5071" };
		assertEquals(titles.length, rows.size());
		for (int i = 0; i < titles.length; i++) {
			Map<String, String> row = rows.get(i);
			assertEquals(titles[i], row.get("stitem_title"));
			if (i == 3) {
				// the server's certificate is self-signed: the check refuses it
				assertEquals("red", Pages.icon(row));
			} else {
				// A passing row ends with the 401 challenge followed by 200 OK.
				assertTrue(row.get("stitem_description"), row.get("stitem_description")
						.endsWith("REGISTER/401 Unauthorized\nREGISTER/200 OK\n"));
				assertEquals("green", Pages.icon(row));
			}
		}
	}

	@Test
	public void wrongPasswordEndsRedAfterTheSecondChallenge() throws Exception {
		// With both alternate ports empty the list has four rows; the wrong password gets 403
		// after the 401 challenge, so every row is red.
		Pages.settings("127.0.0.1", "demouser", "wrong", "", "", "");
		List<Map<String, String>> rows = finishedRows(showSipPage());

		assertEquals(4, rows.size());
		assertTrue(rows.get(0).get("stitem_description"), rows.get(0).get("stitem_description")
				.endsWith("REGISTER/401 Unauthorized\nREGISTER/403 Forbidden\n"));
		for (Map<String, String> row : rows) assertEquals("red", Pages.icon(row));
	}

	@Test
	public void emptyUserBuildsNoList() throws Exception {
		Pages.settings("127.0.0.1", "", "demopass", "", "", "");
		FvcSipTestsFragment page = showSipPage();
		// With an empty user the page sets no list adapter.
		assertNull(page.getListAdapter());
	}

	@Test
	public void pageShownBeforeItIsCreatedRunsWhenShownAgain() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "", "", "");
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();
		FvcSipTestsFragment page = Pages.shownBeforeAndAfterCreation(activity, FvcSipTestsFragment.init(2));
		// The four rows are read without waiting, so the list exists as soon as the page is shown
		// after creation; hiding it afterwards cancels the run.
		assertEquals(4, Pages.rows(page).size());
		page.setUserVisibleHint(false);
		Softphone.waitFor(() -> "Test cancelled!".equals(ShadowToast.getTextOfLatestToast()), 60000);
	}

	@Test
	public void aSecondCheckOnTheSameTestWaitsForItsAnswer() throws Exception {
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		AmsipTest test = new AmsipTest("127.0.0.1", null, "demouser", "demopass", "UDP", "", 0, activity);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, StartAmsipLayer returns -1 and marks the test done at once.
		assertEquals(-1, test.StartAmsipLayer());
		assertTrue(test.isDone);

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored, the call returns a positive value but leaves isDone unset.
		assertTrue(test.StartAmsipLayer() > 0);
		// the answer waits on the main looper, which has not run
		assertFalse(test.isDone);
		test.StopAmsipLayer();
	}
}
