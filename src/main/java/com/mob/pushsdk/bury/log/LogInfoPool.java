/*
 * Keeps up to five spare LogInfo objects for reuse. obtain hands out the oldest spare, or a new
 * object when none are left, and recycle resets and keeps an object only while fewer than five are
 * held. One lock guards the list.
 */
package com.mob.pushsdk.bury.log;

import java.util.ArrayList;
import java.util.List;

public class LogInfoPool {

    private static LogInfoPool sInstance = new LogInfoPool(5);
    private List<LogInfo> pool;
    private volatile int maxSize;
    private volatile Object lock = new Object();

    public static LogInfoPool getInstance() {
        if(sInstance == null){
            // 默认缓存5个
            sInstance = new LogInfoPool(5);
        }
        return sInstance;
    }

    private LogInfoPool(int maxSize) {
        this.maxSize = maxSize;
        synchronized (lock) {
            // 缓存
            pool = new ArrayList<LogInfo>();
        }
    }

    public LogInfo obtain() {
        synchronized (lock) {
            if (pool.isEmpty()) {
                return new LogInfo();
            }
            return pool.remove(0);
        }

    }

    public void recycle(LogInfo logInfo) {
        if (logInfo == null) {
            return;
        }
        synchronized (lock) {
            // With five already held, the object is neither reset nor kept and is left for the
            // garbage collector.
            if (pool.size() < maxSize) {
                logInfo.reset();
                pool.add(logInfo);
            }
        }
    }
}
