package com.mob.pushsdk.bury.log;

import java.util.List;

/**
 * Persistent queue of pending log entries. Implementations are called from the sender thread.
 */
public interface LogStore {

    /**
     * 是否为空
     *
     * @return 是否为空
     */
    boolean isEmpty();

    /**
     * 查询日志
     *
     * @return 日志集合
     */
    List<LogInfo> query();

    /**
     * 插入日志
     *
     * @param logInfo LogInfo
     */
    void insert(LogInfo logInfo);

    /**
     * Removes the given entries by id, normally after a successful upload.
     */
    void delete(List<LogInfo> logInfos);

}
