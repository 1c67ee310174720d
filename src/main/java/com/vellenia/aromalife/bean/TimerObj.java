/*
 * A bean with plain getters and setters for an id, a switch flag and a duration. Extending
 * DataSupport lets LitePal save and query it as a table row, and Serializable lets it be put in an
 * Intent extra or a Bundle.
 */
package com.vellenia.aromalife.bean;

import java.io.Serializable;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * Stored with LitePal; time is the timer's length in hours, switchStatus is "true" or "false".
 */
public class TimerObj extends DataSupport implements Serializable {

    @Column(unique = true)
    private long id;

    private String switchStatus;

    private int time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(String switchStatus) {
        this.switchStatus = switchStatus;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
