/*
 * One stored log row holding the database id, the time string, the event type and the info text;
 * LogInfoPool reuses instances, and reset clears every field except id.
 */
package com.mob.pushsdk.bury.log;

public class LogInfo {

    private int id;//数据库主键
    private String time;//当前时间
    private int type;//事件类型
    private String info;//事件内容

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Sets time and info to empty strings and type to 0 before pooling; id keeps its old value
     * until setId overwrites it.
     */
    public void reset() {
        time = "";
        info = "";
        type = 0;
    }

    @Override
    public String toString() {
        return "LogInfo{" +
                "id=" + id +
                ", time='" + time + '\'' +
                ", type=" + type +
                ", info='" + info + '\'' +
                '}';
    }
}
