/*
 * Drives PushImpl end to end under Robolectric. setUp starts it with a receiver that copies each
 * Message into received. Payload JSON fed through MCLSDK.deliver must then reach the receiver, the
 * notification shade (read through the NotificationManager shadow) and the LogServer. Delivery
 * runs on other threads, so the helpers poll with bounded sleeps of 200 × 25 ms, about 5 s. The
 * tests cover start, stop, restart and status, notification and custom payloads, drop types,
 * standard and custom styles, the guard id, reserved Message codes and payload parsing rules.
 */
package com.mob.pushsdk.control;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.mcl.MCLSDK;
import com.mob.mcl.MobMCL;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.impl.PushImpl;
import com.mob.tools.network.LogServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push payloads fed through the connection stand-in after PushImpl.start(), as an app receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    /**
     * KEY is both the appkey given to MobSDK.init and the "ak" of every payload built here; a
     * payload with another ak produces nothing, as the notification test shows.
     */
    private static final String KEY = "appkey1";
    private Application app;
    private NotificationManager nm;
    private LogServer server;
    /**
     * The receiver runs on another thread, so every access to this list locks on it, and each
     * Message is kept as a copy rather than the instance handed in.
     */
    private final List<Message> received = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, KEY);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = LogServer.start();
        // The LogServer URL goes into push_config's server key, where the notification test
        // expects the arrival report to land.
        app.getSharedPreferences("push_config", 0).edit().putString("server", server.getUrl()).commit();
        PushImpl.getInstance().setReceiver(new MobPushCallback<Message>() {
            @Override
            public void onCallback(Message msg) {
                synchronized (received) {
                    received.add(Message.obtain(msg));
                }
            }
        });
        PushImpl.getInstance().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds {"ak":KEY,"id":id,"c":"content <id>"<extra>,"n":n}. For example, payload("a",
     * ",\"p\":2", null) gives {"ak":"appkey1","id":"a","c":"content a","p":2}. extra must be empty
     * or start with a comma, and n is inserted raw as JSON.
     */
    private static String payload(String id, String extra, String n) {
        return "{\"ak\":\"" + KEY + "\",\"id\":\"" + id + "\",\"c\":\"content " + id + "\"" + extra
                + (n == null ? "" : ",\"n\":" + n) + "}";
    }

    /**
     * Returns the count-th received Message, counted from 1, once the list is long enough; it
     * fails after 200 tries of 25 ms.
     */
    private Message awaitMessage(int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (received) {
                if (received.size() >= count) {
                    return received.get(count - 1);
                }
            }
            Thread.sleep(25);
        }
        fail("no message " + count);
        return null;
    }

    /**
     * Polls the shadow for a notification posted with this tag and id 0, and fails after about 5
     * s.
     */
    private Notification awaitNotification(String tag) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Notification n = shadowOf(nm).getNotification(tag, 0);
            if (n != null) {
                return n;
            }
            Thread.sleep(25);
        }
        fail("no notification " + tag);
        return null;
    }

    /**
     * The parsed payload travels as a Serializable under "msg" in the Message's data Bundle.
     */
    private static MobPushNotifyMessage notifyMessage(Message m) {
        return (MobPushNotifyMessage) m.getData().getSerializable("msg");
    }

    /** A notification payload that ends in the shade, delivered after the message fed before it. */
    private Notification feedAndAwait(String id, String n) throws InterruptedException {
        // No p field is given; payloadRules shows that such a payload comes through as a
        // notification message.
        MCLSDK.deliver(101, id, payload(id, "", n));
        return awaitNotification(id);
    }

    @Test
    public void startStopRestartAndStatus() throws Exception {
        // Custom message "a" (p 2) must arrive as the first message before stop.
        MCLSDK.deliver(101, "a", payload("a", ",\"p\":2", null));
        awaitMessage(1);
        PushImpl.getInstance().stop();
        // "b" is fed while stopped and must never reach the receiver: after restart only "c" (code
        // 102) arrives, making two messages in all.
        MCLSDK.deliver(101, "b", payload("b", ",\"p\":2", null));
        PushImpl.getInstance().restart();
        MCLSDK.deliver(102, "c", payload("c", ",\"p\":2", null));
        assertEquals("content c", ((MobPushCustomMessage) awaitMessage(2).getData().getSerializable("msg")).getContent());
        assertEquals(2, received.size());

        final List<Boolean> status = new ArrayList<Boolean>();
        MobPushCallback<Boolean> cb = new MobPushCallback<Boolean>() {
            @Override
            public void onCallback(Boolean connected) {
                status.add(connected);
            }
        };
        // Answers false before MobMCL.setTcpStatus(21) and true after. Both answers are read
        // straight after the calls, so the callback must run before checkStatus returns.
        PushImpl.getInstance().checkStatus(cb);
        MobMCL.setTcpStatus(21);
        PushImpl.getInstance().checkStatus(cb);
        assertEquals(false, status.get(0));
        assertEquals(true, status.get(1));
    }

    @Test
    public void notificationPayloadReachesReceiverShadeAndServer() throws Exception {
        // This payload has ak "other" and must be ignored; the final counts of 1 message and 1
        // notification confirm it.
        MCLSDK.deliver(101, "x", "{\"p\":1,\"ak\":\"other\",\"id\":\"x\",\"c\":\"no\"}");
        // For m1, p 1 marks a notification and nid "tag1" becomes the shade tag. e is a JSON
        // string parsed into the extras map. n supplies the title, the content list, style s 1 and
        // w "12", which the test expects to turn both voice and shake on.
        MCLSDK.deliver(101, "m1", payload("m1", ",\"p\":1,\"nid\":\"tag1\",\"e\":\"{\\\"k\\\":\\\"v\\\"}\"",
                "{\"t\":\"Title\",\"c\":[\"long text\"],\"s\":1,\"w\":\"12\"}"));
        Message m = awaitMessage(1);
        // 1002 is the what of a notification message; the custom test expects 1001 for p 2.
        assertEquals(1002, m.what);
        MobPushNotifyMessage msg = notifyMessage(m);
        assertEquals("Title", msg.getTitle());
        assertEquals("content m1", msg.getContent());
        assertEquals(1, msg.getStyle());
        assertTrue(msg.isVoice() && msg.isShake());
        assertEquals("v", msg.getExtrasMap().get("k"));

        // The shade entry shows the title from n and the top-level c as its text.
        Notification n = awaitNotification("tag1");
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content m1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The arrival report is sent asynchronously, so the body is polled for; it must carry type
        // 1 and id m1.
        for (int i = 0; i < 200 && server.getBodies().isEmpty(); i++) {
            Thread.sleep(25);
        }
        String report = server.getBodies().get(0);
        assertTrue(report, report.contains("\"type\":1") && report.contains("\"id\":\"m1\""));
        assertEquals(1, received.size());
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void customPayloadReachesReceiverOnly() throws Exception {
        // e holds {"k":1}, and the extras map must keep 1 as a number, not text.
        MCLSDK.deliver(101, "c1", payload("c1", ",\"p\":2,\"e\":\"{\\\"k\\\":1}\"", null));
        Message m = awaitMessage(1);
        assertEquals(1001, m.what);
        MobPushCustomMessage msg = (MobPushCustomMessage) m.getData().getSerializable("msg");
        assertEquals("content c1", msg.getContent());
        assertEquals(1, msg.getExtrasMap().get("k"));
        // Once "after" is in the shade, a shade size of 1 proves that the custom message posted
        // nothing.
        feedAndAwait("after", "{\"t\":\"T\"}");
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void dropTypesCancelAndRepost() throws Exception {
        feedAndAwait("t1", "{\"t\":\"first\"}");
        // d3 (dt 3, di "t1") must remove t1 and post nothing of its own. t2 (dt 2) is then posted
        // with title "updated", and all three messages still reach the receiver.
        MCLSDK.deliver(101, "d3", payload("d3", ",\"dt\":3,\"di\":\"t1\"", "{\"t\":\"drop\"}"));
        MCLSDK.deliver(101, "t2", payload("t2", ",\"dt\":2", "{\"t\":\"updated\"}"));
        assertEquals("updated", awaitNotification("t2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, received.size());
        assertEquals(3, notifyMessage(received.get(1)).getDropType());
        assertNull(shadowOf(nm).getNotification("t1", 0));
        assertNull(shadowOf(nm).getNotification("d3", 0));
    }

    @Test
    public void standardStyles() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
                ex.sendResponseHeaders(200, png.length);
                OutputStream out = ex.getResponseBody();
                out.write(png);
                out.close();
            }
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/p.png";
        try {
            // s 1 shows c[0] as big text, s 2 loads c[0] as a picture URL into BigPictureStyle,
            // and s 3 shows one inbox line per c entry.
            Notification big = feedAndAwait("s1", "{\"t\":\"T\",\"s\":1,\"c\":[\"big text\"]}");
            assertEquals("big text", big.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            Notification picture = feedAndAwait("s2", "{\"t\":\"T\",\"s\":2,\"c\":[\"" + url + "\"]}");
            assertTrue(picture.extras.getString(Notification.EXTRA_TEMPLATE).endsWith("BigPictureStyle"));
            assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE) || picture.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
            Notification inbox = feedAndAwait("s3", "{\"t\":\"T\",\"s\":3,\"c\":[\"l1\",\"l2\"]}");
            assertEquals(2, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        } finally {
            images.stop(0);
        }
    }

    /**
     * Inflates the notification's custom RemoteViews so their text views can be read; a
     * notification without one fails here.
     */
    private View customView(Notification n) {
        assertNotNull(n.contentView);
        return n.contentView.apply(app, null);
    }

    /**
     * Finds the view by resource name in the app package; an unknown name resolves to id 0 and
     * yields null.
     */
    private TextView text(View root, String id) {
        return (TextView) root.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    @Test
    public void customStyles() throws Exception {
        // Style 4 uses st, where sn picks the custom layout and bc is the button text. sn 1, 2 and
        // 3 each give a custom view, while sn 9 posts a notification with no contentView.
        String body = "\"t\":\"Custom title\",\"s\":4,\"st\":{\"sn\":%d,\"bc\":\"Open\"}";
        View one = customView(feedAndAwait("c1", "{" + String.format(body, 1) + "}"));
        assertEquals("Custom title", text(one, "mobpush_custom_notification_title_tv").getText().toString());
        assertEquals("content c1", text(one, "mobpush_custom_notification_content_tv").getText().toString());
        assertNotNull(text(one, "mobpush_custome_app_name_tv"));
        View two = customView(feedAndAwait("c2", "{" + String.format(body, 2) + "}"));
        assertEquals("content c2", text(two, "mobpush_custom_notification_content_tv").getText().toString());
        View three = customView(feedAndAwait("c3", "{" + String.format(body, 3) + "}"));
        assertEquals("Custom title", text(three, "mobpush_custom_notification_title_tv").getText().toString());
        assertEquals("Open", text(three, "mobpush_notification_button").getText().toString());
        assertNull(feedAndAwait("c9", "{" + String.format(body, 9) + "}").contentView);
    }

    @Test
    public void guardIdReachesListener() throws Exception {
        final List<String> ids = new ArrayList<String>();
        // fetchGuardId is expected to answer before it returns, because ids.get(0) is read
        // immediately, and to give a non-empty id.
        PushListeners.fetchGuardId(new PushListeners.GuardIdListener() {
            @Override
            public void onGuardId(String gid) {
                ids.add(gid);
            }
        });
        assertFalse(ids.get(0).isEmpty());
    }

    @Test
    public void dispatchRefusesReservedWhat() throws Throwable {
        // dispatch must throw for what 1 and 100, while what 101 passes through to the receiver.
        for (int what : new int[]{1, 100}) {
            Message m = new Message();
            m.what = what;
            try {
                MessageDispatcher.getInstance().dispatch(m);
                fail("what " + what + " passed");
            } catch (Throwable expected) {
                // reserved
            }
        }
        Message ok = new Message();
        ok.what = 101;
        MessageDispatcher.getInstance().dispatch(ok);
        assertEquals(101, awaitMessage(1).what);
    }

    @Test
    public void payloadRules() throws Exception {
        // The p 5 payload must produce no message, so the first one awaited is "w". w "14" is
        // expected to mean voice and lockscreen visible without shake. The ftp image is dropped to
        // a null path, and the buttons come out sorted by id 1, 2, 3.
        MCLSDK.deliver(101, "p5", payload("p5", ",\"p\":5", null));
        MCLSDK.deliver(101, "w", payload("w", "", "{\"t\":\"T\",\"w\":\"14\",\"image\":\"ftp://h/i.png\","
                + "\"btn\":[{\"id\":3,\"n\":\"c\"},{\"id\":1,\"n\":\"a\"},{\"id\":2,\"n\":\"b\"}]}"));
        MobPushNotifyMessage msg = notifyMessage(awaitMessage(1));
        assertEquals("w", msg.getMessageId());
        assertTrue(msg.isVoice() && msg.isLockscreenVisible());
        assertFalse(msg.isShake());
        assertNull(msg.getImagePath());
        assertEquals(1, msg.getButton().get(0).getSortId());
        assertEquals(2, msg.getButton().get(1).getSortId());
        assertEquals(3, msg.getButton().get(2).getSortId());

        String image = server.getUrl() + "/i.png";
        // An http image URL on the LogServer gives a non-null image path and a posted
        // notification; a final count of 2 confirms that p5 never arrived.
        MCLSDK.deliver(101, "h", payload("h", "", "{\"t\":\"T\",\"image\":\"" + image + "\"}"));
        assertNotNull(notifyMessage(awaitMessage(2)).getImagePath());
        awaitNotification("h");
        assertEquals(2, received.size());
    }
}
