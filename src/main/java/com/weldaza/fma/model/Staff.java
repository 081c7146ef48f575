/*
 * Holds one boxed Long ID, which may be null; nothing more.
 */
package com.weldaza.fma.model;

public class Staff {

	private final Long id;

	public Staff(final Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
