/*
 * Copies the bundled raw certificate resource into a "certificate" folder under the app's private
 * files directory, then builds a three-page ViewPager of fragments. The previous and next buttons
 * and the page-change listener all share current_item. The buttons step it within 0..ITEMS-1 and
 * move the pager. A swipe overwrites it with the selected position. Each of these paths hides the
 * soft keyboard first. The static adapter maps page 0 to the settings fragment, page 1 to network
 * tests and every other position to SIP tests, passing each fragment its position.
 */
package com.beldanix.firewallvoipchecker;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FvcMainActivity extends FragmentActivity {
    private final String mTag = "FvcMainActivity";
    ViewPager mPager;
    MyAdapter mAdapter;
    /**
     * Page count returned by the adapter and upper bound for the next button; with 3 pages the
     * last index is ITEMS - 1 = 2.
     */
    static final int ITEMS = 3;
    /**
     * Mirrors the pager's page so button steps start from wherever a swipe left the user.
     */
    int current_item = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(mTag, "lifecycle: onCreate");
        super.onCreate(savedInstanceState);

	      Log.i(mTag,"job(start) download roots.pem");
	      // Opened outside the copy's try so the outer finally closes it whether or not the copy
	      // succeeds.
	      InputStream in = getResources().openRawResource(R.raw.roots);
	      try {
		        Context c = getApplicationContext();
		        File files_path = c.getFilesDir();
		        File certificate_path = new File(files_path, "certificate/");
		        // mkdirs returns false when the folder already exists, so later launches skip the
		        // log but still copy.
		        if (certificate_path.mkdirs()) {
			          Log.i(mTag,"Directory created: [" + certificate_path.toString() + "]");
		        }

		        File outputFile = new File(certificate_path, "roots.pem");
		        // FileOutputStream truncates an existing file, so every launch rewrites roots.pem
		        // from the resource. If opening fails, the outer catch handles it and only the
		        // input stream is closed.
		        OutputStream out = new FileOutputStream(outputFile);
		        try {
			          byte[] buffer = new byte[1024];
			          int numRead;
			          // Copies in chunks of up to 1024 bytes until read returns -1; writing
			          // numRead bytes keeps a short final chunk from being padded.
			          while ( (numRead = in.read(buffer)) != -1 ) {
				            out.write(buffer, 0, numRead);
			          }
			          out.flush();
			          Log.i(mTag,"job(start) download roots.pem DONE");
		        }
		        catch (Exception e) {
			          e.printStackTrace();
		        } finally {
			          try {
				            out.close();
			          } catch (Exception e) {
				            e.printStackTrace();
			          }
		        }
	      } catch (Exception e) {
		        // Failures are only printed, so the UI below is built even when the certificate
		        // copy fails.
		        e.printStackTrace();
	      } finally {
		        try {
			          in.close();
		        } catch (IOException e) {
			          e.printStackTrace();
		        }
	      }
        
        //Fill the ViewPager with all the fragments
        setContentView(R.layout.fragment_pager);
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        //If "previous" is pressed in the first fragment then it remains on it.
        //If it's pressed on other fragments the previous fragment is shown.
        final Button previous = findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first page the press is ignored and the keyboard is left as it is.
                if (current_item == 0) {
                    return;
                } else {
                    hideSoftKeyBoard();
                    current_item--;
                    // setCurrentItem also fires onPageSelected, which stores the same index again.
                    mPager.setCurrentItem(current_item);
                }
            }
        });
        
        //If "next" is pressed in the last fragment then it remains on it.
        //If it's pressed on other fragments the following fragment is shown.
        final Button next = findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current_item == ITEMS - 1) {
                    return;
                } else {
                    hideSoftKeyBoard();
                    current_item++;
                    mPager.setCurrentItem(current_item);
                }
            }
        });
        
        //Hide the SoftKeyboard and remember the page each time a page is selected
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
				        Log.i(mTag, "lifecycle: onPageSelected: " + position);
                hideSoftKeyBoard();
                // Keeps buttons consistent with swipes: swiping from page 0 to 2 sets current_item
                // to 2, so next then does nothing.
                current_item = position;
            }
        });
        Log.i(mTag, "lifecycle: eof onCreate");
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }
    
    private void hideSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when an input method is currently active and a view has the focus.
        if(imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }
    
    /**
     * The state adapter may destroy off-screen fragments and call getItem again to recreate them,
     * so getItem must build a new instance each time.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
		    public MyAdapter(FragmentManager fm) {
            super(fm);
		    }
		    
		    @Override
		    public int getCount() { return ITEMS; }
		    
		    @Override
		    public Fragment getItem(int position) {
            // Position 2, or any position outside 0 and 1, falls to the default branch and gets
            // the SIP tests fragment.
            switch (position) {
            case 1:
                return FvcNetworkTestsFragment.init(position);
            case 0:
                return FvcSettingsFragment.init(position);
            default:
                return FvcSipTestsFragment.init(position);
            }
		    }
    }
}
