/*
 * Contract for turning push messages into system notifications and removing them. handleMessage
 * takes an incoming message, buildMessage yields a builder for a notify id and showMessage posts
 * it. The cancel variants remove notifications by id, by tag, by tag with id, or by an array of
 * ids.
 */
package com.mob.pushsdk.notify.api;

import android.app.Notification;

import com.mob.pushsdk.INotificationEmitter;
import com.mob.pushsdk.MobPushCustomNotification;
import com.mob.pushsdk.MobPushNotifyMessage;

public interface NotificationController {

	// 处理消息
	void handleMessage(MobPushNotifyMessage message);

	// 消息转通知
	Notification.Builder buildMessage(MobPushNotifyMessage message, int notifyId);

	// 自定义通知
	void showCustom(MobPushCustomNotification customMessage);

	// 展示消息
	void showMessage(MobPushNotifyMessage message, int notifyId);

	// 移除消息
	void removeById(int id);

	// 取消消息
	void cancelById(int id);

	// 取消消息
	void cancelTagged(String tag, int id);

	// 取消消息
	void cancelByTag(String tag);

	// 批量取消消息
	void cancelIds(int[] id);

	void dismissId(int id);

	void setRingerConfig(int sound, int vibrate, int light, int importance);

	INotificationEmitter getEmitter();

}
