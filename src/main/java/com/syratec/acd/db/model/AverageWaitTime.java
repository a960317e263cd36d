package com.syratec.acd.db.model;

/**
 * Count and average wait of the assigned items of one group, or one profile, and media type.
 */
public class AverageWaitTime {

	private Long tenantId;
	private Long groupId;
	private Long profileId;
	private int mediaType;
	private int count;
	private long waittime;

	public AverageWaitTime(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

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

	public long getWaittime() {
		return waittime;
	}

	public void setWaittime(long waittime) {
		this.waittime = waittime;
	}
}
