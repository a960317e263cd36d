/*
 * Stand-in for the maker's messaging library, which no registry serves: the kinds of event a
 * broadcast message belongs to.
 */
package com.syratec.text.common;

public enum EventType {
	INTERACTION_EVENTS
}
