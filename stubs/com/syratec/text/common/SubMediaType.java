/*
 * Stand-in for the maker's messaging library, which no registry serves: the kinds of chat.
 */
package com.syratec.text.common;

public enum SubMediaType {
	NOT_DEFINED(0), PROACTIVE_CHAT(2), PREVIEW_CHAT(3), SALESFORCE_CHAT(4);

	private final int id;

	SubMediaType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
