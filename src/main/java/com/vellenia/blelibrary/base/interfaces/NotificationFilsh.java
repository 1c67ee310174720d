/*
 * Called with the UUID whose notifications have just been switched on.
 */
package com.vellenia.blelibrary.base.interfaces;

/**
 * 打开通知完成的回调
 */
public interface NotificationFilsh {

    void notificationFilsh(String uuid);
}
