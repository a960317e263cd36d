/*
 * Boots the Spring application with the imported foundation configuration and turns on processing
 * of @Scheduled methods, which drives the periodic tenant jobs.
 */
package com.syratec.acd;

import com.syratec.foundation.SccFoundation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The Class ACDApplication.
 */
@Import(SccFoundation.class)
@SpringBootApplication
@EnableScheduling
public class ACDApplication {

	public static void main(String[] args) {
		SpringApplication.run(ACDApplication.class, args);
	}
}
