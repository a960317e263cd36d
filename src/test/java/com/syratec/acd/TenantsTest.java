/*
 * Checks how tenants are loaded onto this server. Setup creates tenants 911 to 915, marks 912
 * deleted, 913 disabled and 914 as served by server 902, then assigns 911 and 915 and waits for
 * them. The tests read the REST views of tenants, groups and profiles, the tenant map in
 * tenantsService, and the consumers on each tenant's RabbitMQ queue. One test moves 915 away and
 * then back, so the tenant ends up assigned again.
 */
package com.syratec.acd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantsTest extends AcdTestSupport {

	@BeforeAll
	void tenants() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		createTenant(911, 0);
		// Profile 91101 on group 9110 turns stickiness on with 2 days of history and 1.5 minutes
		// back to queue, which the conversion test checks.
		jdbc.update("INSERT INTO profiles (Id, tenantId, name, groupId, ASenable, AShistoricalAgeForAgentMatchInDays, "
				+ "ASbackToQueueTimeInMinutesForChat) VALUES (91101, 911, 'Sticky', 9110, 1, 2, 1.5)");
		// A second group, so the tenant reports two groups.
		jdbc.update("INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (9111, 911, 'Other', 1)");
		// Two chats answered within the last hour, after 60 and 100 seconds, and one reserved row.
		jdbc.update("INSERT INTO socialitems (id, tenantId, mediaType, groupId, startTime, assignedTime, workedById, wasResponded) "
				+ "VALUES ('t911-a', 911, 1000, 9110, ?, ?, 55, 1), ('t911-b', 911, 1000, 9110, ?, ?, 56, 1)",
				now - 600, now - 540, now - 300, now - 200);
		insertItem(911, "t911-held", 9110, 1);
		createTenant(912, 0);
		jdbc.update("UPDATE tenants SET deletionTime = 1 WHERE id = 912");
		createTenant(913, 0);
		jdbc.update("UPDATE tenants SET freedomEnabled = 0 WHERE id = 913");
		createTenant(914, 0);
		jdbc.update("UPDATE tenant_resources SET current_server = 902 WHERE tenantid = 914");
		createTenant(915, 0);
		// Tenants 912 and 913 point to this server, 901, so only the deletion time and the
		// disabled flag can keep them from loading.
		jdbc.update("UPDATE tenant_resources SET current_server = 901 WHERE tenantid IN (912, 913)");
		assignAndAwait(911, 915);
	}

	@Test
	void serverInfoAnswersConfiguredServerId() {
		assertEquals(901, new JSONObject(rest.getForObject("/api/serverinfo", String.class)).getInt("serverId"));
	}

	@Test
	void assignedTenantIsLoadedInitializedAndListening() throws Exception {
		JSONObject tenant = new JSONObject(rest.getForObject("/api/tenants/911", String.class));
		assertTrue(tenant.getBoolean("initialized"));
		// The two profiles are the one made with the tenant and the sticky one.
		assertEquals(2, tenant.getInt("nbProfiles"));
		assertEquals(2, tenant.getInt("nbGroups"));
		assertTrue(tenant.getLong("heartbeet") < 10);

		JSONObject chatQueue = getArray("/api/tenants/911/groups").toList().stream().map(g -> new JSONObject((java.util.Map<?, ?>) g))
				.filter(g -> g.getLong("id") == 9110).findFirst().get().getJSONObject("allQueueInfo").getJSONObject("1");
		assertEquals(2, chatQueue.getInt("count"));
		// 80 is the mean of the two answer delays: (60 + 100) / 2.
		assertEquals(80, chatQueue.getLong("waittTime"));
		assertEquals(0, workedById("t911-held"));

		// An agent message on the tenant's queue registers the agent, which shows that the tenant
		// is consuming.
		send(911, agent(911, 501));
		await(() -> getArray("/api/tenants/911/agents").length() == 1, 10);
	}

	@Test
	void profileSettingsAreConverted() {
		JSONArray profiles = getArray("/api/tenants/911/profiles");
		// The order of the profiles is not fixed, so the sticky one is picked by its id.
		JSONObject sticky = profiles.getJSONObject(profiles.getJSONObject(0).getLong("id") == 91101 ? 0 : 1);
		assertTrue(sticky.getBoolean("agentStickiness"));
		// 1.5 minutes becomes 90,000 ms, and 2 days becomes 172,800 seconds.
		assertEquals(90_000, sticky.getInt("stickinessChatWaitTime"));
		assertEquals(172_800, sticky.getLong("stickinessMaxAge"));
	}

	@Test
	void renamedProfileShowsAfterBackgroundReload() {
		jdbc.update("UPDATE profiles SET name = 'Renamed' WHERE Id = 91100");
		// Setting the last profile load time to zero lets the background reload pick up the
		// renamed profile.
		tenantsService.getTenant(911L).getRefreshPolicy().setLastProfileLoadTime(0L);
		await(() -> getArray("/api/tenants/911/profiles").toString().contains("Renamed"), 10);
	}

	@Test
	void deletedDisabledAndForeignTenantsAreNotLoaded() {
		assertTrue(tenantsService.getTenants().containsKey(911L));
		assertFalse(tenantsService.getTenants().containsKey(912L));
		assertFalse(tenantsService.getTenants().containsKey(913L));
		assertFalse(tenantsService.getTenants().containsKey(914L));
	}

	@Test
	void reassignedTenantIsDroppedAndComesBack() throws Exception {
		jdbc.update("UPDATE tenant_resources SET current_server = 902 WHERE tenantid = 915");
		// Moving 915 to server 902 must drop the tenant and stop its queue consumer; the queue
		// itself stays, so the passive declare still succeeds.
		await(() -> !tenantsService.getTenants().containsKey(915L), 40);
		assertEquals(0, channel().queueDeclarePassive("five9.ACDRequests_915").getConsumerCount());

		// Assigning the tenant back restores it along with exactly one consumer.
		assignAndAwait(915);
		assertEquals(1, channel().queueDeclarePassive("five9.ACDRequests_915").getConsumerCount());
	}

	@Test
	void unknownOrMalformedTenantIdAnswersEmpty() {
		// A non-numeric or unknown tenant id gives an empty body, and the list views give an empty
		// array.
		assertNull(rest.getForObject("/api/tenants/abc", String.class));
		assertNull(rest.getForObject("/api/tenants/999", String.class));
		assertEquals("[]", rest.getForObject("/api/tenants/abc/profiles", String.class));
		assertEquals("[]", rest.getForObject("/api/tenants/999/groups", String.class));
	}
}
