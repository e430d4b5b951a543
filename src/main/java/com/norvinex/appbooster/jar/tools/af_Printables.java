/*
 * Keeps one event per shown notification id until the next report. add overwrites, so the latest
 * event recorded for an id wins.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.HashMap;

/**
 * The rows shown since the last report: notification id to the event it was shown with (3 unread,
 * 14 read).
 */
public class af_Printables extends HashMap<Integer, Integer> {
	private static final long serialVersionUID = 2651406262376541179L;

	public void add(Integer id, int event) {
		put(id, event);
	}
}
