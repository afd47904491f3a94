/*
 * Drives SummaryActivity as the third tab of a real FeedingTabWidget, seeding feedings through the
 * widget's shared database helper and reading the summary's text views. Each test seeds rows
 * before opening the tab, so the summary is built from stored data; answer then exercises the
 * delete and import menu dialogs and idles the main looper so refreshed text can be read.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {
	/**
	 * One hour in milliseconds, 3,600,000; feeding times below are offsets from now in multiples
	 * of it.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	private FeedingTabWidget app;
	private SummaryActivity summary;

	@Before
	public void launch() {
		MainActivityTest.stopTimer();
		// setup() runs the full lifecycle through resume, so the tab host and its local activity
		// manager exist before open is called.
		app = Robolectric.buildActivity(FeedingTabWidget.class).setup().get();
	}

	private void open() {
		// Index 2 is the summary tab; switching to it starts or resumes that tab's activity.
		app.getTabHost().setCurrentTab(2);
		// Runs posted work so the tab's views are filled before the current activity is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		summary = (SummaryActivity) app.getLocalActivityManager().getCurrentActivity();
	}

	private String text(int id) {
		return ((TextView) summary.findViewById(id)).getText().toString();
	}

	/**
	 * Picks a menu item, presses the given button on the dialog it raises, then idles so any
	 * refresh finishes before assertions.
	 */
	private void answer(int menuItem, int button) {
		shadowOf(summary).clickMenuItem(menuItem);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsLastTimesAndDayCountsOfEachKind() {
		long now = System.currentTimeMillis();
		FeedingDbAdapter db = FeedingTabWidget.mDbHelper;
		// At 30 hours ago this right-side feeding falls outside the 24-hour window, so nursings
		// count 2 (both at 2 h, left at 5 h).
		db.createFeeding(FeedType.right, StartSide.right, "", now - 30 * HOUR, "5:00", "");
		db.createFeeding(FeedType.both, StartSide.left, "", now - 2 * HOUR, "5:00", "");
		db.createFeeding(FeedType.left, StartSide.left, "", now - 5 * HOUR, "5:00", "");
		db.createFeeding(FeedType.bottle, StartSide.neutral, "", now - HOUR, "", "");
		open();
		assertEquals("Last nursing: " + FormatHelpers.displayTime(now - 2 * HOUR), text(R.id.last_nurse_text));
		assertEquals("Last bottle: " + FormatHelpers.displayTime(now - HOUR), text(R.id.last_bottle_text));
		assertEquals("Last pump: no data", text(R.id.last_pump_text));
		assertEquals("Nursings in the last 24 hours: 2", text(R.id.day_nurse_text));
		assertEquals("Bottles in the last 24 hours: 1", text(R.id.day_bottle_text));
		assertEquals("Pumps in the last 24 hours: 0", text(R.id.day_pump_text));
	}

	@Test
	public void deleteAllAndImportRefreshTheSummary() throws Exception {
		FeedingTabWidget.mDbHelper.createFeeding(FeedType.pump, StartSide.neutral, "", System.currentTimeMillis(), "", "");
		open();
		// Cancelling must leave the pump row in place, so the count stays 1.
		answer(R.id.delete_data, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Pumps in the last 24 hours: 1", text(R.id.day_pump_text));
		answer(R.id.delete_data, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pumps in the last 24 hours: 0", text(R.id.day_pump_text));
		assertEquals("Last pump: no data", text(R.id.last_pump_text));

		// The import reads the file below from external storage, which must first report as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "external_sd/lanishinc_backup");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "nurse.txt"));
		w.write("3\t4 oz\t2\tNULL_STRING\t" + System.currentTimeMillis() + "\tNULL_STRING\n");
		w.close();
		answer(R.id.import_data, DialogInterface.BUTTON_POSITIVE);
		// The single imported row, stamped with the current time, is expected to count as one
		// bottle.
		assertEquals("Bottles in the last 24 hours: 1", text(R.id.day_bottle_text));
	}
}
