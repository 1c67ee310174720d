/*
 * Names a notify characteristic and the hex prefix its replies start with, and parses a hex string
 * into T; the nested callbacks take parsed values plus an end signal, or raw hex.
 */
package com.vellenia.blelibrary.base.interfaces;

/**
 * 一条指令的回复解析：通知的uuid、回复的头部（十六进制）和解析方法
 */
public interface AnalyticDataInterface<T> {

    String notifiUuId();

    String getTopString();

    T analyticData(String hex);

    /**
     * 解析完成的数据回调
     */
    interface ReturnDataInterface<T> {
        void returnValue(T value);

        void receiveComplete();
    }

    /**
     * 实时数据回调
     */
    interface RealTimeDataInterface {
        void returnValue(String hex);
    }
}
