/*
 * A notification list whose addAll merges incoming items by id instead of appending them, plus a
 * helper that lists the distinct types present.
 */
package com.norvinex.appbooster.jar.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class af_List extends ArrayList<af_Notification> {
	private static final long serialVersionUID = -3543267215999017938L;

	@Override
	public boolean addAll(Collection c) {
		if (c == null)
			return false;
		ArrayList<af_Notification> ns = (ArrayList<af_Notification>)c;
		for (af_Notification n : ns) {
			boolean found = false;
			Iterator<af_Notification> i = this.iterator();
			while( i.hasNext() ) {
				af_Notification nn = i.next();
				if (nn.id == null ? n.id == null : nn.id.equals(n.id)) {
					Log.i("af_List", n.id + " was found, merging");
					nn.merge(n);
					found = true;
				}
			}
			if (!found) {
				Log.i("af_List", n.id + " was found, adding");
				this.add(n);
			}
		}
		return true;
	}

	/**
	 * Returns each type once, in first-seen order.
	 */
	public ArrayList<Integer> getTypes() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (af_Notification nn : this) {
			if (!types.contains(nn.type)) {
				types.add(nn.type);
			}
		}
		return types;
	}
}
