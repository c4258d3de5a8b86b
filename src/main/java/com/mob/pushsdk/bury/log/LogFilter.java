package com.mob.pushsdk.bury.log;

/**
 * Default filter: uploads are always allowed, and an interval of 0 tells the sender to use its own
 * 10 second default.
 */
public abstract class LogFilter {
    /**
     * 日志是否可以上传
     *
     * @return 日志是否可以上传
     */
    public boolean shouldUpload() {
        return true;
    }

    /**
     * 获取日志上传时间间隔
     *
     * @return 间隔秒数
     */
    public long getIntervalSeconds() {
        return 0L;
    }

}
