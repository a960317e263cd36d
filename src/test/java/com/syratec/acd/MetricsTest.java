/*
 * Checks the meters that the actuator exposes for tenant 951, in a fixed order, because each step
 * removes meters that later steps no longer see. Step 1 reads counters and gauges. Step 2 drops
 * the campaign and pool meters. Step 3 drops every meter and shows that routing still works.
 */
package com.syratec.acd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs last, since it closes the application's meters.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MetricsTest extends AcdTestSupport {

	@BeforeAll
	void tenants() throws Exception {
		createTenant(951, 0);
		assignAndAwait(951);
	}

	private List<String> meterNames() {
		// Reads the full list of registered meter names from the actuator's metrics index.
		return new JSONObject(rest.getForObject("/actuator/metrics", String.class)).getJSONArray("names").toList().stream()
				.map(Object::toString).collect(Collectors.toList());
	}

	private double rmqTransmissionCount() {
		// The first measurement of this meter is read as its count of received messages.
		return new JSONObject(rest.getForObject("/actuator/metrics/queue.interaction.rmqtransmissiontime", String.class))
				.getJSONArray("measurements").getJSONObject(0).getDouble("value");
	}

	@Test
	@Order(1)
	void metersCanBeRead() throws Exception {
		// Read before the login, so a later higher value shows that the agent's messages were
		// received and timed.
		double received = rmqTransmissionCount();
		login(951, agent(951, 501));
		await(() -> rmqTransmissionCount() > received, 10);
		assertTrue(meterNames().containsAll(List.of("queue.tenants.size", "domain.agents.size", "domain.interactions.size",
				"queue.acdtaskservice.active", "queue.five9timer.queuecount", "queue.interaction.rmqtransmissiontime.average")));
		// The test properties allow only the queue, domain, campaign and hikaricp prefixes, so no
		// jvm meter may be listed.
		assertFalse(meterNames().stream().anyMatch(name -> name.startsWith("jvm.")));
		// Filtering by tag tenant:951 counts the one agent logged in above.
		assertEquals(1.0, new JSONObject(rest.getForObject("/actuator/metrics/domain.agents.size?tag=tenant:951", String.class))
				.getJSONArray("measurements").getJSONObject(0).getDouble("value"));
	}

	@Test
	@Order(2)
	void unregisterCampaignRemovesCountersAndPoolMeters() throws Exception {
		offer(951, 502, "m951-a");
		// Answers the offer with a 1005 message and reason 1, then waits for the rejected counter
		// to be registered.
		send(951, agentMessage(1005, "m951-a", 502).put("reason", 1));
		await(() -> meterNames().contains("domain.interaction.rejected"), 10);
		assertTrue(meterNames().contains("hikaricp.connections.active"));

		// Removes the domain counters and hikaricp meters, while queue gauges such as
		// queue.tenants.size stay.
		rest.put("/api/unregister/campaign", null);
		List<String> names = meterNames();
		assertFalse(names.contains("domain.interaction.rejected"));
		assertFalse(names.contains("hikaricp.connections.active"));
		assertTrue(names.contains("queue.tenants.size"));
	}

	@Test
	@Order(3)
	void unregisterRemovesEveryMeterAndRoutingGoesOn() throws Exception {
		// Afterwards the names list is empty, yet a new agent still gets an offer.
		rest.put("/api/unregister", null);
		assertEquals(List.of(), meterNames());
		offer(951, 503, "m951-b");
	}
}
