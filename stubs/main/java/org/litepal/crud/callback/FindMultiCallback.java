/*
 * Replacement for LitePal's FindMultiCallback (org.litepal.android:core), which no registry here
 * serves: the rows that findAllAsync found, on the main thread.
 */
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback {

    <T> void onFinish(List<T> t);
}
