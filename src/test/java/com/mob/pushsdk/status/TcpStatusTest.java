/*
 * Feeds three connection status codes after PushImpl.start() and reads the event log back from
 * SQLite. It polls until two entries starting with "tcp:" are present, then checks their exact
 * text and order, which shows that three codes produce only two log entries.
 */
package com.mob.pushsdk.status;

import com.mob.MobSDK;
import com.mob.mcl.MobMCL;
import com.mob.pushsdk.bury.log.LogInfo;
import com.mob.pushsdk.bury.log.SqliteLogStore;
import com.mob.pushsdk.impl.PushImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Connection status codes from the connection stand-in reach TcpStatusHandler and the event log.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpStatusTest {

    @Test
    public void statusCodesReachEventLog() throws Exception {
        MobSDK.init(RuntimeEnvironment.getApplication(), "appkey1");
        PushImpl.getInstance().start();
        MobMCL.setTcpStatus(21);
        MobMCL.setTcpStatus(10);
        MobMCL.setTcpStatus(30);
        List<String> tcp = new ArrayList<String>();
        // Up to 200 polls of 25 ms, about 5 s, re-reading the whole log each time and stopping
        // once two tcp entries are present.
        for (int i = 0; i < 200 && tcp.size() < 2; i++) {
            Thread.sleep(25);
            tcp.clear();
            for (LogInfo info : new SqliteLogStore("MOBPUSH").query()) {
                if (info.getInfo().startsWith("tcp:")) {
                    tcp.add(info.getInfo());
                }
            }
        }
        // Entries are compared in the order the query returns them.
        assertEquals("[tcp:3, tcp:2]", tcp.toString());
    }
}
