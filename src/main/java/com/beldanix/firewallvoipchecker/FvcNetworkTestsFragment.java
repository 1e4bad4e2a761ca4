/*
 * Shows a list of network tests and runs them when the page becomes visible to the user.
 * setUserVisibleHint(true) reads SIP and TURN settings from the default shared preferences. It
 * then builds NetworkTest objects keyed by their info string, one display row per test and a
 * SimpleAdapter, and starts an AsyncTask. The task runs the tests in order on a background thread
 * and publishes (row index, test progress) after each one. The UI thread then updates that row and
 * the percentage label, and resets the progress views at the end. Becoming hidden, stopping or
 * being destroyed cancels the task with cancel(false). That flag is only checked between tests.
 */
package com.beldanix.firewallvoipchecker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.acra.ACRA;

public class FvcNetworkTestsFragment extends ListFragment {
	private final String mTag = "FvcNetworkTestsFragment";
	/**
	 * Taken from the "val" argument, or 1 when there are no arguments; used only in the title
	 * text.
	 */
	int fragNum;

	/**
	 * Filled on the UI thread before the task starts and then iterated by the background loop and
	 * by progress updates, always in insertion order.
	 */
	private LinkedHashMap<String, NetworkTest> mNetworkTests ;
	private SharedPreferences mConfiguration;
	/**
	 * Holds the current run; set to null whenever it is cancelled so a later visible hint starts a
	 * fresh task.
	 */
	private AsyncTask<Void,Integer,Integer> mAsyncTask;
	/**
	 * Assigned in onCreateView and null before the view exists; setUserVisibleHint uses that null
	 * to skip starting a run.
	 */
	private ProgressBar pb_progress_bar;
	private TextView tv_progress_bar;
	
	/**
	 * Stores the pager position as the "val" argument so it survives the pager adapter recreating
	 * the fragment.
	 */
	static FvcNetworkTestsFragment init(int val) {
		FvcNetworkTestsFragment fragment = new FvcNetworkTestsFragment();
		// Supply val input as an argument.
		Bundle args = new Bundle();
		args.putInt("val", val);
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	      Log.i(mTag, "lifecycle: onCreate");
        super.onCreate(savedInstanceState);
        fragNum = getArguments() != null ? getArguments().getInt("val") : 1;
	      Log.i(mTag, "lifecycle: eof onCreate");
        // Left null until onCreate runs; setUserVisibleHint returns early while it is null.
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        
    }
	
