/*
 * Runs every cancel call of the notification API against a set of shown notifications and checks
 * after each which remain. Other tests check that disabling stops handleMessage from showing
 * anything until re-enabled, and that a silent ringer config reaches both the notification and its
 * channel. Messages take their tag from setMobNotifyId. shown() renders the active notifications
 * as sorted tag-plus-id text, so each expected string lists exactly what survives.
 */
package com.mob.pushsdk.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.notify.api.NotificationApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

/** The notification API an app gets from NotificationCenter.getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private NotificationManager nm;
    private NotificationApi api;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, "appkey");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each test gets the shared singleton; the manager's state is fresh for each test.
        api = NotificationCenter.getInstance();
    }

    @Test
    public void eachCancelCallRemovesExactlyTheNotificationsItNames() {
        // The letter is the tag and the digit the id, so ids repeat across tags: a1 and a2 share a
        // tag, and h8 and i8 share an id.
        for (String tagId : "a1 a2 b1 b2 b9 c3 d4 e5 f6 g7 h8 i8".split(" ")) {
            api.showMessage(message(tagId.substring(0, 1)), Integer.parseInt(tagId.substring(1)));
        }
        // Removes a1 only, since no other notification uses id 1.
        api.cancelById(1);
        assertEquals("a2 b2 b9 c3 d4 e5 f6 g7 h8 i8", shown());
        api.removeById(3);
        api.dismissId(4);
        api.dismiss(5);
        assertEquals("a2 b2 b9 f6 g7 h8 i8", shown());
        // Tag and id together: a2 goes while b2, with the same id, stays.
        api.cancelTagged("a", 2);
        assertEquals("b2 b9 f6 g7 h8 i8", shown());
        // Removes every notification with the tag, here b2 and b9.
        api.cancelByTag("b");
        assertEquals("f6 g7 h8 i8", shown());
        // Removes h8 but not i8, which has the same id under another tag.
        api.getEmitter().cancelById("h", 8);
        assertEquals("f6 g7 i8", shown());
        api.cancelIds(new int[] {6, 7});
        assertEquals("i8", shown());
        api.clear();
        assertEquals("", shown());
    }

    @Test
    public void disabledNotificationsAreNotShownUntilEnabledAgain() {
        api.setEnabled(false);
        // While disabled, handleMessage posts nothing.
        api.handleMessage(message("a"));
        assertEquals("", shown());
        api.setEnabled(true);
        api.handleMessage(message("a"));
        // handleMessage posts under the message's tag with id 0.
        assertEquals("a0", shown());
    }

    @Test
    public void ringerConfigOffGivesLaterNotificationsNoSoundVibrationOrLights() {
        // All three ringer values are 0, meant as sound, vibration and lights off; the last
        // argument is the channel importance.
        api.setRingerConfig(0, 0, 0, NotificationManager.IMPORTANCE_LOW);
        MobPushNotifyMessage msg = message("a");
        // Set to on, to show that the ringer config overrides what the message asks for.
        msg.setVoice(true);
        msg.setShake(true);
        api.handleMessage(msg);
        Notification n = shadowOf(nm).getNotification("a", 0);
        assertEquals(0, n.defaults);
        assertNull(n.sound);
        // From SDK 26 the channel decides: it is made when the first notification needs it.
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate() || channel.shouldShowLights());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    private static MobPushNotifyMessage message(String tag) {
        // The message id is unrelated to the tag; only setMobNotifyId decides the notification
        // tag.
        MobPushNotifyMessage msg = new MobPushNotifyMessage("content", null, "id-" + tag, 1L);
        msg.setMobNotifyId(tag);
        return msg;
    }

    /** The active notifications as sorted tag-and-id pairs. */
    private String shown() {
        TreeSet<String> set = new TreeSet<String>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            set.add(sbn.getTag() + sbn.getId());
        }
        // Turns a set such as "[a2, b2]" into "a2 b2", and an empty set into "".
        return set.toString().replaceAll("[\\[\\],]", "");
    }
}
