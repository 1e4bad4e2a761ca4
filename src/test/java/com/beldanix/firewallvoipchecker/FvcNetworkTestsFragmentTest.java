/*
 * Shows the network-checks page of the main activity with loopback settings and reads the rows it
 * finishes with. finishedRows polls the progress text until it reads "100 %", waiting up to 30 s,
 * and only then takes the rows through Pages. The tests vary the host, the turn server and the
 * active network. The row count follows the turn setting: four rows with a turn server and two
 * without.
 */
package com.beldanix.firewallvoipchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import com.beldanix.amsip.Softphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FvcNetworkTestsFragmentTest {

	private static FvcMainActivity showNetworkPage() {
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();
		// One press of next moves the pager from the settings page to the network page, and being
		// shown starts its run.
		activity.findViewById(R.id.next).performClick();
		return activity;
	}

	private static List<Map<String, String>> finishedRows(FvcMainActivity activity) throws InterruptedException {
		return finishedRows(Pages.page(activity, FvcNetworkTestsFragment.class));
	}

	private static List<Map<String, String>> finishedRows(FvcNetworkTestsFragment page) throws InterruptedException {
		TextView progress = page.getView().findViewById(R.id.tv_progress_bar);
		Softphone.waitFor(() -> progress.getText().toString().equals("100 %"), 30000);
		return Pages.rows(page);
	}

	@Test
	public void shownPageChecksNetworkDnsAndNatThroughStun() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "127.0.0.1", "", "");
		List<Map<String, String>> rows = finishedRows(showNetworkPage());

		// The four rows are network access, DNS on the SIP server, DNS on the turn server, and the
		// NAT check through the turn server.
		assertEquals(4, rows.size());
		assertEquals("Check network access", rows.get(0).get("stitem_title"));
		assertTrue(rows.get(0).get("stitem_description").startsWith("100% / network: "));
		assertEquals("100% / 127.0.0.1 resolve as 127.0.0.1", rows.get(1).get("stitem_description"));
		assertEquals("DNS operation on turn server", rows.get(2).get("stitem_title"));
		assertEquals("100% / 127.0.0.1 resolve as 127.0.0.1", rows.get(2).get("stitem_description"));
		assertEquals("Check NAT type", rows.get(3).get("stitem_title"));
		assertTrue(rows.get(3).get("stitem_description"), rows.get(3).get("stitem_description").contains("Open Internet"));
		// A row counts as passed only when its icon is the green arrow.
		for (Map<String, String> row : rows) assertEquals("green", Pages.icon(row));
	}

	@Test
	public void hostThatDoesNotResolveFailsItsRow() throws Exception {
		Pages.settings("no-such-host.invalid", "demouser", "demopass", "", "", "");
		List<Map<String, String>> rows = finishedRows(showNetworkPage());

		// Without a turn server only the network and server-DNS rows appear, and only the DNS row
		// fails.
		assertEquals(2, rows.size());
		assertEquals("green", Pages.icon(rows.get(0)));
		assertEquals("100% / DNS: UnknownHostException exception", rows.get(1).get("stitem_description"));
		assertEquals("red", Pages.icon(rows.get(1)));
	}

	@Test
	public void withoutNetworkEveryRowFails() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "127.0.0.1", "", "");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the first row completes (100%) reporting no network, the NAT row
		// stays at 0%, and every row is red.
		shadowOf(cm).setActiveNetworkInfo(null);
		List<Map<String, String>> rows = finishedRows(showNetworkPage());

		assertEquals(4, rows.size());
		assertEquals("100% / no network", rows.get(0).get("stitem_description"));
		assertEquals("0% / no network", rows.get(3).get("stitem_description"));
		for (Map<String, String> row : rows) assertEquals("red", Pages.icon(row));
	}

	@Test
	public void hidingThePageCancelsTheRun() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "127.0.0.1", "", "");
		FvcMainActivity activity = showNetworkPage();
		// Going back hides the page, which cancels the run before completion; the cancel toast
		// arrives while the progress is still short of "100 %".
		activity.findViewById(R.id.previous).performClick();
		Softphone.waitFor(() -> "Test cancelled!".equals(ShadowToast.getTextOfLatestToast()), 30000);
		FvcNetworkTestsFragment page = Pages.page(activity, FvcNetworkTestsFragment.class);
		assertNotEquals("100 %", ((TextView) page.getView().findViewById(R.id.tv_progress_bar)).getText().toString());
	}

	@Test
	public void pageShownBeforeItIsCreatedRunsWhenShownAgain() throws Exception {
		Pages.settings("127.0.0.1", "demouser", "demopass", "", "", "");
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();
		// init(1) is added directly rather than through the pager. It is shown before and again
		// after creation, and it still runs to the end with two rows, since no turn server is set.
		assertEquals(2, finishedRows(Pages.shownBeforeAndAfterCreation(activity, FvcNetworkTestsFragment.init(1))).size());
	}
}