    @Override
    public void onDestroy() {
	      Log.i(mTag, "lifecycle: onDestroy");
        super.onDestroy();
        try {
            if (mAsyncTask != null) {
                Log.i(mTag, "NetworkTest: It's over");
                // cancel(false) sets the cancelled flag without interrupting the thread and
                // returns false if the task already completed or was cancelled.
                if (mAsyncTask.cancel(false)) {
                    Log.i(mTag, "NetworkTest: task status" + mAsyncTask.getStatus().toString());
                } else {
                    Log.i(mTag, "NetworkTest: cancelled (not started or already done)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping the reference lets the next visible hint build a new task rather than reuse a
        // finished one.
        mAsyncTask = null;
	      Log.i(mTag, "lifecycle: eof onDestroy");
    }
    
    @Override
    public void onAttach(Activity activity)
    {
	      Log.i(mTag, "lifecycle: onAttach");
        super.onAttach(activity);
	      Log.i(mTag, "lifecycle: eof onAttach");
    }
    
    @Override
    public void onDetach()
    {
	      Log.i(mTag, "lifecycle: onDetach");
        super.onDetach();
	      Log.i(mTag, "lifecycle: eof onDetach");
    }
    
    @Override
    public void onPause()
    {
	      Log.i(mTag, "lifecycle: onPause");
        super.onPause();
	      Log.i(mTag, "lifecycle: eof onPause");
    }
    
    /**
     * Static, so one value is shared by all instances of this class: false after onResume and true
     * after onDestroyView.
     */
    protected static boolean quit = false;
    
    @Override
    public void onResume()
    {
	      Log.i(mTag, "lifecycle: onResume");
        super.onResume();
	      Log.i(mTag, "lifecycle: eof onResume");
        quit = false;
    }
    
    @Override
    public void onStart()
    {
	      Log.i(mTag, "lifecycle: onStart");
        super.onStart();
	      Log.i(mTag, "lifecycle: eof onStart");
    }
    
    @Override
    public void onStop()
    {
	      Log.i(mTag, "lifecycle: onStop");
        super.onStop();
        try {
            if (mAsyncTask != null) {
                Log.i(mTag, "NetworkTest: It's over");
                // Same cancellation as in onDestroy, so leaving the screen stops further tests
                // after the current one.
                if (mAsyncTask.cancel(false)) {
                    Log.i(mTag, "NetworkTest: task status" + mAsyncTask.getStatus().toString());
                } else {
                    Log.i(mTag, "NetworkTest: cancelled (not started or already done)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAsyncTask = null;
	      Log.i(mTag, "lifecycle: eof onStop");
    }
    
    @Override
    public void onDestroyView()
    {
	      Log.i(mTag, "lifecycle: onDestroyView");
        super.onDestroyView();
	      Log.i(mTag, "lifecycle: eof onDestroyView");
        quit = true;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  Log.i(mTag, "lifecycle: onCreateView");
		  View view = inflater.inflate(R.layout.fragment_network_tests, container, false);
		  ((TextView) view.findViewById(R.id.title)).setText("Test " + fragNum + ": NETWORK");
		  Log.i(mTag, "lifecycle: eof onCreateView");
		  // Looked up after inflation; until this runs, setUserVisibleHint cannot start a run.
		  pb_progress_bar = view.findViewById(R.id.pb_progress_bar);
		  tv_progress_bar = view.findViewById(R.id.tv_progress_bar);
		  return view;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks are only logged; rows have no action.
		Log.i("FragmentList", "Item clicked: " + id);
	}
	
	/**
	 * True only once a run has actually started, and reset to false whenever the page is hidden.
	 */
	boolean previousVisibleToUserStatus = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser == false) {
			Log.i(mTag, "NetworkTest: setUserVisibleHint(false)");
		} else {
			Log.i(mTag, "NetworkTest: setUserVisibleHint(true)");
		}
		
		// Hidden: cancel any run and return without touching the list.
		if (isVisibleToUser == false) {
            previousVisibleToUserStatus = false;
            try {
                if (mAsyncTask != null) {
                    Log.i(mTag, "NetworkTest: It's over");
                    if (mAsyncTask.cancel(false)) {
                        Log.i(mTag, "NetworkTest: task status" + mAsyncTask.getStatus().toString());
                    } else {
                        Log.i(mTag, "NetworkTest: cancelled (not started or already done)");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAsyncTask = null;
            return;
		}
    
    // Avoid several calls to this method
    if (isVisibleToUser == previousVisibleToUserStatus) return;
    
    try {
        // Any task left over from an earlier visible period is cancelled before a new run is
        // built.
        if (mAsyncTask != null) {
            Log.i(mTag, "NetworkTest: cancel");
            if (mAsyncTask.cancel(false)) {
                Log.i(mTag, "NetworkTest: task status" + mAsyncTask.getStatus().toString());
            } else {
                Log.i(mTag, "NetworkTest: cancelled (not started or already done)");
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    mAsyncTask = null;
    
    // The hint can arrive before onCreate. The flag is set only once the run starts, so a later
    // true call runs the tests.
    if (mConfiguration == null) return;
    final String sip_server = mConfiguration.getString("sip_server", "sip.voipchecker.example");
    final String sip_user = mConfiguration.getString("sip_user", "demo_user");
    final String sip_password = mConfiguration.getString("sip_password", "YOUR_SIP_PASSWORD");
    // The TURN default is non-empty, so the two TURN tests are skipped only when the stored value
    // is empty.
    final String turn_server = mConfiguration.getString("turn_server", "stun.ekiga.net");
    mConfiguration.getString("alt_port", "");
    mConfiguration.getString("alt_port_tls", "");

    // Keys are GetTestInfo() strings, and insertion order matches the rows added to test_list. The
    // loop index i-1 therefore equals the adapter row. Two tests with the same info string would
    // share one map entry but add two rows, shifting later indices.
    mNetworkTests = new LinkedHashMap<String,NetworkTest>();
    
    List<LinkedHashMap<String, String> > test_list = null;
    SimpleAdapter adapter = null;
    LinkedHashMap<String, String> map = null;
    NetworkTest test = null;
    
    test_list = new ArrayList<LinkedHashMap<String, String>>();
    
    // The first argument is the test number. All four tests use UDP and the same server and
    // credentials.
    test = new NetworkTest(0,
                           sip_server,
                           sip_user,
                           sip_password,
                           "UDP",
                           turn_server,
                           getActivity());
    mNetworkTests.put(test.GetTestInfo(), test);
    map = new LinkedHashMap<String, String>();
    // SimpleAdapter binds a string to an ImageView by parsing it as a resource id, so the drawable
    // id is stored as text.
    map.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));
    map.put("stitem_title", test.GetTestInfo());
    // "--" stays until this row's result is published.
    map.put("stitem_description", "--");
    test_list.add(map);
    
    test = new NetworkTest(1,
                           sip_server,
                           sip_user,
                           sip_password,
                           "UDP",
                           turn_server,
                           getActivity());
    mNetworkTests.put(test.GetTestInfo(), test);
    map = new LinkedHashMap<String, String>();
    map.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));
    map.put("stitem_title", test.GetTestInfo());
    map.put("stitem_description", "--");
    test_list.add(map);
    
    // With an empty TURN server the list has 2 rows (tests 0 and 1); otherwise it has 4 rows.
    if (turn_server != null && turn_server.length()>0) {
        test = new NetworkTest(2,
                               sip_server,
                               sip_user,
                               sip_password,
                               "UDP",
                               turn_server,
                               getActivity());
        mNetworkTests.put(test.GetTestInfo(), test);
        map = new LinkedHashMap<String, String>();
        map.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));
        map.put("stitem_title", test.GetTestInfo());
        map.put("stitem_description", "--");
        test_list.add(map);
        
        test = new NetworkTest(3,
                               sip_server,
                               sip_user,
                               sip_password,
                               "UDP",
                               turn_server,
                               getActivity());
        mNetworkTests.put(test.GetTestInfo(), test);
        map = new LinkedHashMap<String, String>();
        map.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));
        map.put("stitem_title", test.GetTestInfo());
        map.put("stitem_description", "--");
        test_list.add(map);
    }
    
    String[] from = null;
    int[] to = null;
    from = new String[] { "stitem_img","stitem_title","stitem_description" };
    to = new int[] { R.id.stitem_img,R.id.stitem_title,R.id.stitem_description };
    // The adapter holds the row maps themselves, and updateDisplayInfo later edits them in place.
    adapter = new SimpleAdapter(getActivity().getApplication().getApplicationContext(), test_list,
                                R.layout.siptest_entry, from, to);
    
    setListAdapter(adapter);
    
    // If the view is not yet created, the list is set but no task starts and the flag stays false,
    // so a later true hint retries.
    if (pb_progress_bar == null) {
        Log.e(mTag,"setUserVisibleHint called AFTER onCreateView...");
        return;
    }
    
    previousVisibleToUserStatus = true;
    pb_progress_bar.setVisibility(View.VISIBLE);
    pb_progress_bar.setEnabled(true);
    tv_progress_bar.setText("0" + "%");

    mAsyncTask = new AsyncTask<Void,Integer,Integer>() {
        
        @Override
        protected void onPreExecute() {
            Log.i(mTag, "Start NetworkTest");
            // Runs on the UI thread once per run, before any test starts in the background.
            AmsipTest.amsipInit();
        }
        
        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // prepare a looper for this background thread
                Looper.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                int i = 0;
                for ( String k : mNetworkTests.keySet() ){
                    i++;
                    Log.i(mTag, "NetworkTest Started (" + i + "/" + mNetworkTests.size() + ") : " + k);
                    
                    NetworkTest test = mNetworkTests.get(k);
                    
                    // Cancellation is checked only after StartTest returns, so a test in progress
                    // always completes.
                    test.StartTest();

                    if (isCancelled()) {
                        Log.i(mTag, "NetworkTest Ended (killed)");
                        return null;
                    }
                    // Publishes the zero-based row and the test's progress; after the second test
                    // i is 2, so it sends {1, progress}.
                    publishProgress(new Integer[] {i-1,test.mProgress});
                    Log.i(mTag, "NetworkTest Ended");
                }
            } catch (Exception e1) {
                // An exception ends the loop early and is reported silently through ACRA; the
                // method still returns 100.
                ACRA.getErrorReporter().handleSilentException(e1);
                e1.printStackTrace();
            }
            return 100;
        }
        
        @Override
        protected void onProgressUpdate( Integer... args) {
            // invoked by the doInBackground method thru one publishProgress()
            try {
                // getActivity() is null once the fragment is detached, and the resulting exception
                // is caught below.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        int i = 0;
                        for ( String k : mNetworkTests.keySet() ){
                            i++;
                            Log.i(mTag, "NetworkTest Checking (" + i + "/" + mNetworkTests.size() + ") : " + k);
                            NetworkTest test = mNetworkTests.get(k);
                            // Linear walk to the key at position args[0]; for args {1, 50} the
                            // second test is passed on.
                            if ( i-1 == args[0] ) {
                                updateDisplayInfo(test,args[0],args[1]);
                                break;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Runs only when the task was not cancelled, on the UI thread.
            if (result == null) Log.i(mTag, "NetworkTest onPostExecute / result = null");
            else Log.i(mTag, "NetworkTest onPostExecute / result = " + result.toString());
            try {
                Toast.makeText(getActivity().getApplicationContext(), "Test completed!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateDisplayInfoOnEnd();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onCancelled() {
            Log.i(mTag, "NetworkTest onCancelled");
            try {
                Toast.makeText(getActivity().getApplicationContext(), "Test cancelled!",
                               Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onCancelled (Integer result) {
            if (result == null) Log.i(mTag, "NetworkTest onCancelled / result = null");
            else Log.i(mTag, "NetworkTest onCancelled / result = " + result.toString());
            try {
                Toast.makeText(getActivity().getApplicationContext(), "Test cancelled!",
                               Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    mAsyncTask.execute((Void[]) null);

    }
	
	protected void updateDisplayInfo(NetworkTest test, int indexTest, int progress) {
		SimpleAdapter ad = (SimpleAdapter) getListAdapter();
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, String> testentry = (LinkedHashMap<String, String>) ad.getItem(indexTest);
		testentry.put("stitem_description", progress + "% / " + test.result);
		// Green icon when the test reports no failure, red otherwise.
		if (test.failure==false)
				testentry.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right_green));
		else
				testentry.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right_red));
		
		ad.notifyDataSetChanged();
		
		// Uses the row index, not the test's progress, with integer division: with 4 tests, index
		// 1 shows 25% and the last row shows 75%, before the end handler shows 100.
		tv_progress_bar.setText( indexTest * 100 / mNetworkTests.size() + "%");
	}
	
	protected void updateDisplayInfoOnEnd() {
        // Called once the task completes; hides the bar and shows the final percentage.
        pb_progress_bar.setEnabled(false);
        pb_progress_bar.setVisibility(View.INVISIBLE);
        tv_progress_bar.setText(100 + " %");
    }
}
