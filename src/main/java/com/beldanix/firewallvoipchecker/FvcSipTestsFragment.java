/*
 * Runs a series of SIP REGISTER checks against the account stored in the default shared
 * preferences and shows each check as a row of a list. When the page becomes visible,
 * setUserVisibleHint builds two sequences in the same order: list rows in test_list, and AmsipTest
 * objects in mAmsipTests keyed by row title. It then starts an AsyncTask that runs the tests one
 * after another off the UI thread. Progress is published as a zero-based row index plus a percent
 * and drawn by updateDisplayInfo, and updateDisplayInfoOnEnd hides the progress bar when the run
 * finishes. Hiding the page, onStop and onDestroy request cancellation, which the background loops
 * notice within one 50 ms poll.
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

import org.acra.ACRA;

/**
 * A run needs the preferences loaded in onCreate and the progress views from onCreateView before a
 * visible hint can start it; if either is missing, the start is skipped without an error.
 */
public class FvcSipTestsFragment extends ListFragment {

	private final String mTag			= "FvcSipTestsFragment"; 
	/**
	 * Test number shown in the title, taken from the "val" argument, or 1 when the fragment has no
	 * arguments.
	 */
	int fragNum;

	private SharedPreferences mConfiguration;
	/**
	 * Insertion order matters: the n-th key, counted from zero, is the test for list row n, and
	 * the progress callbacks find a test by walking the keys to that position.
	 */
	private LinkedHashMap<String,AmsipTest> mAmsipTests;
	/**
	 * The current run; it is replaced on each new start and only cancelled cooperatively with
	 * cancel(false), so its thread is never interrupted.
	 */
	private AsyncTask<Void, Integer, Integer> mAsyncTask;
	/**
	 * Static, so one value is shared by every instance of this class; it is cleared in onResume
	 * and set in onDestroyView.
	 */
	protected static boolean quit = false;
	private ProgressBar pb_progress_bar;
	private TextView tv_progress_bar;
	
