/*
 * Stand-in for the maker's messaging library, which no registry serves: the media type ids of the
 * socialitems table. Chat is 1000, email 2000 and case 6000; the social networks' ids lie below
 * chat's and read as OTHER here, as does any id not listed.
 */
package com.syratec.text.common;

public enum MediaType {
	OTHER(0), CHAT(1000), EMAIL(2000), CASE(6000);

	private final int id;

	MediaType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static MediaType getMediaTypeFromInt(int id) {
		for (MediaType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return OTHER;
	}
}
