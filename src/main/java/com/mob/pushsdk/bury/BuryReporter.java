/*
 * Collects push event logs into one process-wide sender and lets them upload only while the device
 * is on wifi. The constructor builds a SafeLogSender that stores rows in the MOBPUSH table and
 * posts to the /bury path. It then asks for the current network type once and registers a
 * connectivity receiver that keeps the wifi flag current. At each upload the sender calls back
 * here, and the callback fills the request map with channel, rid, alias, tag, push state and
 * device token, holding the upload thread up to one second for that. addLog, flush and
 * setBuryEnabled forward to the sender and log any throwable instead of passing it on.
 */
package com.mob.pushsdk.bury;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.bury.log.LogCallback;
import com.mob.pushsdk.bury.log.LogFilter;
import com.mob.pushsdk.bury.log.LogSender;
import com.mob.pushsdk.bury.log.SafeLogSender;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.log.DebugLogger;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.core.common.SafeTaskRunner;
import com.mob.pushsdk.core.common.SafeTaskRunner.SafeRunnable;
import com.mob.pushsdk.utils.CallbackDispatcher;
import com.mob.pushsdk.utils.ReceiverRegistry;
import com.mob.pushsdk.plugins.ChannelPlugin;
import com.mob.pushsdk.plugins.PluginManager;
import com.mob.tools.utils.DH;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 日志上报
 */
public class BuryReporter {

    /**
     * Created eagerly at class initialization, so the constructor's network query and receiver
     * registration run the first time the class is touched, using MobSDK's context at that moment.
     */
    private static final BuryReporter instance = new BuryReporter();

    public static BuryReporter getInstance() {
        return instance;
    }

    /**
     * Gates uploads through the filter below. It starts false, so nothing is uploaded until a
     * network-type answer reports wifi. It is written from the responder and receiver callbacks
     * and read on the sender thread, so it is volatile.
     */
    volatile boolean wifiConnected = false;


    private final LogSender sender;

    /**
     * Fed by ConnectivityReceiver; the comparison ignores case, so any other answer, including the
     * none sent on failure, clears the flag.
     */
    private final NetworkTypeListener networkListener = new NetworkTypeListener() {

        @Override
        public void onNetworkType(String networkType) {
            wifiConnected = "wifi".equalsIgnoreCase(networkType);
        }

    };

