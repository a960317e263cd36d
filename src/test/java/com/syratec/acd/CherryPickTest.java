/*
 * End-to-end tests of cherry picking, lock messages and starvation priority. Each test drives its
 * own tenant from 941 to 947 through queue messages and table rows, then checks the answers on the
 * agent queue, the socialitems row, the interactions API or a meter. Because no tenant is shared,
 * the tests can run in any order without seeing each other's messages.
 */
package com.syratec.acd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.acd.service.DataService;

import io.micrometer.core.instrument.MeterRegistry;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CherryPickTest extends AcdTestSupport {

	/**
	 * Message type ids the test sends (1003) and expects back for a granted (1107) or refused
	 * (1108) pick.
	 */
	private static final int CHERRY_PICK = 1003;
	private static final int GRANTED = 1107;
	private static final int REFUSED = 1108;

	@Autowired
	private MeterRegistry meterRegistry;

	@Autowired
	private DataService dataService;

	@BeforeAll
	void tenants() throws Exception {
		// Tenant 946 alone gets chatStarvation 2 on its default profile, for the starvation test.
		for (long tenantId = 941; tenantId <= 947; tenantId++) {
			createTenant(tenantId, tenantId == 946 ? 2 : 0);
		}
		// A second profile in group 9460 with chatStarvation 30; the slow item in the starvation
		// test uses it.
		jdbc.update("INSERT INTO profiles (Id, tenantId, name, groupId, chatStarvation) VALUES (94601, 946, 'Slow', 9460, 30)");
		assignAndAwait(941, 942, 943, 944, 945, 946, 947);
	}

	private static JSONObject cherryPick(long tenantId, String itemId, long userId) {
		// Adds the fields the result copies back, so for tenant 941 it carries profileId 94100 and
		// mediaType 1.
		return agentMessage(CHERRY_PICK, itemId, userId).put("tenantId", tenantId).put("mediaType", 1)
				.put("profileId", tenantId * 100);
	}

	private static JSONObject freedom(int msgType, String userId, JSONObject body) {
		JSONObject header = new JSONObject().put("msgType", msgType).put("email", userId + "@example.com");
		return new JSONObject().put("header", userId == null ? header : header.put("userId", userId)).put("body", body);
	}

	@Test
	void cherryPickOfFreeItemIsGranted() throws Exception {
		insertItem(941, "c941", 9410, 0);
		send(941, chat(941, "c941"));
		// Waits until the item shows in the interactions API, so the pick finds it queued rather
		// than not yet loaded.
		await(() -> interaction(941, "c941") != null, 10);
		send(941, cherryPick(941, "c941", 777));
		JSONObject result = expect(941, GRANTED);
		// similar() compares the whole key set, so this also proves that offeredToId, still null,
		// is left out of the JSON.
		JSONObject expected = new JSONObject().put("msgType", GRANTED).put("tenantId", 941).put("itemId", "c941").put("userId", 777)
				.put("userEmail", "777@example.com").put("mediaType", 1).put("profileId", 94100).put("internalError", false)
				.put("senderType", 1);
		assertTrue(expected.similar(result), result.toString());
		assertEquals(777, workedById("c941"));
		long assignedTime = jdbc.queryForObject("SELECT assignedTime FROM socialitems WHERE id = 'c941'", Long.class);
		// assignedTime is in epoch seconds and must be within 10 s of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - assignedTime) < 10);
		// A granted item no longer appears among the tenant's interactions.
		assertNull(interaction(941, "c941"));
	}

	@Test
	void cherryPickOfOfferedItemIsRefused() throws Exception {
		offer(942, 501, "c942");
		send(942, cherryPick(942, "c942", 777));
		JSONObject result = expect(942, REFUSED);
		assertFalse(result.getBoolean("internalError"));
		// Agent 501's five9id is 501 + 9000 from agent(), so the refusal names the agent holding
		// the offer.
		assertEquals(9501, result.getLong("offeredToId"));
		// The failure counter is kept per tenant, so only this test's tenant 942 has a count of 1.
		assertEquals(1.0, meterRegistry.get("domain.interaction.cherrypicking.failed").tag("tenant", "942").counter().count());
	}

	@Test
	void cherryPickWithoutItemIdIsSkipped() throws Exception {
		// Takes a 1109 message off the queue first, so the catch-all expect below cannot return
		// it.
		assertNotNull(expect(943, 1109));
		insertItem(943, "c943", 9430, 0);
		// itemId is JSONObject.NULL; if this request produced any answer, the next message would
		// not be the one for user 778.
		send(943, cherryPick(943, "c943", 777).put("itemId", JSONObject.NULL));
		send(943, cherryPick(943, "c943", 778));
		// Message type 0 makes expect return whatever message comes next.
		assertEquals(778, expect(943, 0).getLong("userId"));
	}

	@Test
	void freedomLockOfType2AcceptsTheOffer() throws Exception {
		offer(944, 501, "c944");
		// A type-2 lock from the agent holding the offer turns into an assignment of the offered
		// item.
		send(944, freedom(2001, "501", new JSONObject().put("type", 2).put("interactionId", "c944")));
		assertEquals("c944", expect(944, ASSIGN).getString("itemId"));
	}

	@Test
	void otherFreedomLocksCherryPick() throws Exception {
		assertNotNull(expect(945, 1109));
		for (String itemId : new String[] { "c945-a", "c945-b", "c945-c" }) {
			insertItem(945, itemId, 9450, 0);
		}
		// A lock whose header has no userId must leave c945-c free, as the last assert checks.
		send(945, freedom(2001, null, new JSONObject().put("type", 3).put("interactionId", "c945-c")));
		// mediaType and profileId in the lock body come back in the grant, as the asserts on first
		// show.
		send(945, freedom(2001, "503", new JSONObject().put("type", 3).put("interactionId", "c945-a").put("mediaType", 1)
				.put("profileId", 94500)));
		// A 2002 message for a free item is also granted, to agent 504.
		send(945, freedom(2002, "504", new JSONObject().put("interactionId", "c945-b")));
		// The first message on the queue is already the grant for c945-a, so the header-less lock
		// sent before it produced no message.
		JSONObject first = expect(945, 0);
		assertEquals(GRANTED, first.getInt("msgType"));
		assertEquals("c945-a", first.getString("itemId"));
		assertEquals("503@example.com", first.getString("userEmail"));
		assertEquals(94500, first.getLong("profileId"));
		assertEquals("c945-b", expect(945, GRANTED).getString("itemId"));
		assertEquals(0, workedById("c945-c"));
	}

	@Test
	void starvingItemRisesOnItsTimerAndOnRequeueTask() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		send(946, chat(946, "c946-fast").put("startTime", now - 20));
		send(946, chat(946, "c946-slow").put("startTime", now - 310).put("profileId", 94601));
		await(() -> interaction(946, "c946-slow") != null, 10);
		// The slow item, 310 s old against chatStarvation 30, is listed at priority 50.
		assertEquals(50, interaction(946, "c946-slow").getInt("priority"));
		// A 1202 message with action 1 for the item lifts the slow item to exactly 60 within 5 s.
		send(946, new JSONObject().put("msgType", 1202).put("action", 1).put("interactionId", "c946-slow"));
		await(() -> interaction(946, "c946-slow").getInt("priority") == 60, 5);
		// 50 plus the age over chatStarvation + 1, once the 2-second timer has fired
		await(() -> interaction(946, "c946-fast").getInt("priority") >= 57, 10);
		// The next threshold must be reached later too, showing that the priority keeps rising
		// with age.
		await(() -> interaction(946, "c946-fast").getInt("priority") >= 58, 10);
	}

	@Test
	void grantTakesOnlyAFreeRow() {
		insertItem(947, "c947", 9470, 0);
		// Returns the count of rows taken: 1 for a free row, 0 once workedById is set or for an
		// unknown id, and the first picker 5 keeps the row.
		assertEquals(1, dataService.cherryPickAssignItem(947L, "c947", 5L));
		assertEquals(0, dataService.cherryPickAssignItem(947L, "c947", 6L));
		assertEquals(0, dataService.cherryPickAssignItem(947L, "c947-unknown", 6L));
		assertEquals(5, workedById("c947"));
	}
}
