/*
 * Buffers log entries in a LogStore and uploads them in batches from a repeating timer.
 * SafeLogSender forwards every call to a LogSenderImpl and logs throwables from all calls except
 * addLog. The impl writes, uploads and deletes on one shared single-thread executor, so these
 * steps run in the order they were queued. A Handler on the main looper fires after each interval
 * and calls flush, which submits an upload when rows exist, enabled is true and the filter allows,
 * and otherwise only reschedules. After a request succeeds the sent rows are deleted, and a
 * buryFlag in the reply can turn uploads on or off.
 */
package com.mob.pushsdk.bury.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.guard.MobGuard;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.core.common.ApiClient;
import com.mob.pushsdk.core.common.SafeTaskRunner.SafeRunnable;
import com.mob.pushsdk.utils.CollectionUtils;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.utils.TimeFormatter;
import com.mob.pushsdk.plugins.support.GuardPlugin;
import com.mob.tools.MobLog;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SafeLogSender implements LogSender {

    /**
     * Always a LogSenderImpl, assigned once in the constructor.
     */
    private final LogSender delegate;

    /**
     * The first argument is the Builder's table name; it only picks the SqliteLogStore table,
     * while the upload path is set separately through setTag.
     */
    private SafeLogSender(String tag, LogStore store) {
        delegate = new LogSenderImpl(tag, store);
    }

    @Override
    public void flush() {
        try {
            if (NullChecks.isNotNull(delegate)) {
                delegate.flush();
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }
    }

    @Override
    public void addLog(int type, String log) {
        // The delegate only queues the insert, and its execute helper logs a failed submission.
        if (NullChecks.isNotNull(delegate)) {
            delegate.addLog(type, log);
        }
    }

    @Override
    public void setEnabled(Boolean event) {
        try {
            if (NullChecks.isNotNull(delegate)) {
                delegate.setEnabled(event);
            }
        }catch (Throwable t){
            ErrorLogger.getInstance().log(t);
        }
    }

    @Override
    public void setCallback(LogCallback callback) {
        try {
            if (NullChecks.isNotNull(delegate)) {
                delegate.setCallback(callback);
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }
    }

    @Override
    public void setFilter(LogFilter filter) {
        try {
            if (NullChecks.isNotNull(delegate)) {
                delegate.setFilter(filter);
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }
    }

    @Override
    public void setTag(String tag) {
        try {
            if (NullChecks.isNotNull(delegate)) {
                delegate.setTag(tag);
            }
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
        }
    }

    private final static class LogSenderImpl implements LogSender {

        /**
         * Starts false, so nothing uploads until setEnabled(true) or a reply carrying buryFlag
         * true; volatile because it is written by callers and by the upload response and read
         * wherever flush runs.
         */
        private volatile boolean enabled = false;

        private LogCallback callback;

        private LogFilter filter;

        private final LogStore store;


        // 单线程的线程池
        private static final ExecutorService executor = new ThreadPoolExecutor(0, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

        /**
         * The upload path, passed to ApiClient.buildUrl on each request; the Builder sets it right
         * after construction.
         */
        private String tag;

        /**
         * Runs on the main thread; every message, whatever its code, triggers flush, and
         * scheduleFlush only posts code 0x11.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    flush();
                } catch (Throwable t) {
                    ErrorLogger.getInstance().log(t);
                }
            }
        };

        //将list转化成string
        private Converter<List<LogInfo>, List<String>> converter = new Converter<List<LogInfo>, List<String>>() {
            // Each LogInfo becomes one JSON string through Hashon; a null or empty list gives
            // null, but uploadLogs returns early on an empty query, so it never receives null
            // here.
            @Override
            public List<String> convert(List<LogInfo> logInfos) {
                if(logInfos == null || logInfos.isEmpty()){
                    return null;
                }
                List<String> list = new ArrayList<>();
                for (LogInfo logInfo:logInfos){
                    Hashon hashon = new Hashon();
                    String json = hashon.fromObject(logInfo);
                    list.add(json);
                }
                return list;
            }
        };

        /**
         * The Builder never passes a store, so a SqliteLogStore is created with the given name;
         * init then arms the first timer before any filter is set, so that first wait uses the
         * 10-second default.
         */
        public LogSenderImpl(String tag, LogStore store) {
            if (store == null) {
                this.store = new SqliteLogStore(tag);
            } else {
                this.store = store;
            }
            init();
        }

        private void init() {
            scheduleFlush();
        }

        @Override
        public void flush() {
            // hasStoredLogs reads the in-memory count and canUpload reads flags, so a flush with
            // nothing to send or no permission costs only a reschedule.
            if (hasStoredLogs()) {
                if (canUpload()) {
                    // The upload runs on the executor, and safeRunner reschedules once it
                    // finishes, so no timer is set on this path.
                    execute(safeRunner);
                } else {
                    scheduleFlush();
                }
            } else {
                scheduleFlush();
            }
        }

        /**
         * A filter value above zero wins; a missing filter or a value of zero or less gives 10
         * seconds.
         */
        private long getIntervalSeconds() {
            if (filter != null && filter.getIntervalSeconds() > 0) {
                return filter.getIntervalSeconds();
            }
            return 10L;
        }

        /**
         * Removing pending 0x11 messages first keeps at most one timer armed, so a manual flush
         * restarts the countdown instead of adding a second one; an interval of 12 gives a 12000
         * ms delay.
         */
        private void scheduleFlush() {
            try {
                long intervalInMill = getIntervalSeconds() * 1000;
                handler.removeMessages(0x11);
                handler.sendEmptyMessageDelayed(0x11, intervalInMill);
            } catch (Throwable t) {
                MobLog.getInstance().d(t);
            }
        }
        /**
         *
         * @param type 日志类型
         * @param log  日志内容
         */
        @Override
        public void addLog(final int type, final String log) {
            // Queued on the shared executor, so inserts are serialized with uploads and deletes;
            // the entry gets the time at which the task runs, not the time addLog was called.
            execute(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Queued entries are dropped, not stored, while MobSDK.isForb() is true.
                    if (MobSDK.isForb()) {
                        return;
                    }
                    LogInfo logInfo = LogInfoPool.getInstance().obtain();
                    logInfo.setTime(TimeFormatter.now());
                    logInfo.setType(type);
                    logInfo.setInfo(log);
                    store.insert(logInfo);
                }
            });
        }

        @Override
        public void setEnabled(Boolean event){ enabled = event;}

        @Override
        public void setCallback(LogCallback callback) {
            this.callback = callback;
        }

        @Override
        public void setFilter(LogFilter filter) {
            this.filter = filter;
        }

        @Override
        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Both enabled and the filter must agree; without a filter, enabled alone decides.
         */
        private boolean canUpload() {
            return enabled && (filter == null || filter.shouldUpload());
        }

        /**
         * Relies on the store's count rather than a query; for SqliteLogStore that count is zero
         * until its first count finishes, so early flushes just reschedule.
         */
        private boolean hasStoredLogs() {
            return store != null && !store.isEmpty();
        }

        private void uploadLogs() {
            try {
                if (MobSDK.isForb()) {
                    return;
                }
                // SqliteLogStore returns at most 50 rows per query, so a larger backlog drains
                // over several flushes.
                final List<LogInfo> logs = store.query();
                if (CollectionUtils.isEmpty(logs)) {
                    return;
                }
                ErrorLogger.getInstance().log("r l");
                // The request map is built only once the app name arrives in the responder.
                DH.requester(MobSDK.getContext()).getAppName().
                        request(new DH.DHResponder() {
                            @Override
                            public void onResponse(DH.DHResponse response) {
                                try {
                                    HashMap<String, Object> param = new HashMap<String, Object>();
                                    param.put("appkey", MobSDK.getAppkey());
                                    param.put("appname", response.getAppName());
                                    param.put("appver", DH.SyncMtd.getAppVersionName());
                                    param.put("apppkg", DH.SyncMtd.getPackageName());
                                    param.put("os", 1);
                                    param.put("sdkver", MobPush.SDK_VERSION_CODE);
                                    param.put("brand",DH.SyncMtd.getBrand());
                                    param.put("duid",ApiClient.getDuid());
                                    try {
                                        // The guard id is added only when the plugin is enabled
                                        // and the id is non-empty; any failure here is logged at
                                        // debug level and the upload continues without it.
                                        if (GuardPlugin.isEnabled()) {
                                            String gId = MobGuard.getGuardId();
                                            ErrorLogger.getInstance().log("bind gId:" + gId, new Object[0]);
                                            if (!TextUtils.isEmpty(gId)) {
                                                param.put("guardId", gId);
                                            }
                                        }
                                    } catch (Throwable t1) {
                                            ErrorLogger.getInstance().debug(t1);
                                    }

                                    param.put("androidSysVersion", DH.SyncMtd.getOSVersionInt());
                                    // The callback may add fields to param before posting; when it
                                    // returns true, the logs are left out of msg.
                                    List<String> logStrings = converter.convert(logs);
                                    if (callback != null && callback.onUpload(param, logStrings)) {
                                       //回调已处理，不附加msg
                                    } else {
                                        param.put("msg",logStrings.toArray(new String[0]));
                                    }
                                    try{
                                        // deleteLogs runs only when requestSynchronized returns
                                        // without throwing; on failure the rows stay stored and
                                        // are queried again on a later flush.
                                        Object result =  ApiClient.getInstance().requestSynchronized(param,ApiClient.buildUrl(tag),false);
                                        deleteLogs(logs);
                                        // The delete is queued before the reply is read, so a
                                        // reply that fails this cast is only logged and the sent
                                        // rows are still removed.
                                        HashMap<String,Object> resultMap = (HashMap<String, Object>) result;
                                        if(resultMap.containsKey("buryFlag")){
                                            // A buryFlag in the reply overrides enabled, so the
                                            // server can stop or resume later uploads.
                                            enabled = (Boolean) resultMap.get("buryFlag");
                                        }
                                    }catch (Throwable t){
                                        ErrorLogger.getInstance().error("upload Error" + t.getMessage());
                                    }

                                } catch (Throwable t) {
                                    ErrorLogger.getInstance().error("ul  error:"+t.getMessage(), new Object[0]);
                                }

                            }
                        });
            } catch (Throwable t) {
                ErrorLogger.getInstance().error("ul  error:"+t.getMessage(), new Object[0]);
            }
        }


        /**
         * Deletion goes back onto the executor, so it runs after any inserts already queued; rows
         * are deleted by id, so entries added meanwhile are kept.
         */
        private void deleteLogs(final List<LogInfo> logs) {
            try {
                if (logs == null || logs.isEmpty()) {
                    return;
                }
                execute(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        try {
                            // Only the first queried entry is handed to the pool; the rest are
                            // left to the garbage collector.
                            LogInfoPool.getInstance().recycle(logs.get(0));
                        } catch (Throwable t) {
                            ErrorLogger.getInstance().log(t);
                        }
                        store.delete(logs);
                    }
                });
            } catch (Throwable t) {
                ErrorLogger.getInstance().log(t);
            }
        }


        /**
         * Upload and reschedule run in one task, so the next timer starts only after uploadLogs
         * returns.
         */
        private final SafeRunnable safeRunner = new SafeRunnable() {
            @Override
            public void safeRun() {
                uploadLogs();
                scheduleFlush();
            }
        };

        /**
         * The executor has no core threads, at most one worker and an unbounded queue, so tasks
         * from every sender run one at a time in submission order and the worker ends once the
         * queue is empty; a rejected submission is only logged.
         */
        private static <T extends Runnable> void execute(T task) {
            try {
                executor.execute(task);
            } catch (Throwable t) {
                MobLog.getInstance().d(t);
            }
        }
    }

    /**
     * No setter fills store, so build always passes null and the sender creates a SqliteLogStore.
     */
    public static class Builder {
        private String tag;

        private String tableName;

        private LogCallback callback;

        private LogFilter filter;

        private LogStore store;

        public Builder(String tag) {
            this.tag = tag;
        }

        public Builder setCallback(LogCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setFilter(LogFilter filter) {
            this.filter = filter;
            return this;
        }


        public Builder setTableName(String tableName){
            this.tableName = tableName;
            return this;
        }
        /**
         * The table name goes to the constructor and the tag goes through setTag, so
         * Builder("/bury") with setTableName("MOBPUSH") gives table MOBPUSH and path /bury; the
         * callback and filter are applied after construction.
         */
        public SafeLogSender build() {
            SafeLogSender sender = new SafeLogSender(tableName,store);
            if (callback != null) {
                sender.setCallback(callback);
            }
            if (filter != null) {
                sender.setFilter(filter);
            }
            sender.setTag(tag);
            return sender;
        }


    }
}
