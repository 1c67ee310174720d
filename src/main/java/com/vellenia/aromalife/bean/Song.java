/*
 * LitePal-stored song record: unique id, title, singer, file path, duration and size. The music
 * list passes the duration to MusicUtils.formatTime.
 */
package com.vellenia.aromalife.bean;

import java.io.Serializable;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Song extends DataSupport implements Serializable{

    @Column(unique = true)
    public long id;
    
    public String song;
    
    public String singer;
    
    public String path;
    
    public int duration;
    
    public long size;
}
