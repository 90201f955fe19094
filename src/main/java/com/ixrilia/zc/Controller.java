package com.ixrilia.zc;

/**
 * A controller that events come from.
 */
public class Controller {
	private final int id;

	public Controller(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
