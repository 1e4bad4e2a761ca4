/*
 * Runs one of four connectivity checks, chosen by an integer test case fixed at construction:
 * network availability, DNS lookup of the configured domain, DNS lookup of the STUN server name,
 * or a NAT query through the shared AmsipTask. The caller builds it with the parent Activity,
 * which is used to reach the ConnectivityManager. GetTestInfo supplies a label for the check, and
 * StartTest runs it synchronously. StartTest leaves its outcome in the public result, failure and
 * mProgress fields and returns 0 on success or -1 on failure.
 */
package com.beldanix.firewallvoipchecker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldanix.amsip.AmsipTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkTest {

	private Activity mParentActivity;
	private AmsipTask mAmsipTask;
        
	private String mDomain;
	private String mUsername;
	private String mPassword;
	private String mProtocol;    
	private String mStunserver;          
	/**
	 * Selects the branch in both GetTestInfo and StartTest; only 0 to 3 have branches.
	 */
	int mTestCase;
	/**
	 * Outputs the caller reads after StartTest returns; mProgress runs from 0 to 100.
	 */
	public int mProgress;
	public String result;
	public boolean failure;	
	private static final String mTag="NetworkTest";
	
	public NetworkTest ( int testcase,
			String domain, String username, String password, String protocol,	String stunserver,
			Activity ParentActivity					)
	{
		mProgress = 0;
		result = "";
		failure = false;
		
		mTestCase	= testcase;    
	  	mDomain		= domain;    
	  	mUsername	= username;    
	  	mPassword	= password;  
	  	mProtocol	= protocol;       
	  	mStunserver	= stunserver;       
	  	mParentActivity = ParentActivity;
	}

	/**
	 * Any test case outside 0 to 3 keeps the "unknown test" label.
	 */
	public String GetTestInfo () 
	{
		    String r = "unknown test";
		switch ( mTestCase ) {
		    case 0:	r = "Check network access"; 	break;
		    case 1:	r = "DNS operation on sip server"; 					break;   
		    case 2:	r = "DNS operation on turn server"; 				break;  
		    case 3:	r = "Check NAT type";	 				break;             
		}
		return r;
	}

	public int StartTest ()
	{
	    // Network state is read once before the switch, so every branch works from the same
	    // snapshot; null means there is no active network.
	    ConnectivityManager cm = (ConnectivityManager) mParentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		  
		// Resetting the outputs first stops a repeated StartTest on the same instance from keeping
		// the previous run's failure flag.
		result = "unknown test";
		mProgress = 0;
		failure = false;
		switch ( mTestCase ) {
		    case 0:
		    { 
		    	if ( networkInfo == null ){
			  		result = "no network"; failure = true; mProgress = 100;
			  		return -1;
		    	}

		    	// Progress moves in two halves: 50 once an active network exists, then 100 once it
		    	// is connected.
		    	mProgress += 50;
		    	  if ( networkInfo.isConnected() == false){
		    		result = "network is not yet connected"; failure = true; mProgress = 100;
		    		return -1;
		    	  }
		    	mProgress += 50;
		    	result = "network: "+ networkInfo.getTypeName();
		    	// A subtype of 0 carries no subtype, so the subtype name is appended only for
		    	// positive values.
		    	if ( networkInfo.getSubtype() > 0 ) {
		    		result = result + " subnetwork: "+ networkInfo.getSubtypeName();		    		
		    	}
		    	return 0;
		    }  
		    
		    case 1: 
		    { 
				if ( networkInfo == null ){
			  		result = "no network"; failure = true; mProgress = 0;
			  		return -1;
				}
				  if ( networkInfo.isConnected() == false){
					result = "network is not yet connected"; failure = true; mProgress = 0;
					return -1;
				  }
		        try {
			    	mProgress += 50;

		            // The lookup blocks the calling thread, with mProgress at 50 meanwhile; a name
		            // that cannot be resolved throws UnknownHostException, which is handled below.
		            InetAddress address = InetAddress.getByName(mDomain);

		            if ( address == null ){
			  			result = mDomain+" resolve as 0.0.0.0";
		            } else {
		            	result = mDomain+" resolve as "+address.getHostAddress();
		            }
			    	mProgress += 50;
		            return 0;
		        } 
		        catch (UnknownHostException e) {
		    		mProgress = 100;
		  			result = "DNS: UnknownHostException exception";
		    		failure = true;
		            return -1;
		        } 
		    }       
		    case 2:	
			{ 			 
	 			if ( networkInfo == null ){
		  			result = "no network"; failure = true; mProgress = 0;
		  			return -1;
	   			}
	 			
	 			if (  networkInfo.isConnected() == false){
		  			result = "network is not yet connected"; failure = true; mProgress = 0;
		  			return -1;
	 			}
	 			try {
			    	mProgress += 50;
		            // Same flow as case 1, but it resolves mStunserver instead of mDomain.
		            InetAddress address = InetAddress.getByName(mStunserver);

		            
		            if ( address == null ){
	  					result = mStunserver+" resolve as 0.0.0.0";
		            }
		            else
		            {
		            	result = mStunserver+" resolve as "+address.getHostAddress();
		            }
			    	mProgress += 50;
		            return 0;
		        } 
		        catch (UnknownHostException e) {
		    		mProgress = 100;
	    			result = "DNS: UnknownHostException exception";
	        		failure = true;
	                return -1;
		        }  			 
			} 
		    case 3:	
	 			if ( networkInfo == null ){
		  			result = "no network"; failure = true; mProgress = 0;
		  			return -1;
	 			}
	 			
	 			if (  networkInfo.isConnected() == false){
		  			result = "network is not yet connected"; failure = true; mProgress = 0;
		  			return -1;
	 			}
				// A null task is reported as code 0, and a nonzero global_failure as code 1; both
				// leave progress at 10.
				AmsipTask atask = AmsipTask.getAmsipTask();
				if ( atask == null ) {
					result = "global failure(0) // contact support"; 
					mProgress = 10; failure = true;
					return -1;
				}
				if ( AmsipTask.global_failure != 0 ) {
					result = "global failure(1) // contact support"; 
					mProgress = 10; failure = true; 
					return -1;
				}
				// Whatever text the call returns becomes the result, and the branch reports
				// success whatever that text says.
				result = atask.amnetworkgetnatinfo (mStunserver, 3478);
				mProgress = 100;
	 			return 0;
	}
	  	// Reached only for an unmatched test case, so it returns 0 with failure false and result
	  	// "unknown test".
	  	return 0;
}
  
};
