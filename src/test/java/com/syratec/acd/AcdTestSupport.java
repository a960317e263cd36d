package com.syratec.acd;

import static org.junit.jupiter.api.Assertions.fail;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.syratec.acd.handler.TenantEventsHandler;
import com.syratec.acd.service.TenantsService;
import com.syratec.foundation.rmq.RabbitMqService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the whole service against the MariaDB and RabbitMQ on this machine, as server 901, and
 * talks to it as its peers do: rows in the tables, messages on the tenant queues, REST calls.
 * Tenant t gets group t*10 ("Group t*10", five9id t*10+5000) and profile t*100 in that group.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "app.serverId=901", "app.services.acdserver.serverId=901",
				"app.services.acdserver.acceptableMetrics=queue,domain,campaign,hikaricp" })
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class AcdTestSupport {

	protected static final int AGENT_STATUS = 1001;
	protected static final int ITEM_STATUS = 1002;
	protected static final int OFFER = 1101;
	protected static final int ASSIGN = 1102;
	protected static final int REFUSE = 1103;

	@Autowired
	protected JdbcTemplate jdbc;

	@Autowired
	protected TenantsService tenantsService;

	@Autowired
	protected TestRestTemplate rest;

	private Connection connection;
	private Channel channel;

	private final List<Long> tenants = new ArrayList<>();

	/**
	 * Unassigns the class's tenants, so that the next run starts with none of them loaded.
	 */
	@AfterAll
	void closeBroker() throws Exception {
		tenants.forEach(tenantId -> jdbc.update("UPDATE tenant_resources SET current_server = 0 WHERE tenantid = ?", tenantId));
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Lays the tenant's rows anew, assigned to no server yet, and empties its outgoing queues.
	 */
	protected void createTenant(long tenantId, int chatStarvation) throws Exception {
		tenants.add(tenantId);
		for (String table : new String[] { "tenants WHERE id", "tenant_resources WHERE tenantid", "profiles WHERE tenantId",
				"`groups` WHERE tenantId", "socialitems WHERE tenantId" }) {
			jdbc.update("DELETE FROM " + table + " = ?", tenantId);
		}
		jdbc.update("INSERT INTO tenants (id, deletionTime, freedomEnabled) VALUES (?, 0, 1)", tenantId);
		jdbc.update("INSERT INTO tenant_resources (tenantid, resource_type, current_server) VALUES (?, 1, 0)", tenantId);
		jdbc.update("INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (?, ?, ?, ?)", tenantId * 10, tenantId,
				"Group " + tenantId * 10, tenantId * 10 + 5000);
		jdbc.update("INSERT INTO profiles (Id, tenantId, name, groupId, chatStarvation) VALUES (?, ?, ?, ?, ?)", tenantId * 100,
				tenantId, "Profile " + tenantId * 100, tenantId * 10, chatStarvation);
		purge("five9.AgentRequests_" + tenantId);
		purge("five9.TenantRequests." + tenantId);
	}

	/**
	 * Assigns the tenants to this server and waits for the scheduled reload to load and
	 * initialize them.
	 */
	protected void assignAndAwait(long... tenantIds) {
		await(() -> Arrays.stream(tenantIds).noneMatch(tenantsService.getTenants()::containsKey), 40);
		for (long tenantId : tenantIds) {
			jdbc.update("UPDATE tenant_resources SET current_server = 901 WHERE tenantid = ?", tenantId);
		}
		awaitLoaded(tenantIds);
	}

	protected void awaitLoaded(long... tenantIds) {
		await(() -> {
			for (long tenantId : tenantIds) {
				TenantEventsHandler handler = tenantsService.getTenants().get(tenantId);
				if (handler == null || !handler.hasInitialized()) {
					return false;
				}
			}
			return true;
		}, 40);
	}

	protected void insertItem(long tenantId, String itemId, long groupId, long workedById) {
		long now = System.currentTimeMillis() / 1000;
		jdbc.update("INSERT INTO socialitems (id, tenantId, mediaType, groupId, profileId, startTime, datePublished, workedById) "
				+ "VALUES (?, ?, 1000, ?, ?, ?, ?, ?)", itemId, tenantId, groupId, tenantId * 100, now, now, workedById);
	}

	protected long workedById(String itemId) {
		return jdbc.queryForObject("SELECT workedById FROM socialitems WHERE id = ?", Long.class, itemId);
	}

	/**
	 * A ready agent of the tenant's group with room for two chats.
	 */
	protected static JSONObject agent(long tenantId, long agentId) {
		return new JSONObject().put("msgType", AGENT_STATUS).put("id", agentId).put("userEmail", agentId + "@example.com")
				.put("groups", new JSONArray().put(tenantId * 10)).put("maxChat", 2).put("acdChats", 2)
				.put("currentStatus", 0).put("five9id", agentId + 9000);
	}

	/**
	 * A new chat in the tenant's group and profile, started now.
	 */
	protected static JSONObject chat(long tenantId, String itemId) {
		return new JSONObject().put("msgType", ITEM_STATUS).put("itemId", itemId).put("status", 1).put("mediaType", 1)
				.put("groupId", tenantId * 10).put("profileId", tenantId * 100).put("lastAgentId", 0)
				.put("startTime", System.currentTimeMillis() / 1000);
	}

	protected static JSONObject agentMessage(int msgType, String itemId, long agentId) {
		return new JSONObject().put("msgType", msgType).put("itemId", itemId).put("userId", agentId)
				.put("userEmail", agentId + "@example.com");
	}

	/**
	 * Sends the agent's status and waits until it is handled, its group's waiting items loaded:
	 * the tenant handles its messages in turn, so the answer to the offered-items request that
	 * follows it tells.
	 */
	protected void login(long tenantId, JSONObject agent) throws Exception {
		send(tenantId, agent);
		send(tenantId, agentMessage(1006, null, agent.getLong("id")));
		if (expect(tenantId, 1105) == null) {
			fail("agent status not handled");
		}
	}

	protected void send(long tenantId, JSONObject message) throws Exception {
		RabbitMqService.sendMessageString("five9.ACDRequests_" + tenantId, message.toString());
	}

	/**
	 * The next message of that type on the tenant's agent queue; earlier ones of other types are
	 * passed over.
	 */
	protected JSONObject expect(long tenantId, int msgType) throws Exception {
		return expect(tenantId, msgType, 15);
	}

	protected JSONObject expect(long tenantId, int msgType, int seconds) throws Exception {
		return expect("five9.AgentRequests_" + tenantId, msgType, seconds);
	}

	protected JSONObject expect(String queue, int msgType, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			GetResponse response = channel().basicGet(queue, true);
			if (response == null) {
				Thread.sleep(100);
				continue;
			}
			JSONObject message = new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
			if (message.optInt("msgType") == msgType || msgType == 0) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Offers a new item of the tenant, inserted free, to a new ready agent and waits for the offer.
	 */
	protected JSONObject offer(long tenantId, long agentId, String itemId) throws Exception {
		login(tenantId, agent(tenantId, agentId));
		insertItem(tenantId, itemId, tenantId * 10, 0);
		send(tenantId, chat(tenantId, itemId));
		JSONObject offer = expect(tenantId, OFFER);
		if (offer == null) {
			fail("no offer of " + itemId);
		}
		return offer;
	}

	protected JSONArray getArray(String path) {
		return new JSONArray(rest.getForObject(path, String.class));
	}

	protected JSONObject interaction(long tenantId, String itemId) {
		JSONArray interactions = getArray("/api/tenants/" + tenantId + "/interactions");
		for (int i = 0; i < interactions.length(); i++) {
			if (itemId.equals(interactions.getJSONObject(i).getString("itemId"))) {
				return interactions.getJSONObject(i);
			}
		}
		return null;
	}

	protected static void await(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met within " + seconds + " s");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}

	protected Channel channel() throws Exception {
		if (channel == null) {
			connection = new ConnectionFactory().newConnection();
			channel = connection.createChannel();
		}
		return channel;
	}

	private void purge(String queue) throws Exception {
		channel().queueDeclare(queue, true, false, false, null);
		channel().queuePurge(queue);
	}
}
