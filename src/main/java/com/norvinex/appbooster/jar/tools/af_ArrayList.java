/*
 * Groups notifications into one list per type, keyed by the type integer; getTypes returns the
 * map's live key set, so it changes as types are added.
 */
package com.norvinex.appbooster.jar.tools;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class af_ArrayList extends HashMap<Integer, af_List> {
	private static final long serialVersionUID = 4396747357970650843L;

	public af_ArrayList(af_List ns) {
		addAll(ns);
	}

	/**
	 * For each incoming notification, only the list for its own type is searched. The first entry
	 * with an equal id is updated in place through merge. Otherwise the notification is appended,
	 * and that type's list is created on first use.
	 */
	public void addAll(af_List ns) {
		for (af_Notification n : ns) {
			boolean found = false;
			if (get(n.type) != null) {
				Iterator<af_Notification> i = get(n.type).iterator();
				while( i.hasNext() ) {
					af_Notification nn = i.next();
					if (nn.id.equals(n.id)) {
						found = true;
						Log.i("af_ArrayList", "<" + n.type + "> " + n.id + " was found, merging");
						nn.merge(n);
						break;
					}
				}
			} 
			if (!found) {
				Log.i("af_ArrayList", "<" + n.type + "> " + n.id + " was not found, adding");
				if (get(n.type) == null) {
					Log.i("af_ArrayList", "<" + n.type + "> building new type");
					put(n.type, new af_List());
				}
				get(n.type).add(n);
			}
		}
	}

	public Set<Integer> getTypes() {
		return keySet();
	}

}
