/*
 * Starts the main activity with every setting empty and checks what setup leaves behind. It checks
 * the application class, the crash reporter, a byte-for-byte copy of the raw roots resource in
 * certificate/roots.pem, and a three-page pager whose previous and next buttons stop at the first
 * and last pages.
 */
package com.beldanix.firewallvoipchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FvcMainActivityTest {

	@Test
	public void startSetsUpAcraWritesRootsAndPagesStopAtTheEnds() throws Exception {
		// no server and no turn server: the test pages build nothing that runs for long
		Pages.settings("", "", "", "", "", "");
		FvcMainActivity activity = Robolectric.buildActivity(FvcMainActivity.class).setup().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof FvcApplication);
		assertTrue(ACRA.isInitialised());

		InputStream in = activity.getResources().openRawResource(R.raw.roots);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		in.transferTo(expected);
		File roots = new File(activity.getFilesDir(), "certificate/roots.pem");
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(roots.toPath()));

		assertEquals(3, activity.mPager.getAdapter().getCount());
		Button previous = activity.findViewById(R.id.previous);
		Button next = activity.findViewById(R.id.next);
		// Pressing previous on page 0 leaves the pager on 0.
		previous.performClick();
		assertEquals(0, activity.mPager.getCurrentItem());
		// Starting from 0, next goes to 1 and then 2, and a third press stays on 2; previous then
		// returns to 1.
		int[] expectedPages = { 1, 2, 2 };
		for (int page : expectedPages) {
			next.performClick();
			assertEquals(page, activity.mPager.getCurrentItem());
		}
		previous.performClick();
		assertEquals(1, activity.mPager.getCurrentItem());
	}
}
