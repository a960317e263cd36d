/*
 * Stand-in for the maker's foundation library, which no registry serves: the marker that the
 * maker's library reads to time a service's calls. Here it only marks the class.
 */
package com.syratec.foundation.performancelogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PerformanceLogger {
}
