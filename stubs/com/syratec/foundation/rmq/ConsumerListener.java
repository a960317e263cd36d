/*
 * Stand-in for the maker's foundation library, which no registry serves: a queue consumer that
 * RabbitMqService hands each message to.
 */
package com.syratec.foundation.rmq;

import java.util.function.Consumer;

public abstract class ConsumerListener<T> implements Consumer<T> {

	public abstract void processMessage(T message);

	@Override
	public void accept(T message) {
		processMessage(message);
	}
}
