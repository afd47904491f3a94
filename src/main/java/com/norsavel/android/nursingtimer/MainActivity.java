/*
 * Runs a nursing timer screen with left, right, bottle and pump buttons plus a stop button, and
 * keeps an optional baby picture. A click listener chooses an action from the static currentState
 * and calls start, switch, pause, unpause or stop; each action updates the button icons, the
 * shared FeedingData and the ticker that redraws elapsed times. Stopping writes the feeding to the
 * database through FeedingTabWidget.mDbHelper. The timer state lives in static fields, and it is
 * also copied to SharedPreferences in onPause and to the instance bundle, so onCreate and onResume
 * can rebuild it.
 */
package com.norsavel.android.nursingtimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity{
	/**
	 * The preferences file holds the run-state copy written by onPause and the uri of the chosen
	 * picture.
	 */
	private static final String PREFS_NAME = "NursePreferences";
	/**
	 * Request code sent with the image picker; onActivityResult handles only this code.
	 */
	private static final int SELECT_IMAGE = 321;
	
	/**
	 * These keys are used both in the preferences file and in the saved instance bundle, so the
	 * two restore paths read the same names.
	 */
	private static final String RUN_STATE = "RunState";
	private static final String START_TIME = "StartTime";
	
	private static final String FEED_TYPE = "FeedType";
	private static final String START_TIME_DATA = "StartTimeData";
	private static final String START_SIDE = "StartSide";
	private static final String SWITCH_TIME = "SwitchTime";
	private static final String OFFSET_TOTAL = "OffsetTotal";
	private static final String OFFSET_SIDE = "OffsetSide";
	private static final String ORIGIONAL_START_TIME = "OrigionalStartTime";
	/**
	 * Under this key the preferences store the picture uri as a string, while the instance bundle
	 * stores the decoded Bitmap itself.
	 */
	private static final String PICTURE = "Picture2";
	
	/**
	 * Uptime base for the ticker, set on each start and each unpause; 0 means no feeding is timing
	 * and onResume then starts no ticker.
	 */
	private static long startTime = 0;
	
	private TextView totalText;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private ImageButton bottleButton;
	private ImageButton stopButton;
	private TextView sideText;
	private ImageButton pumpButton;

	

	private Resources res;
	/**
	 * These statics outlive a single activity instance while the process lives, which is why
	 * onCreate and onResume rebuild them only when they are null.
	 */
	private static FeedingData data;
	private static state currentState;
	/**
	 * Row id returned by createFeeding; the stop handler treats -1 as a failed insert.
	 */
	private static long mRow;
	
	/**
	 * Cached decoded picture; onResume decodes from the stored uri only when this is null.
	 */
	private static Bitmap babyPicture;

	
	// Handler for callbacks to the UI thread
	private static Handler mHandler = new Handler();
	
	
	// Refreshes the elapsed time display about once a second while a feeding is running.
	private Runnable mUpdateTimeTask = new Runnable() {
	   // The text shown comes from data's own durations; startTime only sets when the next tick
	   // fires.
	   public void run() {
	       long start = startTime;
	       long millis = SystemClock.uptimeMillis() - start;
	       int seconds = (int) (millis / 1000);
	       int minutes = seconds / 60;
	       seconds     = seconds % 60;

	       // Once data is null, for example after stop, the task does not post itself again and
	       // the ticker ends.
	       if(data != null){
	    	   totalText.setText(res.getText(R.string.total_time)+" "+FormatHelpers.displayDurration(data.GetDuration()));
		       sideText.setText(res.getText(R.string.side_time)+" "+FormatHelpers.displayDurration(data.GetSideDuration()));
		       // Schedules the next run at the next whole second after start, e.g. start 10000 and
		       // now 13450 give 3 whole seconds, so the next run is at 14000; since
		       // minutes*60+seconds is the total whole seconds, ticks stay aligned to start.
		       mHandler.postAtTime(this,
		               start + (((minutes * 60) + seconds )* 1000) + 1000);
	       }
	   }
	};
	

	//Sets the nurse buttons to their starting display state.
	private void fixNurseButtons(){
    	// The side returned by the database helper keeps its normal icon and the other side gets
    	// the disabled icon; with neither side, both show normal icons. Only images change here,
    	// not enabled flags.
    	StartSide side =  FeedingTabWidget.mDbHelper.getStartSide();
    	if(side == StartSide.left){
    		leftButton.setImageResource(R.drawable.nursing_left);
			rightButton.setImageResource(R.drawable.nursing_right_disable);
    	}else if(side == StartSide.right){
    		leftButton.setImageResource(R.drawable.nursing_left_disable);
			rightButton.setImageResource(R.drawable.nursing_right);
    	}else{
    		leftButton.setImageResource(R.drawable.nursing_left);
			rightButton.setImageResource(R.drawable.nursing_right);
    	}
		stopButton.setEnabled(false);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        
        // restore data from the saved bundle
        if(savedInstanceState == null){
        	// A null bundle does not mean a fresh start, because the static state may still be set
        	// from an earlier instance in the same process.
        	if(currentState == null){
        		currentState = state.stop;
            	startTime = 0;
        	}
        }else{
        	if(savedInstanceState.containsKey(RUN_STATE)){
        		// Bundle values are used only when the statics were lost; statics still present
        		// win over the bundle.
        		if(currentState == null){
    	    		startTime = savedInstanceState.getLong(START_TIME);
    	    		currentState = state.values()[savedInstanceState.getInt(RUN_STATE)];
        		}
        		
        		if(data == null){
    				// Enums are stored by ordinal, so reordering FeedType, StartSide or state
    				// would change what saved values mean.
    				FeedType t = FeedType.values()[savedInstanceState.getInt(FEED_TYPE)];
    				StartSide s = StartSide.values()[savedInstanceState.getInt(START_SIDE)];
    				long start = savedInstanceState.getLong(START_TIME_DATA);
    				long switchTime = savedInstanceState.getLong(SWITCH_TIME);
    				long origionalStart = savedInstanceState.getLong(ORIGIONAL_START_TIME);
    				long offsetSide = savedInstanceState.getLong(OFFSET_SIDE);
    				long offsetTotal = savedInstanceState.getLong(OFFSET_TOTAL);
    				
    				// FeedingData is told whether it was paused, derived from the three pause
    				// states.
    				boolean paused = false;
    				if(currentState == state.pauseFromLeft || currentState == state.pauseFromRight || currentState == state.pauseNeutral)
    					paused = true;
    	    		
    				data = new FeedingData(t, s, start, switchTime, origionalStart,
    						 offsetSide, offsetTotal, paused);
    			}
        		
        	}
        }
        
        res = getResources(); // Need handle to resources in order to set strings
		totalText = (TextView)this.findViewById(R.id.elapsedTime);
		sideText = (TextView)this.findViewById(R.id.sideTime);
        
		leftButton= (ImageButton)this.findViewById(R.id.leftButton);
		rightButton = (ImageButton)this.findViewById(R.id.rightButton);
		bottleButton = (ImageButton)this.findViewById(R.id.bottleButton);
		stopButton = (ImageButton)this.findViewById(R.id.stopButon);
		pumpButton = (ImageButton)this.findViewById(R.id.pumpButton);
        // The listeners read the button fields, so all of them must be looked up before this call.
        setButtonClickListeners();
        

    }
    
    @Override
	protected void onPause(){
    	super.onPause();
    	// The ticker must not keep running while the activity is not in front.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	//save run state in case the activity is destroyed
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	// While currentState is not stop, data is expected to be non-null, since each of its
    	// getters is called here.
    	if(currentState != null && currentState != state.stop){
    		editor.putLong(START_TIME, startTime);
            editor.putInt(RUN_STATE,currentState.ordinal());
            
            //stash the data for FeedingData too
			editor.putLong(SWITCH_TIME, data.GetSwitchTime());
			editor.putInt(FEED_TYPE, data.getFeedType().ordinal());
			editor.putInt(START_SIDE, data.GetStartSide().ordinal());
			editor.putLong(START_TIME_DATA, data.GetStartTime());
			editor.putLong(OFFSET_SIDE, data.GetOffsetSide());
			editor.putLong(OFFSET_TOTAL, data.GetOffsetTotal());
			editor.putLong(ORIGIONAL_START_TIME, data.GetOrigionalStartTime());
            
    	}else if(settings.contains(START_TIME)){
            editor.remove(START_TIME);
            editor.remove(RUN_STATE);
    	}
    	// commit writes synchronously, so the state is on disk before the activity can be
    	// destroyed.
    	editor.commit();
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	//recover the run state saved in onPause
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Saved preferences overwrite startTime and currentState even when the statics are still
		// set.
		if(settings.contains(START_TIME)){
			startTime = settings.getLong(START_TIME, -1);
			// If RUN_STATE is missing, default 0 maps to stop, the first enum constant.
			currentState = state.values()[settings.getInt(RUN_STATE, 0)];
			

			if(data == null){
				FeedType t = FeedType.values()[settings.getInt(FEED_TYPE, 0)];
				StartSide s = StartSide.values()[settings.getInt(START_SIDE, 0)];
				long start = settings.getLong(START_TIME_DATA, 0);
				long switchTime = settings.getLong(SWITCH_TIME, 0);
				long origionalStart = settings.getLong(ORIGIONAL_START_TIME, 0);
				long offsetSide = settings.getLong(OFFSET_SIDE, 0);
				long offsetTotal = settings.getLong(OFFSET_TOTAL, 0);
				
				boolean paused = false;
				if(currentState == state.pauseFromLeft || currentState == state.pauseFromRight || currentState == state.pauseNeutral)
					paused = true;
	    		
				data = new FeedingData(t, s, start, switchTime, origionalStart,
						 offsetSide, offsetTotal, paused);
			}
		}
		if(currentState == null)
			currentState = state.stop;
		
		// A running state goes through setButtonsForRunning; stop gets the idle layout.
		if(currentState == state.stop)
			fixNurseButtons();
		else
			setButtonsForRunning(currentState); // restore the button state
	        
	        //reset the baby picture
			ImageView baby = (ImageView) findViewById(R.id.babyPicture);
	        if(babyPicture == null){
		        // The stored uri is decoded only when no bitmap is cached, e.g. after the process
		        // was restarted.
		        if(settings.contains(PICTURE)){
			        try{
				        Uri link = Uri.parse(settings.getString(PICTURE, null));
				        getBabyBitmap(link);
				        // getBabyBitmap swallows read errors; a picture that did not load is a bad uri too.
				        if(babyPicture == null)
				        	throw new FileNotFoundException(link.toString());
				        baby.setImageBitmap(babyPicture);
			        }catch(OutOfMemoryError e){
			        	baby.setImageResource(R.drawable.baby_sample);
			        }catch(Exception e){
			        	baby.setImageResource(R.drawable.baby_sample);
			        	//remove the bad uri
			            SharedPreferences.Editor editor = settings.edit();
			            editor.remove(PICTURE);
			            editor.commit();
			        }
		    	}
	        }else{
	        	baby.setImageBitmap(babyPicture);
	        }
	        
		// Pausing does not clear startTime, so paused states also restart the ticker here; only
		// stop resets it to 0.
		if(startTime != 0){
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
    }

    
    /**
     * Sets the buttons to their approprate display state when feeding starts.
     * @param s State for the timer at the time.
     */
    private void setButtonsForRunning(state s){
    	// Stop is available in every running or paused state.
    	stopButton.setEnabled(true);
    	// In left or right, the active side shows the pause icon and the other side keeps its
    	// normal icon, which a click turns into a side switch.
    	if(s == state.left){
    		pumpButton.setEnabled(false);
    		bottleButton.setEnabled(false);
    		leftButton.setEnabled(true);
			rightButton.setEnabled(true);
			leftButton.setImageResource(R.drawable.pause);
			rightButton.setImageResource(R.drawable.nursing_right);
    	}else if(s == state.right){
    		pumpButton.setEnabled(false);
    		bottleButton.setEnabled(false);
    		rightButton.setEnabled(true);
    		leftButton.setEnabled(true);
			leftButton.setImageResource(R.drawable.nursing_left);
			rightButton.setImageResource(R.drawable.pause);
    	}else if(s == state.pauseFromLeft){
    		pumpButton.setEnabled(false);
    		bottleButton.setEnabled(false);
    		rightButton.setEnabled(true);
    		leftButton.setEnabled(true);
			leftButton.setImageResource(R.drawable.nursing_left);
			rightButton.setImageResource(R.drawable.nursing_right_disable);
    	}else if(s == state.pauseFromRight){
    		pumpButton.setEnabled(false);
    		bottleButton.setEnabled(false);
    		rightButton.setEnabled(true);
    		leftButton.setEnabled(true);
			leftButton.setImageResource(R.drawable.nursing_left_disable);
			rightButton.setImageResource(R.drawable.nursing_right);
    	}else{
    		// This branch covers bottle, pump and pauseNeutral; it reads currentState rather than
    		// s, so callers assign currentState before calling. It also needs data to be non-null.
    		leftButton.setEnabled(false);
			rightButton.setEnabled(false);
			leftButton.setImageResource(R.drawable.nursing_left_disable);
			rightButton.setImageResource(R.drawable.nursing_right_disable);
    		if(data.getFeedType() == FeedType.bottle){
    			if(currentState == state.pauseNeutral){
    				bottleButton.setImageResource(R.drawable.bottle); 
    			}else
    				bottleButton.setImageResource(R.drawable.pause);
    			pumpButton.setEnabled(false);
    		}
    		if(data.getFeedType() == FeedType.pump){
    			if(currentState == state.pauseNeutral){
    				pumpButton.setImageResource(R.drawable.pump);
    			}else
    				pumpButton.setImageResource(R.drawable.pause);
    			bottleButton.setEnabled(false);
    		}
    	}
    }
    
    
    
	/**
	 *FeedingData needs to be instansiated on a start event. This function handles that
	 *and calls setButtonsForRunning.
	 * @param ft type of the feeding
	 */
	private void StartButtonClicked(FeedType ft){
		// A new FeedingData replaces any earlier one; its feed type decides the start state.
		data = new FeedingData(ft);
		if(ft == FeedType.right){
			currentState = state.right;
		}else if(ft == FeedType.left){
			currentState = state.left;
		}else if(ft == FeedType.bottle){
			currentState = state.bottle;
		}else if(ft == FeedType.pump){
			currentState = state.pump;
		}
		setButtonsForRunning(currentState);
		
		// startTime is set after the buttons, and the ticker then posts against it.
		startTime = SystemClock.uptimeMillis();
		// Removes interference
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	// Removing pending posts first keeps a second, parallel tick chain from starting.
    	mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	
	/**
	 * Create a data point for a switch event, swich the button display 
	 * then switch the current state from right to left or vice versa.
	 */
	private void SwitchButtonClicked(){
    	// Icons and state change only for left or right; the listeners call this only in those
    	// states.
    	if(currentState == state.left){
    		leftButton.setImageResource(R.drawable.nursing_left);
    		rightButton.setImageResource(R.drawable.pause);
    		currentState = state.right;
    	}else if(currentState == state.right){
    		leftButton.setImageResource(R.drawable.pause);
    		rightButton.setImageResource(R.drawable.nursing_right);
    		currentState = state.left;
    	}
    	data.SwitchSides();//there is the record!
	}
    
	
	private void PauseButtonClicked(state current){
    	// The icons are chosen from the state before the pause, so currentState is replaced only
    	// after this block.
    	if(currentState == state.bottle){
    		bottleButton.setImageResource(R.drawable.bottle); 
    	}else if(currentState == state.pump){
    		pumpButton.setImageResource(R.drawable.pump);
    	}else if(currentState == state.left){
    		leftButton.setImageResource(R.drawable.nursing_left);
			rightButton.setImageResource(R.drawable.nursing_right_disable);
    	}else if(currentState == state.right){
    		rightButton.setImageResource(R.drawable.nursing_right);
			leftButton.setImageResource(R.drawable.nursing_left_disable);
    	}
    	
    	data.Pause();
    	// current is the pause state the caller picked, such as pauseFromLeft or pauseNeutral.
    	currentState = current;
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	
	}
	
	/**
	 * The different current states require a slightly different unPause.
	 * @param switchSides whether or not to switch sides
	 * @param current State to be stored as the current button state.
	 */
	private void UnPauseButtonClicked(boolean switchSides, state current){
		// data resumes before any side switch, so the switch is recorded on a running feeding.
		data.UnPause();
    	if(switchSides)
    		data.SwitchSides();
    	currentState = current;
    	setButtonsForRunning(current);
    	
    	// The ticker base restarts at resume time; shown durations still come from data, so the
    	// total does not reset.
    	startTime = SystemClock.uptimeMillis();
    	// Removes interference
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandler.postDelayed(mUpdateTimeTask, 100);
    	
	}
	
	private void StopButtonClicked(){
		mHandler.removeCallbacks(mUpdateTimeTask);
    	startTime = 0;
    	// The feeding is closed before it is written, so the stored row has its end values.
    	data.EndFeeding();
    	// A failed insert is only logged; the screen still resets as if saved.
    	mRow = FeedingTabWidget.mDbHelper.createFeeding(data);
    	if(mRow ==  -1)
    		Log.d("Feeding", "Error adding element to sql");
    	
    	if(currentState == state.bottle)
    		bottleButton.setImageResource(R.drawable.bottle); 
    	else if(currentState == state.pump)
    		pumpButton.setImageResource(R.drawable.pump);
    	
    	
    	currentState = state.stop;
    	
    	rightButton.setEnabled(true);
		leftButton.setEnabled(true);
		bottleButton.setEnabled(true);
		pumpButton.setEnabled(true);
    	fixNurseButtons();
    	stopButton.setEnabled(false);
    	// The final times are shown before data is set to null, since both lines read it.
    	totalText.setText(res.getText(R.string.total_time)+" "+FormatHelpers.displayDurration(data.GetDuration()));
    	sideText.setText(res.getText(R.string.side_time)+" "+FormatHelpers.displayDurration(data.GetSideDuration()));
    	
    	// Clearing data also ends any queued tick, which checks data before posting again.
    	data = null; //destroy the object because it has been commited and is now useless
	}
    
    private void setButtonClickListeners(){
        
        rightButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// stop starts a right feeding, left switches to right, right pauses, pauseFromLeft
        		// resumes with a switch to right, and the rest resumes on the right without a
        		// switch; in bottle, pump and pauseNeutral this button is disabled by
        		// setButtonsForRunning.
        		if(currentState == state.stop)
        			StartButtonClicked(FeedType.right);
        		else if(currentState == state.left)
        			SwitchButtonClicked();
        		else if(currentState == state.right)
        			PauseButtonClicked(state.pauseFromRight);
        		else if(currentState == state.pauseFromLeft)
        			UnPauseButtonClicked(true, state.right);
        		else
        			UnPauseButtonClicked(false, state.right);
        	}
        });
        
        leftButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// Mirror of the right button: stop starts left, right switches to left, left
        		// pauses, pauseFromRight resumes with a switch to left, and the rest resume on the
        		// left.
        		if(currentState == state.stop)
        			StartButtonClicked(FeedType.left);
        		else if(currentState == state.right)
        			SwitchButtonClicked();
        		else if(currentState == state.left)
        			PauseButtonClicked(state.pauseFromLeft);
        		else if(currentState == state.pauseFromRight)
        			UnPauseButtonClicked(true, state.left);
        		else
        			UnPauseButtonClicked(false, state.left);
        	}
        });
        
        bottleButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// The bottle button acts only in stop, bottle and pauseNeutral; in other states
        		// the click does nothing.
        		if(currentState == state.stop)
        			StartButtonClicked(FeedType.bottle);
        		else if(currentState == state.bottle)
        			PauseButtonClicked(state.pauseNeutral);
        		else if(currentState == state.pauseNeutral)
        			UnPauseButtonClicked(false, state.bottle);
        	}
        });
        
        pumpButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// Pump uses the same pattern as bottle, sharing the pauseNeutral state.
        		if(currentState == state.stop)
        			StartButtonClicked(FeedType.pump);
        		else if(currentState == state.pump)
        			PauseButtonClicked(state.pauseNeutral);
        		else if(currentState == state.pauseNeutral)
        			UnPauseButtonClicked(false, state.pump);
        	}
        });
        
        stopButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// No state check is needed here, because fixNurseButtons disables stop whenever
        		// the timer is idle.
        		StopButtonClicked();
        	}
        });
        
    }
    /**
     * States of the feeding timer.
     */
    private enum state{
    	stop, 
    	bottle, 
    	pump, 
    	right, 
    	left, 
    	pauseFromLeft, 
    	pauseFromRight,
    	pauseNeutral
    }
    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.timer_menu, menu);
	    return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnBool = true;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.select_image:
			// The chosen image comes back through onActivityResult with the SELECT_IMAGE code.
			startActivityForResult(
					new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.INTERNAL_CONTENT_URI), SELECT_IMAGE);
            break;
        case R.id.upgrade:
        	//force a backup before new install for safety
        	FeedingTabWidget.saveDb(this.getApplicationContext(), true);
        	// The database is saved with a backup before the upgrade page opens in a viewer.
        	String upgradeUrl = res.getString(R.string.upgrade_string);
        	Uri uri = Uri.parse(upgradeUrl);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(intent);
        	break;
        default:
            // Unknown items go to the superclass, whose result is returned.
            returnBool = super.onOptionsItemSelected(item);
        }
        return returnBool;
    }
    
    
    private void getBabyBitmap(Uri link){
    	ImageView baby = (ImageView)findViewById(R.id.babyPicture);
    	try{
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image size and decodes no pixels.
			o.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(link);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			//pick a power of two sample size so the image fits the view
		  	int maxWidth = 0;
		  	// The larger side of the view is used as the target size.
		  	if(baby.getHeight() > baby.getWidth())
		  		maxWidth = baby.getHeight();
		  	else
		  		maxWidth = baby.getWidth();
		  	
			int scale = 1;
			if (o.outHeight > baby.getHeight() || o.outWidth > baby.getWidth()) {
				// The sample size is 2 to the power round(log2(image side / view side)); e.g. a
				// 2000x1500 image in a 400x300 view gives ratio 0.2, log(0.2)/log(0.5) is about
				// 2.32, which rounds to 2, so scale is 4 and the decode is 500x375.
				scale = (int)Math.pow(2, (int) Math.round(Math.log(maxWidth / 
				   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			
			//Try to recover from out of memory errors.
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// inSampleSize makes the decoder subsample, which keeps memory use down.
			o2.inSampleSize = scale;
			in = getContentResolver().openInputStream(link);
			try{
				babyPicture = BitmapFactory.decodeStream(in, null, o2);
			}catch(OutOfMemoryError e){
				// After a collection, one retry is made; a second OutOfMemoryError leaves this
				// method, and onResume catches it.
				System.gc();
				// The failed decode consumed part of the stream, so the retry reads a fresh one.
				in.close();
				in = getContentResolver().openInputStream(link);
				babyPicture = BitmapFactory.decodeStream(in, null, o2);
			}finally{
				in.close();
			}
		}catch (FileNotFoundException e) {
		}catch(IOException e){
		}
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);

	  // Only a successful pick with our request code is handled.
	  if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
	    Uri selectedImage = data.getData();
	    ImageView baby = (ImageView)findViewById(R.id.babyPicture);
	    
		getBabyBitmap(selectedImage);
		// The view is updated only when a usable bitmap was decoded.
		if(babyPicture != null && (babyPicture.isRecycled() == false) ){
			baby.setImageBitmap(babyPicture);
		}

        //finally, store the the uri
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PICTURE);
        // The uri is stored even if decoding failed; onResume removes it later if it cannot be
        // loaded.
        editor.putString(PICTURE, selectedImage.toString());
        editor.commit();

	  }
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The bitmap itself is put in the bundle, so onRestoreInstanceState can show it without
        // decoding again.
        if(!savedInstanceState.containsKey(PICTURE) && babyPicture != null)
        	savedInstanceState.putParcelable(PICTURE, babyPicture);
        // The timer state goes in under the keys that onCreate reads back.
        if(currentState != null && currentState != state.stop){
        	// These values mirror what onPause writes, so onCreate can rebuild the same
        	// FeedingData.
        	savedInstanceState.putLong(START_TIME, startTime);
        	savedInstanceState.putInt(RUN_STATE, currentState.ordinal());
        	savedInstanceState.putLong(SWITCH_TIME, data.GetSwitchTime());
        	savedInstanceState.putInt(FEED_TYPE, data.getFeedType().ordinal());
        	savedInstanceState.putInt(START_SIDE, data.GetStartSide().ordinal());
        	savedInstanceState.putLong(START_TIME_DATA, data.GetStartTime());
        	savedInstanceState.putLong(OFFSET_SIDE, data.GetOffsetSide());
        	savedInstanceState.putLong(OFFSET_TOTAL, data.GetOffsetTotal());
        	savedInstanceState.putLong(ORIGIONAL_START_TIME, data.GetOrigionalStartTime());
        }
    }
    
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before onResume, so onResume finds babyPicture set and
        // shows it without reading the uri.
        if(savedInstanceState != null && savedInstanceState.containsKey(PICTURE)){
        	babyPicture = savedInstanceState.getParcelable(PICTURE);
        	ImageView baby = (ImageView)findViewById(R.id.babyPicture);
		    baby.setImageBitmap(babyPicture);
        }
	}
    

}
