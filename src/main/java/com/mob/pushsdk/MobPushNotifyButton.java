/*
 * One button of a custom notification: its order, label, extras and colour. It is serializable so
 * it can travel inside a MobPushNotifyMessage's button list.
 */
package com.mob.pushsdk;

import java.io.Serializable;
import java.util.HashMap;

public class MobPushNotifyButton implements Serializable {

	private int sortId;
	private String name;
	private HashMap<String, Object> extrasMap;
	private String color;

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExtrasMap(HashMap<String, Object> extrasMap) {
		this.extrasMap = extrasMap;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
