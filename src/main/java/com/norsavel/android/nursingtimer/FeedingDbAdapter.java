/*
 * Stores feedings in one SQLite table and answers the timer and list screens' questions about
 * them. open creates the helper and a writable database, which every other instance method uses,
 * so it must run first; close releases it. Rows go in through createFeeding, change through the
 * two updateFeeding overloads, and come back as cursors. The summary methods share latest and
 * dayCount, which pick one kind of feeding as a range of type ordinals bound into the KIND clause.
 * Types and sides are stored as enum ordinals and turned back with getFeedType and getStartSide.
 */
package com.norsavel.android.nursingtimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the feedings in SQLite. Every cursor it returns has the columns in this order: row id,
 * feed type ordinal, volume, start side ordinal, duration, start time in milliseconds, note.
 */
public class FeedingDbAdapter {
	private static final String DATABASE_NAME = "feedings.db";
	private static final String DATABASE_TABLE = "feedings";
	private static final int DATABASE_VERSION = 1;
	/**
	 * 86,400,000 ms; dayCount looks back this far from the current clock.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static final String KEY_ROWID = "_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_SIDE = "side";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_START = "start";
	private static final String KEY_NOTE = "note";
	/**
	 * The order must match the column indexes callers read, such as 1 for type, 3 for side, 4 for
	 * duration and 5 for start.
	 */
	private static final String[] COLUMNS = {KEY_ROWID, KEY_TYPE, KEY_VOLUME, KEY_SIDE,
			KEY_DURATION, KEY_START, KEY_NOTE};

