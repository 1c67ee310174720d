/*
 * Unchecked, so library code can throw it without declaring it.
 */
package com.vellenia.blelibrary.exception;

/**
 * 蓝牙库的运行时异常
 */
public class SjtyException extends RuntimeException {

    public SjtyException(String message) {
        super(message);
    }
}