    /**
     * Stores val in the argument bundle, which the framework keeps when it recreates the fragment,
     * and onCreate reads it back.
     */
    static FvcSipTestsFragment init(int val) {
        FvcSipTestsFragment fragment = new FvcSipTestsFragment();

        // Supply val input as an argument.
        Bundle args = new Bundle();
        args.putInt("val", val);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(mTag,"lifecycle: onCreate");
        super.onCreate(savedInstanceState);

        fragNum = getArguments() != null ? getArguments().getInt("val") : 1;

    	Log.i(mTag,"lifecycle: eof onCreate");
        
    	/* load configuration of your profile */
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());   	
    	
    }
    
    @Override
    public void onDestroy() {
    	Log.i(mTag,"lifecycle: onDestroy");
		super.onDestroy();
		
		/* stop any running asynctask */
	    try {			
			// cancel(false) only sets the cancelled flag; the running doInBackground loop sees it
			// within about 50 ms, stops the current AmsipTest and returns null. The same block is
			// repeated in onStop and when the page is hidden.
			if(mAsyncTask!=null) {		
	    		Log.i(mTag,"AmsipTest: It's over");
				if(mAsyncTask.cancel(false)) {
		    		Log.i(mTag,"AmsipTest: task status" + mAsyncTask.getStatus().toString());
				} else {
		    		Log.i(mTag,"AmsipTest: cancelled (not started or already done)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(mTag,"lifecycle: eof onDestroy");
    }
    
    @Override
    public void onAttach(Activity activity) {
    	Log.i(mTag,"lifecycle: onAttach");
        super.onAttach(activity);
    	Log.i(mTag,"lifecycle: eof onAttach");
    }
    
    @Override
    public void onDetach() {
    	Log.i(mTag,"lifecycle: onDetach");
        super.onDetach();
    	Log.i(mTag,"lifecycle: eof onDetach");
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onPause() {
    	Log.i(mTag,"lifecycle: onPause");
        super.onPause();
    	Log.i(mTag,"lifecycle: eof onPause");
        
    }
    
    @Override
    public void onResume() {
    	Log.i(mTag,"lifecycle: onResume");
        super.onResume();
    	Log.i(mTag,"lifecycle: eof onResume");
    	quit = false;
    }
	
    @Override
    public void onStart() {
    	Log.i(mTag,"lifecycle: onStart");
        super.onStart();
    	Log.i(mTag,"lifecycle: eof onStart");
    }
    
    @Override
    public void onStop() {
    	Log.i(mTag,"lifecycle: onStop");
    	super.onStop();    	

        /* stop any running asynctask */
	    try {			
			if(mAsyncTask!=null) {		
	    		Log.i(mTag,"AmsipTest: It's over");
				if(mAsyncTask.cancel(false)) {
		    		Log.i(mTag,"AmsipTest: task status" + mAsyncTask.getStatus().toString());
				} else {
		    		Log.i(mTag,"AmsipTest: cancelled (not started or already done)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	    
    	Log.i(mTag,"lifecycle: eof onStop");
    }
    
    @Override
	public void onDestroyView() {
    	Log.i(mTag,"lifecycle: onDestroyView");
		super.onDestroyView();
    	Log.i(mTag,"lifecycle: eof onDestroyView");
		quit = true;
	}
	
	 

	/**
	 * Whether a run was started for the current visible period; it is reset to false when the page
	 * is hidden, so the next show starts a fresh run.
	 */
	boolean previousVisibleToUserStatus = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.i(mTag,"lifecycle: onCreateView");
        View v = inflater.inflate(R.layout.fragment_sip_tests, container, false);
        View tv = v.findViewById(R.id.title);
        ((TextView)tv).setText("Test "+fragNum+": SIP");
    	Log.i(mTag,"lifecycle: eof onCreateView");
    	
    	// Both views are needed by the progress callbacks; they stay null if
    	// setUserVisibleHint(true) arrives before this method, and then no run starts.
    	pb_progress_bar	 = v.findViewById(R.id.pb_progress_bar);
    	tv_progress_bar  = v.findViewById(R.id.tv_progress_bar);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Log.i("FragmentList","Item clicked: " + id);
    }
    
    
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        
		if (visible == false) {
			/* Fragment does not need to be hydrated */
			Log.i(mTag,"AmsipTest: setUserVisibleHint(false)");
		} else {
    		Log.i(mTag,"AmsipTest: setUserVisibleHint(true)");			
		}
		
		// Hidden: forget the started flag and ask any running task to stop; the rows keep their
		// last results until the next show rebuilds them.
		if(visible == false) {
			previousVisibleToUserStatus	= false;
		    try {			
				if(mAsyncTask!=null) {		
		    		Log.i(mTag,"AmsipTest: It's over");
					if(mAsyncTask.cancel(false)) {
			    		Log.i(mTag,"AmsipTest: task status" + mAsyncTask.getStatus().toString());
					} else {
			    		Log.i(mTag,"AmsipTest: cancelled (not started or already done)");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
    	// don't run the test twice on fragment insertion
    	if(visible == previousVisibleToUserStatus)
    		return;
    	// The flag is set only once the run starts. If the preferences or the view are missing, the
    	// test is skipped until the next call that shows the page.
	    try {			
			// Any earlier run is stopped before mAmsipTests is rebuilt, since that task's
			// callbacks read the field rather than a private copy.
			if(mAsyncTask!=null) {	
	    		Log.i(mTag,"AmsipTest: cancel");	
				if(mAsyncTask.cancel(false)) {
		    		Log.i(mTag,"AmsipTest: task status" + mAsyncTask.getStatus().toString());
				} else {
		    		Log.i(mTag,"AmsipTest: cancelled (not started or already done)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    mAsyncTask = null;
        
    	
	    /* protect against incorrect setUserVisibleHint */
	    if(mConfiguration==null)
	    	return;    
        
		/* SETUP LISTVIEW TESTS */
		final String sip_server   	= mConfiguration.getString("sip_server",   "sip.provider.example");
		final String sip_user 		= mConfiguration.getString("sip_user", 		"testuser");
		final String sip_password 	= mConfiguration.getString("sip_password",	"<SIP_PASSWORD>");
		final String turn_server 	= mConfiguration.getString("turn_server",	"stun.ekiga.net");
		final String alt_port 		= mConfiguration.getString("alt_port",	"");
		final String alt_port_tls 	= mConfiguration.getString("alt_port_tls",	"");
		
		// An empty server or user ends the method before any row is built, leaving the flag false
		// so a later show retries once the settings change.
		if(sip_server==null || sip_server.length()==0 
				|| sip_user==null || sip_user.length()==0)
			return;
		
		// A fresh map is made on every start, and each put below follows its matching
		// test_list.add, so row n and the n-th key are the same test. Between four and ten tests
		// result: four always, two with alt_port, three with a non-empty turn_server and at most
		// one TLS port test.
		mAmsipTests = new LinkedHashMap<String,AmsipTest>();
		
		ArrayList<LinkedHashMap<String, String>> test_list = new ArrayList<LinkedHashMap<String, String>>();  
		
		{
			LinkedHashMap<String, String> item;
			
			item = new LinkedHashMap<String, String>();  
			// The adapter binds this text of a drawable id to the ImageView as that image
			// resource; updateDisplayInfo later swaps it for the green or red arrow.
			item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
			item.put("stitem_title", "REGISTER with UDP");
			item.put("stitem_description", "--");
			test_list.add(item);
			AmsipTest atest = new AmsipTest(sip_server, null, sip_user, sip_password, "UDP", "", 0, getActivity());
			mAmsipTests.put("REGISTER with UDP", atest);
			
			item = new LinkedHashMap<String, String>();  
			item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
			item.put("stitem_title", "REGISTER with TCP");
			item.put("stitem_description", "--");
			test_list.add(item);
			AmsipTest atest_tcp = new AmsipTest(sip_server, null, sip_user, sip_password, "TCP", "", 0, getActivity());
			mAmsipTests.put("REGISTER with TCP", atest_tcp);
			
			item = new LinkedHashMap<String, String>();  
			item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
			item.put("stitem_title", "REGISTER with TLS without certificate check");
			item.put("stitem_description", "--");
			test_list.add(item);
			AmsipTest atest_tls1 = new AmsipTest(sip_server, null, sip_user, sip_password, "TLS", "", 0, getActivity());
			mAmsipTests.put("REGISTER with TLS without certificate check", atest_tls1);
			
			item = new LinkedHashMap<String, String>();  
			item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
			item.put("stitem_title", "REGISTER with TLS with certificates check");
			item.put("stitem_description", "--");
			test_list.add(item);
			// Same as the previous TLS test except for the last argument, 1 instead of 0.
			AmsipTest atest_tls2 = new AmsipTest(sip_server, null, sip_user, sip_password, "TLS", "", 1, getActivity());
			mAmsipTests.put("REGISTER with TLS with certificates check", atest_tls2);

			// Reused for each optional test; the map keeps every instance, so reassigning the
			// variable loses nothing.
			AmsipTest atest2 = null;
			if(alt_port!=null && alt_port.length()>0) {
				item = new LinkedHashMap<String, String>();
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with UDP on port "+alt_port);
				item.put("stitem_description", "--");
				test_list.add(item);
				
				// Alternate-port tests pass server:port as the second argument, e.g. alt_port 5080
				// gives the server name followed by ":5080"; the base tests pass null.
				atest2 = new AmsipTest(sip_server, sip_server+":"+alt_port, sip_user, sip_password, "UDP", "", 0, getActivity());
				mAmsipTests.put("REGISTER with UDP on port "+alt_port, atest2);
				
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with TCP on port "+alt_port);
				item.put("stitem_description", "--");
				test_list.add(item);
				atest2 = new AmsipTest(sip_server, sip_server+":"+alt_port, sip_user, sip_password, "TCP", "", 0, getActivity());
				mAmsipTests.put("REGISTER with TCP on port "+alt_port, atest2);
			}
			
			if(turn_server!=null && turn_server.length()>0) {
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with UDP/STUN");
				item.put("stitem_description", "--");
				test_list.add(item);
				// The STUN tests pass turn_server as the sixth argument where the base tests pass
				// an empty string.
				atest2 = new AmsipTest(sip_server, null, sip_user, sip_password, "UDP", turn_server, 0, getActivity());
				mAmsipTests.put("REGISTER with UDP/STUN", atest2);
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with TCP/STUN");
				item.put("stitem_description", "--");
				test_list.add(item);
				atest2 = new AmsipTest(sip_server, null, sip_user, sip_password, "TCP", turn_server, 0, getActivity());
				mAmsipTests.put("REGISTER with TCP/STUN", atest2);
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with TLS/STUN");
				item.put("stitem_description", "--");
				test_list.add(item);
				atest2 = new AmsipTest(sip_server, null, sip_user, sip_password, "TLS", turn_server, 0, getActivity());
				mAmsipTests.put("REGISTER with TLS/STUN", atest2);
			}
			if(alt_port_tls!=null && alt_port_tls.length()>0) {
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with TLS/PORT "+alt_port_tls);
				item.put("stitem_description", "--");
				test_list.add(item);
				// At most one TLS port test is added: the configured alt_port_tls, or, when none
				// is set and the server name contains a fixed substring, a fixed port. Unlike the
				// alt_port tests, these also pass turn_server.
				atest2 = new AmsipTest(sip_server, sip_server+":"+alt_port_tls, sip_user, sip_password, "TLS", turn_server, 0, getActivity());
				mAmsipTests.put("REGISTER with TLS/PORT "+alt_port_tls, atest2);
			} else if(sip_server.contains("provider.example")) {
				item = new LinkedHashMap<String, String>();  
				item.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right));       
				item.put("stitem_title", "REGISTER with TLS/PORT "+"9091");
				item.put("stitem_description", "--");
				test_list.add(item);
				atest2 = new AmsipTest(sip_server, sip_server+":"+"9091", sip_user, sip_password, "TLS", turn_server, 0, getActivity());
				mAmsipTests.put("REGISTER with TLS/PORT "+"9091", atest2);
			} 
			
		}
		
		
	    // Each row key maps to the view of siptest_entry at the same position in the to array.
	    SimpleAdapter adapter = new SimpleAdapter(
                getActivity().getApplication().getApplicationContext(),test_list, R.layout.siptest_entry,
                new String[] {"stitem_img", "stitem_title", "stitem_description"},
                new int[] {R.id.stitem_img, R.id.stitem_title, R.id.stitem_description});
 
	    setListAdapter(adapter);
	            	    
	    
	    /* setup the progress bar */    
	    if(pb_progress_bar!=null) {
		    previousVisibleToUserStatus = true;
		    pb_progress_bar.setVisibility(View.VISIBLE);
		    pb_progress_bar.setEnabled(true);
		    // Overall percent text; the rows are filled in by onProgressUpdate as the tests
		    // report.
		    tv_progress_bar.setText("0%");
		    
    		/* use an ASyncTask to perform test in background */
		    mAsyncTask =  new AsyncTask<Void, Integer, Integer>() {
			
			@Override
			protected void onPreExecute() {
				Log.i(mTag,"Start AmsipTest");
			}
			
			@Override
			protected Integer doInBackground(Void... unused) {
				try {
					// Looper.prepare throws if this pool thread already has a looper, as when it
					// ran an earlier task; the exception is caught and printed and the run goes
					// on.
					Looper.prepare();
				} catch (Exception e) {				
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						ACRA.getErrorReporter().handleSilentException(e2);
						e2.printStackTrace();
						return 100;
					}		
				}
		
				try {
					// index is the zero-based row sent with publishProgress; index2 is one-based
					// and used only in the log.
					int index = 0;
					int index2 = 0;
					
					for(String key : mAmsipTests.keySet()){
						index2++;
						Log.i(mTag,"AmsipTest Started (" + index2 + "/" + mAmsipTests.size() + ") : " + key);
	
						final AmsipTest mtest = mAmsipTests.get(key);
						
						// Each test is started, polled and stopped before the next one starts, so
						// only one AmsipTest is active at a time.
						mtest.StartAmsipLayer();
						
						/* duration: 32 sec at most */
						int loop = 0;
						int last_progress = 0;
						// Polls every 50 ms up to 32*20 = 640 times, so a test that never sets
						// isDone is left after about 32 s. Progress is published only when
						// mProgress rose, e.g. readings 10, 10, 40 publish 10 and 40.
						while(!isCancelled() && !mtest.isDone && loop<32*20) {
							if(last_progress<mtest.mProgress) {
								publishProgress(index, mtest.mProgress);		    				
								last_progress = mtest.mProgress;
							}
							loop++;
							Thread.sleep(1000/20, 0);
						}
						// On cancellation the test is stopped and null is returned, so
						// onCancelled(Integer) gets null and onPostExecute does not run.
						if(isCancelled()) {	
							mtest.StopAmsipLayer();
							
				    		Log.i(mTag,"AmsipTest Ended (killed)");
				    		return null;
						}
						
						// After a final code of 200, wait up to 3*20 = 60 polls, about 3 s, for
						// count_200ok to reach 3; any other code moves straight on to the final
						// publish.
						if(mtest.last_code == 200) {
							loop   = 0;
							while(!isCancelled() && loop<3*20) {
								if(last_progress<mtest.mProgress) {
									publishProgress(index, mtest.mProgress);		    				
									last_progress = mtest.mProgress;
								}
								if(mtest.count_200ok >= 3) {
									// wait 3 x 200 OK
									Log.i(mTag,"AmsipTest Ended (after 3 200 Ok)");
									break;
								}
								loop++;
					
								Thread.sleep(1000/20, 0);
							}
					
							Log.i(mTag,"AmsipTest Ended (val=" + loop + ")");
						}
						if(isCancelled()) {	
							mtest.StopAmsipLayer();
							
				    		Log.i(mTag,"AmsipTest Ended (killed)");
				    		return null;
						}
						
						/* draw final answer */
						publishProgress(index, mtest.mProgress);
						
						// The test is stopped only after its final state was published, even if
						// progress did not rise, so its row shows the last answer.
						mtest.StopAmsipLayer();

			    		Log.i(mTag,"AmsipTest Ended");
		
						/* launch next test */
						index++;
					}
				}
				catch(Exception e) {
					// Any exception, including an interrupted sleep, ends the whole run: it is
					// reported silently through ACRA and 100 is returned, so onPostExecute still
					// hides the bar while later rows stay at "--".
					ACRA.getErrorReporter().handleSilentException(e);
					e.printStackTrace();
				}
				return 100;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				try {
			       	// values[0] is the zero-based row and values[1] the test's percent. If the
			       	// fragment is detached, getActivity() returns null and the exception is caught
			       	// below.
			       	getActivity().runOnUiThread(new Runnable() {
			          	  @Override
			          	  public void run() {
									        /* print progress on screen */
					    	int index = 0;
					    	for(String key : mAmsipTests.keySet()){
				    			index++;
								Log.i(mTag,"AmsipTest Checking (" + index + "/" + mAmsipTests.size() + ") : " + key);

					    		final AmsipTest mtest = mAmsipTests.get(key);
									
							    // Matches the key at position values[0]; this relies on
							    // mAmsipTests and the list rows sharing their order.
							    if ( (index-1) == values[0]) {
							    	updateDisplayInfo(mtest, values[0], values[1]);
							    	break;
							    }
					    	}

			          	  }
			            });

				} catch (Exception e1) {
					// not really a big deal if failed
					e1.printStackTrace();
				}	
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// result is 100 after a normal finish or after an exception in the loop.
				if(result==null)
					Log.i(mTag,"AmsipTest onPostExecute / result = null");
				else
					Log.i(mTag,"AmsipTest onPostExecute / result = " + result.toString());
				
				try {					
					Toast.makeText(getActivity().getApplicationContext(), "Test completed!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
		       	
		       	try {
					// Runs only when the task was not cancelled, so the bar is hidden only after a
					// completed or failed run.
					getActivity().runOnUiThread(new Runnable() {
					  @Override
					  public void run() {
					        /* print progress on screen */
					        updateDisplayInfoOnEnd();
					  }
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
		        	
			}
			@Override
			protected void onCancelled() {
				Log.i(mTag,"AmsipTest onCancelled");
				try {
					Toast.makeText(getActivity().getApplicationContext(), "Test cancelled!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void onCancelled(Integer result) {
				// result is null when a loop saw the cancellation, or 100 when the cancellation
				// came after the last test's checks.
				if(result==null)
					Log.i(mTag,"AmsipTest onCancelled / result = null");
				else
					Log.i(mTag,"AmsipTest onCancelled / result = " + result.toString());
				
				try {					
					Toast.makeText(getActivity().getApplicationContext(), "Test cancelled!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		    mAsyncTask.execute((Void[]) null);
	    } else {
	    	Log.e(mTag, "setUserVisibleHint called AFTER onCreateView...");
	    }
    }
    

	// ----------------------------------------------------------------------------------------------------------------------------	
	protected void updateDisplayInfo(AmsipTest mtest, int position, int percent){
	    // getItem returns the map from test_list itself, so the puts below change the row in place
	    // and notifyDataSetChanged binds it again.
	    SimpleAdapter adapter = (SimpleAdapter)getListAdapter();
		// The row position equals the test's index in mAmsipTests.
		LinkedHashMap<String, String> selectedItem = (LinkedHashMap<String, String>)adapter.getItem(position);
		
		// Row text: the test's own percent, its last reason, and its list of answer codes on a
		// second line.
		selectedItem.put("stitem_description", percent + "% / Flow: "+mtest.last_reason+"\n"+mtest.answers_code_list);
		
		
		// Any 2xx last code gives a green arrow; every other code gives red.
		if(mtest.last_code>=200 && mtest.last_code<300) {
			selectedItem.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right_green));       
		} else {
			selectedItem.put("stitem_img", String.valueOf(R.drawable.icon_arrow_right_red));	
		}
		
		adapter.notifyDataSetChanged();

		// overall progress: share of tests already completed
		percent    = 100*(position)/mAmsipTests.size();
		
		tv_progress_bar.setText(percent+"%");
		
	}
	
		protected void updateDisplayInfoOnEnd(){
			// Called after the run ends: the bar is disabled, hidden and its progress set to the
			// test count.
			pb_progress_bar.setEnabled(false);
			pb_progress_bar.setVisibility(View.INVISIBLE);
	    	pb_progress_bar.setProgress(mAmsipTests.size());
			tv_progress_bar.setText("100 %");
		}

}
