/*
 * Notifier contract: the current pinned tag, a dismissal listener and the broadcast triggers that
 * refresh the pinned message.
 */
package com.mob.pushsdk.notification;

import com.mob.pushsdk.notify.api.NotificationNotifier;
import com.mob.pushsdk.notify.api.ValueCallback;

public interface Notifier extends NotificationNotifier {
	/**
	 * 获取当前正在展示的tag
	 */
	String getTag();

	void setListener(ValueCallback valueCallback);
	
	/**
	 * 注册广播
	 * 
	 */
	void registerReceivers(int[] ids);
	
}
