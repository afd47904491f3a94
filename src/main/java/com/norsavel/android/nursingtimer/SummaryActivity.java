/*
 * Displays a text summary of the feeding records and offers menu actions to delete, back up,
 * import or upgrade them. Every value shown is read from the static database helper held by
 * FeedingTabWidget, so that helper must exist before this activity resumes. onCreate looks up the
 * six text views once, and onResume refills them through refreshData. Delete and import go through
 * a yes/no dialog identified by an integer id. Their positive buttons change the database and then
 * call refreshData again, so the screen shows the new state straight away.
 */
package com.norsavel.android.nursingtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * This class contains the logic for the summary page.
 * The summary page takes the current summary data and displays them in 
 * text form in the activity.  It enables the deletion of the database.
 */
public class SummaryActivity extends Activity {
	
	/**
	 * These ids are passed to showDialog from the menu handler and matched in onCreateDialog; they
	 * must stay distinct from each other.
	 */
	static final int DELETE_DIALOG_ID=2;
	static final int IMPORT_DIALOG_ID=3;
	
	/* elements of the layout which will be populated by this activity. */
	
	private TextView lastBottle;
	private TextView lastNurse;
	private TextView lastPump;
	private TextView dayPump;
	private TextView dayNurse;
	private TextView dayBottle;
	private Resources res;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_activity);        
        // Kept so refreshData and the upgrade action can read string resources without fetching
        // them each time.
        res = getResources();
        lastBottle = (TextView) findViewById(R.id.last_bottle_text);
        lastNurse = (TextView) findViewById(R.id.last_nurse_text);
        lastPump  = (TextView) findViewById(R.id.last_pump_text);
        dayPump = (TextView) findViewById(R.id.day_pump_text);
        dayNurse = (TextView) findViewById(R.id.day_nurse_text);
        dayBottle = (TextView) findViewById(R.id.day_bottle_text);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();    	
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshing here rather than in onCreate recomputes the values each time the activity
    	// comes back to the foreground, so records added while it was hidden are shown.
    	refreshData();   	
    }
    
    /**
     * Refreshes the data shown in the summary activity.
     */
    public void refreshData() {
    	// Each view gets a localized label, a space and the value from the helper, for example the
    	// last-bottle label followed by whatever getLastBottle returns.
    	lastBottle.setText(res.getText(R.string.last_bottle)+" "+
    			FeedingTabWidget.mDbHelper.getLastBottle());
    	lastNurse.setText(res.getText(R.string.last_nurse)+" "+
    			FeedingTabWidget.mDbHelper.getLastNursing());
    	lastPump.setText(res.getText(R.string.last_pump)+" "+
    			FeedingTabWidget.mDbHelper.getLastPump());
        // The daily totals come back as ints and are converted with Integer.toString, so a total
        // of 3 shows as the day-pump label followed by " 3".
        dayPump.setText(res.getText(R.string.day_pump)+" "+
        		Integer.toString(FeedingTabWidget.mDbHelper.getDayPump()));
        dayNurse.setText(res.getText(R.string.day_nurse)+" "+
        		Integer.toString(FeedingTabWidget.mDbHelper.getDayNurse()));
        dayBottle.setText(res.getText(R.string.day_bottle)+" "+
        		Integer.toString(FeedingTabWidget.mDbHelper.getDayBottle()));
    }
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog;
    	
    	// Any id other than the two dialog constants produces a null dialog.
    	switch(id) {
    	case DELETE_DIALOG_ID:
    		AlertDialog.Builder builder = new AlertDialog.Builder(SummaryActivity.this);
    		builder.setMessage("Are you sure you want to delete all data?")
    			.setCancelable(true)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					// The data is deleted before the dialog is dismissed, and the views are
    					// redrawn afterwards so they show the emptied database.
    					FeedingTabWidget.mDbHelper.deleteData();
    					dialog.dismiss();
    					refreshData();
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    				}
    			});
    		alertDialog = builder.create();
    		break;
    	case IMPORT_DIALOG_ID:
    		AlertDialog.Builder import_builder = new AlertDialog.Builder(SummaryActivity.this);
    		import_builder.setMessage(R.string.confirm_import)
    			.setCancelable(true)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					// loadDb is given the application context rather than the activity.
    					// refreshData then shows the imported values.
    					FeedingTabWidget.loadDb(getApplicationContext());
    					dialog.dismiss();
    					refreshData();
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    				}
    			});
    		alertDialog = import_builder.create();
    		break;
    	default:
    		alertDialog = null;
    	}
    	return alertDialog;
    }
    
    /* Process the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true. Unmatched items are passed to the superclass.
        switch(item.getItemId()) {
        case R.id.delete_data:
        	showDialog(DELETE_DIALOG_ID);
        	break;
        case R.id.backup_data:
        	// Backup calls saveDb directly, with no confirmation dialog and a false flag.
        	FeedingTabWidget.saveDb(getApplicationContext(),false);
        	break;
        case R.id.import_data:
        	showDialog(IMPORT_DIALOG_ID);
        	break;
        case R.id.upgrade:
        	FeedingTabWidget.saveDb(getApplicationContext(), true);
        	// The target address comes from a string resource, is parsed into a Uri and is opened
        	// with an ACTION_VIEW intent.
        	String upgradeUrl = res.getString(R.string.upgrade_string);
        	Uri uri = Uri.parse(upgradeUrl);
        	Intent i = new Intent(Intent.ACTION_VIEW,uri);
        	startActivity(i);
        default:
        	return super.onOptionsItemSelected(item);
        }
        return true;    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater inflater = getMenuInflater();
    	// The same list_menu resource supplies the item ids that onOptionsItemSelected switches
    	// on.
    	inflater.inflate(R.menu.list_menu,menu);
    	return true;
    }
}
