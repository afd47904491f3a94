/*
 * Launches the app the way the launcher would and checks its first screen: the tab activity holds
 * an ad view and three tabs with the timer current, the timer sits idle with its buttons, and the
 * day's nursing count is zero. It also checks that the chosen tab survives recreation.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedingTabWidgetTest {
	/** The app's start: the manifest's launcher, run as the README says, with its first screen printed. */
	@Test
	public void startsFromTheLauncherWithDatabaseAdAndThreeTabs() {
		// The timer's state is static and would otherwise carry over from another test.
		MainActivityTest.stopTimer();
		// The intent comes from the package manager, so the test follows the manifest rather than
		// naming the activity itself.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norsavel.android.nursingtimer");
		assertEquals(FeedingTabWidget.class.getName(), launch.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible.
		ActivityController<FeedingTabWidget> c = Robolectric.buildActivity(FeedingTabWidget.class, launch).setup();
		FeedingTabWidget tabs = c.get();
		assertTrue(tabs.findViewById(R.id.adView) instanceof AdView);
		TabWidget widget = tabs.getTabWidget();
		StringBuilder screen = new StringBuilder("Tabs:");
		for (int i = 0; i < widget.getTabCount(); i++) {
			screen.append(" [").append(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()).append(']');
		}
		assertEquals("Tabs: [Timer] [List] [Summary]", screen.toString());
		MainActivity timer = (MainActivity) tabs.getLocalActivityManager().getCurrentActivity();
		screen.append('\n').append(((TextView) timer.findViewById(R.id.elapsedTime)).getText())
				.append('\n').append(((TextView) timer.findViewById(R.id.sideTime)).getText());
		for (int id : new int[] {R.id.leftButton, R.id.rightButton, R.id.bottleButton, R.id.pumpButton, R.id.stopButon}) {
			screen.append('\n').append(timer.getResources().getResourceEntryName(id))
					.append(timer.findViewById(id).isEnabled() ? " enabled" : " disabled");
		}
		// The printed summary lists the tab titles, both time texts and each button's state.
		System.out.println(screen);
		assertTrue(timer.findViewById(R.id.leftButton).isEnabled());
		// mDbHelper is static on the tab activity and already open after setup.
		assertEquals(0, FeedingTabWidget.mDbHelper.getDayNurse());

		tabs.getTabHost().setCurrentTab(2);
		// Lets the tab switch finish on the main looper before the activity is rebuilt.
		shadowOf(Looper.getMainLooper()).idle();
		// recreate saves instance state and builds a new activity from it, so the check shows the
		// current tab travels in that state.
		c.recreate();
		assertEquals(2, c.get().getTabHost().getCurrentTab());
	}
}
