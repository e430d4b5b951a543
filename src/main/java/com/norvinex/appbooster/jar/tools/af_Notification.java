/*
 * Holds one notification as filled from server JSON. compareTo puts lower priority values first
 * and, within equal priority, newer release dates first. equals looks only at id. merge copies the
 * server-supplied fields from another copy but leaves read, priority, printCount and lastPrinted
 * as they are.
 */
package com.norvinex.appbooster.jar.tools;

public class af_Notification implements Comparable<af_Notification> {
	public Integer id;
	public String title;
	public String content;
	public int type;
	public String packageName;
	public String iconurl;
	public String smalliconurl;
	public String url;
	public String action;
	public boolean read = false;
	public Long release_date = null;
	public Long expiration_date = null;
	public int priority;
	public String target_appid;
	public boolean dropToBottom;
	public int count;
	
	public Integer bgcolor;
	
	public boolean sponsored;
	public String sponsoredLabel;
	public boolean goOut;
	public String moreLabel;
	public String moreImage;
	
	public int maxRepeatCount;
	public long repeatInterval;
	public int printCount;
	public long lastPrinted;
	public boolean test;
	public String metadata;
	
	@Override
	public int compareTo(af_Notification another) {
		// Example: priority 1 sorts before 2. Between two priority-2 items with release dates 200
		// and 100, the one with 200 comes first.
		if (this.priority < another.priority) {
			return -1;
		}
		if (this.priority > another.priority) {
			return 1;
		}
		// A missing release date counts as 0, as the JSON default gives it.
		long date = this.release_date == null ? 0 : this.release_date;
		long anotherDate = another.release_date == null ? 0 : another.release_date;
		if (date > anotherDate) {
			return -1;
		}
		if (date < anotherDate) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object another) {
		Integer otherId = ((af_Notification)another).id;
		if (this.id == null ? otherId == null : this.id.equals(otherId))
			return true;
		return false;
	}
	void merge(af_Notification other) {
		this.id = other.id;
		this.title = other.title;
		this.content = other.content;
		this.type = other.type;
		this.packageName = other.packageName;
		this.iconurl = other.iconurl;
		this.smalliconurl = other.smalliconurl;
		this.url = other.url;
		this.action = other.action;
		this.release_date = other.release_date;
		this.expiration_date = other.expiration_date;
		this.target_appid = other.target_appid;
		this.dropToBottom = other.dropToBottom;
		this.count = other.count;
		this.bgcolor = other.bgcolor;
		this.sponsored = other.sponsored;
		this.goOut = other.goOut;
		this.moreLabel = other.moreLabel;
		this.moreImage = other.moreImage;
		this.sponsoredLabel = other.sponsoredLabel;
		this.test = other.test;
		this.maxRepeatCount = other.maxRepeatCount;
		this.repeatInterval = other.repeatInterval;
		this.metadata = other.metadata;
	}
}
