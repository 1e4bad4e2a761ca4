package com.beldanix.firewallvoipchecker;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Settings pointing at the servers of stubs/servers.sh, and reading what a page shows. */
final class Pages {
	private Pages() {
	}

	static void settings(String server, String user, String password, String turn, String altPort, String altPortTls) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sip_server", server).putString("sip_user", user).putString("sip_password", password)
				.putString("turn_server", turn).putString("alt_port", altPort).putString("alt_port_tls", altPortTls)
				.commit();
	}

	static <T extends Fragment> T page(FvcMainActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		return null;
	}

	/** Shows a page as a pager shows its first page, before the page is created, then again once it is. */
	static <T extends Fragment> T shownBeforeAndAfterCreation(FvcMainActivity activity, T page) {
		page.setUserVisibleHint(true);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		page.setUserVisibleHint(true);
		return page;
	}

	/** The rows of a test page, each as its title, description and icon; printed for the README's run. */
	@SuppressWarnings("unchecked")
	static List<Map<String, String>> rows(ListFragment page) {
		List<Map<String, String>> rows = new ArrayList<>();
		ListAdapter adapter = page.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Map<String, String> row = (Map<String, String>) adapter.getItem(i);
			rows.add(row);
			System.out.println("[" + page.getClass().getSimpleName() + "] " + row.get("stitem_title") + ": "
					+ row.get("stitem_description").replace('\n', ' ') + " (" + icon(row) + ")");
		}
		return rows;
	}

	static String icon(Map<String, String> row) {
		String img = row.get("stitem_img");
		if (img.equals(String.valueOf(R.drawable.icon_arrow_right_green))) return "green";
		if (img.equals(String.valueOf(R.drawable.icon_arrow_right_red))) return "red";
		return "pending";
	}
}
