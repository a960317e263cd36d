/*
 * Checks that computePriority raises a base priority of 40 with an item's age, using the profile's
 * starvation setting for the item's media type, and caps the result at 100.
 */
package com.syratec.acd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.acd.model.Profile;

import org.junit.jupiter.api.Test;

class ACDUtilTest {

	@Test
	void computePriorityAgesByTheMediaTypesStarvationAndStopsAt100() {
		long ninetySecondsAgo = System.currentTimeMillis() / 1000 - 90;
		Profile profile = new Profile();
		profile.setChatStarvation(2);
		profile.setEmailStarvation(8);
		profile.setSocialStarvation(0);

		// Without a profile the base stays at 40; at 90 seconds old it becomes 70, 50 and 100 for
		// media types 1, 2 and 3, while type 6 keeps 40.
		assertEquals(40, ACDUtil.computePriority(1, ninetySecondsAgo, 40, null));
		assertEquals(70, ACDUtil.computePriority(1, ninetySecondsAgo, 40, profile));
		assertEquals(50, ACDUtil.computePriority(2, ninetySecondsAgo, 40, profile));
		assertEquals(100, ACDUtil.computePriority(3, ninetySecondsAgo, 40, profile));
		assertEquals(40, ACDUtil.computePriority(6, ninetySecondsAgo, 40, profile));
	}
}
