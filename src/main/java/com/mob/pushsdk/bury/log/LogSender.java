package com.mob.pushsdk.bury.log;

/**
 * Buffers logs and uploads them in batches. Nothing is sent while it is disabled.
 */
public interface LogSender {

    /**
     * 立即发送日志
     */
    void flush();

    /**
     * 添加日志
     *
     * @param type 日志类型
     * @param log  日志内容
     */
    void addLog(int type, String log);

    /**
     * 是否启动日志发送
     *
     * @param event 是否启动日志发送
     */
    void setEnabled(Boolean event);

    /**
     * 添加 callback
     *
     * @param callback 回调
     */
    void setCallback(LogCallback callback);

    /**
     * 设置 filter
     *
     * @param filter LogFilter
     */
    void setFilter(LogFilter filter);

    /**
     * 设置 标签
     *
     * @param tag 标签
     */
    void setTag(String tag);

}
