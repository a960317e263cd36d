/*
 * Stand-in for the maker's foundation library, which no registry serves: messaging over RabbitMQ
 * with the amqp-client library. Each name is a queue, declared on first use; messages go to it
 * through the default exchange, so whoever reads that queue gets them. Every message carries its
 * send time in the header _msgSentTimeMs, and a consumer receives it as a JSONObject with the
 * receive-minus-send milliseconds in _msgTransmissionTimeMs (from the AMQP timestamp property
 * where a sender set that instead).
 */
package com.syratec.foundation.rmq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);
	private static final String SENT_TIME_HEADER = "_msgSentTimeMs";
	private static final String TRANSMISSION_TIME = "_msgTransmissionTimeMs";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static RabbitMqService instance;

	private final ConnectionFactory factory;
	private final Set<String> declaredQueues = ConcurrentHashMap.newKeySet();
	private final Map<String, Channel> consumerChannels = new ConcurrentHashMap<>();
	private Connection connection;
	private Channel publishChannel;

	public RabbitMqService(ConnectionFactory factory) {
		this.factory = factory;
		instance = this;
	}

	/**
	 * Sends the object as JSON, written by Jackson.
	 */
	public static void sendMessage(String name, Object message) throws IOException {
		sendMessageString(name, MAPPER.writeValueAsString(message));
	}

	public static void sendMessageString(String name, String message) throws IOException {
		instance.publish(name, message);
	}

	/**
	 * Starts one consumer for each queue name; a queue that already has one keeps it.
	 */
	public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
		listeners.forEach(instance::subscribe);
	}

	/**
	 * Stops the consumer of the queue; the queue itself and its messages stay.
	 */
	public static void unsubscribe(String name) throws IOException {
		Channel channel = instance.consumerChannels.remove(name);
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
			} catch (TimeoutException e) {
				throw new IOException("Timed out closing the consumer of " + name, e);
			}
		}
	}

	public synchronized void close() throws IOException {
		if (connection != null && connection.isOpen()) {
			connection.close();
		}
	}

	private synchronized Connection connection() throws IOException {
		if (connection == null) {
			try {
				connection = factory.newConnection("acd");
			} catch (TimeoutException e) {
				throw new IOException("Timed out connecting to RabbitMQ", e);
			}
		}
		return connection;
	}

	private void declare(Channel channel, String name) throws IOException {
		if (!declaredQueues.contains(name)) {
			channel.queueDeclare(name, true, false, false, null);
			declaredQueues.add(name);
		}
	}

	private synchronized void publish(String name, String message) throws IOException {
		if (publishChannel == null || !publishChannel.isOpen()) {
			publishChannel = connection().createChannel();
		}
		declare(publishChannel, name);
		AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("application/json")
				.headers(Collections.singletonMap(SENT_TIME_HEADER, System.currentTimeMillis())).build();
		publishChannel.basicPublish("", name, properties, message.getBytes(StandardCharsets.UTF_8));
	}

	private void subscribe(String name, Consumer<JSONObject> listener) {
		try {
			if (consumerChannels.containsKey(name)) {
				return;
			}
			Channel channel = connection().createChannel();
			declare(channel, name);
			channel.basicConsume(name, true, (consumerTag, delivery) -> deliver(name, delivery, listener), consumerTag -> {
			});
			consumerChannels.put(name, channel);
			LOGGER.info("Consuming from queue [{}]", name);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to consume from " + name, e);
		}
	}

	private void deliver(String name, Delivery delivery, Consumer<JSONObject> listener) {
		long received = System.currentTimeMillis();
		try {
			JSONObject message = new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8));
			Map<String, Object> headers = delivery.getProperties().getHeaders();
			Object sent = headers == null ? null : headers.get(SENT_TIME_HEADER);
			if (sent instanceof Number) {
				message.put(TRANSMISSION_TIME, received - ((Number) sent).longValue());
			} else if (delivery.getProperties().getTimestamp() != null) {
				message.put(TRANSMISSION_TIME, received - delivery.getProperties().getTimestamp().getTime());
			}
			listener.accept(message);
		} catch (JSONException e) {
			LOGGER.error("Dropping a message on [{}] that is not a JSON object", name, e);
		} catch (RuntimeException e) {
			LOGGER.error("Consumer of [{}] failed", name, e);
		}
	}
}
