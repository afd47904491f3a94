/*
 * Hosts three tabbed activities under an ad banner and holds the static database adapter that the
 * tabs and the backup routines share. The adapter is opened in onCreate and closed at its end,
 * then reopened in onResume and closed in onPause, so it is open while the activity is in the
 * foreground. saveDb writes each feeding row as one tab-separated line to a text file on external
 * storage. loadDb empties the table and rebuilds it from that file, so the two must agree on field
 * order and on the empty-value marker.
 */
package com.norsavel.android.nursingtimer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FeedingTabWidget extends TabActivity {
    private TabHost tabHost;
    /**
     * Static so that loadDb and saveDb, which take only a Context, can reach the database; both
     * expect it to be set and open, as it is between onResume and onPause.
     */
    public static FeedingDbAdapter mDbHelper;
	private AdView adView;
    /**
     * Bundle key for the index of the selected tab, written in onSaveInstanceState and read in
     * onCreate and onRestoreInstanceState.
     */
    private static final String CURRENTTAB = "CurrentTab";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new FeedingDbAdapter(this);
        mDbHelper.open();
        setContentView(R.layout.main);
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

        
        Resources res = getResources(); // Resource object to get strings
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent(this, MainActivity.class);
        // Tabs are added in the order main, list, summary, so indexes 0, 1 and 2 are what
        // setCurrentTab and the saved state refer to.
        spec = tabHost.newTabSpec("artists").setIndicator(res.getString(R.string.main_tab))
        .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent(this, ListDataActivity.class);
        spec = tabHost.newTabSpec("albums").setIndicator(res.getString(R.string.list_tab))
        .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent(this, SummaryActivity.class);
        spec = tabHost.newTabSpec("songs").setIndicator(res.getString(R.string.summary_tab))
        .setContent(intent);
        tabHost.addTab(spec);
        // A fresh start shows the main tab; after recreation the saved index is used, e.g. 2
        // reopens the summary tab.
        if (savedInstanceState == null) {
	        tabHost.setCurrentTab(0);
        } else {
        	tabHost.setCurrentTab(savedInstanceState.getInt(CURRENTTAB));
        }
        // Closing here is balanced by onResume, which follows onCreate and reopens the adapter.
        mDbHelper.close();
    }
   
    @Override
    protected void onPause() {
    	super.onPause();
    	mDbHelper.close();
    }
    
    @Override
    protected void onResume() {
    	// Opened before calling the superclass, so the adapter is already open when the base
    	// class's resume work runs.
    	mDbHelper.open();
    	super.onResume();
    }
    @Override
    protected void onDestroy() {
    	adView.destroy();
    	super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	savedInstanceState.putInt(CURRENTTAB, tabHost.getCurrentTab());
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is checked before use, and any exception while applying the saved index falls
        // back to the main tab at index 0.
        if (savedInstanceState != null) {
        	try {
        		if (savedInstanceState.containsKey(CURRENTTAB)) {
			        tabHost.setCurrentTab(savedInstanceState.getInt(CURRENTTAB));
        		}
        	} catch (Exception e) {
        		tabHost.setCurrentTab(0);
        	}
        }
    }    
    
    /**
     * Writes a marker for null or empty values, and turns tabs and line breaks into spaces. This
     * keeps every row on one line of exactly six tab-separated fields. split drops trailing empty
     * strings, so an empty note would otherwise give 5 fields and the row would be rejected on load.
     */
    private static String conditionString(String st) {
    	if (st == null || st.length() == 0) {
    		st = "NULL_STRING"; 
    	} else {
	    	if (st.contains("\t")) {
	    		st = st.replace('\t', ' ');
	    	}
	    	st = st.replace('\n', ' ').replace('\r', ' ');
    	}
    	return st;
    }
    /**
     * Reverses conditionString's marker: the marker becomes an empty string and any other text
     * comes back unchanged, so tabs and line breaks that were turned into spaces stay spaces.
     */
    private static String unconditionString(String st) {
    	if (st.compareTo("NULL_STRING") == 0) {
    		st = "";
    	}
    	return st;
    }
    
    /**
     * Restores only from nurse.txt in the backup folder; nurse_upgrade.txt, written by an
     * automatic save, is not read. Each failure is reported with a short toast.
     */
    public static void loadDb(Context ctx) {
    	File dirFile,sdCard;
    	BufferedReader inputStream;
       	if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0) {
    		Toast.makeText(ctx, "Cannot load data because no external storage", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	sdCard = Environment.getExternalStorageDirectory();
    	dirFile = new File(sdCard.getAbsolutePath() + File.separator + "external_sd" + File.separator + "lanishinc_backup", "nurse.txt");
    	if (!dirFile.exists()) {
    		Toast.makeText(ctx, "Failed to load data because no backup found", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	try {
    		inputStream = new BufferedReader(new FileReader(dirFile));
    	} catch (IOException e) {
    		Toast.makeText(ctx, "Failed open backup file", Toast.LENGTH_SHORT).show();
    		return;
    	}

    	// Delete old data
    	mDbHelper.deleteData();
    	// Set by any malformed row. Such rows are skipped, the rest still load, and one toast is
    	// shown at the end however many rows failed.
    	boolean error = false;
    	String[] parse;
    	try {
    		String line = inputStream.readLine();
    		while (line != null) {
    			parse = line.split("\t");
    			// Rows need exactly six fields, in the order saveDb writes them: type, volume,
    			// side, duration, start, note. For example "2\t120\t1\t15:00\t5000\tNULL_STRING"
    			// loads type 2, volume "120", side 1, duration "15:00", start 5000 and an empty
    			// note.
    			if (parse.length == 6) {
    				try {
    					// Bad numbers in type, side or start, and types above 4, all land in the
    					// NumberFormatException handler, which marks the row as bad.
    					int typeOrdinal = Integer.parseInt(parse[0]);
    					if (typeOrdinal > 4) {
    						// Feed types above the known range are rejected
    						throw new NumberFormatException(); 
    					}
	    				FeedType ft = FeedingDbAdapter.getFeedType(typeOrdinal);
    					StartSide ss = FeedingDbAdapter.getStartSide(Integer.parseInt(parse[2]));
	    				long start = Long.parseLong(parse[4]);
	    				String volume = unconditionString(parse[1]);
	    				String dur = unconditionString(parse[3]);
	    				String note = unconditionString(parse[5]);
	    				mDbHelper.createFeeding(ft, ss, volume, start, dur, note);
    				} catch (NumberFormatException e) {
    					error = true;
    				}
    			} else {
    				error = true;
    			}
    			line = inputStream.readLine();
    		}
    	} catch (IOException e) {
    		Toast.makeText(ctx, "Error reading backup file", Toast.LENGTH_SHORT).show();
    		return;
    	}
  	  	if (error) {
  	  		Toast.makeText(ctx, "Error reading backup file entry", Toast.LENGTH_SHORT).show();
  	  	}
    	try {
    		inputStream.close();
    	} catch (IOException e) {
    		Toast.makeText(ctx, "Error closing file", Toast.LENGTH_SHORT).show();
    	}
  	  	
    }
    /**
     * When auto is true, every toast is suppressed and the file is nurse_upgrade.txt instead of
     * nurse.txt, so an automatic save never overwrites the backup that loadDb reads.
     */
    public static void saveDb(Context ctx, boolean auto) {
    	File dirFile,sdCard;
        BufferedWriter os;
        Cursor mCursor;
    	
       	if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0) {
       		if (!auto) {
	    		Toast.makeText(ctx, "Cannot export data because no external storage", Toast.LENGTH_SHORT).show();
       		}
    		return;
    	}
    	
    	sdCard = Environment.getExternalStorageDirectory();
    	dirFile = new File(sdCard.getAbsolutePath() + File.separator + "external_sd", "lanishinc_backup");
    	
    	// mkdirs creates the whole path, including external_sd, when it is absent; saving stops if
    	// that fails.
    	if ((!dirFile.exists()) && (!dirFile.mkdirs())) {
    		if (!auto) {
	    		Toast.makeText(ctx, "Failed to create dirrectory", Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}

    	if (auto) {
        	dirFile = new File(dirFile, "nurse_upgrade.txt");
    	} else {
    		dirFile = new File(dirFile, "nurse.txt");
    	}
    	
    	
    	try {
    		// The FileWriter below truncates an existing file, so each save replaces the earlier
    		// backup instead of appending to it.
    		dirFile.createNewFile();	
    	} catch (IOException e) {
    		if (!auto) {
    			Toast.makeText(ctx, "cannot create file", Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	try {
    		os = new BufferedWriter(new FileWriter(dirFile));
    	} catch (IOException e) {
    		if (!auto) {
    			Toast.makeText(ctx, "cannot open file", Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	
    	mCursor = mDbHelper.fetchAllFeedings();
        if (mCursor == null) {
        	if (!auto) {
        		Toast.makeText(ctx, "no data to backup", Toast.LENGTH_SHORT).show();
        	}
    		return;
        }    	
        mCursor.moveToFirst();
 	  	try {
    	  	// Writes cursor columns 1 to 6 of each row and skips column 0. Numeric fields are
    	  	// written as they are, while the text fields go through conditionString.
    	  	for (int i=0; i<mCursor.getCount(); i++) {
    	  		// Columns: type, volume, last side, duration, start, note
	  	  		os.write(Integer.toString(mCursor.getInt(1)) + "\t");
	  	  		os.write(conditionString(mCursor.getString(2)) + "\t");
	  	  		os.write(Integer.toString(mCursor.getInt(3)) + "\t");
	  	  		os.write(conditionString(mCursor.getString(4)) + "\t");
	  	  		os.write(Long.toString(mCursor.getLong(5)) + "\t");
	  	  		os.write(conditionString(mCursor.getString(6)));
	  	  		os.newLine();
    	  		mCursor.moveToNext();
    	  	}
    	  	if (!auto) {
    	  		Toast.makeText(ctx, "Successfully backed up data", Toast.LENGTH_SHORT).show();
    	  	}
    	} catch (IOException e) {
    		mCursor.close();
    		try {
    			os.close();
    		} catch (IOException e2) {
    		}
    		if (!auto) {
    			Toast.makeText(ctx, "error writing data", Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	try {
    		// Flushing before close pushes the buffered lines to the file; an error here is
    		// reported apart from a write error.
    		os.flush();
    		os.close();
    	} catch (IOException e) {
    		mCursor.close();
    		if (!auto) {
    			Toast.makeText(ctx, "error finalizing data", Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	mCursor.close();
    }
}
