/*
 * Three-way choice of starting side: right, left or neutral.
 */
package com.norsavel.android.nursingtimer;

public enum StartSide {
	right,left,neutral;
}
