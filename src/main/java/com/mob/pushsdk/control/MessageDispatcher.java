/*
 * Turns raw push payloads into SDK message objects and hands them on. parseMessage parses a JSON
 * string into a map and submits a MessageTask. The task checks the app key and builds one of two
 * message types. Payload type 1 builds a MobPushNotifyMessage with its notification styling,
 * downloaded images, top, repeat, custom style and buttons; type 2 builds a MobPushCustomMessage.
 * Either is put in a Bundle under "msg" and sent through dispatch to PushImpl. Notify messages
 * then get a drop action or go to NotificationCenter, and their arrival is reported; the
 * dispatcher is a lazily created singleton shared by every task.
 */
package com.mob.pushsdk.control;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyButton;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.NotificationEmitterFactory;
import com.mob.pushsdk.bury.BuryReporter;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.base.util.JsonHelper;
import com.mob.pushsdk.core.common.SafeTaskRunner;
import com.mob.pushsdk.report.MessageReporter;
import com.mob.pushsdk.notify.NotificationCenter;
import com.mob.pushsdk.utils.CollectionUtils;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.notification.ext.top.TopSwitch;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.SharePrefrenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mob.tools.utils.ResHelper.forceCast;

/**
 * 消息派发处理类
 *
 */
public class MessageDispatcher {

    /**
     * Preference store opened on "db_msg_task" once, when the singleton is built.
     */
    private SharePrefrenceHelper prefs;
    private byte[] cachedBytes = null;
    private static MessageDispatcher instance;

    private MessageDispatcher() {
        prefs = new SharePrefrenceHelper(MobSDK.getContext());
        prefs.open("db_msg_task");
    }

    /**
     * Lazily builds the single instance; synchronized so concurrent first calls from several
     * MessageTask runs cannot create two dispatchers.
     */
    public static synchronized MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    /**
     * Forwards a message to PushImpl.handleMessage. A null message is ignored and what values 1 to
     * 100 are refused with a Throwable. Values of 0, negatives and values above 100, such as the
     * 1001 and 1002 used by MessageTask, pass through.
     */
    public void dispatch(final Message msg) throws Throwable {
        if (null == msg) {
            return;
        }

        if (msg.what > 0 && msg.what < 101) {
            throw new Throwable("msg.what in [1, 100] is the keep field");
        }
        com.mob.pushsdk.impl.PushImpl.getInstance().handleMessage(msg);
    }

