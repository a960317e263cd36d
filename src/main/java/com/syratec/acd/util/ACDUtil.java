package com.syratec.acd.util;

import com.syratec.acd.model.MediaType;
import com.syratec.acd.model.Profile;

public final class ACDUtil {

	private ACDUtil() {

	}

	// Raises the priority by the item's age in seconds divided by the profile's
	// starvation setting for the media type, capped at 100.
	public static int computePriority(int mediaType, long datePublished, int priority, Profile profile) {

		if (profile == null) {
			return priority;
		}

		// datePublished must be in epoch seconds to match this.
		long now = System.currentTimeMillis() / 1000;
		int expectedPriority = priority;
		int age = (int) (now - datePublished);
		switch (mediaType) {
			case MediaType.MEDIA_TYPE_CHAT:
				// The +1 stops a zero starvation setting from dividing by zero. For example, an
				// age of 90 s with a setting of 2 adds 30.
				expectedPriority = priority + (age / (profile.getChatStarvation() + 1));
				break;
			case MediaType.MEDIA_TYPE_SOCIAL:
				expectedPriority = priority + (age / (profile.getSocialStarvation() + 1));
				break;
			case MediaType.MEDIA_TYPE_EMAIL:
				expectedPriority = priority + (age / (profile.getEmailStarvation() + 1));
				break;
			default:
				break;
		}

		return ((expectedPriority < 100) ? expectedPriority : 100);
	}
}