	/**
	 * Volume and duration are stored as display text, such as "4 oz" and "12:30", not as numbers;
	 * only start is a sortable millisecond value.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, " + KEY_TYPE + " integer not null, "
			+ KEY_VOLUME + " text not null, " + KEY_SIDE + " integer not null, "
			+ KEY_DURATION + " text not null, " + KEY_START + " integer not null, "
			+ KEY_NOTE + " text not null);";

	// One kind of feeding, as a range of type ordinals: nursing is right, left and both.
	private static final String KIND = KEY_TYPE + " between ? and ?";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public FeedingDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public FeedingDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call on a new install creates the table through onCreate.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public static FeedType getFeedType(int ordinal) {
		// An ordinal outside the enum throws ArrayIndexOutOfBoundsException, so stored values must
		// come from ordinal().
		return FeedType.values()[ordinal];
	}

	public static StartSide getStartSide(int ordinal) {
		return StartSide.values()[ordinal];
	}

	public long createFeeding(FeedType type, StartSide side, String volume, long start,
			String duration, String note) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, type.ordinal());
		values.put(KEY_VOLUME, volume);
		values.put(KEY_SIDE, side.ordinal());
		values.put(KEY_DURATION, duration);
		values.put(KEY_START, start);
		values.put(KEY_NOTE, note);
		// Returns the new row id, or -1 when SQLite rejects the insert; every text argument must
		// be non-null because each column is declared not null.
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public long createFeeding(FeedingData data) {
		// The start saved is the feeding's first start, not the start of its last running stretch,
		// and the duration goes in as formatted text; volume and note start empty for the list
		// screen to fill in.
		return createFeeding(data.getFeedType(), data.GetStartSide(), "",
				data.GetOrigionalStartTime(), FormatHelpers.displayDurration(data.GetDuration()), "");
	}

	public boolean deleteFeeding(long rowId) {
		// True only when a row with that id existed and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] {Long.toString(rowId)}) > 0;
	}

	public void deleteData() {
		// A null clause deletes every row.
		mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Every feeding, newest start time first.
	 */
	public Cursor fetchAllFeedings() {
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, KEY_START + " desc");
	}

	/**
	 * The feeding's row, already moved to it.
	 */
	public Cursor fetchFeeding(long rowId) {
		Cursor c = mDb.query(DATABASE_TABLE, COLUMNS, KEY_ROWID + "=?",
				new String[] {Long.toString(rowId)}, null, null, null);
		// With no matching row the cursor is empty and moveToFirst returns false, so callers must
		// check getCount before reading columns.
		c.moveToFirst();
		return c;
	}

	public boolean updateFeeding(long rowId, long startTime) {
		ContentValues values = new ContentValues();
		// Only the start column changes; type, side and details are kept.
		values.put(KEY_START, startTime);
		return update(rowId, values);
	}

	public boolean updateFeeding(long rowId, FeedType type, StartSide side, String volume,
			String duration, String note) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, type.ordinal());
		values.put(KEY_SIDE, side.ordinal());
		values.put(KEY_VOLUME, volume);
		values.put(KEY_DURATION, duration);
		values.put(KEY_NOTE, note);
		return update(rowId, values);
	}

	private boolean update(long rowId, ContentValues values) {
		// The id is bound as a string; the integer affinity of the id column makes the comparison
		// numeric.
		return mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=?",
				new String[] {Long.toString(rowId)}) > 0;
	}

	/**
	 * The side to start the next nursing on: the other side from the start side of the latest
	 * nursing feeding, neutral when there is none.
	 */
	public StartSide getStartSide() {
		// Nursing is the ordinal range right to both, ordered by start time, not insert order, so
		// a later pump or an older nursing inserted last has no effect.
		Cursor c = latest(KEY_SIDE, FeedType.right, FeedType.both);
		StartSide side = StartSide.neutral;
		if (c.moveToFirst()) {
			StartSide last = getStartSide(c.getInt(0));
			if (last == StartSide.left) {
				side = StartSide.right;
			} else if (last == StartSide.right) {
				side = StartSide.left;
			}
		}
		// The cursor never leaves this method, so it is closed here.
		c.close();
		return side;
	}

	public String getLastNursing() {
		return lastTime(FeedType.right, FeedType.both);
	}

	public String getLastBottle() {
		return lastTime(FeedType.bottle, FeedType.bottle);
	}

	public String getLastPump() {
		return lastTime(FeedType.pump, FeedType.pump);
	}

	public int getDayNurse() {
		return dayCount(FeedType.right, FeedType.both);
	}

	public int getDayBottle() {
		return dayCount(FeedType.bottle, FeedType.bottle);
	}

	public int getDayPump() {
		return dayCount(FeedType.pump, FeedType.pump);
	}

	private static String[] kind(FeedType first, FeedType last) {
		// Ordinals go in as strings; the integer affinity of the type column makes between compare
		// them as numbers.
		return new String[] {Integer.toString(first.ordinal()), Integer.toString(last.ordinal())};
	}

	/**
	 * The given column of the newest feeding whose type lies from first to last.
	 */
	private Cursor latest(String column, FeedType first, FeedType last) {
		// Limit "1" with start descending keeps only the newest row; with equal start times SQLite
		// decides which one comes back.
		return mDb.query(DATABASE_TABLE, new String[] {column}, KIND, kind(first, last),
				null, null, KEY_START + " desc", "1");
	}

	private String lastTime(FeedType first, FeedType last) {
		Cursor c = latest(KEY_START, first, last);
		String time = c.moveToFirst() ? FormatHelpers.displayTime(c.getLong(0))
				: mCtx.getString(R.string.no_data);
		c.close();
		return time;
	}

	/**
	 * How many feedings whose type lies from first to last started in the last 24 hours.
	 */
	private int dayCount(FeedType first, FeedType last) {
		String[] args = kind(first, last);
		// The comparison is strictly greater, so a feeding started exactly DAY ago is not counted;
		// for nursing the arguments are "0", "2" and now minus 86,400,000. The long count is
		// narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE, KIND + " and " + KEY_START + " > ?",
				new String[] {args[0], args[1], Long.toString(System.currentTimeMillis() - DAY)});
	}
}
