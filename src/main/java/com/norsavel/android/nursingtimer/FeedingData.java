package com.norsavel.android.nursingtimer;

/**
 * The feeding that the timer is running. Times are wall-clock milliseconds, so a feeding saved in
 * preferences or a bundle and rebuilt later reports the same durations.
 */
public class FeedingData {
	private FeedType type;
	private StartSide startSide;
	// start of the running stretch, of the time on the current side, and of the whole feeding
	private long start;
	private long switchTime;
	private long origionalStart;
	// time fed, in total and on the current side, before the running stretch
	private long offsetSide;
	private long offsetTotal;
	private boolean paused;

	/**
	 * Starts a feeding now.
	 */
	public FeedingData(FeedType ft) {
		type = ft;
		if (ft == FeedType.left) {
			startSide = StartSide.left;
		} else if (ft == FeedType.right) {
			startSide = StartSide.right;
		} else {
			startSide = StartSide.neutral;
		}
		start = System.currentTimeMillis();
		switchTime = start;
		origionalStart = start;
	}

	/**
	 * Rebuilds a feeding from the values its getters returned.
	 */
	public FeedingData(FeedType t, StartSide s, long start, long switchTime, long origionalStart,
			long offsetSide, long offsetTotal, boolean paused) {
		this.type = t;
		this.startSide = s;
		this.start = start;
		this.switchTime = switchTime;
		this.origionalStart = origionalStart;
		this.offsetSide = offsetSide;
		this.offsetTotal = offsetTotal;
		this.paused = paused;
	}

	/**
	 * The time fed, pauses left out.
	 */
	public long GetDuration() {
		return paused ? offsetTotal : offsetTotal + System.currentTimeMillis() - start;
	}

	/**
	 * The time on the current side since the last switch, pauses left out.
	 */
	public long GetSideDuration() {
		return paused ? offsetSide : offsetSide + System.currentTimeMillis() - switchTime;
	}

	/**
	 * A left or right feeding becomes both, its start side kept; the side time starts again.
	 */
	public void SwitchSides() {
		if (type == FeedType.left || type == FeedType.right) {
			type = FeedType.both;
		}
		offsetSide = 0;
		switchTime = System.currentTimeMillis();
	}

	public void Pause() {
		if (!paused) {
			offsetTotal = GetDuration();
			offsetSide = GetSideDuration();
			paused = true;
		}
	}

	public void UnPause() {
		if (paused) {
			start = System.currentTimeMillis();
			switchTime = start;
			paused = false;
		}
	}

	/**
	 * Stops both clocks, so the durations stay as they are when the feeding is saved and shown.
	 */
	public void EndFeeding() {
		Pause();
	}

	public FeedType getFeedType() {
		return type;
	}

	public StartSide GetStartSide() {
		return startSide;
	}

	public long GetStartTime() {
		return start;
	}

	public long GetSwitchTime() {
		return switchTime;
	}

	public long GetOrigionalStartTime() {
		return origionalStart;
	}

	public long GetOffsetSide() {
		return offsetSide;
	}

	public long GetOffsetTotal() {
		return offsetTotal;
	}
}
