/*
 * Exercises the timer tab through its buttons and menu under Robolectric: starting, switching,
 * pausing, resuming and stopping nursing, bottle and pump feedings, the start-side hint read from
 * the database, bringing a feeding back from preferences or from saved instance state, picking the
 * baby picture, and the upgrade item on each tab. Each test first clears the timer's static fields
 * and builds the tab activity, whose first tab is the timer. The main looper is idled after
 * actions so posted screen updates run before assertions.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<FeedingTabWidget> app;
	private MainActivity timer;

	/** The timer keeps its state in static fields, which outlive a test as they outlive a process's activities. */
	static void stopTimer() {
		// The fields are found by name through reflection, so renaming them in MainActivity breaks
		// every test that calls this.
		ReflectionHelpers.setStaticField(MainActivity.class, "currentState", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "data", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "startTime", 0L);
		ReflectionHelpers.setStaticField(MainActivity.class, "babyPicture", null);
	}

	@Before
	public void launch() {
		stopTimer();
		// null means a fresh launch; a bundle restores saved instance state.
		start(null);
	}

	private void start(Bundle saved) {
		ActivityController<FeedingTabWidget> c = Robolectric.buildActivity(FeedingTabWidget.class);
		app = saved == null ? c.setup() : c.setup(saved);
		// The tab host's current local activity is the timer, tab 0.
		timer = (MainActivity) app.get().getLocalActivityManager().getCurrentActivity();
		// Gives the timer's posted updates time to run once.
		idle(Duration.ofMillis(200));
	}

	private void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private void click(int id) {
		timer.findViewById(id).performClick();
	}

	private int image(int id) {
		return shadowOf(((ImageView) timer.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean enabled(int id) {
		return timer.findViewById(id).isEnabled();
	}

	private String text(int id) {
		return ((TextView) timer.findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		// Mode 0 is private; the tests below find the running feeding and the picture under keys
		// in this file.
		return timer.getSharedPreferences("NursePreferences", 0);
	}

	/** The one saved feeding's type, start side and duration. */
	private String saved() {
		Cursor c = FeedingTabWidget.mDbHelper.fetchAllFeedings();
		// Also asserts that exactly one feeding was saved.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Columns 1, 3 and 4 give type, start side and duration text, for example "both left
		// 0:00".
		String row = FeedingDbAdapter.getFeedType(c.getInt(1)) + " " + FeedingDbAdapter.getStartSide(c.getInt(3)) + " " + c.getString(4);
		c.close();
		return row;
	}

	@Test
	public void nursingSwitchesPausesResumesAndStops() {
		assertEquals(R.drawable.nursing_left, image(R.id.leftButton));
		assertEquals(R.drawable.nursing_right, image(R.id.rightButton));
		// Nothing is running, so stop is disabled.
		assertFalse(enabled(R.id.stopButon));

		click(R.id.leftButton);
		// While a side runs its button shows pause, and bottle and pump are locked out.
		assertEquals(R.drawable.pause, image(R.id.leftButton));
		assertFalse(enabled(R.id.bottleButton));
		assertFalse(enabled(R.id.pumpButton));
		assertTrue(enabled(R.id.stopButon));
		idle(Duration.ofSeconds(1));
		assertEquals("Total time: 0:00", text(R.id.elapsedTime));
		((TextView) timer.findViewById(R.id.sideTime)).setText("");
		idle(Duration.ofSeconds(1));
		assertEquals("Side time: 0:00", text(R.id.sideTime));

		click(R.id.rightButton);
		assertEquals(R.drawable.pause, image(R.id.rightButton));
		// Pressing the other side switches: right now runs and left returns to its normal picture.
		assertEquals(R.drawable.nursing_left, image(R.id.leftButton));
		click(R.id.rightButton);
		assertEquals(R.drawable.nursing_right, image(R.id.rightButton));
		// Pressing the running side again pauses, and the left picture turns to its disabled form.
		assertEquals(R.drawable.nursing_left_disable, image(R.id.leftButton));
		click(R.id.leftButton);
		assertEquals(R.drawable.pause, image(R.id.leftButton));

		((TextView) timer.findViewById(R.id.elapsedTime)).setText("");
		click(R.id.stopButon);
		// The switch made the feeding both, and its start side stays left.
		assertEquals("both left 0:00", saved());
		assertEquals("Total time: 0:00", text(R.id.elapsedTime));
		assertEquals("Side time: 0:00", text(R.id.sideTime));
		// Stopping saves the feeding, resets both time texts and frees the other buttons.
		assertFalse(enabled(R.id.stopButon));
		assertTrue(enabled(R.id.bottleButton));
		// started on the left: the right is next
		assertEquals(R.drawable.nursing_left_disable, image(R.id.leftButton));
		assertEquals(R.drawable.nursing_right, image(R.id.rightButton));
	}

	@Test
	public void bottleStartsPausesResumesAndStops() {
		neutralFeeding(R.id.bottleButton, R.drawable.bottle, R.id.pumpButton);
		assertEquals("bottle neutral 0:00", saved());
	}

	@Test
	public void pumpStartsPausesResumesAndStops() {
		neutralFeeding(R.id.pumpButton, R.drawable.pump, R.id.bottleButton);
		assertEquals("pump neutral 0:00", saved());
	}

	/**
	 * Shared by bottle and pump: the first press starts and shows pause, the second pauses and
	 * shows the type's picture, the third resumes, and stop restores the picture and frees the
	 * other button.
	 */
	private void neutralFeeding(int button, int picture, int other) {
		click(button);
		assertEquals(R.drawable.pause, image(button));
		assertFalse(enabled(other));
		assertFalse(enabled(R.id.leftButton));
		assertFalse(enabled(R.id.rightButton));
		click(button);
		assertEquals(picture, image(button));
		click(button);
		assertEquals(R.drawable.pause, image(button));
		click(R.id.stopButon);
		assertEquals(picture, image(button));
		assertTrue(enabled(other));
	}

	@Test
	public void startSideHintFollowsTheLatestNursing() {
		FeedingTabWidget.mDbHelper.createFeeding(FeedType.both, StartSide.right, "", System.currentTimeMillis(), "5:00", "");
		// Pausing and resuming makes the timer read the latest nursing again; a both feeding that
		// started right makes left the suggested side, so the right picture shows disabled.
		app.pause().resume();
		assertEquals(R.drawable.nursing_left, image(R.id.leftButton));
		assertEquals(R.drawable.nursing_right_disable, image(R.id.rightButton));
	}

	@Test
	public void runningFeedingComesBackFromPreferencesAfterPause() {
		click(R.id.leftButton);
		click(R.id.rightButton);
		app.pause();
		// Clearing the statics forces the resume to rebuild the feeding from preferences.
		stopTimer();
		// the feeding went on for 65 s while the activity was away
		SharedPreferences p = prefs();
		SharedPreferences.Editor e = p.edit();
		for (String key : new String[] {"StartTimeData", "SwitchTime", "OrigionalStartTime"}) {
			// Moving all three stored times back by 65000 ms ages the total, the side and the
			// first start alike, so both texts read 1:05.
			e.putLong(key, p.getLong(key, 0) - 65000);
		}
		e.commit();
		app.resume();
		idle(Duration.ofMillis(200));
		assertEquals("Total time: 1:05", text(R.id.elapsedTime));
		assertEquals("Side time: 1:05", text(R.id.sideTime));
		assertEquals(R.drawable.pause, image(R.id.rightButton));
		assertFalse(enabled(R.id.bottleButton));
		click(R.id.stopButon);
		// The saved duration includes the shifted 65 s, and the first start side is kept through
		// the switch.
		assertEquals("both left 1:05", saved());
	}

	@Test
	public void pausedFeedingComesBackFromSavedStateAfterRecreation() {
		click(R.id.bottleButton);
		click(R.id.bottleButton);
		Bundle saved = new Bundle();
		// saveInstanceState fills the bundle before destroy, as the system does when it rebuilds
		// an activity.
		app.pause().stop().saveInstanceState(saved).destroy();
		stopTimer();
		prefs().edit().clear().commit(); // so that only the saved state can bring it back
		start(saved);
		// The paused bottle comes back paused: its button shows the bottle picture and stop is
		// still enabled.
		assertEquals(R.drawable.bottle, image(R.id.bottleButton));
		assertTrue(enabled(R.id.stopButon));
		assertFalse(enabled(R.id.leftButton));
		click(R.id.bottleButton);
		assertEquals(R.drawable.pause, image(R.id.bottleButton));
		click(R.id.stopButon);
		assertEquals("bottle neutral 0:00", saved());
	}

	@Test
	public void babyPictureIsPickedKeptAndForgottenWhenItFails() {
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver shadow serves the drawable's raw bytes for the picked URI, so the
		// picture can be decoded without a media store.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
				new Supplier<InputStream>() {
					public InputStream get() {
						return timer.getResources().openRawResource(R.drawable.ic_bottle);
					}
				});
		shadowOf(timer).clickMenuItem(R.id.select_image);
		Intent request = shadowOf(timer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// The pick request targets internal images.
		assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, request.getData());
		shadowOf(timer).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		ImageView baby = (ImageView) timer.findViewById(R.id.babyPicture);
		// 32 is the decoded width of that drawable, so the bitmap shown came from the picked
		// stream.
		assertEquals(32, ((BitmapDrawable) baby.getDrawable()).getBitmap().getWidth());
		// The picked URI is kept in preferences under Picture2.
		assertEquals(picked.toString(), prefs().getString("Picture2", null));

		stopTimer();
		app.pause().resume();
		// With the static picture cleared, resume reloads it from the stored URI.
		assertEquals(32, ((BitmapDrawable) baby.getDrawable()).getBitmap().getWidth());

		stopTimer();
		prefs().edit().putString("Picture2", Uri.fromFile(new File("/nonexistent.png")).toString()).commit();
		app.pause().resume();
		// An unreadable stored URI falls back to the sample picture and the stored key is removed.
		assertEquals(R.drawable.baby_sample, image(R.id.babyPicture));
		assertFalse(prefs().contains("Picture2"));
	}

	@Test
	public void upgradeFromEveryTabSavesABackupAndOpensTheLink() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File backup = new File(Environment.getExternalStorageDirectory(), "external_sd/lanishinc_backup/nurse_upgrade.txt");
		for (int tab = 0; tab < 3; tab++) {
			app.get().getTabHost().setCurrentTab(tab);
			idle(Duration.ofMillis(200));
			// Deleting first means the file's existence shows that this tab's menu wrote it.
			backup.delete();
			shadowOf(app.get().getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.upgrade);
			assertTrue(backup.exists());
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Each tab's upgrade item also opens the upgrade_string address in a viewer.
			assertEquals(timer.getString(R.string.upgrade_string), view.getDataString());
		}
	}
}
