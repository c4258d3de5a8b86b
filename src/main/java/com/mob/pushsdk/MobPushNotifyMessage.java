/*
 * Carries one parsed notification: the four constructor fields plus display, sound, badge,
 * channel, replacement and custom-layout settings, which setters fill in one by one.
 * NotificationCenter reads it to build and route the notification. It is serialised into the
 * Bundle and the PendingIntent extras under "msg", so every value stored here, including the list
 * and map instances, must be serializable or the extra cannot be written.
 */
package com.mob.pushsdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * A notification message as parsed from a push payload, handed to the app and to NotificationCenter.
 */
public class MobPushNotifyMessage implements Serializable {

	/**
	 * Body text, used as the notification's content text.
	 */
	private String content;
	private HashMap<String, Object> extrasMap;
	private String messageId;
	/**
	 * Passed to setWhen, so it is read as epoch milliseconds.
	 */
	private long timestamp;
	/**
	 * A null or empty title makes buildMessage show the app's label instead.
	 */
	private String title;
	/**
	 * Selects the style branch in buildMessage; 0, the default, adds no style.
	 */
	private int style;
	/**
	 * Holds the long text for style 1, or an image file path for style 2.
	 */
	private String styleContent;
	/**
	 * Lines of the inbox style; null gives an empty inbox.
	 */
	private String[] inboxStyleContent;
	/**
	 * Sound is played only when this is true and the ringer sound setting is nonzero.
	 */
	private boolean voice;
	/**
	 * Vibration needs both this flag and a nonzero ringer vibrate setting.
	 */
	private boolean shake;
	private boolean allowBubbles;
	/**
	 * True makes the notification fully visible on the lock screen.
	 */
	private boolean lockscreenVisible;
	/**
	 * Name of a raw resource to play; a name that resolves to no resource falls back to the
	 * default sound.
	 */
	private String notifySound;
	private String image;
	private String imagePath;
	private String icon;
	/**
	 * A local file loaded as the large icon when not empty.
	 */
	private String iconPath;
	/**
	 * A Color.parseColor string such as "#FF0000"; values it rejects are logged and ignored.
	 */
	private String iconColor;
	private int androidBadgeType;
	/**
	 * Shown as the notification count only when above zero.
	 */
	private int androidBadge;
	private int importance;
	private String notificationChannelName;
	private String androidChannelId;
	/**
	 * Passed to setCategory when not empty.
	 */
	private String category;
	/**
	 * Preferred over messageId as the notification tag when not empty.
	 */
	private String mobNotifyId;
	/**
	 * Per INotificationEmitter, 2 means update an existing notification and 3 means cancel one.
	 */
	private int dropType;
	private String dropId;
	private int offlineFlag;
	private boolean guardMsg;
	private HashMap<String, Object> serviceTempExtras;
	private boolean rph;
	/**
	 * True routes the message through NotifierFactory instead of the normal sender chain.
	 */
	private boolean spec;
	/**
	 * Must be non-null when spec is true; its timing keys are copied into the Bundle with fixed
	 * boxed types.
	 */
	private HashMap<String, Object> tempExtras;
	private boolean rp;
	private int rpTs;
	private int rpIv;
	private int customStyleType;
	private String backGroundUrl;
	private String backGroundPath;
	private String smallIconUrl;
	private String smallIconPath;
	private String buttonText;
	/**
	 * Parsed with Intent.URI_INTENT_SCHEME when the custom button is pressed; if it is empty, the
	 * press only cancels the notification.
	 */
	private String buttonSkipIntentUri;
	private String textColor;
	private String titleColor;
	private String buttonFontColor;
	/**
	 * Buttons of a custom layout; the list instance itself must be serializable.
	 */
	private List<MobPushNotifyButton> button;

