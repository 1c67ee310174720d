/*
 * LitePal-stored record of a scanned device: a unique id, its MAC, and the name the product list
 * matches to choose an image.
 */
package com.vellenia.aromalife.bean;

import java.io.Serializable;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class ScanDevice extends DataSupport implements Serializable{

    @Column(unique = true)
    public long id;

    public String mac;

    public String deviceName;
}
