/*
 * Holds per-type min and max limits read from the server. Lookups scan the list in order and use
 * the first entry with the requested id.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.ArrayList;
import java.util.Iterator;

public class af_ListTypeLimits extends ArrayList<af_ListTypeLimits.af_TypeLimits> {
	private static final long serialVersionUID = -1581224902385732875L;
	final int defaultmax = 99;

	public int getMaxForType(int id) {
		Iterator<af_TypeLimits> i = this.iterator();
		while( i.hasNext() ) {
			af_TypeLimits l = i.next();
			if (l.id == id) {
				return l.max;
			}
		}
		// Returns -1 when the type has no entry, which is also the value a missing max is parsed
		// to.
		return -1;
	}
	public int getMinForType(int id) {
		Iterator<af_TypeLimits> i = this.iterator();
		while( i.hasNext() ) {
			af_TypeLimits l = i.next();
			if (l.id == id) {
				return l.min;
			}
		}
		return -1;
	}

	public class af_TypeLimits {
		int id;
		int min;
		int max;
		public af_TypeLimits(int _id, int _min, int _max) {
			id = _id;
			min = _min;
			max = _max;
		}
		public int getId() {
			return id;
		}
	}
}
