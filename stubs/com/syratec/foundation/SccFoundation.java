/*
 * Stand-in for the maker's foundation library, which no registry serves: written from what this
 * service calls. The configuration that ACDApplication imports: it hands the application context
 * to SccAppContextUtil and makes the settings, database and broker beans the service uses.
 */
package com.syratec.foundation;

import com.rabbitmq.client.ConnectionFactory;
import com.syratec.db.DBAccessService;
import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.foundation.rmq.RabbitMqService;

import io.micrometer.core.instrument.MeterRegistry;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class SccFoundation implements ApplicationContextAware {

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		SccAppContextUtil.setApplicationContext(applicationContext);
	}

	@Bean
	public SccAppConfigService sccAppConfigService(Environment environment) {
		return new SccAppConfigService(environment);
	}

	@Bean
	public DBAccessService dbAccessService(DataSource dataSource) {
		return new DBAccessService(dataSource);
	}

	@Bean
	public DBMetricMonitorRegistry dbMetricMonitorRegistry(MeterRegistry meterRegistry) {
		return new DBMetricMonitorRegistry(meterRegistry);
	}

	/**
	 * The broker is read from app.services.rabbitmq.host, port, username and password.
	 */
	@Bean
	public RabbitMqService rabbitMqService(Environment environment) {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(environment.getProperty("app.services.rabbitmq.host", "localhost"));
		factory.setPort(environment.getProperty("app.services.rabbitmq.port", Integer.class, 5672));
		factory.setUsername(environment.getProperty("app.services.rabbitmq.username", "guest"));
		factory.setPassword(environment.getProperty("app.services.rabbitmq.password", "guest"));
		return new RabbitMqService(factory);
	}
}
