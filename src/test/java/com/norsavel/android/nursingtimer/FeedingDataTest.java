/*
 * Checks FeedingData's clock arithmetic against hand-built states: durations leave out paused
 * time, a switch restarts only the side clock, pausing freezes both clocks, and a feeding rebuilt
 * from its getters reports the same times.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeedingDataTest {
	/**
	 * The getters read the clock a little after now was taken, so exact equality cannot hold; 500
	 * ms allows for that.
	 */
	private static void near(long expected, long actual) {
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 500);
	}

	/**
	 * Rebuilds through the eight-argument constructor, taking the paused flag as an argument
	 * because no getter returns it.
	 */
	private static FeedingData copy(FeedingData d, boolean paused) {
		return new FeedingData(d.getFeedType(), d.GetStartSide(), d.GetStartTime(), d.GetSwitchTime(),
				d.GetOrigionalStartTime(), d.GetOffsetSide(), d.GetOffsetTotal(), paused);
	}

	@Test
	public void pausesAreLeftOutAndTheRebuiltFeedingAgrees() {
		long now = System.currentTimeMillis();
		// began 100 s ago on the left, fed 40 s, paused, running again for the last 30 s
		FeedingData d = new FeedingData(FeedType.left, StartSide.left, now - 30000, now - 30000, now - 100000,
				40000, 40000, false);
		// 40000 already fed plus 30000 since start gives 70000; the side clock sums the same way.
		near(70000, d.GetDuration());
		near(70000, d.GetSideDuration());
		FeedingData rebuilt = copy(d, false);
		near(d.GetDuration(), rebuilt.GetDuration());
		near(d.GetSideDuration(), rebuilt.GetSideDuration());
		assertEquals(now - 100000, rebuilt.GetOrigionalStartTime());
	}

	@Test
	public void switchingMakesBothKeepsTheStartSideAndRestartsTheSideTime() {
		long now = System.currentTimeMillis();
		FeedingData d = new FeedingData(FeedType.right, StartSide.right, now - 60000, now - 60000, now - 60000, 0, 0, false);
		d.SwitchSides();
		assertEquals(FeedType.both, d.getFeedType());
		assertEquals(StartSide.right, d.GetStartSide());
		near(0, d.GetSideDuration());
		near(60000, d.GetDuration());
	}

	@Test
	public void pauseAndEndFeedingFreezeTheTimes() throws Exception {
		long now = System.currentTimeMillis();
		FeedingData d = new FeedingData(FeedType.bottle, StartSide.neutral, now - 20000, now - 20000, now - 20000, 0, 0, false);
		d.Pause();
		long paused = d.GetDuration();
		// The short sleep would change a running duration, so equal readings show the clock is
		// stopped.
		Thread.sleep(20);
		assertEquals(paused, d.GetDuration());
		// A rebuilt paused feeding returns offsetTotal as stored, which Pause set to the frozen
		// duration.
		assertEquals(paused, copy(d, true).GetDuration());
		d.UnPause();
		// UnPause moves start to now, so the total carries on from the frozen value instead of
		// jumping by the paused time.
		near(paused, d.GetDuration());
		d.EndFeeding();
		long ended = d.GetDuration();
		long side = d.GetSideDuration();
		Thread.sleep(20);
		assertEquals(ended, d.GetDuration());
		assertEquals(side, d.GetSideDuration());
	}
}
