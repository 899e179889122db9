/*
 * Stand-in for the Umeng update SDK: the listener that UmengUpdateAgent.update answers.
 * updateStatus 0 means an update is available, 1 that there is none, 3 that the check failed.
 */
package com.umeng.update;

public interface UmengUpdateListener {

    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
