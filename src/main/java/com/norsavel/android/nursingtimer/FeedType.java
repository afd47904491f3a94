package com.norsavel.android.nursingtimer;

/**
 * Declaration order fixes each ordinal, which the database, the backup file and the list icons
 * store and read.
 */
public enum FeedType {
	right,left,both,bottle,pump;
}
