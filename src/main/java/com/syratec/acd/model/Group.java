/*
 * Describes one agent group and keeps, per media type, the latest queue figures (count and wait
 * time) set for it.
 */
package com.syratec.acd.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Group {

	private Long id;
	private Long tenantId;
	private String name;
	private Long five9id;

	private Map<Integer, QueueInfo> allQueueInfo = new ConcurrentHashMap<Integer, QueueInfo>();

	/**
	 * Copies only the name; the id, tenant, external id and queue figures of this instance are
	 * kept.
	 */
	void update(Group copy)
	{
		this.name = copy.getName();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getFive9id() {
		return five9id;
	}

	public void setFive9id(Long five9id) {
		this.five9id = five9id;
	}

	public Map<Integer, QueueInfo> getAllQueueInfo() {
		return allQueueInfo;
	}

	public void setAllQueueInfo(Map<Integer, QueueInfo> allQueueInfo) {
		this.allQueueInfo = allQueueInfo;
	}

	/**
	 * Replaces, never merges, the entry for this media type with a new QueueInfo that holds the
	 * given count and wait time.
	 */
	public void setAvgWaitTime(int mediaType, int count, long waitTime)
	{
		QueueInfo qi = new QueueInfo();

		qi.setCount(count);
		qi.setMediaType(mediaType);
		qi.setWaittTime(waitTime);

		this.allQueueInfo.put(mediaType, qi);
	}

	public QueueInfo getQueueInfo(int mediaType)
	{
		return this.allQueueInfo.get(mediaType);
	}
}
