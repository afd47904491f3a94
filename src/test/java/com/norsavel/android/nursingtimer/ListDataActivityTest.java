/*
 * Drives the list tab over two known feedings: a left nursing with empty details and, later the
 * same day, a bottle feeding with volume, duration and note. Helpers long-press a row and pick a
 * context option, press dialog buttons, and read stored columns back through the adapter, whose
 * cursor column order gives the indexes used here. The tests cover row display, changing the day
 * or time of a start, editing details, deleting one or all feedings, and writing and reading the
 * tab-separated backup file on external storage.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListDataActivityTest {
	private FeedingTabWidget app;
	private ListDataActivity list;
	private FeedingDbAdapter db;
	private long older;
	private long newer;

	@Before
	public void launch() {
		// Static timer state from another test would otherwise change the timer tab that setup
		// builds first.
		MainActivityTest.stopTimer();
		app = Robolectric.buildActivity(FeedingTabWidget.class).setup().get();
		// The tab activity's open adapter is shared with the list, so rows added here appear once
		// the list is shown.
		db = FeedingTabWidget.mDbHelper;
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 14, 9, 26, 0);
		// Both feedings fall on one day, six hours apart, so list order and the later day and time
		// changes have known answers.
		older = db.createFeeding(FeedType.left, StartSide.left, "", c.getTimeInMillis(), "", "");
		c.set(Calendar.HOUR_OF_DAY, 15);
		newer = db.createFeeding(FeedType.bottle, StartSide.neutral, "4 oz", c.getTimeInMillis(), "12:30", "sleepy");
		// Tab 1 holds the list; its activity is created only when the tab is shown and the looper
		// runs.
		app.getTabHost().setCurrentTab(1);
		idle();
		list = (ListDataActivity) app.getLocalActivityManager().getCurrentActivity();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		ListView lv = list.getListView();
		// Builds a fresh row view from the adapter, so it reflects the current cursor even for a
		// row not laid out on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Long-presses a row and picks an option of its context menu. */
	private void longPress(int position, int option) {
		ListView lv = list.getListView();
		// getChildAt counts only laid-out rows, which covers both rows here.
		lv.getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Options by position: 0 changes the day, 1 the time, 2 opens the edit dialog and 3
		// deletes, as the tests below use them.
		menu.getListView().performItemClick(null, option, option);
		idle();
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		// Idling lets the button's handler and any list refresh finish before the checks.
		idle();
	}

	/**
	 * Closes the cursor, since callers pass fresh ones only to count them.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	private String field(long row, int column) {
		// fetchFeeding has already moved to the row, so the column can be read at once.
		Cursor c = db.fetchFeeding(row);
		String value = c.getString(column);
		c.close();
		return value;
	}

	@Test
	public void listsFeedingsNewestFirstWithIconTimeAndDetails() {
		assertEquals(2, list.getListView().getCount());
		View first = row(0);
		// Row 0 is the bottle feeding because the list is newest first.
		assertEquals("Mar 14, 2026 3:26 PM", ((TextView) first.findViewById(R.id.list_text)).getText().toString());
		// Each detail line appears only for a non-empty field, which is why the left feeding's
		// detail below is empty.
		assertEquals("Duration: 12:30\nVolume: 4 oz\nNotes: sleepy", ((TextView) first.findViewById(R.id.list_detail)).getText().toString());
		// The icon follows the feed type.
		assertEquals(R.drawable.ic_bottle, shadowOf(((ImageView) first.findViewById(R.id.list_icon)).getDrawable()).getCreatedFromResId());
		View second = row(1);
		assertEquals("", ((TextView) second.findViewById(R.id.list_detail)).getText().toString());
		assertEquals(R.drawable.ic_left, shadowOf(((ImageView) second.findViewById(R.id.list_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void changeDateKeepsTheTimeOfDay() {
		longPress(1, 0);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// The picker opens on the feeding's stored day.
		assertEquals(14, picker.getDatePicker().getDayOfMonth());
		picker.updateDate(2026, Calendar.APRIL, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		// Column 5 is the start in milliseconds; only the day changed and the time of day is kept.
		assertEquals("Apr 2, 2026 9:26 AM", FormatHelpers.displayTime(Long.parseLong(field(older, 5))));
	}

	@Test
	public void changeTimeKeepsTheDate() {
		longPress(0, 1);
		TimePickerDialog picker = (TimePickerDialog) dialog();
		picker.updateTime(21, 5);
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the hour and minute changed; the day is kept.
		assertEquals("Mar 14, 2026 9:05 PM", FormatHelpers.displayTime(Long.parseLong(field(newer, 5))));
	}

	@Test
	public void editDetailsSavesOnOkayAndNotOnCancel() {
		longPress(0, 2);
		Dialog edit = dialog();
		Spinner kind = (Spinner) edit.findViewById(R.id.activity_edit);
		Spinner units = (Spinner) edit.findViewById(R.id.volume_units);
		EditText volume = (EditText) edit.findViewById(R.id.edit_volume);
		// The stored "4 oz" is split into the number 4 and unit position 0, and the bottle type
		// shows as kind position 4.
		assertEquals(4, kind.getSelectedItemPosition());
		assertEquals(0, units.getSelectedItemPosition());
		assertEquals("4", volume.getText().toString());
		assertEquals("12:30", ((EditText) edit.findViewById(R.id.edit_durration)).getText().toString());
		assertEquals("sleepy", ((EditText) edit.findViewById(R.id.edit_notes)).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves the row as it was.
		assertEquals("4 oz", field(newer, 2));

		longPress(0, 2);
		edit = dialog();
		((Spinner) edit.findViewById(R.id.activity_edit)).setSelection(3);
		((EditText) edit.findViewById(R.id.edit_volume)).setText("90");
		((Spinner) edit.findViewById(R.id.volume_units)).setSelection(1);
		((EditText) edit.findViewById(R.id.edit_notes)).setText("");
		// Okay writes every detail: kind position 3 maps to type both with start side right,
		// number and unit join as "90 ml", and the cleared note is stored empty.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Integer.toString(FeedType.both.ordinal()), field(newer, 1));
		assertEquals(Integer.toString(StartSide.right.ordinal()), field(newer, 3));
		assertEquals("90 ml", field(newer, 2));
		assertEquals("", field(newer, 6));
		// The Notes line is gone because the note is now empty.
		assertEquals("Duration: 12:30\nVolume: 90 ml", ((TextView) row(0).findViewById(R.id.list_detail)).getText().toString());
	}

	@Test
	public void deleteRemovesOneFeeding() {
		longPress(0, 3);
		assertEquals(1, list.getListView().getCount());
		// The deleted row's cursor is empty while the other feeding stays listed.
		assertEquals(0, count(db.fetchFeeding(newer)));
	}

	@Test
	public void deleteAllOnlyAfterYes() {
		shadowOf(list).clickMenuItem(R.id.delete_data);
		// No keeps both rows; only yes empties the table.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickMenuItem(R.id.delete_data);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getListView().getCount());
		assertEquals(0, count(db.fetchAllFeedings()));
	}

	@Test
	public void backupWritesEveryFeedingOrSaysWhyNot() throws Exception {
		File backup = new File(Environment.getExternalStorageDirectory(), "external_sd/lanishinc_backup/nurse.txt");
		// With storage unmounted a toast gives the reason and no file is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(list).clickMenuItem(R.id.backup_data);
		assertEquals("Cannot export data because no external storage", ShadowToast.getTextOfLatestToast());
		assertFalse(backup.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(list).clickMenuItem(R.id.backup_data);
		assertEquals("Successfully backed up data", ShadowToast.getTextOfLatestToast());
		String[] lines = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).split("\n");
		assertEquals(2, lines.length);
		// One tab-separated line per feeding, newest first: type ordinal, volume, start side
		// ordinal, duration, start milliseconds and note, with no row id; bottle is 3 and neutral
		// 2.
		assertEquals("3\t4 oz\t2\t12:30\t" + field(newer, 5) + "\tsleepy", lines[0]);
		// Empty strings are written as NULL_STRING, and the left type and left side both come out
		// as 1.
		assertEquals("1\tNULL_STRING\t1\tNULL_STRING\t" + field(older, 5) + "\tNULL_STRING", lines[1]);
	}

	@Test
	public void importReplacesFeedingsAndReportsBadLinesAndMissingFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(list).clickMenuItem(R.id.import_data);
		press(DialogInterface.BUTTON_POSITIVE);
		// With no backup file a toast says so and the list is untouched.
		assertEquals("Failed to load data because no backup found", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getListView().getCount());

		File dir = new File(Environment.getExternalStorageDirectory(), "external_sd/lanishinc_backup");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "nurse.txt"));
		// Three lines: a pump feeding, a line that does not parse, and a right nursing, with
		// NULL_STRING marking empty fields.
		w.write("4\t5 oz\t2\t10:00\t1000\tNULL_STRING\nnot a feeding\n0\tNULL_STRING\t0\t7:00\t2000\tnight\n");
		w.close();
		shadowOf(list).clickMenuItem(R.id.import_data);
		// The negative answer leaves the table as it was.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, count(db.fetchAllFeedings()));
		shadowOf(list).clickMenuItem(R.id.import_data);
		press(DialogInterface.BUTTON_POSITIVE);
		// The bad line is reported and skipped while the two good lines load.
		assertEquals("Error reading backup file entry", ShadowToast.getTextOfLatestToast());
		// The count stays two but the rows are now the imported ones, so import replaced the old
		// feedings rather than adding to them.
		assertEquals(2, list.getListView().getCount());
		assertEquals("Duration: 7:00\nNotes: night", ((TextView) row(0).findViewById(R.id.list_detail)).getText().toString());
		// The start 1000 row sorts after the start 2000 row, and its NULL_STRING note reads back
		// empty, so no Notes line shows.
		assertEquals("Duration: 10:00\nVolume: 5 oz", ((TextView) row(1).findViewById(R.id.list_detail)).getText().toString());
	}
}