	/**
	 * Only these four fields are set here; every other field keeps its default until a setter
	 * runs.
	 */
	public MobPushNotifyMessage(String content, HashMap<String, Object> extrasMap, String messageId, long timestamp) {
		this.content = content;
		this.extrasMap = extrasMap;
		this.messageId = messageId;
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public HashMap<String, Object> getExtrasMap() {
		return extrasMap;
	}

	public String getMessageId() {
		return messageId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getStyleContent() {
		return styleContent;
	}

	public void setStyleContent(String styleContent) {
		this.styleContent = styleContent;
	}

	public String[] getInboxStyleContent() {
		return inboxStyleContent;
	}

	public void setInboxStyleContent(String[] inboxStyleContent) {
		this.inboxStyleContent = inboxStyleContent;
	}

	public boolean isVoice() {
		return voice;
	}

	public void setVoice(boolean voice) {
		this.voice = voice;
	}

	public boolean isShake() {
		return shake;
	}

	public void setShake(boolean shake) {
		this.shake = shake;
	}

	public void setAllowBubbles(boolean allowBubbles) {
		this.allowBubbles = allowBubbles;
	}

	public boolean isLockscreenVisible() {
		return lockscreenVisible;
	}

	public void setLockscreenVisible(boolean lockscreenVisible) {
		this.lockscreenVisible = lockscreenVisible;
	}

	public String getNotifySound() {
		return notifySound;
	}

	public void setNotifySound(String notifySound) {
		this.notifySound = notifySound;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getIconColor() {
		return iconColor;
	}

	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	public void setAndroidBadgeType(int androidBadgeType) {
		this.androidBadgeType = androidBadgeType;
	}

	public int getAndroidBadge() {
		return androidBadge;
	}

	public void setAndroidBadge(int androidBadge) {
		this.androidBadge = androidBadge;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public void setNotificationChannelName(String notificationChannelName) {
		this.notificationChannelName = notificationChannelName;
	}

	public void setAndroidChannelId(String androidChannelId) {
		this.androidChannelId = androidChannelId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMobNotifyId() {
		return mobNotifyId;
	}

	public void setMobNotifyId(String mobNotifyId) {
		this.mobNotifyId = mobNotifyId;
	}

	public int getDropType() {
		return dropType;
	}

	public void setDropType(int dropType) {
		this.dropType = dropType;
	}

	public String getDropId() {
		return dropId;
	}

	public void setDropId(String dropId) {
		this.dropId = dropId;
	}

	public void setOfflineFlag(int offlineFlag) {
		this.offlineFlag = offlineFlag;
	}

	public void setGuardMsg(boolean guardMsg) {
		this.guardMsg = guardMsg;
	}

	public HashMap<String, Object> getServiceTempExtras() {
		return serviceTempExtras;
	}

	public void setServiceTempExtras(HashMap<String, Object> serviceTempExtras) {
		this.serviceTempExtras = serviceTempExtras;
	}

	public void setRph(boolean rph) {
		this.rph = rph;
	}

	public boolean isSpec() {
		return spec;
	}

	public void setSpec(boolean spec) {
		this.spec = spec;
	}

	public HashMap<String, Object> getTempExtras() {
		return tempExtras;
	}

	public void setTempExtras(HashMap<String, Object> tempExtras) {
		this.tempExtras = tempExtras;
	}

	public void setRp(boolean rp) {
		this.rp = rp;
	}

	public void setRpTs(int rpTs) {
		this.rpTs = rpTs;
	}

	public void setRpIv(int rpIv) {
		this.rpIv = rpIv;
	}

	public int getCustomStyleType() {
		return customStyleType;
	}

	public void setCustomStyleType(int customStyleType) {
		this.customStyleType = customStyleType;
	}

	public void setBackGroundUrl(String backGroundUrl) {
		this.backGroundUrl = backGroundUrl;
	}

	public String getBackGroundPath() {
		return backGroundPath;
	}

	public void setBackGroundPath(String backGroundPath) {
		this.backGroundPath = backGroundPath;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}

	public String getSmallIconPath() {
		return smallIconPath;
	}

	public void setSmallIconPath(String smallIconPath) {
		this.smallIconPath = smallIconPath;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getButtonSkipIntentUri() {
		return buttonSkipIntentUri;
	}

	public void setButtonSkipIntentUri(String buttonSkipIntentUri) {
		this.buttonSkipIntentUri = buttonSkipIntentUri;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public String getButtonFontColor() {
		return buttonFontColor;
	}

	public void setButtonFontColor(String buttonFontColor) {
		this.buttonFontColor = buttonFontColor;
	}

	public List<MobPushNotifyButton> getButton() {
		return button;
	}

	public void setButton(List<MobPushNotifyButton> button) {
		this.button = button;
	}
}
