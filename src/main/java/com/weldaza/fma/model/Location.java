/*
 * Holds one boxed Integer ID, which may be null; nothing more.
 */
package com.weldaza.fma.model;

public class Location {

	private final Integer id;

	public Location(final Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
