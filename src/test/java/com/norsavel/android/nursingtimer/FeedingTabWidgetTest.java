package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedingTabWidgetTest {
	@Test
	public void startsFromTheLauncherWithDatabaseAdAndThreeTabs() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norsavel.android.nursingtimer");
		assertEquals(FeedingTabWidget.class.getName(), launch.getComponent().getClassName());
		ActivityController<FeedingTabWidget> c = Robolectric.buildActivity(FeedingTabWidget.class, launch).setup();
		FeedingTabWidget tabs = c.get();
		assertTrue(tabs.findViewById(R.id.adView) instanceof AdView);
		TabWidget widget = tabs.getTabWidget();
		assertEquals(3, widget.getTabCount());
		MainActivity timer = (MainActivity) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(((ImageButton) timer.findViewById(R.id.leftButton)).isEnabled());
		assertEquals(0, FeedingTabWidget.mDbHelper.getDayNurse());
		tabs.getTabHost().setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		c.recreate();
		assertEquals(2, c.get().getTabHost().getCurrentTab());
	}
}
