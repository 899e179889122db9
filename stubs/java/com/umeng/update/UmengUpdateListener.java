/*
 * Stand-in for the Umeng update SDK: the listener that UmengUpdateAgent.update answers.
 * updateStatus is one of UpdateStatus' values.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
