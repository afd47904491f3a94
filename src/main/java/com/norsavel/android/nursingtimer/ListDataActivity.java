/*
 * Shows every stored feeding as a list row (type icon, formatted time, detail text) and lets the
 * user change one row's date, time or details, or delete it, through a long-press context menu;
 * the options menu can wipe, back up or import the data. refreshData calls getData, which reads
 * all feedings from FeedingTabWidget.mDbHelper into RowData objects, and wraps them in a
 * CustomAdapter. Choosing a context item stores the chosen row in rd, which onCreateDialog and the
 * picker callbacks read later, so rd must be set before any row dialog is shown. The date, time
 * and edit dialogs are removed on dismiss, so each showDialog rebuilds them from the current row.
 * Each data change is written to the database and followed by refreshData.
 */
package com.norsavel.android.nursingtimer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class ListDataActivity extends ListActivity {
	/**
	 * Replaced by each refreshData; the same vector backs the adapter, so context menu positions
	 * index straight into it.
	 */
	private Vector<RowData> data;
	private LayoutInflater mInflater;
	/**
	 * Only held while onCreateDialog reads one feeding, and closed before each case ends; getData
	 * uses its own local cursor.
	 */
	private Cursor mCursor;
	/**
	 * Loaded from the row's stored time when a date or time dialog is built; each picker callback
	 * changes only its own fields, so the other part of the stored timestamp is kept.
	 */
	private Calendar currentTime;
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	static final int DELETE_DIALOG_ID = 2;
	static final int IMPORT_DIALOG_ID = 3;
	static final int EDIT_DETAILS_DIALOG_ID = 4;

	// UI spinner to set activity type
	private Spinner activity;
	private Resources res;
	// UI spinner to set units of measure
	private Spinner units;

	// UI edit text fields
	private EditText durration;
	private EditText volume;
	private EditText notes;
	/**
	 * Kept so okayDetailClicked can dismiss the edit dialog after reading its fields.
	 */
	private Dialog editActivity;

	// keep track of which row selected
	private RowData rd;

	// callback for when date changed
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			currentTime.set(Calendar.YEAR, year);
			currentTime.set(Calendar.MONTH, monthOfYear);
			currentTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			FeedingTabWidget.mDbHelper.updateFeeding(rd.mKeyVal,
					currentTime.getTimeInMillis());
			refreshData();
		}
	};

	// callback for when time changed
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		// hour comes from the picker as 0 to 23, matching HOUR_OF_DAY; seconds and date keep their
		// stored values.
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			currentTime.set(Calendar.HOUR_OF_DAY, hour);
			currentTime.set(Calendar.MINUTE, minute);
			FeedingTabWidget.mDbHelper.updateFeeding(rd.mKeyVal,
					currentTime.getTimeInMillis());
			refreshData();
		}
	};

	/**
	 * Without removeDialog the activity would reuse the cached dialog, still showing the previous
	 * row's values, the next time this id is shown.
	 */
	private DialogInterface.OnDismissListener mDismisListnerEdit = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			removeDialog(EDIT_DETAILS_DIALOG_ID);

		}
	};

	private DialogInterface.OnDismissListener mDismisListnerTime = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			removeDialog(TIME_DIALOG_ID);

		}
	};
	private DialogInterface.OnDismissListener mDismisListnerDate = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			removeDialog(DATE_DIALOG_ID);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used by both the list adapter and the edit details dialog to inflate layouts.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = getResources();
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		// Makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(lv);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header uses the row's formatted time.
		menu.setHeaderTitle(data.get(info.position).mTitle);
		String menuItems[] = getResources().getStringArray(
				R.array.context_menu_options);

		// Each item's id equals its index in the array, and onContextItemSelected reads ids 0 to 3
		// as date, time, edit, delete, so the array order must match.
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		// Set before showDialog because onCreateDialog and the dialog callbacks read the selected
		// row from rd.
		rd = data.get(info.position);
		if (menuItemIndex == 0) {
			// change date
			showDialog(DATE_DIALOG_ID);
		} else if (menuItemIndex == 1) {
			// change time
			showDialog(TIME_DIALOG_ID);
		} else if (menuItemIndex == 2) {
			// edit details
			showDialog(EDIT_DETAILS_DIALOG_ID);
		} else if (menuItemIndex == 3) {
			// delete
			FeedingTabWidget.mDbHelper.deleteFeeding(rd.mKeyVal);
			// force list to refresh
			refreshData();
		}
		return true;
	}

	@Override
	protected void onPause() {
		// make sure we are called
		super.onPause();

	}

	@Override
	protected void onResume() {
		// Reloading on each resume picks up feedings stored while this screen was hidden.
		super.onResume();
		// Find the data to be displayed.
		refreshData();
	}

	protected void refreshData() {
		// call function to get data.
		data = getData();

		// A new adapter is built on each refresh instead of updating the old one.
		CustomAdapter adapter = new CustomAdapter(this, R.layout.data_row,
				R.id.list_text, data);
		setListAdapter(adapter);
	}

	// handles okay button click in edit details window
	private void okayDetailClicked(long rowId) {
		// Spinner positions map as 0 left, 1 right, 2 both starting left, 3 both starting right, 4
		// bottle, and any other position pump; onCreateDialog uses the inverse mapping to
		// preselect.
		int sp = activity.getSelectedItemPosition();
		StartSide ss;
		FeedType ft;
		if (sp == 0) {
			ss = StartSide.left;
			ft = FeedType.left;
		} else if (sp == 1) {
			ss = StartSide.right;
			ft = FeedType.right;
		} else if (sp == 2) {
			ss = StartSide.left;
			ft = FeedType.both;
		} else if (sp == 3) {
			ss = StartSide.right;
			ft = FeedType.both;
		} else if (sp == 4) {
			ss = StartSide.neutral;
			ft = FeedType.bottle;
		} else {
			ss = StartSide.neutral;
			ft = FeedType.pump;
		}

		String dur = durration.getText().toString();
		String vol = volume.getText().toString();
		CharSequence[] unitsString = res.getTextArray(R.array.units);
		// A unit is appended only to a non-empty volume, and position 2 appends none; e.g. "4"
		// with position 0 is stored as "4 " followed by the first units string.
		if (vol.length() != 0) {
			if (units.getSelectedItemPosition() == 0) {
				vol += " " + unitsString[0];
			} else if (units.getSelectedItemPosition() == 1) {
				vol += " " + unitsString[1];
			}
		}
		String note = notes.getText().toString();
		// The dialog is dismissed first; its dismiss listener removes it, so the next edit
		// inflates fresh fields.
		editActivity.dismiss();
		FeedingTabWidget.mDbHelper.updateFeeding(rowId, ft, ss, vol, dur, note);
		refreshData();
	}

	/**
	 * Cursor columns read here are 0 row id, 1 feed type, 2 volume, 4 duration, 5 time in millis
	 * and 6 notes.
	 */
	private Vector<RowData> getData() {
		Cursor mCursor = FeedingTabWidget.mDbHelper.fetchAllFeedings();
		Vector<RowData> v = new Vector<RowData>();
		// A null or empty cursor yields an empty vector; in both branches a non-null cursor is
		// closed.
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();

			int count = mCursor.getCount();
			for (int i = 0; i < count; i++) {
				// icon is type of feeding
				int rowId = mCursor.getInt(0);
				// detail is other notes
				String detail = "";
				// Non-empty fields are joined by newlines; e.g. duration "10", empty volume and
				// notes "ok" give "Duration: 10\nNotes: ok".
				if (mCursor.getString(4).length() > 0) {
					detail = "Duration: " + mCursor.getString(4);
				}
				if (mCursor.getString(2).length() > 0) {
					if (detail.length() > 0) {
						detail += "\n";
					}
					detail += "Volume: " + mCursor.getString(2);
				}
				if (mCursor.getString(6).length() > 0) {
					if (detail.length() > 0) {
						detail += "\n";
					}
					detail += "Notes: " + mCursor.getString(6);
				}
				int ft = mCursor.getInt(1);
				int id;
				// Feed type 0 shows ic_right, 1 ic_left, 2 ic_both, 3 ic_bottle, and any other
				// value ic_pump.
				if (ft == 0) {
					id = R.drawable.ic_right;
				} else if (ft == 1) {
					id = R.drawable.ic_left;
				} else if (ft == 2) {
					id = R.drawable.ic_both;
				} else if (ft == 3) {
					id = R.drawable.ic_bottle;
				} else {
					id = R.drawable.ic_pump;
				}
				// The title is the stored time formatted by FormatHelpers.displayTime.
				v.add(new RowData(rowId, id, FormatHelpers.displayTime(mCursor
						.getLong(5)), detail));
				mCursor.moveToNext();
			}
			mCursor.close();
		} else {
			if (mCursor != null) {
				mCursor.close();
			}

		}
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.delete_data:
			// Wiping all data goes through a confirmation dialog rather than acting at once.
			showDialog(DELETE_DIALOG_ID);
			return true;
		case R.id.backup_data:
			// Backup passes false to saveDb; the upgrade item passes true before opening the URI
			// held in upgrade_string.
			FeedingTabWidget.saveDb(getApplicationContext(), false);
			return true;
		case R.id.import_data:
			showDialog(IMPORT_DIALOG_ID);
			return true;
		case R.id.upgrade:
			FeedingTabWidget.saveDb(getApplicationContext(), true);
			String s = res.getString(R.string.upgrade_string);
			Uri uri = Uri.parse(s);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		return true;
	}

	// functions for the custom row for the list
	private class RowData {
		protected int mId;
		protected String mTitle;
		protected int mKeyVal;
		protected String mDetail;

		RowData(int keyval, int id, String title, String detail) {
			mId = id;
			mTitle = title;
			mDetail = detail;
			mKeyVal = keyval;
		}

		@Override
		public String toString() {
			return mId + " " + mTitle + " " + mDetail;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog result;
		switch (id) {
		case DATE_DIALOG_ID:
			mCursor = FeedingTabWidget.mDbHelper.fetchFeeding(rd.mKeyVal);
			currentTime = Calendar.getInstance();
			// The stored time at column 5 seeds both the picker's initial values and currentTime,
			// which the callback then edits.
			currentTime.setTimeInMillis(mCursor.getLong(5));
			mCursor.close();
			DatePickerDialog datePicker = new DatePickerDialog(this,
					mDateSetListener, currentTime.get(Calendar.YEAR),
					currentTime.get(Calendar.MONTH),
					currentTime.get(Calendar.DAY_OF_MONTH));
			result = datePicker;
			datePicker.setOnDismissListener(mDismisListnerDate);
			break;
		case TIME_DIALOG_ID:
			// get cursor to load values from database
			mCursor = FeedingTabWidget.mDbHelper.fetchFeeding(rd.mKeyVal);
			currentTime = Calendar.getInstance();
			currentTime.setTimeInMillis(mCursor.getLong(5));
			mCursor.close();
			TimePickerDialog timePicker = new TimePickerDialog(this,
					mTimeSetListener, currentTime.get(Calendar.HOUR_OF_DAY),
					currentTime.get(Calendar.MINUTE), false);
			timePicker.setOnDismissListener(mDismisListnerTime);
			result = timePicker;
			break;
		// The delete and import dialogs hold no row data, so they are not removed on dismiss and
		// can be reused.
		case DELETE_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_delete)
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// deleteData removes every feeding, not just the selected row.
									FeedingTabWidget.mDbHelper.deleteData();
									dialog.dismiss();
									refreshData();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			result = builder.create();
			break;
		case IMPORT_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_import)
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// After loadDb the list is rebuilt so imported rows appear at
									// once.
									FeedingTabWidget
											.loadDb(getApplicationContext());
									dialog.dismiss();
									refreshData();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			result = builder.create();
			break;
		case EDIT_DETAILS_DIALOG_ID:
			// The inflated child views are kept in fields so okayDetailClicked can read the user's
			// edits.
			View detail = mInflater.inflate(R.layout.edit_dialog, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(rd.mTitle)
					.setPositiveButton("Okay",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									okayDetailClicked(rd.mKeyVal);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setView(detail).setCancelable(true);
			editActivity = builder.create();
			mCursor = FeedingTabWidget.mDbHelper.fetchFeeding(rd.mKeyVal);

			activity = (Spinner) detail.findViewById(R.id.activity_edit);
			FeedType ft = FeedingDbAdapter.getFeedType(mCursor.getInt(1));
			StartSide ss = FeedingDbAdapter.getStartSide(mCursor.getInt(3));
			// A both feeding picks position 2 only when it starts on the left; any other start
			// side gives 3.
			if (ft == FeedType.bottle) {
				activity.setSelection(4);
			} else if (ft == FeedType.pump) {
				activity.setSelection(5);
			} else if (ft == FeedType.left) {
				activity.setSelection(0);
			} else if (ft == FeedType.right) {
				activity.setSelection(1);
			} else if (ft == FeedType.both) {
				if (ss == StartSide.left) {
					activity.setSelection(2);
				} else {
					activity.setSelection(3);
				}
			}
			// init edit text fields
			durration = (EditText) detail.findViewById(R.id.edit_durration);
			durration.setText(mCursor.getString(4));

			String vol = mCursor.getString(2);
			CharSequence[] unitsString = res.getTextArray(R.array.units);
			units = (Spinner) detail.findViewById(R.id.volume_units);
			volume = (EditText) detail.findViewById(R.id.edit_volume);

			// parse the units
			if (vol.contains(unitsString[0])) {
				units.setSelection(0);
				vol = vol.replace(unitsString[0], "").trim();
				volume.setText(vol);
			} else if (vol.contains(unitsString[1])) {
				units.setSelection(1);
				vol = vol.replace(unitsString[1], "").trim();
				volume.setText(vol);
			} else {
				units.setSelection(2);
				volume.setText(vol);
			}

			notes = (EditText) detail.findViewById(R.id.edit_notes);
			notes.setText(mCursor.getString(6));
			editActivity.setOnDismissListener(mDismisListnerEdit);
			mCursor.close();
			result = editActivity;
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Builds each row from a RowData, reusing recycled row views passed in by the ListView.
	 */
	private class CustomAdapter extends ArrayAdapter<RowData> {

		public CustomAdapter(Context context, int resource,
				int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			RowData rowData = getItem(position);

			// Only a newly inflated row gets a holder; a recycled row already carries its holder
			// as its tag.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.data_row, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			TextView title = holder.gettitle();
			title.setText(rowData.mTitle);

			ImageView icon = holder.getImage();
			icon.setImageResource(rowData.mId);

			TextView detail = holder.getdetail();
			detail.setText(rowData.mDetail);

			return convertView;
		}

		/**
		 * Each getter looks up its child view on first call and caches it, so a recycled row does
		 * no further lookups.
		 */
		private class ViewHolder {
			private View mRow;
			private TextView title = null;
			private ImageView icon = null;
			private TextView detail = null;

			public ViewHolder(View row) {
				mRow = row;
			}

			public TextView gettitle() {
				if (null == title) {
					title = (TextView) mRow.findViewById(R.id.list_text);
				}
				return title;
			}

			public TextView getdetail() {
				if (null == detail) {
					detail = (TextView) mRow.findViewById(R.id.list_detail);
				}
				return detail;
			}

			public ImageView getImage() {
				if (null == icon) {
					icon = (ImageView) mRow.findViewById(R.id.list_icon);
				}
				return icon;
			}
		}
	}
}
