/*
 * Tests routing end to end. Each test sends agent and chat messages for its own tenant, then
 * checks what the service sends back, the REST views of queues, agents and interactions, and the
 * socialitems table. Tenants 921 to 934 are set up once before all tests, and each test uses a
 * different one, so no two tests touch the same tenant. A three-argument expect that must find
 * nothing returns null, which is how these tests assert that no offer arrives.
 */
package com.syratec.acd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.acd.model.Interaction;

import io.micrometer.core.instrument.MeterRegistry;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class RoutingTest extends AcdTestSupport {

	@Autowired
	private MeterRegistry meterRegistry;

	@BeforeAll
	void tenants() throws Exception {
		// Tenants 921 to 934 give each test its own tenant, and only 927 is created with a
		// non-zero second argument.
		for (long tenantId = 921; tenantId <= 934; tenantId++) {
			createTenant(tenantId, tenantId == 927 ? 100_000 : 0);
		}
		// Profile 93100 gets AS enabled and a one-minute back-to-queue time for chats, which the
		// parking test on tenant 931 relies on.
		jdbc.update("UPDATE profiles SET ASenable = 1, ASbackToQueueTimeInMinutesForChat = 1 WHERE Id = 93100");
		// Tenant 933 allows chats on call, the setting the video-chat test runs under.
		jdbc.update("UPDATE tenants SET allowChatsOnCall = 1 WHERE id = 933");
		assignAndAwait(921, 922, 923, 924, 925, 926, 927, 928, 929, 930, 931, 932, 933, 934);
	}

	@Test
	void newChatIsQueuedThenOfferedToFreeAgent() throws Exception {
		assertNotNull(expect(921, 1109));
		login(921, agent(921, 501));
		insertItem(921, "r921", 9210, 0);
		send(921, chat(921, "r921"));
		assertEquals("r921", expect(921, 1104).getString("itemId"));
		assertEquals(1, new JSONObject(rest.getForObject("/api/tenants/921/stats/queues", String.class))
				.getJSONObject("totalBySkillByMediatype").getJSONObject("9210").getInt("chatsInQueue"));
		assertEquals("[\"Group 9210:9210\"]", getArray("/api/tenants/921/agents").getJSONObject(0).getJSONArray("groups").toString());

		// With agent 501 logged in and the item queued, the item must be offered to that agent.
		JSONObject offer = expect(921, OFFER);
		assertEquals("r921", offer.getString("itemId"));
		assertEquals(501, offer.getLong("userId"));
		// The offer also puts a request on the tenant request queue that names the interaction and
		// lists one excluded user in its context.
		JSONObject removal = expect("five9.TenantRequests.921", 0, 5);
		assertEquals("r921", removal.getJSONObject("payLoad").getString("interactionId"));
		assertEquals("[\"9501\"]", removal.getJSONObject("context").getJSONArray("excludedUsers").toString());
		assertEquals(1, workedById("r921"));
		assertEquals(501, interaction(921, "r921").getLong("assignedAgentId"));
	}

	@Test
	void offeredItemsAreListedToTheAgent() throws Exception {
		offer(922, 501, "r922");
		send(922, agentMessage(1006, null, 501));
		assertEquals("r922", expect(922, 1105).getJSONArray("itemsList").getJSONObject(0).getString("itemId"));
	}

	@Test
	void acceptedOfferIsAssigned() throws Exception {
		offer(923, 501, "r923");
		send(923, agentMessage(1004, "r923", 501));
		JSONObject assign = expect(923, ASSIGN);
		assertEquals("r923", assign.getString("itemId"));
		assertEquals(501, assign.getLong("userId"));
		// An accepted item is no longer among the tenant's interactions, and the agent's chat
		// count rises to one.
		assertNull(interaction(923, "r923"));
		assertEquals(1, getArray("/api/tenants/923/agents").getJSONObject(0).getInt("currentChat"));
		assertEquals(1, new JSONObject(rest.getForObject("/api/tenants/923/stats/agents", String.class)).getInt("agentsOnChat"));
	}

	@Test
	void rejectedOfferIsReleasedAndOfferedAgain() throws Exception {
		offer(924, 501, "r924");
		// The refusal carries the agent's reason 7 back, and the released item is offered again at
		// priority 100.
		send(924, agentMessage(1005, "r924", 501).put("reason", 7));
		assertEquals(7, expect(924, REFUSE).getInt("reason"));
		assertEquals("r924", expect(924, OFFER).getString("itemId"));
		assertEquals(100, interaction(924, "r924").getInt("priority"));
	}

	@Test
	void logoutPutsOfferedItemBackInQueue() throws Exception {
		offer(925, 501, "r925");
		// Status -1020 logs the agent out, and once the agent list is empty the offered item must
		// be unassigned with workedById back to 0.
		send(925, agent(925, 501).put("currentStatus", -1020));
		await(() -> getArray("/api/tenants/925/agents").isEmpty(), 10);
		assertEquals(0, workedById("r925"));
		assertFalse(interaction(925, "r925").getBoolean("assignedToAgent"));
	}

	@Test
	void terminatedItemLeavesQueueAndIsReleased() throws Exception {
		insertItem(926, "r926", 9260, 1);
		send(926, chat(926, "r926"));
		await(() -> interaction(926, "r926") != null, 10);
		// Status 3 ends the chat, which must remove it from the interactions, the queue count and
		// its worker.
		send(926, chat(926, "r926").put("status", 3));
		await(() -> interaction(926, "r926") == null, 10);
		assertEquals(0, new JSONObject(rest.getForObject("/api/tenants/926/stats/queues", String.class))
				.getJSONObject("totalBySkillByMediatype").getJSONObject("9260").getInt("chatsInQueue"));
		assertEquals(0, workedById("r926"));
	}

	@Test
	void waitingItemsAreLoadedWhenTheFirstAgentOfTheirGroupComes() throws Exception {
		insertItem(927, "r927-low", 9270, 0);
		insertItem(927, "r927-high", 9270, 0);
		insertItem(927, "r927-over", 9270, 0);
		// Relevancies 40, 3 and 150 become priorities 40, 98 and 50, so r927-high is offered
		// first, and socialItemId is set so that ASSIGN can be checked for it.
		jdbc.update("UPDATE socialitems SET relevancy = CASE id WHEN 'r927-low' THEN 40 WHEN 'r927-high' THEN 3 ELSE 150 END, "
				+ "socialItemId = CONCAT('post-', id) WHERE tenantId = 927");
		// An agent in status 5 is the group's first agent, and its arrival loads the waiting
		// items; the first offer comes only after the later plain agent message.
		send(927, agent(927, 501).put("currentStatus", 5));
		await(() -> interaction(927, "r927-over") != null, 10);
		assertEquals(40, interaction(927, "r927-low").getInt("priority"));
		assertEquals(98, interaction(927, "r927-high").getInt("priority"));
		assertEquals(50, interaction(927, "r927-over").getInt("priority"));

		send(927, agent(927, 501));
		assertEquals("r927-high", expect(927, OFFER).getString("itemId"));
		send(927, agentMessage(1004, "r927-high", 501));
		assertEquals("post-r927-high", expect(927, ASSIGN).getString("socialItemId"));
	}

	@Test
	void unansweredOfferExpires() throws Exception {
		offer(928, 501, "r928");
		Interaction offered = tenantsService.getTenant(928L).getInteractions().getAllInteractionsList().iterator().next();
		// Moving offerTime back 121 seconds makes the offer overdue, so the service refuses it
		// with reason 3 and counts one timeout for the tenant.
		ReflectionTestUtils.setField(offered, "offerTime", System.currentTimeMillis() / 1000 - 121);
		assertEquals(3, expect(928, REFUSE).getInt("reason"));
		assertEquals(1.0, meterRegistry.get("campaign.interaction.timeout").tag("tenant", "928").counter().count());
	}

	@Test
	void onlyReadyAgentsWithRoomAreOffered() throws Exception {
		// Agent 501 in status 3 gets no offer, and it still gets none when full at one chat of
		// one; only once it has a free slot is it offered r929.
		login(929, agent(929, 501).put("currentStatus", 3));
		insertItem(929, "r929", 9290, 0);
		send(929, chat(929, "r929"));
		assertNull(expect(929, OFFER, 6));
		send(929, agent(929, 501).put("maxChat", 1).put("currentChats", 1));
		assertNull(expect(929, OFFER, 6));
		send(929, agent(929, 501).put("maxChat", 1));
		assertEquals("r929", expect(929, OFFER).getString("itemId"));
	}

	@Test
	void priorityIsInvertedAndClampedAndQueuesServeHighestThenOldest() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String[] items = { "r930-p1", "r930-p5", "r930-old", "r930-p150" };
		for (String item : items) {
			insertItem(930, item, 9300, 0);
		}
		// Sent priorities 1, 5 and 150 are stored as 100, 96 and 50, so a higher sent number gives
		// a lower stored one.
		send(930, chat(930, "r930-p150").put("priority", 150));
		send(930, chat(930, "r930-p5").put("priority", 5));
		send(930, chat(930, "r930-p1").put("priority", 1));
		send(930, chat(930, "r930-old").put("startTime", now - 100));
		await(() -> interaction(930, "r930-old") != null, 10);
		assertEquals(100, interaction(930, "r930-p1").getInt("priority"));
		assertEquals(96, interaction(930, "r930-p5").getInt("priority"));
		assertEquals(50, interaction(930, "r930-p150").getInt("priority"));

		// With maxChat 4 one agent can take all four, and the offers must come in array order:
		// 100, then 96, then r930-old, begun 100 seconds earlier, ahead of r930-p150 at 50.
		send(930, agent(930, 501).put("maxChat", 4));
		for (String item : items) {
			assertEquals(item, expect(930, OFFER).getString("itemId"));
		}
	}

	@Test
	void itemIsParkedForItsLastAgent() throws Exception {
		// Agent 601 is full and 602 is free, so the item whose last agent was 601 is parked for
		// 601 under tenant 931's sticky profile instead of going to 602.
		login(931, agent(931, 601).put("maxChat", 1).put("currentChats", 1));
		login(931, agent(931, 602));
		insertItem(931, "r931", 9310, 0);
		send(931, chat(931, "r931").put("lastAgentId", 601));
		await(() -> interaction(931, "r931") != null, 10);
		assertEquals(601, interaction(931, "r931").getLong("parkedForAgentId"));
		assertNull(expect(931, OFFER, 6));
		// Once 601 has a free slot, the parked item goes to that agent.
		send(931, agent(931, 601).put("maxChat", 1));
		assertEquals(601, expect(931, OFFER).getLong("userId"));
	}

	@Test
	void externalUserAgentTakesOnlyCrmItems() throws Exception {
		// An agent with an externalUserId is offered RN-932 and never r932, even though r932 was
		// sent with priority 90.
		login(932, agent(932, 501).put("externalUserId", "crm-user-1"));
		insertItem(932, "r932", 9320, 0);
		insertItem(932, "RN-932", 9320, 0);
		send(932, chat(932, "r932").put("priority", 90));
		send(932, chat(932, "RN-932"));
		assertEquals("RN-932", expect(932, OFFER).getString("itemId"));
		assertNull(expect(932, OFFER, 6));
	}

	@Test
	void videoChatGoesOnlyToAgentsWhoCanTakeIt() throws Exception {
		// With agent 501 in status 5 on tenant 933, the plain chat is offered but the video chat
		// is not, despite its priority of 90.
		login(933, agent(933, 501).put("currentStatus", 5));
		insertItem(933, "r933-video", 9330, 0);
		insertItem(933, "r933", 9330, 0);
		send(933, chat(933, "r933-video").put("initialVideo", 1).put("priority", 90));
		send(933, chat(933, "r933"));
		assertEquals("r933", expect(933, OFFER).getString("itemId"));
		assertNull(expect(933, OFFER, 6));
	}

	@Test
	void malformedMessagesAreSkippedAndTheNextIsHandled() throws Exception {
		// An unknown msgType and a chat without startTime must both be dropped without stopping
		// the consumer, so the valid chat after them is still queued.
		send(934, new JSONObject().put("msgType", 9999));
		JSONObject noStartTime = chat(934, "r934-bad");
		noStartTime.remove("startTime");
		send(934, noStartTime);
		send(934, chat(934, "r934"));
		assertEquals("r934", expect(934, 1104).getString("itemId"));
		assertNull(interaction(934, "r934-bad"));
	}
}
