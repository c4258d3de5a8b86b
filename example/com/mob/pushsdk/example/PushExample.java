/*
 * Drives the SDK end to end inside a Robolectric application. It initialises MobSDK, points the
 * upload setting at a local LogServer, sets a receiver, starts listening, feeds two payloads
 * through MCLSDK, and lists what NotificationManager shows. It then adds two event-log entries,
 * fakes a connected Wi-Fi network, enables and flushes the reporter, and polls the server for a
 * batch. The receiver must be set before messages arrive, because PushImpl.handleMessage drops
 * messages while no receiver is set.
 */
package com.mob.pushsdk.example;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;

import com.mob.MobSDK;
import com.mob.mcl.MCLSDK;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.bury.BuryReporter;
import com.mob.pushsdk.impl.PushImpl;
import com.mob.tools.network.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part, with Robolectric as the Android host: start the SDK, receive two pushes, upload
 * the event log. It prints what the SDK did and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, "example-key");
        LogServer server = LogServer.start();
        // The file and key match PushConfig.getServerUrl, so ApiClient.buildUrl returns the
        // LogServer address. Without this entry buildUrl gives null and no batch can reach the
        // server.
        app.getSharedPreferences("push_config", 0).edit().putString("server", server.getUrl()).commit();

        PushImpl.getInstance().setReceiver(new MobPushCallback<Message>() {
            @Override
            public void onCallback(Message msg) {
                // PushImpl.setReceiver puts the message under "msg"; anything that is not a
                // notification is read here as a custom message.
                Object m = msg.getData().getSerializable("msg");
                if (m instanceof MobPushNotifyMessage) {
                    MobPushNotifyMessage n = (MobPushNotifyMessage) m;
                    System.out.println("received what=" + msg.what + " title=" + n.getTitle() + " content=" + n.getContent());
                } else {
                    System.out.println("received what=" + msg.what + " content=" + ((MobPushCustomMessage) m).getContent());
                }
            }
        });
        PushImpl.getInstance().start();
        MCLSDK.deliver(101, "n1", "{\"p\":1,\"ak\":\"example-key\",\"id\":\"n1\",\"c\":\"Your order has shipped\","
                + "\"n\":{\"t\":\"Shop\",\"s\":0,\"w\":\"12\"}}");
        MCLSDK.deliver(101, "c1", "{\"p\":2,\"ak\":\"example-key\",\"id\":\"c1\",\"c\":\"refresh-cart\"}");
        // This is a fixed wait with no completion signal; if handling takes longer, the listing
        // below may show fewer notifications.
        Thread.sleep(2000);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            System.out.println("posted tag=" + sbn.getTag() + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        BuryReporter.getInstance().addLog(4, "example:opened");
        BuryReporter.getInstance().addLog(4, "example:closed");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadowed ConnectivityManager report a connected Wi-Fi network, so a receiver
        // reacting to the broadcast below sees the network as up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers broadcasts on the main looper, so the looper is idled to run their
        // receivers before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        BuryReporter.getInstance().setBuryEnabled(true);
        BuryReporter.getInstance().flush();
        // Polls up to 100 times at 100 ms, about ten seconds, for a body carrying the "msg" field
        // that LogCallback describes for attached logs.
        for (int i = 0; i < 100; i++) {
            for (String body : server.getBodies()) {
                if (body.contains("\"msg\"")) {
                    System.out.println("event-log batch: " + body);
                    server.stop();
                    return;
                }
            }
            Thread.sleep(100);
        }
        System.out.println("no event-log batch arrived");
        server.stop();
    }
}
