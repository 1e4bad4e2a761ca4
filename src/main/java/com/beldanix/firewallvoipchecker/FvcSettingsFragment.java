/*
 * Shows a settings page for six SIP-related values kept in the app's default SharedPreferences:
 * SIP server, user, password, TURN server and two alternate ports. onCreate fetches the
 * preferences. onCreateView inflates the layout, fills each EditText from its preference key, then
 * attaches a TextWatcher that writes the field back on every edit, so stored values follow the
 * text with no save step. showPage re-reads the same keys into the fields and depends on onCreate
 * and onCreateView having run first. The other lifecycle overrides only log around their super
 * calls.
 */
package com.beldanix.firewallvoipchecker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FvcSettingsFragment extends Fragment {
	/**
	 * Log tag shared by every Log call in this class, including those inside the anonymous
	 * watchers.
	 */
	private final String mTag = "FvcSettingsFragment";
	
    /**
     * Holds the number passed to init, or 1 when the fragment has no arguments; nothing else in
     * this class reads it.
     */
    int fragVal;
	/**
	 * Assigned in onCreate and read by onCreateView, the watchers and showPage, so none of those
	 * may run before onCreate.
	 */
	private SharedPreferences mConfiguration;
	
    /**
     * Factory that passes val through the arguments Bundle. The fragment framework keeps that
     * Bundle and restores it when the fragment is recreated, which a constructor parameter would
     * not survive.
     */
    static FvcSettingsFragment init(int val) {
        FvcSettingsFragment fragment = new FvcSettingsFragment();

        // Supply val input as an argument.
        Bundle args = new Bundle();
        args.putInt("val", val);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The paired "lifecycle" and "eof" log lines bracket each super call, so the log shows
        // what happened inside the framework's handling.
        Log.i(mTag, "lifecycle: onCreate");
        super.onCreate(savedInstanceState);
        // For example, init(3) yields 3 here, while a fragment created without arguments falls
        // back to 1.
        fragVal = getArguments() != null ? getArguments().getInt("val") : 1;
        Log.i(mTag, "lifecycle: eof onCreate");
    	// getActivity() is non-null at this point because attachment comes before creation. The
    	// application context is used so the preferences object is not tied to this activity
    	// instance.
    	mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
      Log.i(mTag, "lifecycle: onDestroy");
      super.onDestroy();
      Log.i(mTag, "lifecycle: eof onDestroy");
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(mTag, "lifecycle: onAttach");
        super.onAttach(activity);
        Log.i(mTag, "lifecycle: eof onAttach");
    }

    @Override
    public void onDetach() {
        Log.i(mTag, "lifecycle: onDetach");
        super.onDetach();
        Log.i(mTag, "lifecycle: eof onDetach");
    }

    @Override
    public void onPause() {
        Log.i(mTag, "lifecycle: onPause");
        super.onPause();
        Log.i(mTag, "lifecycle: eof onPause");
    }

    @Override
    public void onResume() {
        Log.i(mTag, "lifecycle: onResume");
        super.onResume();
        Log.i(mTag, "lifecycle: eof onResume");
    }

    @Override
    public void onStart() {
        Log.i(mTag, "lifecycle: onStart");
        super.onStart();
        Log.i(mTag, "lifecycle: eof onStart");
    }

    @Override
    public void onStop() {
        Log.i(mTag, "lifecycle: onStop");
        super.onStop();
        Log.i(mTag, "lifecycle: eof onStop");
    }

    @Override
    public void onDestroyView() {
        Log.i(mTag, "lifecycle: onDestroyView");
        super.onDestroyView();
        Log.i(mTag, "lifecycle: eof onDestroyView");
    }
    
    /**
     * View references set in onCreateView; they stay null until then, so showPage must not be
     * called before the view exists.
     */
    private EditText et_sip_server;
    private EditText et_sip_user;
    private EditText et_sip_password;
    private EditText et_turn_server;
	private EditText et_alt_port;
	private EditText et_alt_port_tls;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Initiate the fragment layout
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        
        TextView tvFragName = view.findViewById(R.id.fragment_subtitle);
        // Because the last concatenated piece is empty, the subtitle always ends with a trailing
        // slash after the brand.
        tvFragName.setText("Device:" + Build.MODEL + "/"+
        		Build.VERSION.RELEASE + "/" +
        		Build.DEVICE + "/" +
        		Build.BRAND + "/" +
        		"");
        Log.i(mTag, "HW-INFO:" +Build.MODEL);
        Log.i(mTag, "HW-INFO:" +Build.VERSION.RELEASE);
        Log.i(mTag, "HW-INFO:" +Build.DEVICE);
        Log.i(mTag, "HW-INFO:" +Build.BRAND);

        et_sip_server = view.findViewById(R.id.et_sip_server);
        et_sip_user = view.findViewById(R.id.et_sip_user);
        et_sip_password = view.findViewById(R.id.et_sip_password);
        et_turn_server = view.findViewById(R.id.et_turn_server);
        et_alt_port = view.findViewById(R.id.et_alt_port);
        et_alt_port_tls = view.findViewById(R.id.et_alt_port_tls);
    	// Each default applies only when the key has never been stored. The fields are filled
    	// before any watcher is attached, so this initial load writes nothing back.
    	String sip_server = mConfiguration.getString("sip_server", "sip.provider.example");
    	et_sip_server.setText(sip_server);
    	String sip_user = mConfiguration.getString("sip_user", "demouser");
    	et_sip_user.setText(sip_user);
    	String sip_pass = mConfiguration.getString("sip_password", "YOUR_SIP_PASSWORD");
    	et_sip_password.setText(sip_pass);
    	String turn_server = mConfiguration.getString("turn_server", "stun.ekiga.net");
    	et_turn_server.setText(turn_server);
    	String alt_port = mConfiguration.getString("alt_port", "");
    	et_alt_port.setText(alt_port);
    	String alt_port_tls = mConfiguration.getString("alt_port_tls", "");
    	et_alt_port_tls.setText(alt_port_tls);

    	// afterTextChanged fires after every single edit and saves the whole current text read
    	// from the field, not from s. apply updates the in-memory preferences at once and writes
    	// to disk in the background.
    	et_sip_server.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void afterTextChanged(Editable s) {
    			Log.i(mTag, "saving sip server");
    			SharedPreferences.Editor editor = mConfiguration.edit();
    			editor.putString("sip_server", et_sip_server.getText().toString());
    			editor.apply();
    		}

    		// Empty because TextWatcher requires all three callbacks; only afterTextChanged does
    		// work.
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {

    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {

    		}
    	});

    	et_sip_user.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void afterTextChanged(Editable s) {
    			Log.i(mTag, "saving sip user");
				SharedPreferences.Editor editor = mConfiguration.edit();
				editor.putString("sip_user", et_sip_user.getText().toString());
				editor.apply();
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {

    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {

    		}
    	});

    	// The password is saved as an ordinary string under the same preferences as the other
    	// fields.
    	et_sip_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.i(mTag, "saving sip password");
				SharedPreferences.Editor editor = mConfiguration.edit();
				editor.putString("sip_password", et_sip_password.getText().toString());
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

    	et_turn_server.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.i(mTag, "saving turn server");
				SharedPreferences.Editor editor = mConfiguration.edit();
				editor.putString("turn_server", et_turn_server.getText().toString());
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

    	// Port text is stored as a string with no parsing, so empty or non-numeric input is saved
    	// exactly as typed.
    	et_alt_port.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.i(mTag, "saving alt port");
				SharedPreferences.Editor editor = mConfiguration.edit();
				editor.putString("alt_port", et_alt_port.getText().toString());
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

    	et_alt_port_tls.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.i(mTag, "saving alt port tls");
				SharedPreferences.Editor editor = mConfiguration.edit();
				editor.putString("alt_port_tls", et_alt_port_tls.getText().toString());
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

        return view;
    }

	/**
	 * Reloads every field from the stored preferences. It needs mConfiguration from onCreate and
	 * the EditText fields from onCreateView.
	 */
	public void showPage() {
		Log.i(mTag, "loading preference");

    	String sip_server = mConfiguration.getString("sip_server", "sip.provider.example");
    	// Unlike the load in onCreateView, the watchers are already attached here. Each setText
    	// therefore triggers a save that writes the value back, so a default value shown for a
    	// missing key becomes stored.
    	et_sip_server.setText(sip_server);
    	String sip_user = mConfiguration.getString("sip_user", "demouser");
    	et_sip_user.setText(sip_user);
    	String sip_pass = mConfiguration.getString("sip_password", "YOUR_SIP_PASSWORD");
    	et_sip_password.setText(sip_pass);
    	String turn_server = mConfiguration.getString("turn_server", "stun.ekiga.net");
    	et_turn_server.setText(turn_server);
    	String alt_port = mConfiguration.getString("alt_port", "");
    	et_alt_port.setText(alt_port);
    	String alt_port_tls = mConfiguration.getString("alt_port_tls", "");
    	et_alt_port_tls.setText(alt_port_tls);
	}
	
	/**
	 * Has an empty body, so calling it changes nothing.
	 */
	public void quitPage() {
		
	}
}
