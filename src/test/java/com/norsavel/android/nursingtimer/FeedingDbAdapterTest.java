/*
 * Runs the adapter against a real SQLite database under Robolectric to check which side the next
 * nursing is suggested to start on.
 */
package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedingDbAdapterTest {
	private FeedingDbAdapter db;

	@Before
	public void open() {
		db = new FeedingDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void nextStartSideIsTheOtherOneOfTheLatestNursing() {
		// The first check expects an empty table, which holds because Robolectric gives each test
		// its own application data.
		assertEquals(StartSide.neutral, db.getStartSide());
		db.createFeeding(FeedType.left, StartSide.left, "", 1000, "", "");
		assertEquals(StartSide.right, db.getStartSide());
		db.createFeeding(FeedType.both, StartSide.right, "", 3000, "", "");
		db.createFeeding(FeedType.right, StartSide.right, "", 2000, "", "");
		// The newest nursing by start time is the 3000 row, which started right, so left is
		// suggested; the 4000 pump lies outside the nursing range.
		db.createFeeding(FeedType.pump, StartSide.neutral, "", 4000, "", "");
		assertEquals(StartSide.left, db.getStartSide());
	}
}
