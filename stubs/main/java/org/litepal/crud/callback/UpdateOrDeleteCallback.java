/*
 * Replacement for LitePal's UpdateOrDeleteCallback (org.litepal.android:core), which no registry
 * here serves: the number of rows that updateAsync changed, on the main thread.
 */
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {

    void onFinish(int rowsAffected);
}
