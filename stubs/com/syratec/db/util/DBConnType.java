/*
 * Stand-in for the maker's database library, which no registry serves: whether a DAO reads or
 * writes.
 */
package com.syratec.db.util;

public enum DBConnType {
	READ_CONN, WRITE_CONN
}