    /**
     * Acts on the drop type copied from the payload. Type 2 asks the notification emitter to
     * update the shown notification, type 3 cancels the one identified by the drop id, and any
     * other type does nothing.
     */
    private void applyDropAction(MobPushNotifyMessage msg) {
        if (msg == null) {
            return;
        }
        switch (msg.getDropType()) {
            case 2: {
                NotificationEmitterFactory.getNotificationEmitter().updateNotification(msg);
                break;
            }
            case 3: {
                NotificationEmitterFactory.getNotificationEmitter().cancelById(msg.getDropId(),
                        0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Job that converts one parsed payload map into a message and delivers it; it implements the
     * safeRun hook of SafeTaskRunner.
     */
    private static class MessageTask extends SafeTaskRunner.SafeRunnable {
        public Map<String, Object> data;

        private MessageTask(Map<String, Object> data) {
            // Copies the entries into its own HashMap so later changes to the caller's map do not
            // alter this task's view; the values themselves are shared, not copied.
            this.data = new HashMap<String, Object>(data);
        }

        @Override
        public void safeRun() {
            // Start time of the task; deliver subtracts it to log how long parsing and dispatch
            // took.
            long start = System.currentTimeMillis();
            long msgBornTime = 0;
            // Renames the thread running this task, so its logs show MessageTask.
            Thread.currentThread().setName("MessageTask");
            if (null != this.data && !this.data.isEmpty()) {

                String appKey = (String) this.data.get("ak");
                // Payloads for another app key, or with no "ak" entry, are dropped before any
                // parsing or reporting.
                if (!MobSDK.getAppkey().equals(appKey)) {
                    return;
                }
                msgBornTime = forceCast(this.data.get("t"), 0L);
                String messageId = (String) this.data.get("id");
                ErrorLogger.getInstance().debug("MessagePool ReceiveMsg messageId" + messageId);

                String body = (String) this.data.get("c");
                String extras = (String) this.data.get("e");
                HashMap<String, Object> extrasMap = null;
                // Offline and guard flags default to -1 when absent; offlineFlag is passed on to
                // reportArrived, and guard becomes true only when it equals 1.
                int offlineFlag = forceCast(this.data.get("o"), -1);
                int guardMsgFlag = forceCast(this.data.get("guard"), -1);
                String mobNotifyId = null;
                if (this.data.containsKey("nid")) {
                    mobNotifyId = (String) this.data.get("nid");
                }
                // extras is a JSON object string; an empty or missing one leaves extrasMap null
                // rather than an empty map.
                if (!TextUtils.isEmpty(extras)) {
                    extrasMap = JsonHelper.hashon.fromJson(extras);
                }

                Message msg = new Message();
                Bundle data = new Bundle();
                // Payload type 1, also the default when "p" is missing, builds a notify message
                // and 2 a custom message. Any other value falls through both branches, so nothing
                // is delivered or reported.
                int type = forceCast(this.data.get("p"), 1);
                int msgStyle = forceCast(this.data.get("s"), 0);
                HashMap<String, Object> tempExtras = null;
                // A bad "tex" value is only logged at warn level, leaving tempExtras null so the
                // message gets no service extras.
                try {
                    if (this.data.containsKey("tex")) {
                        tempExtras = forceCast(this.data.get("tex"));
                    }
                } catch (Throwable t) {
                    ErrorLogger.getInstance().warn(t);
                }

                long bornTime = 0;
                // Notify messages log arrival, processing and timing under business type 2; custom
                // messages below use 3.
                if (type == 1) {
                    BuryReporter.getInstance().addLog(
                            2,
                            "msgArrived,id:" +
                                    messageId);
                    msg.what = 1002;
                    HashMap<String, Object> notificationData = (HashMap<String, Object>) this.data.get("n");
                    // The message's born time is the moment it is built here, not the "t" value
                    // carried in the payload.
                    bornTime = System.currentTimeMillis();
                    BuryReporter.getInstance().addLog(
                            2,
                            "msgDeal,id:" +
                                    messageId);

                    MobPushNotifyMessage message = new MobPushNotifyMessage(body,
                            extrasMap, messageId, bornTime);

                    message.setOfflineFlag(offlineFlag);
                    message.setGuardMsg(guardMsgFlag == 1);
                    if (!CollectionUtils.isEmpty(tempExtras)) {
                        message.setServiceTempExtras(tempExtras);
                    }
                    // "tr" is optional; a value that is not a Boolean throws on the cast and is
                    // logged, leaving the message's default.
                    try {
                        if (this.data.containsKey("tr")) {
                            message.setRph((Boolean) this.data.get("tr"));
                        }
                    } catch (Throwable t) {
                        ErrorLogger.getInstance().error(t);
                    }
                    // Fills title, style, sound, image and icon URLs and the rest from the "n" map
                    // before the URL checks below, which read the image and icon it sets.
                    parseNotification(notificationData, message);
                    String image = message.getImage();
                    // Only http or https values are downloaded and the local path is stored next
                    // to the URL; a failed download is logged while the URL stays on the message.
                    if (!TextUtils.isEmpty(image) && (image.startsWith("http://") || image.startsWith("https://"))) {
                        try {
                            message.setImagePath(BitmapHelper.downloadBitmap(MobSDK.getContext(), message.getImage()));
                        } catch (Throwable t) {
                            ErrorLogger.getInstance().error(t);
                        }
                    }
                    String icon = message.getIcon();
                    if (!TextUtils.isEmpty(icon) && (icon.startsWith("http://") || icon.startsWith("https://"))) {
                        try {
                            message.setIconPath(BitmapHelper.downloadBitmap(MobSDK.getContext(), message.getIcon()));
                        } catch (Throwable t) {
                            ErrorLogger.getInstance().error(t);
                        }
                    }
                    if (!TextUtils.isEmpty(mobNotifyId)) {
                        message.setMobNotifyId(mobNotifyId);
                    }
                    // Drop types 2 and 3 replace the normal display path. The message is still
                    // dispatched to listeners, then applyDropAction updates or cancels an existing
                    // notification instead of NotificationCenter handling it. For example dt=3
                    // with di="x" cancels the notification with drop id x.
                    if (hasDropType(this.data)) {
                        int dropType = (int) this.data.get("dt");
                        // The drop id is read only for type 3, the only type applyDropAction uses
                        // it for.
                        if (dropType == 3) {
                            if (this.data.containsKey("di")) {
                                message.setDropId((String) this.data.get("di"));
                            }
                        }
                        message.setDropType(dropType);
                        data.putSerializable("msg", message);
                        deliver(msg, data, start, 2);
                        MessageDispatcher.getInstance().applyDropAction(message);
                    } else {
                        // Listeners get the message through dispatch before NotificationCenter
                        // handles it.
                        data.putSerializable("msg", message);
                        deliver(msg, data, start, 2);
                        NotificationCenter.getInstance().handleMessage(message);
                    }
                    BuryReporter.getInstance().addLog(
                            2,
                            "ArrivedReport,id:" +
                                    messageId);
                    // Style 4 messages use the interactive arrival report; all others use
                    // reportArrived, whose last argument is always true here because this branch
                    // only runs for type 1.
                    if (NullChecks.isNotNull(message) && message.getStyle() == 4) {
                        MessageReporter.getInstance().reportInteractiveArrived(message);
                    } else {
                        MessageReporter.getInstance().reportArrived(messageId, message.getServiceTempExtras(),
                                offlineFlag, type == 1);
                    }
                } else if (type == 2) {
                    BuryReporter.getInstance().addLog(
                            3,
                            "msgArrived,id:" +
                                    messageId);
                    // Custom messages are only dispatched as what 1001; they are never passed to
                    // NotificationCenter and no arrival report is sent for them here.
                    msg.what = 1001;
                    bornTime = System.currentTimeMillis();
                    BuryReporter.getInstance().addLog(
                            3,
                            "msgDeal,id:" +
                                    messageId);
                    MobPushCustomMessage message = new MobPushCustomMessage(body,
                            extrasMap, messageId,
                            bornTime);
                    if (!CollectionUtils.isEmpty(tempExtras)) {
                        message.setServiceTempExtras(tempExtras);
                    }
                    message.setOfflineFlag(offlineFlag);
                    data.putSerializable("msg", message);
                    deliver(msg, data, start, 3);
                }
            }
        }

        /**
         * Attaches the bundle, dispatches the message and logs the time elapsed since createTime.
         * Any Throwable from dispatch is logged and swallowed, so the caller goes on to display
         * and reporting either way.
         */
        private void deliver(Message msg, Bundle data, long createTime, int businessType) {
            if (null == msg) {
                return;
            }
            try {
                if (data != null) {
                    msg.setData(data);
                }
                MessageDispatcher.getInstance().dispatch(msg);
                // createTime is reused to hold the elapsed milliseconds, logged under businessType
                // (2 for notify, 3 for custom).
                createTime = System.currentTimeMillis() - createTime;
                ErrorLogger.getInstance().debug("ps msg cost:" + createTime);
                BuryReporter.getInstance().addLog(
                        businessType,
                        "dealTime" + createTime);
            } catch (Throwable t) {
                ErrorLogger.getInstance().error(t);
            }
        }

        /**
         * Copies notification fields from the "n" map onto the message. A null or empty map, or a
         * null message, leaves the message untouched and only logs. The top, repeat, custom style
         * and button sections each have their own try block, so a malformed section is logged and
         * skipped without losing fields already set.
         */
        private void parseNotification(Map<String, Object> data, MobPushNotifyMessage message) {
            String[] inBoxStyleContent = null;
            if (null != data && !data.isEmpty() && null != message) {
                ErrorLogger.getInstance().debug("mobpush parseNotificationMessage...");
                if (data.containsKey("image")) {
                    message.setImage((String) data.get("image"));
                }
                if (data.containsKey("icon")) {
                    message.setIcon((String) data.get("icon"));
                }
                if (data.containsKey("iconC")) {
                    message.setIconColor(forceCast(data.get("iconC"), ""));
                }
                if (data.containsKey("androidBadgeType")) {
                    message.setAndroidBadgeType(forceCast(data.get("androidBadgeType"), 0));
                }
                if (data.containsKey("androidBadge")) {
                    message.setAndroidBadge(forceCast(data.get("androidBadge"), 0));
                }
                String parsedStyleValue = null;
                // Inside this map "w" holds flag digits and "t" is the title, unlike the top-level
                // "t" read earlier.
                String flags = (String) data.get("w");
                String title = (String) data.get("t");
                message.setTitle(title);
                int parsedStyleType = forceCast(data.get("s"), 0);
                message.setStyle(parsedStyleType);
                String sound = null;
                if (data.containsKey("d")) {
                    sound = (String) data.get("d");
                }
                // The content list is read by style. Style 3 turns every entry into an inbox line
                // and style 1 uses the first entry as style content. Style 2 treats the first
                // entry as an image URL and replaces it with the downloaded local path when one is
                // returned. Other styles or an empty list leave both values null.
                ArrayList<String> contentList = (ArrayList<String>) data.get("c");
                if (contentList != null && contentList.size() > 0) {
                    if (parsedStyleType == 3) {
                        inBoxStyleContent = contentList.toArray(new String[0]);
                    } else if (parsedStyleType == 1) {
                        parsedStyleValue = contentList.get(0);
                    } else if (parsedStyleType == 2) {
                        parsedStyleValue = contentList.get(0);
                        if (!TextUtils.isEmpty(parsedStyleValue)) {
                            try {
                                String imagePath = BitmapHelper.downloadBitmap(MobSDK.getContext(), parsedStyleValue);
                                if (!TextUtils.isEmpty(imagePath)) {
                                    parsedStyleValue = imagePath;
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                        }
                    }
                }
                // Both setters always run, so a style that does not use a value gets null for it.
                message.setInboxStyleContent(inBoxStyleContent);
                message.setStyleContent(parsedStyleValue);
                // Each digit found switches one option on, matched with contains. For example "13"
                // enables voice and bubbles but not shake or lockscreen visibility. An empty or
                // missing string leaves all four at the message's defaults.
                if (!TextUtils.isEmpty(flags)) {
                    message.setVoice(flags.contains("1"));
                    message.setShake(flags.contains("2"));
                    message.setAllowBubbles(flags.contains("3"));
                    message.setLockscreenVisible(flags.contains("4"));
                }
                // A custom sound is kept only when voice is on, so a "d" value without digit 1 in
                // the flags is ignored.
                if (message.isVoice() && !TextUtils.isEmpty(sound)) {
                    message.setNotifySound(sound);
                }
                // Importance, channel name and channel id are read only on Android 8.0 and later,
                // where notification channels exist; on older devices these keys are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //设置重要性
                    if (data.containsKey("prio")) {
                        message.setImportance(forceCast(data.get("prio"), 0));
                    }
                    //设置通道名称
                    if (data.containsKey("cn")) {
                        message.setNotificationChannelName(forceCast(data.get("cn"), ""));
                    }
                    //设置渠道id
                    if (data.containsKey("androidChannelId")) {
                        message.setAndroidChannelId(forceCast(data.get("androidChannelId"), ""));
                    }
                }
                if (data.containsKey("nativeCategory")) {
                    message.setCategory(forceCast(data.get("nativeCategory"), ""));
                }

                try {
                    int tbStatus = PushConfig.getTbStatus();
                    boolean containTbKey = data.containsKey("top");
                    ErrorLogger.getInstance().debug("mobpush parse msg: tb switch=" + TopSwitch.isEnabled() + ";tbStatus=" + tbStatus + ";containTbKey=" + containTbKey);
                    // Top handling needs all three: TopSwitch enabled, a tbStatus of 1 from
                    // PushConfig, and a "top" key, whose value must then be true.
                    if (TopSwitch.isEnabled() && tbStatus == 1 && containTbKey) {
                        boolean isTb = forceCast(data.get("top"), false);
                        ErrorLogger.getInstance().debug("mobpush parse msg: is tb=" + isTb);
                        if (isTb) {
                            message.setSpec(true);
                            // Marks the message as special and starts a fresh temp extras map with
                            // top set to true. The optional flush, delete and expiry values are
                            // then added one by one, each in its own try so one bad value does not
                            // drop the others.
                            message.setTempExtras(new HashMap<String, Object>());
                            message.getTempExtras().put("top", true);
                            try {
                                if (data.containsKey("scheduleFlush")) {
                                    long scheduleFlush = forceCast(data.get("scheduleFlush"), 0L);
                                    message.getTempExtras().put("scheduleFlush", scheduleFlush);
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                if (data.containsKey("transactionFlush")) {
                                    long transactionFlush = forceCast(data.get("transactionFlush"), 0L);
                                    message.getTempExtras().put("transactionFlush", transactionFlush);
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                if (data.containsKey("topNeedDelete")) {
                                    boolean topNeedDelete = forceCast(data.get("topNeedDelete"), true);
                                    message.getTempExtras().put("topNeedDelete", topNeedDelete);
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                if (data.containsKey("topExpire")) {
                                    float topExpire = forceCast(data.get("topExpire"), Float.MAX_VALUE);
                                    message.getTempExtras().put("topExpire", topExpire);
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                        }
                    }
                } catch (Throwable t) {
                    ErrorLogger.getInstance().error(t);
                }


                try {
                    // Repeat is on only when "repeat" is the Integer 1. The (int) casts need
                    // Integer values, so another type throws into the catch below and is logged.
                    // Times and interval are optional and set only when present.
                    if (data.containsKey("repeat") && (int) (data.get("repeat")) == 1) {
                        message.setRp(true);
                        if (data.containsKey("repeatTimes")) {
                            message.setRpTs((int) data.get("repeatTimes"));
                        }
                        if (data.containsKey("repeatInterval")) {
                            message.setRpIv((int) data.get("repeatInterval"));
                        }
                    } else {
                        ErrorLogger.getInstance().info("n rpt");
                    }
                } catch (Throwable t) {
                    ErrorLogger.getInstance().error(t);
                }

                try {
                    if (data.containsKey("st")) {
                        // "st" is a nested map for a custom layout; each field is set in its own
                        // try so a bad colour or URL does not stop the rest.
                        HashMap<String, Object> styleData = (HashMap<String, Object>) data.get("st");
                        if (!CollectionUtils.isEmpty(styleData)) {
                            try {
                                message.setCustomStyleType(forceCast(styleData.get("sn"), 0));
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                String buUrl = forceCast(styleData.get("bu"), "");
                                message.setBackGroundUrl(buUrl);
                                // Background and small icon follow the same rule as image and
                                // icon: the URL is always stored, and only http or https URLs are
                                // downloaded to a local path.
                                if (!TextUtils.isEmpty(buUrl) && (buUrl.startsWith("http://") || buUrl.startsWith("https://"))) {
                                    try {
                                        message.setBackGroundPath(BitmapHelper.downloadBitmap(MobSDK.getContext(), buUrl));
                                    } catch (Throwable t) {
                                        ErrorLogger.getInstance().error(t);
                                    }
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                String siUrl = forceCast(styleData.get("si"), "");
                                message.setSmallIconUrl(siUrl);
                                if (!TextUtils.isEmpty(siUrl) && (siUrl.startsWith("http://") || siUrl.startsWith("https://"))) {
                                    try {
                                        message.setSmallIconPath(BitmapHelper.downloadBitmap(MobSDK.getContext(), siUrl));
                                    } catch (Throwable t) {
                                        ErrorLogger.getInstance().error(t);
                                    }
                                }
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                message.setButtonText(forceCast(styleData.get("bc"), ""));
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                message.setButtonSkipIntentUri(forceCast(styleData.get("bj"), ""));
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                            try {
                                // All three colours are read before any is set, so a failing cast
                                // on one leaves all three unset.
                                String contentColor = forceCast(styleData.get("cc"), "");
                                String titleColor = forceCast(styleData.get("tc"), "");
                                String buttonFontColor = forceCast(styleData.get("bcl"), "");
                                message.setTextColor(contentColor);
                                message.setTitleColor(titleColor);
                                message.setButtonFontColor(buttonFontColor);
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().error(t);
                            }
                        }
                    }
                } catch (Throwable t) {
                    ErrorLogger.getInstance().error(t);
                }

                try {
                    if (data.containsKey("btn")) {
                        // Builds one button per map in "btn", each with an optional sort id, name
                        // and JSON extras. The colour comes from the top-level "btnc" key, so
                        // every button shares it.
                        List<HashMap<String, Object>> buttonMaps = (List<HashMap<String, Object>>) data.get("btn");
                        if (!CollectionUtils.isEmpty(buttonMaps)) {
                            List<MobPushNotifyButton> buttonList = new ArrayList<MobPushNotifyButton>();
                            MobPushNotifyButton styleButton;
                            for (HashMap<String, Object> buttonMap : buttonMaps) {
                                styleButton = new MobPushNotifyButton();
                                if (buttonMap.containsKey("id")) {
                                    styleButton.setSortId(forceCast(buttonMap.get("id"), 1));
                                }
                                if (buttonMap.containsKey("n")) {
                                    styleButton.setName(forceCast(buttonMap.get("n"), ""));
                                }
                                if (buttonMap.containsKey("e")) {
                                    String extras = forceCast(buttonMap.get("e"), "");
                                    HashMap<String, Object> extrasMap = null;
                                    if (!TextUtils.isEmpty(extras)) {
                                        extrasMap = JsonHelper.hashon.fromJson(extras);
                                    }
                                    styleButton.setExtrasMap(extrasMap);
                                }
                                if (data.containsKey("btnc")) {
                                    styleButton.setColor(forceCast(data.get("btnc"), ""));
                                }
                                buttonList.add(styleButton);
                            }
                            // Buttons are ordered by ascending sort id, so ids 3, 1, 2 give the
                            // order 1, 2, 3. Collections.sort is stable, so equal ids keep their
                            // payload order.
                            Collections.sort(buttonList, new Comparator<MobPushNotifyButton>() {
                                @Override
                                public int compare(MobPushNotifyButton lhs, MobPushNotifyButton rhs) {
                                    return lhs.getSortId() - rhs.getSortId();
                                }
                            });
                            message.setButton(buttonList);
                        }
                    }
                } catch (Throwable t) {
                    // On any failure here setButton is not reached, so no buttons from this
                    // payload are set; the error is logged at warn level.
                    ErrorLogger.getInstance().warn(t);
                }
            } else {
                ErrorLogger.getInstance().debug("mobpush parseNotificationMessage map is Empty?" + CollectionUtils.isEmpty(data) + ";notifyMessage == null is " + (message == null));
            }
        }

        /**
         * True only when "dt" is present and equals 2 or 3; any other value means no drop action.
         */
        @SuppressWarnings("unchecked")
        private boolean hasDropType(Map<String, Object> data) {
            boolean has = false;
            if (data.containsKey("dt")) {
                int dropType = (int) data.get("dt");
                if (dropType == 2 ||
                        dropType == 3) {
                    has = true;
                }
            }
            return has;
        }
    }

    /**
     * Entry point for raw payloads. An empty string is ignored; otherwise the JSON object is
     * parsed with a new Hashon, and a MessageTask is submitted to SafeTaskRunner when parsing
     * yields a map. Any Throwable, parse errors included, is logged and not rethrown.
     */
    public void parseMessage(String jsonMessage) {
        try {
            if (TextUtils.isEmpty(jsonMessage)) {
                return;
            }
            ErrorLogger.getInstance().debug("MobPush parseMessage :" + jsonMessage);
            Hashon hashon = new Hashon();
            HashMap<String, Object> message = hashon.fromJson(jsonMessage);
            if (null != message) {
                SafeTaskRunner.submit(new MessageTask(message));
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().error(t);
        }
    }
}
