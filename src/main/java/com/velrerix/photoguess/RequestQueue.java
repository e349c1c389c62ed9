/*
 * A first-in, first-out list of items with a title, a counter and a one-shot payload slot, tied to
 * the controller's game session. push appends, peek returns the oldest item or null when empty,
 * and pop drops it, doing nothing when empty. isReady reports the session's last match result;
 * subclasses may override it.
 */
package com.velrerix.photoguess;

import java.util.Vector;

public class RequestQueue {
	protected String title;
	protected int index;
	protected MainController app;
	private Vector items = new Vector();
	private Object payload;

	public RequestQueue(MainController app) {
		this.app = app;
	}

	/**
	 * Clears the items and the counter but keeps the title and payload.
	 */
	public void reset() {
		this.index = 0;
		this.items.removeAllElements();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void push(Object item) {
		this.items.addElement(item);
	}

	public void pop() {
		if (this.items.size() > 0) {
			this.items.removeElementAt(0);
		}

	}

	public Object peek() {
		return this.items.size() > 0 ? this.items.firstElement() : null;
	}

	public String getTitle() {
		return this.title;
	}

	public int getIndex() {
		return this.index;
	}

	public void advance() {
		++this.index;
	}

	public boolean isReady() {
		return this.app.getGameSession().wasLastMatch();
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	// returns the stored payload once and clears it
	public Object takePayload() {
		Object current = this.payload;
		if (this.payload != null) {
			this.payload = null;
		}

		return current;
	}
}