    private BuryReporter() {
        // The builder's tag becomes the upload path and the table name selects the SQLite table;
        // no store is given, so the sender creates a SqliteLogStore.
        sender = new SafeLogSender.Builder("/bury")
                .setTableName("MOBPUSH")
                .setCallback(new LogCallback() {
                    // Called while the sender builds its request, with the map it is about to
                    // post; fields put into extraFields here travel with that request.
                    @Override
                    public boolean onUpload(final Map<String, Object> extraFields, final List<String> logs) {
                        // One latch per upload, so every batch waits for its fields.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // The dispatcher answers with a Boolean that the code treats as whether
                        // notifications are on; handleResult may run on another thread, which is
                        // why the latch below is needed.
                        CallbackDispatcher.getInstance().dispatch(new MobPushCallback<Boolean>() {
                            public void handleResult(Boolean notificationsEnabled) {
                                try {
                                    // A null map has nowhere to write; the finally block still
                                    // counts the latch down, so the waiting upload is released at
                                    // once.
                                    if (extraFields == null) {
                                        return;
                                    }

                                    // Channel precedence is a non-empty PushConfig channel user,
                                    // then the loaded channel plugin's name, then mobpush;
                                    // Locale.ROOT keeps the lower-casing the same under every
                                    // device locale.
                                    ChannelPlugin channelPlugin = PluginManager.getInstance().getChannelPlugin();
                                    String channelUser = PushConfig.getChannelUser();
                                    if(!TextUtils.isEmpty(channelUser)){
                                        DebugLogger.getInstance().log("request channelUser success:"+channelUser);
                                        extraFields.put("channel", channelUser.toLowerCase(Locale.ROOT));//优先从PushConfig中获取渠道
                                    }else if(channelPlugin != null){
                                        extraFields.put("channel", channelPlugin.getName().toLowerCase(Locale.ROOT));
                                    }else{
                                        extraFields.put("channel", "mobpush");
                                    }
                                    extraFields.put("rid", PushConfig.getRid());

                                    String alias = PushConfig.getAlias();
                                    if (!TextUtils.isEmpty(alias)) {
                                        extraFields.put("alias", alias);
                                    }

                                    String tag = PushConfig.getTag();
                                    if (!TextUtils.isEmpty(tag)) {
                                        extraFields.put("tag", tag);
                                    }

                                    // openPush is 1 only when the answer is a non-null true and
                                    // push is not disabled in PushConfig; a null answer gives 0.
                                    if (notificationsEnabled != null && notificationsEnabled && !PushConfig.isPushDisabled()) {//是否开启通知
                                        extraFields.put("openPush", 1);
                                    }else{
                                        extraFields.put("openPush", 0);
                                    }

                                    String deviceToken = PushConfig.getDeviceToken();
                                    // && binds tighter than ||, so the token is added whenever a
                                    // channel user is set, even if the token is empty, and
                                    // otherwise only when a plugin is loaded and the token is
                                    // non-empty.
                                    if (!TextUtils.isEmpty(channelUser) || channelPlugin != null && !TextUtils.isEmpty(deviceToken)) {
                                        DebugLogger.getInstance().log("request deviceToken success:"+deviceToken);
                                        extraFields.put("devicetoken", deviceToken);
                                    }
                                } catch (Throwable t) {
                                    ErrorLogger.getInstance().log(t);
                                } finally {
                                    try {
                                        // Counting down in finally releases the waiting thread
                                        // even when a lookup above throws, instead of leaving it
                                        // blocked for the full second.
                                        latch.countDown();
                                    } catch (Throwable t) {
                                        ErrorLogger.getInstance().log(t);
                                    }
                                }
                            }

                            @Override
                            public void onCallback(Boolean object) {
                                handleResult(object);
                            }
                        });

                        try {
                            // Waits at most one second; on timeout await returns false, which is
                            // ignored, and the upload goes ahead with whatever fields were written
                            // so far.
                            latch.await(1, TimeUnit.SECONDS);
                        } catch (Throwable throwable) {
                            ErrorLogger.getInstance().log(throwable);
                        }
                        // Returning false tells the sender the callback did not handle the logs,
                        // so it still attaches them under msg.
                        return false;
                    }
                })
                .setFilter(new LogFilter() {
                    @Override
                    public boolean shouldUpload() {
                        // Reads the volatile flag; until a network answer reports wifi, every
                        // flush only reschedules.
                        return wifiConnected;
                    }

                    // A fresh draw on every reschedule, so the gaps between flush attempts vary;
                    // if nextInt returns 7, the next flush comes 12 seconds later.
                    @Override
                    public long getIntervalSeconds() {
                        // base 5 + ( 0 - 24 ) => 5 - 29
                        return new SecureRandom().nextInt(25) + 5;
                    }
                })
                .build();


        try {
            // One-time query at startup; this comparison is case-sensitive, unlike the listener's,
            // so only an exact wifi sets the flag.
            DH.requester(MobSDK.getContext()).getNetworkType()
                    .request(new DH.DHResponder() {
                        public void onResponse(DH.DHResponse res) {
                            try {
                                wifiConnected = "wifi".equals(res.getNetworkType());
                            } catch (Throwable t) {
                                ErrorLogger.getInstance().log(t);
                            }
                        }
                    });
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }

        // The action string equals ConnectivityManager.CONNECTIVITY_ACTION, which onReceive checks
        // again before acting.
        ReceiverRegistry.register(new ConnectivityReceiver(networkListener),
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * 立即发送日志
     */
    public void flush() {
        // The sender uploads now if it has stored rows and may upload, and otherwise just restarts
        // its timer.
        try {
            sender.flush();
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }

    }

    /**
     * 添加日志
     *
     * @param type 日志类型
     * @param log  日志内容
     */
    public void addLog(int type, String log) {
        // The sender queues the insert on its worker thread, so the row is written after this
        // returns.
        try {
            sender.addLog(type, log);
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }
    }

    /**
     * Sets whether the sender may upload at all; a null event throws when unboxed in the sender,
     * and that throwable is logged by its wrapper, leaving the flag unchanged.
     */
    public void setBuryEnabled(Boolean event){
        try {
            sender.setEnabled(event);
        }catch (Throwable t){
            ErrorLogger.getInstance().log(t);
        }
    }

    /**
     * Receives the network type name found after a connectivity change.
     */
    interface NetworkTypeListener {
        void onNetworkType(String networkType);
    }

    /**
     * Holds the listener it was built with; onReceive hands the work to SafeTaskRunner rather than
     * doing the lookups inside the broadcast callback.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        private NetworkTypeListener listener;

        public ConnectivityReceiver(NetworkTypeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, final Intent intent) {

            SafeTaskRunner.submit(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Skips the lookup while MobSDK.isForb() is true, leaving the wifi flag at its
                    // last value.
                    if (MobSDK.isForb()) {
                        return;
                    }

                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                            .getAction())) {
                        // 先请求网络类型，再强制刷新获取最新网络类型
                        if (null != listener) {
                            // The plain request comes first and the forced one is issued from its
                            // response, so the reported type comes from the forced refresh; the
                            // first response's value is not used.
                            DH.requester(MobSDK.getContext()).getNetworkType()
                                    .request(new DH.DHResponder() {
                                        public void onResponse(DH.DHResponse arg) {
                                            DH.requester(MobSDK.getContext()).getNetworkTypeForce(true)
                                                    .request(new DH.DHResponder() {
                                                        public void onResponse(DH.DHResponse t) {
                                                            try {
                                                                String network = t.getNetworkTypeForce(new int[0]);
                                                                listener.onNetworkType(network);
                                                            } catch (Throwable t1) {
                                                                // Any failure reading the forced type reports none,
                                                                // which clears the wifi flag.
                                                                ErrorLogger.getInstance().log(t1);
                                                                //出现异常是统一为none
                                                                listener.onNetworkType("none");
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }
}
