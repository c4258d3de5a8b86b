/*
 * Combines the notification handler and controller contracts in one type.
 */
package com.mob.pushsdk.notify.api;

public interface NotificationApi extends NotificationHandler, NotificationController {
}
