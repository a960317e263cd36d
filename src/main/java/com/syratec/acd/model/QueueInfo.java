/*
 * Snapshot of one media type's queue: its code, item count and wait time, which starts at 0.
 * Profile keeps these keyed by media type.
 */
package com.syratec.acd.model;

public class QueueInfo {
	private int mediaType;
	private int count;

	private long waittTime = 0;

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getWaittTime() {
		return waittTime;
	}

	public void setWaittTime(long waittTime) {
		this.waittTime = waittTime;
	}

}
