package com.norsavel.android.nursingtimer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedingDbAdapterTest {
	private FeedingDbAdapter db;

	@Before
	public void open() {
		db = new FeedingDbAdapter(RuntimeEnvironment.getApplication()).open();
		FeedingTabWidget.mDbHelper = db;
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void nextStartSideIsTheOtherOneOfTheLatestNursing() {
		assertEquals(StartSide.neutral, db.getStartSide());
		db.createFeeding(FeedType.left, StartSide.left, "", 1000, "", "");
		assertEquals(StartSide.right, db.getStartSide());
		db.createFeeding(FeedType.both, StartSide.right, "", 3000, "", "");
		db.createFeeding(FeedType.right, StartSide.right, "", 2000, "", "");
		db.createFeeding(FeedType.pump, StartSide.neutral, "", 4000, "", "");
		assertEquals(StartSide.left, db.getStartSide());
	}

	@Test
	public void backupAndImportKeepEveryField() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db.createFeeding(FeedType.both, StartSide.right, "3 oz", 5000, "12:00", "a\tb");
		db.createFeeding(FeedType.pump, StartSide.neutral, "", 7000, "", "");
		String before = rows();
		FeedingTabWidget.saveDb(RuntimeEnvironment.getApplication(), false);
		db.deleteData();
		FeedingTabWidget.loadDb(RuntimeEnvironment.getApplication());
		assertEquals(before.replace('\t', ' '), rows().replace('\t', ' '));
	}

	private String rows() {
		Cursor c = db.fetchAllFeedings();
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 1; i < 7; i++) {
				s.append(c.getString(i)).append('|');
			}
			s.append('\n');
		}
		c.close();
		return s.toString();
	}
}
